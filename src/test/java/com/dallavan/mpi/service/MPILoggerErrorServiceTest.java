/*
 * Exercises the logger error service: alert settings held by the LoggerErrorHolder singleton and
 * written to spring-schedule.xml, the request logs the program stores in core2, and removing a
 * core's document. Logs reach core2 only through the commit schedule, so logged queries core2
 * directly with SolrJ, newest _version_ first, for up to 30 seconds until a log whose actionData
 * holds the given text appears. keep starts the test server and records the holder's email, error
 * count and check interval before each test. restore writes them back, because save changes the
 * in-memory singleton as well as the file that KeptFiles puts back.
 */
package com.dallavan.mpi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Map;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.dallavan.mpi.KeptFiles;
import com.dallavan.mpi.TestServer;
import com.dallavan.mpi.core.LoggerErrorHolder;

/**
 * Alert settings, the request log in core2 and deleting a core's document, through JSON requests.
 * The schedule file and the settings are kept aside and put back.
 */
public class MPILoggerErrorServiceTest {

	/**
	 * SolrJ client pointed straight at core2, bypassing the services, used to find log documents.
	 */
	private static final HttpSolrServer CORE2 = new HttpSolrServer(TestServer.BASE + "/solr/core2");

	@Rule
	public final KeptFiles kept = new KeptFiles("mpi/spring/spring-schedule.xml");

	private Object[] settings;

	@Before
	public void keep() throws Exception {
		TestServer.start();
		LoggerErrorHolder h = LoggerErrorHolder.instance();
		// The order email, errorCount, checkDate must match the indexes and casts in restore.
		settings = new Object[] { h.getEmail(), h.getErrorCount(), h.getCheckDate() };
	}

	@After
	public void restore() throws Exception {
		LoggerErrorHolder h = LoggerErrorHolder.instance();
		h.setEmail((String) settings[0]);
		h.setErrorCount((Integer) settings[1]);
		h.setCheckDate((Integer) settings[2]);
	}

	private static Map<String, Object> call(String action, String rest) throws Exception {
		return MPIBaseServiceTest.call("mpiLoggerErrorService", action, rest);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> body(Map<String, Object> res) {
		return (Map<String, Object>) res.get("body");
	}

	private static SolrQuery query(String q) {
		SolrQuery query = new SolrQuery(q);
		// Forces the standard Lucene parser, so field:value syntax such as action:getMPIID is read
		// as written, whatever the core's default parser is.
		query.set("defType", "lucene");
		return query;
	}

	/** The actionId of a web service lookup of this card, once the commit schedule has put its log into core2. */
	private static String logged(String cardNo) throws Exception {
		TestServer.ws("<request action=\"getMPIID\" client=\"t1\"><person><cards><card><cardTypeCode>01</cardTypeCode><cardNo>"
				+ cardNo + "</cardNo></card></cards></person></request>");
		return logged("getMPIID", cardNo);
	}

	/** The actionId of the core2 log of this action whose request holds the given text. */
	private static String logged(String action, String cardNo) throws Exception {
		SolrQuery q = query("action:" + action);
		// Newest first, so the latest log that contains reused text is found before older ones.
		q.set("sort", "_version_ desc");
		// 60 tries at 500 ms give the commit schedule about 30 seconds.
		for (int i = 0; i < 60; i++) {
			for (SolrDocument d : CORE2.query(q).getResults()) {
				if (String.valueOf(d.get("actionData")).contains(cardNo)) {
					return (String) d.get("actionId");
				}
			}
			Thread.sleep(500);
		}
		throw new AssertionError("no log of " + cardNo);
	}

	@Test
	public void alertSettingsLoaded() throws Exception {
		Map<String, Object> body = body(call("load", ""));
		assertEquals("as spring-schedule.xml sets them", 100, body.get("errorCount"));
		assertEquals(24, body.get("checkDate"));
	}

	@Test
	public void alertSettingsSaved() throws Exception {
		assertEquals(200, call("save", ",'body':{'email':'ops@example.org','errorCount':5,'checkDate':2}").get("code"));
		assertEquals(5, body(call("load", "")).get("errorCount"));
		assertTrue(new String(Files.readAllBytes(kept.file("mpi/spring/spring-schedule.xml").toPath()), "UTF-8").contains("value=\"ops@example.org\""));
	}

	@Test
	public void logEntryViewed() throws Exception {
		String actionId = logged("LE001");
		assertEquals("getMPIID", body(call("queryLogger", ",'pkey':'" + actionId + "'")).get("action"));
		Map<String, Object> none = call("queryLogger", ",'pkey':'none'");
		// An unknown pkey gives code 4000 together with the failure message.
		assertEquals("查询关键点日志失败", none.get("msg"));
		assertEquals(4000, none.get("code"));
	}

	@Test
	public void xmlServletRequestsAreLogged() throws Exception {
		// Both persons go to the /xml servlet as batchSubmitMPI, yet each is logged as submitMPI:
		// the one with an ID number as success, the one with only a name as failed.
		for (String person : new String[] { "<personName>日志甲</personName><idCard>330106196102020019</idCard>", "<personName>日志乙</personName>" }) {
			TestServer.http("POST", "/xml", "text/xml", ("<request action=\"batchSubmitMPI\" client=\"x1\"><persons><person>" + person
					+ "</person></persons></request>").getBytes("UTF-8"));
		}
		assertEquals("success", body(call("queryLogger", ",'pkey':'" + logged("submitMPI", "330106196102020019") + "'")).get("requestResult"));
		assertEquals("failed", body(call("queryLogger", ",'pkey':'" + logged("submitMPI", "日志乙") + "'")).get("requestResult"));
	}

	@Test
	public void documentRemoved() throws Exception {
		String actionId = logged("LE002");
		// The log's actionId goes in the mpiId slot, and solrCore picks core2 as the core to
		// delete from.
		assertEquals(200, call("remove", ",'body':{'mpiId':'" + actionId + "','solrCore':'core2'}").get("code"));
		// Starts at 1 so the polling loop runs at least once; it makes up to 20 tries at 100 ms.
		long found = 1;
		for (int i = 0; i < 20 && found > 0; i++) {
			Thread.sleep(100); // the soft commit does not wait for the new searcher
			found = CORE2.query(query("actionId:" + actionId)).getResults().getNumFound();
		}
		assertEquals(0, found);
		// Without an id the removal gives code 4000.
		assertEquals(4000, call("remove", ",'body':{'solrCore':'core2'}").get("code"));
	}
}
