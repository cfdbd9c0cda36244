/*
 * Evaluates a disjunction, returning true at the first operand whose result is true and false
 * otherwise, including when there are no operands. toString wraps the parent's rendering in
 * parentheses so it groups inside a larger query.
 */
package com.dallavan.mpi.exp.solr;

import com.dallavan.mpi.exp.CExpRunner;
import com.dallavan.mpi.exp.CExpression;

import ctd.util.exp.ExpException;

import java.util.List;

public class COR extends CExpression {

	public COR() {
		symbol = "OR";
	}

	public Object run(List<?> ja) throws ExpException {
		for (int i = 1; i < ja.size(); i++) {
			@SuppressWarnings("unchecked")
			List<?> ja0 = (List<?>) ja.get(i);
			// Each result is cast to Boolean, so a non-Boolean result throws ClassCastException
			// and a null one fails when unboxed.
			Boolean b = (Boolean) CExpRunner.run(ja0);
			if (b)
				return true;
		}
		return false;
	}

	public String toString(List<?> ja) throws ExpException {
		return new StringBuilder("(").append(super.toString(ja)).append(")")
				.toString();
	}

}
