/*
 * Handles the != operator: toString emits field!=value clauses and reformats values of yyyy-MM-dd
 * string-cast fields through MPIUtil.formatIndexDate.
 */
package com.dallavan.mpi.exp.solr;

import com.dallavan.mpi.exp.CExpRunner;
import com.dallavan.mpi.exp.CExpression;
import com.dallavan.mpi.util.MPIUtil;

import ctd.util.exp.ExpException;

import java.util.List;

public class CNE extends CExpression {
	
	public CNE() {
		symbol = "!=";
	}
	@SuppressWarnings("unchecked")
	public Object run(List<?> ja) throws ExpException {
		List<?> ja0 = (List<?>) ja.get(1);
		String s0 = String.valueOf(CExpRunner.run(ja0));
		for (int i = 2; i < ja.size(); i++) {
			List<?> jax = (List<?>) ja.get(i);
			Object sx = String.valueOf(CExpRunner.run(jax));
			// run yields true only when the string form of every later operand equals the first
			// one; the first difference returns false.
			if (!s0.equals(sx))
				return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	public String toString(List<?> ja) throws ExpException {
		List<?> ja0 = (List<?>) ja.get(1);
		String s0 = CExpRunner.toString(ja0);
		StringBuffer sb = new StringBuffer(s0);
		for (int i = 2; i < ja.size(); i++) {
			List<?> jax = (List<?>) ja.get(i);
			String sx = CExpRunner.toString(jax);
			String key0 = (String) ja0.get(1);
			if (key0.startsWith("str(")&&key0.endsWith("'yyyy-MM-dd')")) {
				sx = MPIUtil.formatIndexDate(sx);
			}
			// Extra operands chain, giving a!=b!=c.
			sb.append(symbol).append(sx);
		}
		return sb.toString();
	}
}
