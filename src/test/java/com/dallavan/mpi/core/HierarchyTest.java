package com.dallavan.mpi.core;

import static com.dallavan.mpi.TestServer.map;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dallavan.mpi.SecondNode;
import com.dallavan.mpi.TestDb;
import com.dallavan.mpi.TestServer;
import com.dallavan.mpi.server.rpc.IMPIProvider;
import com.dallavan.mpi.server.rpc.IMPIWriter;

/**
 * Two domains: the test node (domain mpi) is the parent of a SecondNode of domain "child". The
 * child looks persons up in the parent; AutoSyncSchedule sends the queued changes up and down once
 * a minute.
 */
public class HierarchyTest {

	private static IMPIProvider parent;
	private static IMPIWriter parentWriter;
	private static IMPIProvider child;
	private static IMPIWriter childWriter;

	@BeforeClass
	public static void startChild() throws Exception {
		parent = TestServer.rpc("mpiProvider", IMPIProvider.class);
		parentWriter = TestServer.rpc("mpiWriter", IMPIWriter.class);
		SecondNode.start("mpi.domain=child", "mpi.parentDomain=mpi", "mpi.hasChild=false",
				"mpi.rpcUrls=mpi=hessian://127.0.0.1:" + TestServer.PORT + "/BS-MPI3.0/rpc");
		child = SecondNode.rpc("child.mpiProvider", IMPIProvider.class);
		childWriter = SecondNode.rpc("child.mpiWriter", IMPIWriter.class);
	}

	@AfterClass
	public static void stopChild() throws Exception {
		SecondNode.stop();
	}

	private static Map<String, Object> person(String name, String cardNo) {
		return map("personName", name, "sexCode", "1", "birthday", "1980-01-01", "cards",
				asList(map("cardTypeCode", "01", "cardNo", cardNo)));
	}

	/** The value once it is not null, waiting up to three minutes: the sync runs once a minute. */
	private static <T> T synced(Callable<T> value) throws Exception {
		for (int i = 0; i < 90; i++) {
			T v = value.call();
			if (v != null) {
				return v;
			}
			Thread.sleep(2000);
		}
		throw new AssertionError("not synced");
	}

	/** A person registered in the child, once the sync has brought it to the parent: {child id, parent id}. */
	private static String[] registeredInChild(String name, String cardNo) throws Exception {
		String local = (String) childWriter.submitMPI(person(name, cardNo)).get("mpiId");
		return new String[] { local, synced(() -> parent.getMPIIDByCardNo(cardNo)) };
	}

	/** The sourceType of the parent's link of the person to localId of the child; null without one. */
	private static String linked(String parentId, String localId) throws Exception {
		for (Map<String, Object> l : parent.getLocalInfos(parentId)) {
			if ("child".equals(l.get("sourceId")) && localId.equals(l.get("localId"))) {
				return (String) l.get("sourceType");
			}
		}
		return null;
	}

	/** True once the node holds the card for the person, else null. */
	private static Boolean hasCard(IMPIProvider node, String mpiId, String cardNo) throws Exception {
		for (Map<String, Object> card : node.getCards(mpiId)) {
			if (cardNo.equals(card.get("cardNo"))) {
				return true;
			}
		}
		return null;
	}

	private static String childAddress(String localId) throws Exception {
		return (String) child.getMPI(localId).get("address");
	}

	@Test
	public void parentPersonFoundFromChildAndLinkedThereWithLocalId() throws Exception {
		String parentId = TestServer.indexedPerson("<personName>韩一</personName><cards><card>"
				+ "<cardTypeCode>01</cardTypeCode><cardNo>HT-1</cardNo></card></cards>");
		String localId = child.getMPIIDByCardNo("HT-1");
		assertNotEquals(parentId, localId);
		assertEquals("韩一", child.getMPI(localId).get("personName"));
		assertEquals("1", synced(() -> linked(parentId, localId)));
		assertEquals(0, queued(parentId, "tableName = ?", "mpi.schema.MPI_LocalInfo"));
	}

	@Test
	public void childPersonReachesParent() throws Exception {
		String[] ids = registeredInChild("韩二", "HT-2");
		assertEquals("韩二", parent.getMPI(ids[1]).get("personName"));
		assertNotNull(linked(ids[1], ids[0]));
		childWriter.registerCards(asList(map("mpiId", ids[0], "cardTypeCode", "04", "cardNo", "HT-2C")));
		assertTrue(synced(() -> hasCard(parent, ids[1], "HT-2C")));
	}

	@Test
	public void parentChangeReachesChildHoldingThePerson() throws Exception {
		String[] ids = registeredInChild("韩三", "HT-3");
		parentWriter.updateMPI(map("mpiId", ids[1], "personName", "韩三", "address", "杭州市延安路3号"));
		assertEquals("杭州市延安路3号", synced(() -> childAddress(ids[0])));
		parentWriter.registerCards(asList(map("mpiId", ids[1], "cardTypeCode", "04", "cardNo", "HT-3C")));
		assertTrue(synced(() -> hasCard(child, ids[0], "HT-3C")));
	}

	@Test
	public void failedSendIsKeptAndSentLater() throws Exception {
		String[] ids = registeredInChild("韩四", "HT-4");
		SecondNode.offline(true);
		try {
			parentWriter.updateMPI(map("mpiId", ids[1], "personName", "韩四", "address", "杭州市延安路4号"));
			synced(() -> queued(ids[1], "sendSign = '1' and updateData like ?", "%\"sendSourceId\":\"child\"%") > 0 ? true : null);
		} finally {
			SecondNode.offline(false);
		}
		assertEquals("杭州市延安路4号", synced(() -> childAddress(ids[0])));
	}

	@Test
	public void rowsAfterARejectedOneStillGoUp() throws Exception {
		String[] ids = registeredInChild("韩五", "HT-5");
		String person = "{\"personName\":\"韩六\",\"sexCode\":\"1\",\"birthday\":\"1980-01-01\",\"cards\":[{\"cardTypeCode\":\"01\",\"cardNo\":\"%s\"}]}";
		// the first of each pair fails in the parent: unfinished JSON, a card number longer than its column
		queueInChild(ids[0], "mpi.schema.MPI_Address", "{\"address\":",
				ids[0], "mpi.schema.MPI_Address", "{\"addressTypeCode\":\"02\",\"address\":\"杭州市延安路5号\"}",
				"HT-6a", "mpi.schema.MPI_DemographicInfo", String.format(person, String.format("%080d", 6)),
				"HT-6b", "mpi.schema.MPI_DemographicInfo", String.format(person, "HT-6"));
		assertNotNull(synced(() -> parent.getMPIIDByCardNo("HT-6")));
		assertEquals("杭州市延安路5号", synced(() -> {
			List<Map<String, Object>> a = parent.getAddresses(ids[1]);
			return a.isEmpty() ? null : a.get(0).get("address");
		}));
	}

	/** Queues rows {mpiId, tableName, updateData} in the child for upload, in this order and before its own. */
	private static void queueInChild(String... rows) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + System.getProperty("test.db", "mpi_test") + "_2", "root", "")) {
			c.setAutoCommit(false);
			PreparedStatement st = c.prepareStatement("insert into MPI_OtherTempInfo (recordId, mpiId, tableName, opSign, uploadSign, sendSign, updateData) values (?, ?, ?, '0', '1', '0', ?)");
			for (int i = 0; i < rows.length; i += 3) {
				st.setString(1, String.format("%032d", i));
				st.setString(2, rows[i]);
				st.setString(3, rows[i + 1]);
				st.setString(4, rows[i + 2]);
				st.executeUpdate();
			}
			c.commit();
		}
	}

	/** The parent's queued rows of the person that meet the condition (one ? for the value), e.g. a failed send kept for the next run. */
	private static int queued(String parentId, String condition, String value) throws Exception {
		Session s = TestDb.sessionFactory().openSession();
		try {
			return ((Number) s.createSQLQuery("select count(*) from MPI_OtherTempInfo where mpiId = ? and " + condition)
					.setString(0, parentId).setString(1, value).uniqueResult()).intValue();
		} finally {
			s.close();
		}
	}
}
