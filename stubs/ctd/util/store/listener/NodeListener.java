/* Stand-in for the absent framework ctd.*: one-shot watch on a ZooKeeper node's children, written from this project's callers. */
package ctd.util.store.listener;

public interface NodeListener {

	/** The children of path changed; the watch is spent and must be set again. */
	void onChildrenChanged(String path);
}
