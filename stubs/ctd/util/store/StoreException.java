/* Stand-in for the absent framework ctd.*: failure of the ZooKeeper-backed store, written from this project's callers. */
package ctd.util.store;

public class StoreException extends Exception {

	private static final long serialVersionUID = 1L;

	public StoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
