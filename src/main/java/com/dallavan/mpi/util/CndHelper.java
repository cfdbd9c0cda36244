package com.dallavan.mpi.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds condition expressions in list form, as SimpleDAO.find takes them.
 */
public class CndHelper {

	/**
	 * ["op", ["$", field], [type, value]], e.g. ["eq", ["$", "mpiId"], ["s", "a1"]].
	 */
	public static List<Object> createSimpleCnd(String op, String field, String type, Object value) {
		List<Object> ref = new ArrayList<Object>(2);
		ref.add("$");
		ref.add(field);
		List<Object> val = new ArrayList<Object>(2);
		val.add(type);
		val.add(value);
		List<Object> cnd = new ArrayList<Object>(3);
		cnd.add(op);
		cnd.add(ref);
		cnd.add(val);
		return cnd;
	}

	/**
	 * [op, cnd1, cnd2], e.g. ["and", c1, c2].
	 */
	public static List<Object> createArrayCnd(String op, List<?> cnd1, List<?> cnd2) {
		List<Object> cnd = new ArrayList<Object>(3);
		cnd.add(op);
		cnd.add(cnd1);
		cnd.add(cnd2);
		return cnd;
	}
}
