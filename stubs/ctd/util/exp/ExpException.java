/* Stand-in for the absent framework ctd.*: failure of an expression, written from this project's callers. */
package ctd.util.exp;

public class ExpException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExpException(String msg) {
		super(msg);
	}

	public ExpException(Throwable cause) {
		super(cause);
	}

	public ExpException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
