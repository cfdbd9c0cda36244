/*
 * Keeps one static registry of expression handlers keyed by operator name and dispatches
 * list-shaped expressions to them: element 0 names the operator and the rest are operands.
 * Handlers call back into run and toString for nested operands, so every operator in a tree must
 * be registered before it is evaluated or rendered.
 */
package com.dallavan.mpi.exp;

import ctd.util.exp.ExpException;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CExpRunner {

	private static final Log logger = LogFactory.getLog(CExpRunner.class);

	/**
	 * Shared by every caller; register replaces an existing entry of the same name, so the later
	 * one wins.
	 */
	private static HashMap<String, CExpression> flyweight = new HashMap<String, CExpression>();

	public static void register(String name, CExpression exp) {
		flyweight.put(name, exp);
	}

	/**
	 * Replaces the static map for all users, dropping earlier register calls, even though the
	 * method is called on an instance.
	 */
	public void setExpressions(HashMap<String, CExpression> exps) {
		flyweight = exps;
	}

	private static CExpression getExp(String name) {
		if (!flyweight.containsKey(name)) {
			logger.fatal(new StringBuilder("exp not found:").append(name)
					.toString());
			return null;
		}
		return flyweight.get(name);
	}

	public static Object run(List<?> jsonExp) throws ExpException {
		String name = (String) jsonExp.get(0);
		CExpression exp = getExp(name);
		if (exp != null)
			return exp.run(jsonExp);
		return null;
	}

	public static String toString(List<?> jsonExp) throws ExpException {
		String name = (String) jsonExp.get(0);
		CExpression exp = getExp(name);
		if (exp != null) {
			String s = exp.toString(jsonExp);
			if (s.indexOf("str(") >= 0) {
				// Cuts a cast such as str(birthday,'yyyy-MM-dd') down to the text after the first
				// four characters and before the first comma, giving birthday.
				s = s.substring(4, s.indexOf(","));
			}
			return s;
		}
		return "";
	}
}
