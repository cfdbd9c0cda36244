/*
 * Checks that updates and merges appear in the change logs read through findUpdateLog and
 * findMergeLog. The log is written by a separate thread, so logged keeps polling a one-minute
 * window until the expected mpiId shows up. Each test starts its window two seconds in the past so
 * that its own change falls inside it.
 */
package com.dallavan.mpi.server.rpc;

import static com.dallavan.mpi.TestServer.map;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dallavan.mpi.TestServer;
import com.dallavan.mpi.server.MPIServiceException;

/**
 * Merging persons and the change history over RPC: findUpdateLog and findMergeLog (the action
 * getChangeLog) list the mpiIds that were updated or merged in a period.
 */
public class HistoryJobsTest {

	private static IMPIWriter writer;
	private static IMPIProvider provider;

	@BeforeClass
	public static void proxies() throws Exception {
		writer = TestServer.rpc("mpiWriter", IMPIWriter.class);
		provider = TestServer.rpc("mpiProvider", IMPIProvider.class);
	}

	/** The mpiIds logged since from, once the change log thread has written mpiId. */
	@SuppressWarnings("unchecked")
	private static List<Object> logged(boolean merges, Date from, String mpiId) throws Exception {
		List<Object> ids = new ArrayList<Object>();
		// The window ends 60,000 ms, one minute, after from.
		Date to = new Date(from.getTime() + 60000);
		// Polls up to 40 times at 250 ms apart, about 10 seconds, and stops as soon as mpiId is
		// listed. Only the first 100 rows are read each time, and the last list is returned even
		// when mpiId never appeared, so the caller's assertion decides.
		for (int i = 0; i < 40 && !ids.contains(mpiId); i++) {
			Thread.sleep(250);
			Map<String, Object> log = merges ? provider.findMergeLog(from, to, 0, 100) : provider.findUpdateLog(from, to, 0, 100);
			ids.clear();
			for (Map<String, Object> row : (List<Map<String, Object>>) log.get("body")) {
				ids.add(row.get("mpiId"));
			}
		}
		return ids;
	}

	@Test
	public void updateIsLogged() throws Exception {
		Date from = new Date(System.currentTimeMillis() - 2000);
		String id = (String) writer.submitMPI(map("personName", "吴甲", "idCard", "330111199101010016")).get("mpiId");
		writer.updateMPI(map("mpiId", id, "personName", "吴甲新"));
		assertTrue(logged(false, from, id).contains(id));
		// A null start of the window is refused with 3002.
		assertEquals(3002, assertThrows(MPIServiceException.class, () -> provider.findUpdateLog(null, new Date(), 0, 10)).getCode());
	}

	@Test
	public void mergeKeepsTheFirstPersonAndIsLogged() throws Exception {
		Date from = new Date(System.currentTimeMillis() - 2000);
		String kept = (String) writer.submitMPI(map("personName", "吴乙", "idCard", "330111199202020010")).get("mpiId");
		String merged = TestServer.indexedPerson("<personName>吴丙</personName><idCard>330111199303030015</idCard>"
				+ "<localInfos><localInfo><sourceId>HJ</sourceId><localId>3</localId></localInfo></localInfos>");
		// mpiId holds a list of ids. The first one is kept and takes the given personName, the
		// second disappears, and its HJ local id then resolves to kept.
		writer.mergeMPI(asList(map("mpiId", asList(kept, merged), "personName", "吴乙丙")));
		assertEquals("吴乙丙", provider.getMPI(kept).get("personName"));
		assertNull(provider.getMPI(merged));
		assertEquals(kept, provider.getMPIIDByLocalInfo("3", "HJ"));
		assertEquals(2, provider.getLocalInfos(kept).size());
		assertTrue(logged(true, from, kept).contains(kept));
		// An empty mpiId list is refused with 4000.
		assertEquals(4000, assertThrows(MPIServiceException.class, () -> writer.mergeMPI(asList(map("mpiId", asList())))).getCode());
	}
}
