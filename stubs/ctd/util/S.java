/* Stand-in for the absent framework ctd.*: string checks, written from this project's callers. */
package ctd.util;

public class S {

	/** True for null or "". */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
