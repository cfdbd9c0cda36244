/* Stand-in for the absent framework ctd.*: checked failure of a SimpleDAO operation, written from this project's callers. */
package ctd.dao.exception;

public class DataAccessException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataAccessException(String msg) {
		super(msg);
	}

	public DataAccessException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
