/* Stand-in for the absent framework ctd.*: failure of a SimpleDAO query, written from this project's callers. */
package ctd.dao.exception;

public class QueryDataAccessException extends DataAccessException {

	private static final long serialVersionUID = 1L;

	public QueryDataAccessException(String msg) {
		super(msg);
	}

	public QueryDataAccessException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
