/*
 * Drives the index overview service through JSON requests and the web service, checking replica
 * details, the MPI_TempInfo write queue, raw core1 documents and the commit trigger interval. The
 * queue tests first pause the Quartz trigger solrCommitTrigger and wait until no job is running,
 * so only the request under test changes the queue count. They resume the trigger in finally, so
 * later tests still see commits. Raw-document edits are read back by polling queryMPI, because a
 * soft commit becomes visible later, and KeptFiles puts back spring-schedule.xml, which
 * saveCacheTime rewrites.
 */
package com.dallavan.mpi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.quartz.Scheduler;

import com.dallavan.mpi.KeptFiles;
import com.dallavan.mpi.TestServer;

import ctd.util.AppContextHolder;

/**
 * The index overview through JSON requests: replicas, the write queue and its commit interval,
 * and raw core1 documents. The schedule file is kept aside and put back.
 */
public class MPIIndexOverviewServiceTest {

	private static final String CORES = TestServer.BASE + "/solr";

	@Rule
	public final KeptFiles kept = new KeptFiles("mpi/spring/spring-schedule.xml");

	private static Map<String, Object> call(String action, String rest) throws Exception {
		return MPIBaseServiceTest.call("mpiIndexOverviewService", action, rest);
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
	 * Builds person XML with one card of type 01 per number, all under the same name;
	 * person("OV004", "OV007") yields two card elements.
	 */
	private static String person(String... cardNos) {
		StringBuilder cards = new StringBuilder();
		for (String cardNo : cardNos) {
			cards.append("<card><cardTypeCode>01</cardTypeCode><cardNo>").append(cardNo).append("</cardNo></card>");
		}
		return "<personName>吴十</personName><cards>" + cards + "</cards>";
	}

	/** The mpiId of a person submitted through the web service, still queued while commits are paused. */
	private static String submitted(String cardNo) throws Exception {
		// Takes the first mpiId element made of word characters from the reply, and fails the test
		// if there is none.
		Matcher m = Pattern.compile("<mpiId>(\\w+)</mpiId>").matcher(TestServer.ws(
				"<request action=\"submitMPI\" client=\"t1\" create=\"true\"><person>" + person(cardNo) + "</person></request>"));
		assertTrue(m.find());
		return m.group(1);
	}

	/**
	 * Reads the count of the MPI_TempInfo cache from the queue listing; if that cache is missing,
	 * the assertion error carries all the rows.
	 */
	private static int queued() throws Exception {
		List<Map<String, Object>> rows = rows(call("queryCacheCount", ""));
		for (Map<String, Object> row : rows) {
			if ("MPI_TempInfo".equals(row.get("cacheName"))) {
				return (Integer) row.get("cacheCount");
			}
		}
		throw new AssertionError(rows);
	}

	/** Holds the commit schedule off, so that only the request under test moves the queue. */
	private static Scheduler pauseCommits() throws Exception {
		Scheduler s = (Scheduler) AppContextHolder.getBean("scheduler");
		// Pausing only stops new firings; a job that is already running keeps going, hence the
		// wait below until none is executing.
		s.pauseTrigger("solrCommitTrigger", "DEFAULT");
		while (!s.getCurrentlyExecutingJobs().isEmpty()) {
			Thread.sleep(100);
		}
		return s;
	}

	@Test
	public void replicaDetails() throws Exception {
		// Sends numDocs and indexPath as null; the reply fills them in, numDocs as an Integer and
		// indexPath containing the core name.
		Map<String, Object> body = body(call("load", ",'body':{'base_url':'" + CORES + "','core':'core2','numDocs':null,'indexPath':null}"));
		assertTrue(body.toString(), String.valueOf(body.get("indexPath")).contains("core2"));
		assertTrue(body.toString(), body.get("numDocs") instanceof Integer);
	}

	@Test
	public void onlyListedReplicasLoaded() throws Exception {
		// localhost names the same node but is not the base URL as listed, so the load is refused
		// with 5002 and no body.
		Map<String, Object> res = call("load", ",'body':{'base_url':'" + CORES.replace("127.0.0.1", "localhost") + "','core':'core2','numDocs':null}");
		assertEquals(5002, res.get("code"));
		assertEquals(null, res.get("body"));
	}

	@Test
	public void replicaList() throws Exception {
		List<Map<String, Object>> rows = rows(call("queryList", ""));
		assertEquals(3, rows.size());
		for (Map<String, Object> row : rows) {
			assertEquals(CORES, row.get("base_url"));
		}
	}

	@Test
	public void queueSizes() throws Exception {
		Scheduler s = pauseCommits();
		try {
			int before = queued();
			submitted("OV001");
			// With commits paused, one submission adds exactly one queued entry.
			assertEquals(before + 1, queued());
		} finally {
			s.resumeTrigger("solrCommitTrigger", "DEFAULT");
		}
	}

	@Test
	public void queueCommittedNow() throws Exception {
		Scheduler s = pauseCommits();
		try {
			submitted("OV002");
			// executeSolrlisten empties the queue at once, without waiting for the paused
			// schedule.
			assertEquals(200, call("executeSolrlisten", "").get("code"));
			assertEquals(0, queued());
		} finally {
			s.resumeTrigger("solrCommitTrigger", "DEFAULT");
		}
	}

	@Test
	public void rawDocumentViewed() throws Exception {
		String mpiId = TestServer.indexedPerson(person("OV003"));
		Map<String, Object> body = body(call("queryMPI", ",'pkey':'" + mpiId + "'"));
		// Cards are stored as type and number joined by an underscore, such as 01_OV003, with the
		// type also kept as defaultcardTypeCode.
		assertEquals("01_OV003", body.get("cards"));
		assertEquals("01", body.get("defaultcardTypeCode"));
		// An unknown pkey gives code 6000.
		assertEquals(6000, call("queryMPI", ",'pkey':'none'").get("code"));
	}

	@Test
	public void rawDocumentEditedUnderNewMpiId() throws Exception {
		String mpiId = TestServer.indexedPerson(person("OV004", "OV007"));
		// A new 32-character hex id, a UUID without hyphens, that no indexed person already has.
		String newId = UUID.randomUUID().toString().replace("-", "");
		Map<String, Object> doc = body(call("queryMPI", ",'pkey':'" + mpiId + "'"));
		// The document's cards field is passed back unchanged, so both cards move to the new
		// mpiId, and oldmpiId names the document being replaced.
		assertEquals(200, call("saveSolrInfo", ",'body':{'mpiId':'" + newId + "','oldmpiId':'" + mpiId
				+ "','personName':'郑十一','cards':'" + doc.get("cards") + "','cardNo':'OV004','status':'0'}").get("code"));
		Map<String, Object> res = call("queryMPI", ",'pkey':'" + newId + "'");
		for (int i = 0; i < 20 && !res.containsKey("body"); i++) {
			Thread.sleep(100); // the soft commit does not wait for the new searcher
			res = call("queryMPI", ",'pkey':'" + newId + "'");
		}
		assertEquals("郑十一", body(res).get("personName"));
		// After the edit the old mpiId no longer resolves, while the second card OV007 finds the
		// new id through the web service.
		assertEquals(6000, call("queryMPI", ",'pkey':'" + mpiId + "'").get("code"));
		assertTrue("found by its second card", TestServer.ws("<request action=\"getMPIID\" client=\"t1\"><person><cards><card>"
				+ "<cardTypeCode>01</cardTypeCode><cardNo>OV007</cardNo></card></cards></person></request>").contains(newId));
	}

	@Test
	public void rawEditWithCardOfAnotherRefused() throws Exception {
		TestServer.indexedPerson(person("OV005"));
		String mpiId = TestServer.indexedPerson(person("OV006"));
		// Claims card 01_OV005, which another indexed person already holds, and is refused with
		// 3002.
		Map<String, Object> res = call("saveSolrInfo", ",'body':{'mpiId':'" + mpiId + "','oldmpiId':'" + mpiId
				+ "','personName':'吴十','cards':'01_OV005','cardNo':'OV005'}");
		assertEquals(3002, res.get("code"));
		assertEquals("an ID number too short", 3002, call("saveSolrInfo", ",'body':{'mpiId':'" + mpiId + "','oldmpiId':'" + mpiId
				+ "','personName':'吴十','idCard':'3301061960'}").get("code"));
	}

	@Test
	public void commitIntervalRead() throws Exception {
		// The key is spelled tiggerName, as the service reads it; the default interval is 10,
		// counted in seconds as the cron below shows.
		assertEquals(10, call("queryCacheTime", ",'body':{'tiggerName':'solrCommitTrigger'}").get("body"));
	}

	@Test
	public void commitIntervalSet() throws Exception {
		try {
			call("saveCacheTime", ",'body':{'tiggerName':'solrCommitTrigger','time':'20'}");
			assertEquals(20, call("queryCacheTime", ",'body':{'tiggerName':'solrCommitTrigger'}").get("body"));
			// An interval of 20 becomes the cron 0/20 * * * * ?, firing at second 0 and every 20
			// seconds after; the file is read through kept.file.
			assertTrue(new String(Files.readAllBytes(kept.file("mpi/spring/spring-schedule.xml").toPath()), "UTF-8").contains("\"0/20 * * * * ?\""));
		} finally {
			// Sets 10 back through the service even when an assertion fails.
			call("saveCacheTime", ",'body':{'tiggerName':'solrCommitTrigger','time':'10'}");
		}
	}
}
