/*
 * Handles null tests: toString turns them into Solr existence queries, while run compares operand
 * string forms the same way the equality operator does.
 */
package com.dallavan.mpi.exp.solr;

import com.dallavan.mpi.exp.CExpRunner;
import com.dallavan.mpi.exp.CExpression;

import ctd.util.exp.ExpException;

import java.util.List;

public class CISNULL extends CExpression {

	public CISNULL() {
		symbol = ":";
	}

	@SuppressWarnings("unchecked")
	public Object run(List<?> ja) throws ExpException {
		List<?> ja0 = (List<?>) ja.get(1);
		String s0 = String.valueOf(CExpRunner.run(ja0));
		for (int i = 2; i < ja.size(); i++) {
			List<?> jax = (List<?>) ja.get(i);
			Object sx = String.valueOf(CExpRunner.run(jax));
			if (!s0.equals(sx))
				return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	public String toString(List<?> ja) throws ExpException {
		List<?> ja0 = (List<?>) ja.get(1);
		String isNull = CExpRunner.toString(ja0);

		List<?> ja1 = (List<?>) ja.get(2);
		String field = (String) ja1.get(1);

		StringBuffer sb = new StringBuffer();
		// The first operand selects the form. The value not yields field:['' TO *], which matches
		// documents that have the field; anything else yields -field:[* TO *], which excludes
		// every document with a value. The field name is read raw from index 1 of the second
		// operand, without going through the registry.
		if ("not".equals(isNull)) {
			sb.append(field).append(symbol).append("['' TO *]");
		} else {
			sb.append("-").append(field).append(symbol).append("[* TO *]");
		}
		return sb.toString();
	}
}
