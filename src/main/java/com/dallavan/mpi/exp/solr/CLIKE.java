/*
 * Handles pattern matching: run treats the second operand as a regular expression with % turned
 * into .*, and toString builds a Solr wildcard clause field:value with % turned into *.
 */
package com.dallavan.mpi.exp.solr;

import com.dallavan.mpi.exp.CExpRunner;
import com.dallavan.mpi.exp.CExpression;
import com.dallavan.mpi.solr.DataNormalizeException;
import com.dallavan.mpi.util.MPIUtil;

import ctd.util.exp.ExpException;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CLIKE extends CExpression {
	// like,id,idCard :.* 1234 *
	public CLIKE() {
		symbol = ":";
	}

	@SuppressWarnings("unchecked")
	public Object run(List<?> ja) throws ExpException {
		List<?> ja0 = (List<?>) ja.get(1);
		String s0 = String.valueOf(CExpRunner.run(ja0));
		List<?> jax = (List<?>) ja.get(2);
		String sx = String.valueOf(CExpRunner.run(jax));
		Pattern p = Pattern.compile(sx.replaceAll("%", ".*"));
		Matcher m = p.matcher(s0);
		// find succeeds on a match anywhere in the value, not just on the whole string, and other
		// regex metacharacters in the pattern keep their meaning.
		return m.find();
	}

	@SuppressWarnings("unchecked")
	public String toString(List<?> ja) throws ExpException {
		List<?> ja0 = (List<?>) ja.get(1);
		String s0 = CExpRunner.toString(ja0);
		// Strips a one-lowercase-letter prefix followed by a dot, so a.idCard becomes idCard.
		s0 = s0.replaceAll("[a-z]\\.", "");
		StringBuffer sb = new StringBuffer(s0);
		for (int i = 2; i < ja.size(); i++) {
			ja0 = (List<?>) ja.get(i);
			String sx = CExpRunner.toString(ja0);
			// A 16-character idCard value is taken as 15 characters plus one extra. The 15 are
			// converted to 18 and a % is appended, so the query matches by prefix; if conversion
			// fails, the value stays unchanged.
			if (s0.equals("idCard") && sx.length() == 16) {
				try {
					sx = new StringBuilder(String.valueOf(MPIUtil
							.idCard15To18(sx.substring(0, 15)))).append("%")
							.toString();
				} catch (DataNormalizeException e) {
				}
			}
			sb.append(symbol).append(sx);
		}
		return sb.toString().replaceAll("%", "\\*");
	}
}
