/* Stand-in for the absent utility library wl.zs.utils: string checks, written from this project's callers. */
package wl.zs.utils;

public class StringUtils {

	/** True for null or "". */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
