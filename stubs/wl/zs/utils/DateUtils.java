/* Stand-in for the absent utility library wl.zs.utils: date text, written from this project's callers. */
package wl.zs.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	static final String DATETIME = "yyyy-MM-dd HH:mm:ss";
	static final String DATE = "yyyy-MM-dd";

	/** Parses "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; null for null or text in neither form. */
	public static Date toDate(String s) {
		if (s == null) {
			return null;
		}
		s = s.trim();
		for (String pattern : new String[] { DATETIME, DATE }) {
			SimpleDateFormat f = new SimpleDateFormat(pattern);
			f.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(s, pos);
			if (d != null && pos.getIndex() == s.length()) {
				return d;
			}
		}
		return null;
	}

	/** "yyyy-MM-dd HH:mm:ss", which toDate reads back. */
	public static String toString(Date d) {
		return d == null ? null : new SimpleDateFormat(DATETIME).format(d);
	}
}
