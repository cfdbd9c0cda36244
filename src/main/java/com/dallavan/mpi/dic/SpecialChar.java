/*
 * Escapes special query characters by putting a backslash before each occurrence. The set of
 * characters is the texts of dictionary "mpi.dic.specialChar", loaded once on first use.
 * replaceStr(Object) handles null, lists and any other value through its String form. replaceList
 * works in place on a list, leaving date strings and strings containing "str(" unchanged and
 * recursing into nested lists.
 */
package com.dallavan.mpi.dic;

import ctd.controller.exception.ControllerException;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.dictionary.DictionaryItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpecialChar {
	private static Logger logger = LoggerFactory.getLogger(SpecialChar.class);
	private static List<String> specialChar = new ArrayList<String>();
	/**
	 * Set only after a successful load, so a failed dictionary lookup leaves it false and the next
	 * call retries.
	 */
	private static boolean init = false;
	
	private synchronized static void init() {
		// Checked again under the lock, because getSpecialChar tests it without synchronization.
		if (init) {
			return;
		}
		Dictionary dic;
		try {
			dic = DictionaryController.instance().get("mpi.dic.specialChar");
		} catch (ControllerException e) {
			logger.error("Get Special Char failed.", e);
			return;
		}
		Map<String, DictionaryItem> items = dic.getItems();
		for (String key : items.keySet()) {
			specialChar.add(items.get(key).getText());
		}
		init = true;
	}

	private static List<String> getSpecialChar() {
		if (!init) {
			init();
		}
		return specialChar;
	}

	/**
	 * 将特殊字符加入转义字符
	 * 
	 * @param value
	 * @return
	 */
	public static String replaceStr(Object value) {
		// null gives "". A List gives its escaped elements joined by spaces inside parentheses,
		// e.g. [a, b] becomes (a b), and [] becomes ().
		if (value == null)
			return "";
		String v, str;
		if (value instanceof List) {
			StringBuilder sb = new StringBuilder();
			// Elements are cast to String, so non-String elements fail here with
			// ClassCastException.
			for (String item : (List<String>) value) {
				item = replaceStr(item);
				sb.append(item).append(" ");
			}
			// Removes the trailing space added after the last element.
			v = sb.length() > 0 ? sb.substring(0, sb.lastIndexOf(" ")) : "";
			str = "(" + v + ")";

		} else {
			v = String.valueOf(value);
			str = replaceStr(v);
		}
		return str;
	}

	/**
	 * 将特殊字符加入转义字符
	 */
	private static String replaceStr(String str) {
		String escaped, res = str;
		for (String sChar : getSpecialChar()) {
			// Skips replace() when the character is absent; characters are processed in dictionary
			// iteration order.
			if (res.indexOf(sChar) >= 0) {
				escaped = "\\" + sChar;
				res = res.replace(sChar, escaped);
			}
		}
		return res;
	}

	public static List<Object> replaceList(List<Object> list) {
		// Matches yyyy-MM-dd alone or followed by HH:mm:ss; such date strings are left unescaped.
		Pattern pat = Pattern.compile(
				"^(\\d{4})-([0-1]\\d)-([0-3]\\d)\\s*(?:|([0-5]\\d):([0-5]\\d):([0-5]\\d))$");
		String v;
		for (int i = 0; i < list.size(); i++) {
			Object o = list.get(i);
			if (o instanceof String) {
				v = (String) o;
				// Strings containing "str(" pass through unchanged.
				if (v.indexOf("str(") > -1) {
					list.set(i, v);
				} else if (pat.matcher(v).find()) {
					list.set(i, v);
				} else {
					list.set(i, replaceStr(v));
				}
			}
			//递归处理
			if (o instanceof List) {
				list.set(i, replaceList((List<Object>) o));
			}
		}
		return list;

	}

}
