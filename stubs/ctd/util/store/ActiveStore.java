/* Stand-in for the absent framework ctd.*: a ZooKeeper client with node registration, child watches and session-expiry recovery, written from this project's callers. */
package ctd.util.store;

import ctd.util.store.listener.AbstractStateListener;
import ctd.util.store.listener.NodeListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one ZooKeeper session. When the session expires a new one is opened, the registered
 * server node is created again, and then every state listener's onExpired() runs.
 */
public class ActiveStore implements Watcher {

	private static final Logger logger = LoggerFactory.getLogger(ActiveStore.class);

	private final String address;
	private final int sessionTimeout;
	private volatile ZooKeeper zk;
	private volatile boolean expired;
	private final List<AbstractStateListener> listeners = new CopyOnWriteArrayList<AbstractStateListener>();

	private String nodeParent;
	private String nodePrefix;
	private String nodeData;
	private long nodeSession;

	public ActiveStore(String address, int sessionTimeout) throws IOException {
		this.address = address;
		this.sessionTimeout = sessionTimeout;
		this.zk = new ZooKeeper(address, sessionTimeout, this);
	}

	public void addStateListener(AbstractStateListener listener) {
		listeners.add(listener);
	}

	/**
	 * Registers an ephemeral-sequential node "parent/prefix&lt;seq&gt;" holding data. It is
	 * created as soon as the session is connected, and again in every new session.
	 */
	public synchronized void register(String parent, String prefix, String data) {
		nodeParent = parent;
		nodePrefix = prefix;
		nodeData = data;
		nodeSession = 0;
		if (zk.getState().isConnected()) {
			createNode();
		}
	}

	/**
	 * The children's names of path (created if missing). A non-null listener is told once, at
	 * the next change of the children.
	 */
	public List<String> getChildren(final String path, final NodeListener listener) throws StoreException {
		Watcher watcher = null;
		if (listener != null) {
			watcher = new Watcher() {
				@Override
				public void process(WatchedEvent event) {
					if (event.getType() != Event.EventType.None) {
						listener.onChildrenChanged(path);
					}
				}
			};
		}
		try {
			waitConnected();
			ensurePath(path);
			return zk.getChildren(path, watcher);
		} catch (KeeperException e) {
			throw new StoreException("getChildren[" + path + "] failed", e);
		} catch (InterruptedException e) {
			throw new StoreException("getChildren[" + path + "] interrupted", e);
		}
	}

	/** The node's data as UTF-8 text, or null when it has none. */
	public String getData(String path) throws StoreException {
		try {
			waitConnected();
			byte[] data = zk.getData(path, false, null);
			return data == null ? null : new String(data, StandardCharsets.UTF_8);
		} catch (KeeperException e) {
			throw new StoreException("getData[" + path + "] failed", e);
		} catch (InterruptedException e) {
			throw new StoreException("getData[" + path + "] interrupted", e);
		}
	}

	/** Ends the session, which removes the registered node at once. */
	public synchronized void close() {
		nodeParent = null;
		try {
			zk.close();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void process(WatchedEvent event) {
		if (event.getType() != Event.EventType.None) {
			return;
		}
		switch (event.getState()) {
		case SyncConnected:
			createNode();
			if (expired) {
				expired = false;
				for (AbstractStateListener l : listeners) {
					l.onExpired();
				}
			}
			break;
		case Expired:
			logger.warn("zookeeper session expired, reconnecting to {}", address);
			expired = true;
			try {
				zk = new ZooKeeper(address, sessionTimeout, this);
			} catch (IOException e) {
				logger.error("zookeeper reconnect failed", e);
			}
			break;
		default:
		}
	}

	private synchronized void createNode() {
		if (nodeParent == null || nodeSession == zk.getSessionId()) {
			return;
		}
		try {
			ensurePath(nodeParent);
			byte[] data = nodeData == null ? new byte[0] : nodeData.getBytes(StandardCharsets.UTF_8);
			String path = zk.create(nodeParent + "/" + nodePrefix, data, Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL_SEQUENTIAL);
			nodeSession = zk.getSessionId();
			logger.info("registered server node {}", path);
		} catch (Exception e) {
			logger.error("register node under " + nodeParent + " failed", e);
		}
	}

	/** Waits up to the session timeout for a connection; the call that follows reports failure. */
	private void waitConnected() throws InterruptedException {
		long end = System.currentTimeMillis() + sessionTimeout;
		while (!zk.getState().isConnected() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
	}

	private void ensurePath(String path) throws KeeperException, InterruptedException {
		if (zk.exists(path, false) != null) {
			return;
		}
		int i = path.lastIndexOf('/');
		if (i > 0) {
			ensurePath(path.substring(0, i));
		}
		try {
			zk.create(path, new byte[0], Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		} catch (KeeperException.NodeExistsException e) {
			// created meanwhile by another node
		}
	}
}
