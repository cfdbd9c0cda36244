/* Stand-in for the absent framework ctd.*: base of the exceptions that carry a numeric code, written from this project's callers. */
package ctd.util.exception;

/** A checked exception with a response code: the base of the framework's coded failures. */
public class CodedBaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final int DEFAULT_CODE = 500;

	private final int code;

	public CodedBaseException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public CodedBaseException(int code, String msg, Throwable cause) {
		super(msg, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
