/*
 * Handles the colon equality operator: run compares operands by their string forms, and toString
 * emits a Solr field:value clause.
 */
package com.dallavan.mpi.exp.solr;

import com.dallavan.mpi.exp.CExpRunner;
import com.dallavan.mpi.exp.CExpression;
import com.dallavan.mpi.util.MPIUtil;

import ctd.util.exp.ExpException;

import java.util.List;

public class CEQ extends CExpression {
	
	public CEQ() {
		symbol = ":";
	}
	@SuppressWarnings("unchecked")
	public Object run(List<?> ja) throws ExpException {
		List<?> ja0 = (List<?>) ja.get(1);
		String s0 = String.valueOf(CExpRunner.run(ja0));
		for (int i = 2; i < ja.size(); i++) {
			List<?> jax = (List<?>) ja.get(i);
			Object sx = String.valueOf(CExpRunner.run(jax));
			// Comparing string forms means 1 and 1.0 differ; the first mismatch returns false, and
			// a lone operand yields true.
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
			// The date check reads the first operand's raw literal, such as
			// str(birthday,'yyyy-MM-dd'), and then reformats every value for that field through
			// MPIUtil.formatIndexDate.
			String key0 = (String) ja0.get(1);
			if (key0.startsWith("str(")&&key0.endsWith("'yyyy-MM-dd')")) {
				sx = MPIUtil.formatIndexDate(sx);
			}
			// Each extra operand adds another colon, so three operands give a:b:c.
			sb.append(symbol).append(sx);
		}
		return sb.toString();
	}
}
