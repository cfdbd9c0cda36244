/*
 * Returns the literal operand at index 1 as a string from both run and toString, so a null literal
 * becomes the text null.
 */
package com.dallavan.mpi.exp.solr;

import com.dallavan.mpi.exp.CExpression;

import ctd.util.exp.ExpException;

import java.util.List;

public class CSTR extends CExpression {

	@SuppressWarnings("unchecked")
	public Object run(List<?> ja) throws ExpException {
		return String.valueOf(ja.get(1));
	}

	@SuppressWarnings("unchecked")
	public String toString(List<?> ja) throws ExpException {
		return (String) run(ja);
	}
}
