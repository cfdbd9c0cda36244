/*
 * Reads the change log through mpiChangeLogService after a person is renamed through
 * mpiBaseService. The renamed helper creates the person, renames it by appending a suffix, and
 * polls queryList on MPI_ChangeLog until a row appears. The tests then use that row's recordId to
 * load the snapshot, the oldData/mpiData pair, and to restore the snapshot.
 */
package com.dallavan.mpi.service;

import static com.dallavan.mpi.service.MPIBaseServiceTest.body;
import static com.dallavan.mpi.service.MPIBaseServiceTest.person;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The change log of a renamed person through JSON requests to mpi.mpiChangeLogService: its
 * snapshot, the before/after pair and the restore. (The list by period is RPC findUpdateLog,
 * tested with ChangeLogThread.)
 */
public class MPIChangeLogServiceTest {

	/**
	 * Declaring call here is why every base-service request in this class is written with its
	 * qualified name.
	 */
	private static Map<String, Object> call(String action, String rest) throws Exception {
		return MPIBaseServiceTest.call("mpiChangeLogService", action, rest);
	}

	/** A person saved as name and renamed name + "改": his mpiId and the recordId of the change log. */
	private static String[] renamed(String name, String birthday, String cardNo) throws Exception {
		String mpiId = person(name, birthday, cardNo);
		Map<String, Object> res = MPIBaseServiceTest.call("mpiBaseService", "save", ",'op':'update','body':{'mpiId':'" + mpiId
				+ "','personName':'" + name + "改','sexCode':'1','birthday':'" + birthday + "'}");
		assertEquals(res.toString(), 200, res.get("code"));
		List<Map<String, Object>> logs = null;
		// The change-log row is polled for up to 50 tries 200 ms apart, about 10 s; if none
		// appears, logs.get(0) below throws IndexOutOfBoundsException.
		for (int i = 0; i < 50 && (logs == null || logs.isEmpty()); i++) {
			Thread.sleep(200);
			logs = body(MPIBaseServiceTest.call("mpiBaseService", "queryList",
					",'schema':'mpi.schema.MPI_ChangeLog','data':{'mpiId':'" + mpiId + "'}"));
		}
		// Index 0 holds the person's mpiId and index 1 the recordId of the first change-log row
		// returned.
		return new String[] { mpiId, (String) logs.get(0).get("recordId") };
	}

	private static String name(String mpiId) throws Exception {
		Map<String, Object> p = body(MPIBaseServiceTest.call("mpiBaseService", "query", ",'pkey':'" + mpiId + "'"));
		return (String) p.get("personName");
	}

	@Test
	public void snapshotIsTheRecordBeforeTheChange() throws Exception {
		String[] log = renamed("吴六甲", "1974-01-01", "PE001");
		Map<String, Object> old = body(call("query", ",'pkey':'" + log[1] + "'"));
		assertEquals("吴六甲", old.get("personName"));
		assertEquals(log[0], old.get("mpiId"));
	}

	@Test
	public void recoverInfoPairsTheSnapshotWithTheCurrentRecord() throws Exception {
		String[] log = renamed("吴六乙", "1974-01-02", "PE002");
		Map<String, Map<String, Object>> pair = body(call("loadRecoverInfo", ",'recordId':'" + log[1] + "'"));
		assertEquals("吴六乙", pair.get("oldData").get("personName"));
		assertEquals("吴六乙改", pair.get("mpiData").get("personName"));
		// mpiData is the current record with its cards list, here the single card made with the
		// person.
		assertEquals("PE002", ((List<Map<?, ?>>) pair.get("mpiData").get("cards")).get(0).get("cardNo"));
	}

	@Test
	public void snapshotIsRestored() throws Exception {
		String[] log = renamed("吴六丙", "1974-01-03", "PE003");
		Map<String, Map<String, Object>> pair = body(call("loadRecoverInfo", ",'recordId':'" + log[1] + "'"));
		// The oldData map is turned back into standard JSON with Jackson and pasted in as the
		// recover body, so the snapshot goes back exactly as it was loaded.
		String old = new ObjectMapper().writeValueAsString(pair.get("oldData"));
		Map<String, Object> res = call("recover", ",'body':" + old);
		assertEquals(res.toString(), 200, res.get("code"));
		assertEquals("吴六丙", name(log[0]));
		// An empty recover body answers 3002.
		assertEquals(3002, call("recover", ",'body':{}").get("code"));
	}
}
