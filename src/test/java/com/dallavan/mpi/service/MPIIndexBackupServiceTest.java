/*
 * Exercises the index backup service by sending JSON requests through MPIBaseServiceTest.call and
 * reading the code, msg, status and body fields of the parsed replies. A core must be flagged with
 * update before backup, since backing up an unflagged core returns no status. backedUp chains
 * update, backup and a polled queryBackupList, so the listing and restore tests start from a
 * written snapshot. KeptFiles puts back needBackup.xml and spring-schedule.xml after each test, so
 * flag and schedule changes made here do not reach other tests.
 */
package com.dallavan.mpi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.FileSystemUtils;

import com.dallavan.mpi.KeptFiles;
import com.dallavan.mpi.TestServer;

/**
 * Index backups through JSON requests: the replicas and their flags, backing up, listing and
 * restoring, and the daily backup time. The files they rewrite are kept aside and put back.
 */
public class MPIIndexBackupServiceTest {

	/**
	 * Base URL of the Solr node inside the test server; every replica row is expected to carry
	 * exactly this value.
	 */
	private static final String CORES = TestServer.BASE + "/solr";

	@Rule
	public final KeptFiles kept = new KeptFiles("mpi/needBackup.xml", "mpi/spring/spring-schedule.xml");

	private static Map<String, Object> call(String action, String rest) throws Exception {
		return MPIBaseServiceTest.call("mpiIndexBackupService", action, rest);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> body(Map<String, Object> res) {
		return (Map<String, Object>) res.get("body");
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> rows(Map<String, Object> res) {
		return (List<Map<String, Object>>) res.get("body");
	}

	/**
	 * JSON fragment naming a replica by base URL and core, spliced into request bodies; core2
	 * gives 'base_url':'<CORES>','core':'core2'.
	 */
	private static String replica(String core) {
		return "'base_url':'" + CORES + "','core':'" + core + "'";
	}

	/** The backups of a core, once one has been written after flagging the core and backing it up. */
	private static List<Map<String, Object>> backedUp(String core) throws Exception {
		call("update", ",'body':[{" + replica(core) + ",'needBackup':'1'}]");
		assertEquals("备份成功", call("backup", ",'body':{'core':'" + core + "'}").get("msg"));
		List<Map<String, Object>> files = rows(call("queryBackupList", ",'body':{" + replica(core) + "}"));
		// Polls up to 50 times at 100 ms, about five seconds, and returns the list even if it is
		// still empty, so a caller taking get(0) fails there when no snapshot appears.
		for (int i = 0; i < 50 && files.isEmpty(); i++) {
			Thread.sleep(100); // the replication handler writes the snapshot in the background
			files = rows(call("queryBackupList", ",'body':{" + replica(core) + "}"));
		}
		return files;
	}

	@SuppressWarnings("unchecked")
	private static Object flag(Map<String, Object> row) {
		// In load replies needBackup is a map whose key holds the flag, unlike queryList rows,
		// where it is a plain string.
		return ((Map<String, Object>) row.get("needBackup")).get("key");
	}

	@Test
	public void replicasListedWithFlags() throws Exception {
		List<Map<String, Object>> rows = rows(call("queryList", ""));
		// Three replicas are expected for the test server's node.
		assertEquals(3, rows.size());
		for (Map<String, Object> row : rows) {
			assertEquals(CORES, row.get("base_url"));
			assertEquals("no item for this port in needBackup.xml", "0", row.get("needBackup"));
		}
	}

	@Test
	public void replicaLoaded() throws Exception {
		Map<String, Object> body = body(call("load", ",'body':{" + replica("core2") + "}"));
		assertEquals("core2", body.get("core"));
		assertEquals("0", flag(body));
	}

	@Test
	public void flagsSet() throws Exception {
		assertEquals(200, call("update", ",'body':[{" + replica("core2") + ",'needBackup':'1'}]").get("code"));
		assertEquals("1", flag(body(call("load", ",'body':{" + replica("core2") + "}"))));
	}

	@Test
	public void backedUpOnlyWhenFlagged() throws Exception {
		// Before flagging, the reply has no status at all; once update flags core3, backup answers
		// OK.
		assertNull("core3 is not flagged", call("backup", ",'body':{'core':'core3'}").get("status"));
		call("update", ",'body':[{" + replica("core3") + ",'needBackup':'1'}]");
		Map<String, Object> res = call("backup", ",'body':{'core':'core3'}");
		assertEquals("OK", res.get("status"));
		assertEquals("备份成功", res.get("msg"));
	}

	@Test
	public void backupsListed() throws Exception {
		List<Map<String, Object>> files = backedUp("core2");
		// Snapshot names start with "snapshot."; port 1 on loopback cannot be reached, and the
		// listing then gives code 4004.
		assertTrue(files.toString(), String.valueOf(files.get(0).get("fileName")).startsWith("snapshot."));
		assertEquals(4004, call("queryBackupList", ",'body':{'base_url':'http://127.0.0.1:1/solr','core':'core2'}").get("code"));
	}

	@Test
	public void backupRestored() throws Exception {
		Map<String, Object> file = backedUp("core1").get(0);
		Map<String, Object> res = call("restore", ",'body':{" + replica("core1") + ",'fileName':'" + file.get("fileName") + "'}");
		assertEquals("恢复成功", res.get("msg"));
		// The restore leaves an index_temp directory beside the snapshot; it is deleted here so
		// the staged index is not swapped in on a later start.
		File staged = new File(new File((String) file.get("absPath")).getParentFile(), "index_temp");
		assertTrue("staged for the next start", staged.isDirectory());
		FileSystemUtils.deleteRecursively(staged);
		// The same restore against the unreachable node gives code 5002.
		res = call("restore", ",'body':{'base_url':'http://127.0.0.1:1/solr','core':'core1','fileName':'" + file.get("fileName") + "'}");
		assertEquals(5002, res.get("code"));
	}

	@Test
	public void backupTimeRead() throws Exception {
		// The default daily time ends in 03:00:00, the value that the finally block of
		// backupTimeSet writes back.
		assertTrue(String.valueOf(body(call("loadBackupScheduleInfo", "")).get("scheduleInfo")).endsWith(" 03:00:00"));
	}

	@Test
	public void backupTimeSet() throws Exception {
		try {
			// Only the time part of the value is used for scheduling: 02:30:15 becomes the Quartz
			// cron 15 30 02 * * ?, seconds first, with any day.
			assertEquals(200, call("saveBackupScheduleInfo", ",'body':{'scheduleInfo':'2024-01-01T02:30:15'}").get("code"));
			assertTrue(String.valueOf(body(call("loadBackupScheduleInfo", "")).get("scheduleInfo")).endsWith(" 02:30:15"));
			assertTrue(new String(Files.readAllBytes(new ClassPathResource("mpi/spring/spring-schedule.xml").getFile().toPath()),
					"UTF-8").contains("\"15 30 02 * * ?\""));
		} finally {
			// Resets the time through the service even when an assertion fails; only the part
			// after T is sent.
			call("saveBackupScheduleInfo", ",'body':{'scheduleInfo':'T03:00:00'}");
		}
	}
}
