/* Stand-in for the absent framework ctd.*: checked failure of a definition controller (schema, dictionary, user, organ), with a numeric code, written from this project's callers. */
package ctd.controller.exception;

import ctd.util.exception.CodedBaseException;

/**
 * Thrown by the controllers' get methods when a definition is missing or broken. Callers copy
 * {@link #getCode()} into their own coded exceptions.
 */
public class ControllerException extends CodedBaseException {
	private static final long serialVersionUID = 1L;

	/** Code for a definition that does not exist. */
	public static final int NOT_FOUND = 404;
	/** Code for a definition that exists but cannot be read or built; the default. */
	public static final int DEFINE_ERROR = 500;

	public ControllerException(String msg) {
		this(DEFINE_ERROR, msg);
	}

	public ControllerException(String msg, Throwable cause) {
		this(DEFINE_ERROR, msg, cause);
	}

	public ControllerException(Throwable cause) {
		this(DEFINE_ERROR, cause == null ? null : cause.getMessage(), cause);
	}

	public ControllerException(int code, String msg) {
		super(code, msg);
	}

	public ControllerException(int code, String msg, Throwable cause) {
		super(code, msg, cause);
	}
}
