/* Stand-in for the absent utility library wl.zs.utils: value conversions, written from this project's callers. */
package wl.zs.utils;

import java.util.Date;

public class TypeValueUtil {

	/** null stays null, a date becomes text that DateUtils.toDate reads back, anything else its toString(). */
	public static String getStringValue(Object o) {
		if (o == null) {
			return null;
		}
		if (o instanceof Date) {
			return DateUtils.toString((Date) o);
		}
		return o.toString();
	}

	/** Reads "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; null when the text is neither. */
	public static Date getDateValue(String s) {
		return DateUtils.toDate(s);
	}
}
