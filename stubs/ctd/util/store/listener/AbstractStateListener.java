/* Stand-in for the absent framework ctd.*: callback for ZooKeeper session state, written from this project's callers. */
package ctd.util.store.listener;

/**
 * Told when the store's ZooKeeper session expired. It is called once the store has a new
 * session, so watches can be registered again from here.
 */
public abstract class AbstractStateListener {

	public void onExpired() {
	}
}
