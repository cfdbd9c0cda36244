/* Stand-in for the absent framework ctd.*: checked failure of sign-in checks, written from this project's callers. */
package ctd.security.exception;

import ctd.util.exception.CodedBaseException;

public class SecurityException extends CodedBaseException {

	private static final long serialVersionUID = 1L;

	/** Response code for a request without a signed-in user. */
	public static final int NOT_LOGON = 403;

	public SecurityException(int code, String msg) {
		super(code, msg);
	}
}
