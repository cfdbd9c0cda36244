/*
 * Starts a second node against the test server's ZooKeeper once for the class and stops it after
 * all tests. One test checks that a submission through the second node blocks while the leader
 * holds the same sequence entry, and completes once the entry is removed. The other checks that
 * SequenceManager's watcher retries about once a second while its store throws.
 */
package com.dallavan.mpi.util;

import static com.dallavan.mpi.TestServer.map;
import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dallavan.mpi.SecondNode;
import com.dallavan.mpi.TestServer;
import com.dallavan.mpi.server.rpc.IMPIWriter;

import ctd.util.store.ActiveStore;
import ctd.util.store.StoreException;
import ctd.util.store.listener.NodeListener;

/**
 * Two nodes of domain mpi on one ZooKeeper: the test node, registered first, leads; a SecondNode
 * (another host name, so another server node) passes its submissions through the leader's
 * sequence. A manager whose store keeps failing retries its election once a second.
 */
public class SequenceManagerTest {

	private static IMPIWriter leader;

	@BeforeClass
	public static void startSecondNode() throws Exception {
		leader = TestServer.rpc("mpiWriter", IMPIWriter.class);
		// The ZooKeeper port is the test server's port plus 1000, the same address the store test
		// below connects to.
		SecondNode.start("mpi.zkAddress=127.0.0.1:" + (TestServer.PORT + 1000), "mpi.host=localhost", "mpi.slave=true");
	}

	@AfterClass
	public static void stopSecondNode() throws Exception {
		SecondNode.stop();
	}

	@Test
	public void submissionWaitsWhileTheLeaderHoldsTheSameOne() throws Exception {
		IMPIWriter second = SecondNode.rpc("mpi.mpiWriter", IMPIWriter.class);
		Map<String, Object> held = map("cardNo", "SM-1");
		// Holds the sequence entry for card SM-1 on the leader before the second node submits a
		// person with that card.
		leader.insertSequence(held);
		Future<Map<String, Object>> submitted;
		try {
			submitted = Executors.newSingleThreadExecutor().submit(() -> second.submitMPI(
					map("personName", "卫一", "cards", asList(map("cardTypeCode", "01", "cardNo", "SM-1")))));
			// After 3 s the submission must still be pending. The entry is removed in finally, so
			// it is released even if the assertion fails, and the result is then awaited for up to
			// 60 s.
			Thread.sleep(3000);
			assertFalse("waits for the leader", submitted.isDone());
		} finally {
			leader.removeSequence(held);
		}
		assertNotNull(submitted.get(60, SECONDS).get("mpiId"));
	}

	@Test
	public void electionIsRetriedAfterAPauseWhileTheStoreFails() throws Exception {
		AtomicBoolean down = new AtomicBoolean(true);
		AtomicInteger tries = new AtomicInteger();
		// Counts getChildren calls and throws on each while down is true.
		ActiveStore store = new ActiveStore("127.0.0.1:" + (TestServer.PORT + 1000), 30000) {
			@Override
			public List<String> getChildren(String path, NodeListener listener) throws StoreException {
				tries.incrementAndGet();
				if (down.get())
					throw new StoreException("unreachable", null);
				return new ArrayList<String>();
			}
		};
		// Reflection creates a manager through its private constructor, puts the failing store
		// into its store field and starts its private watcher.
		Constructor<SequenceManager> create = SequenceManager.class.getDeclaredConstructor();
		create.setAccessible(true);
		SequenceManager manager = create.newInstance();
		Field field = SequenceManager.class.getDeclaredField("store");
		field.setAccessible(true);
		field.set(manager, store);
		Method watch = SequenceManager.class.getDeclaredMethod("startWatcher");
		watch.setAccessible(true);
		try {
			watch.invoke(manager);
			Thread.sleep(2500);
			// Over 2500 ms, retries once a second give about two or three calls; 2 to 4 allows for
			// timing slack.
			assertTrue("retried once a second: " + tries, tries.get() >= 2 && tries.get() <= 4);
		} finally {
			// The store stops failing and is given 1.5 s, so the next retry gets an empty list
			// before the store is closed.
			down.set(false);
			Thread.sleep(1500);
			store.close();
		}
	}
}
