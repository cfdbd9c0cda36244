/* Stand-in for the absent framework ctd.*: checked failure of sign-in checks, written from this project's callers. */
package ctd.security.exception;

public class SecurityException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Response code for a request without a signed-in user. */
	public static final int NOT_LOGON = 403;

	private final int code;

	public SecurityException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
