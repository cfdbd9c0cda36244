/*
 * Evaluates a conjunction over the operands from index 1 onward through the registry, and renders
 * it as a parenthesised group.
 */
package com.dallavan.mpi.exp.solr;

import com.dallavan.mpi.exp.CExpRunner;
import com.dallavan.mpi.exp.CExpression;

import ctd.util.exp.ExpException;
import ctd.util.exp.ExpressionProcessor;

import java.util.List;

public class CAND extends CExpression {

	public CAND() {
		symbol = "AND";
	}

	public Object run(List<?> ja) throws ExpException {
		Boolean r = true;
		for (int i = 1; i < ja.size(); i++) {
			@SuppressWarnings("unchecked")
			List<?> ja0 = (List<?>) ja.get(i);
			// Each result is taken as a String and parsed, so only a case-insensitive true keeps
			// the loop going; the first other value returns false. With no operands the result is
			// true.
			Boolean r0 = Boolean.parseBoolean((String) CExpRunner.run(ja0));
			if (r0 == false) {
				r = r0;
				break;
			}
		}
		return r;

	}

	public String toString(List<?> ja, ExpressionProcessor ep) throws ExpException {
		return "(" + super.toString(ja,ep) + ")";
	}
}
