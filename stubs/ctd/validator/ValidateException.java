/* Stand-in for the absent framework ctd.*: unchecked data validation failure, written from this project's callers. */
package ctd.validator;

/**
 * A value does not fit its schema item (missing, bad code, wrong type or too long). Unchecked:
 * the project lets it pass through methods that do not declare it.
 */
public class ValidateException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ValidateException(String msg) {
		super(msg);
	}

	public ValidateException(String msg, Throwable cause) {
		super(msg, cause);
	}

	/** The text that tells what is wrong. */
	public String getValidMessage() {
		return getMessage();
	}
}
