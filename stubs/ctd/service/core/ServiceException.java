/* Stand-in for the absent framework ctd.*: checked service failure carrying a response code, written from this project's callers. */
package ctd.service.core;

import ctd.util.exception.CodedBaseException;

/**
 * A service failure with a code for the response (default 500). Wrapping another exception keeps
 * the code of the first coded exception in its cause chain (a ServiceException, or another
 * exception with a non-zero int getCode()), so a coded failure thrown through reflection still
 * reaches the client with its code.
 */
public class ServiceException extends CodedBaseException {

	private static final long serialVersionUID = 1L;

	public ServiceException(String msg) {
		this(DEFAULT_CODE, msg, null);
	}

	public ServiceException(String msg, Throwable cause) {
		this(codeOf(cause), msg, cause);
	}

	public ServiceException(Throwable cause) {
		this(codeOf(cause), messageOf(cause), cause);
	}

	public ServiceException(int code, String msg) {
		this(code, msg, null);
	}

	public ServiceException(int code, String msg, Throwable cause) {
		super(code, msg, cause);
	}

	private static int codeOf(Throwable t) {
		for (; t != null; t = t.getCause()) {
			if (t instanceof ServiceException) {
				return ((ServiceException) t).getCode();
			}
			try {
				Object code = t.getClass().getMethod("getCode").invoke(t);
				if (code instanceof Integer && (Integer) code != 0) {
					return (Integer) code;
				}
			} catch (Exception e) {
				// no code of its own
			}
		}
		return DEFAULT_CODE;
	}

	/** The first message in the cause chain (reflection wrappers have none). */
	private static String messageOf(Throwable t) {
		for (Throwable c = t; c != null; c = c.getCause()) {
			if (c.getMessage() != null) {
				return c.getMessage();
			}
		}
		return t == null ? null : t.toString();
	}
}
