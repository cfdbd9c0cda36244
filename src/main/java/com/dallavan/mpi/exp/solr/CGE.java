/*
 * Handles greater-or-equal: run checks numerically that each operand is at least the next one, and
 * toString renders an open-ended Solr range, field: [value TO *].
 */
package com.dallavan.mpi.exp.solr;

import com.dallavan.mpi.exp.CExpRunner;
import com.dallavan.mpi.exp.CExpression;

import ctd.util.exp.ExpException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import wl.zs.utils.TypeValueUtil;

public class CGE extends CExpression {

	@SuppressWarnings("unchecked")
	public Object run(List<?> ja) throws ExpException {
		Boolean r = true;
		List<?> ja0 = (List<?>) ja.get(1);
		Double s0 = Double.valueOf(String.valueOf(CExpRunner.run(ja0)));
		int size = ja.size();
		for (int i = 2; i < size; i++) {
			List<?> jax = (List<?>) ja.get(i);
			// Operands are parsed by Double.valueOf on their string form, so a non-numeric value
			// throws NumberFormatException. Comparison runs pairwise along the chain: 5, 3, 3
			// gives true, while 5, 3, 4 stops at 3 < 4.
			Double sx = Double.valueOf(String.valueOf(CExpRunner.run(jax)));
			if (s0 < sx) {
				r = false;
				break;
			}
			s0 = sx;
		}
		return r;
	}

	@SuppressWarnings("unchecked")
	public String toString(List<?> ja) throws ExpException {
		try {
			List<?> ja0 = (List<?>) ja.get(1);
			String s0 = CExpRunner.toString(ja0);
			StringBuffer sb = new StringBuffer(s0).append(": [");
			for (int i = 2; i < ja.size(); i++) {
				List<?> jax = (List<?>) ja.get(i);
				String sx = CExpRunner.toString(jax);
				String key0 = (String) ja0.get(1);
				// Fields keyed by str(...,'yyyy-MM-dd HH:mm:ss') have the value parsed to a Date
				// and rewritten with a literal T, a literal Z and backslash-escaped colons, so
				// Solr does not read those colons as field separators.
				if (key0.startsWith("str(")&&key0.endsWith("'yyyy-MM-dd HH:mm:ss')")) {//date
					Date d = TypeValueUtil.getDateValue(sx);
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH'\\':mm'\\':ss'Z'");
					sdf.setTimeZone(TimeZone.getTimeZone("US"));
					sx = sdf.format(d);
				}
				// Values are appended with no separator between them.
				sb.append(sx);
			}
			sb.append(" TO *]");
			return sb.toString();
		} catch (Exception e) {
			throw new ExpException(e);
		}
	}
}
