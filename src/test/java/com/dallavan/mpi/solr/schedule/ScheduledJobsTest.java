/*
 * Runs the scheduled beans from the Spring context against the started test server and checks what
 * they leave in Solr core2, in the database and in a mail server. Each test calls
 * TestServer.start() first, and the beans, the mail sender and the LoggerErrorHolder singleton are
 * shared across tests. So every setting a test changes is put back in a finally block. The queue
 * test does not call execute(); it relies on the running schedule and polls core2 and MPI_Logger
 * until the queued request log has moved.
 */
package com.dallavan.mpi.solr.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.NamedList;
import org.hibernate.Session;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.mail.javamail.JavaMailSenderImpl;

import com.dallavan.mpi.TestDb;
import com.dallavan.mpi.TestServer;
import com.dallavan.mpi.core.LoggerErrorHolder;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import ctd.util.AppContextHolder;
import ctd.util.message.MessageCenter;

/**
 * The scheduled jobs of spring-schedule.xml, each run as Quartz runs it (the bean's execute()) on
 * the started program: the write queue into Solr, the request-log purge with the optimisation,
 * and the alert mail.
 */
public class ScheduledJobsTest {

	/**
	 * Core2 is the core the request logs are written to; this one client serves all tests and
	 * helpers.
	 */
	private static final String SOLR = TestServer.BASE + "/solr";
	private static final HttpSolrServer CORE2 = new HttpSolrServer(SOLR + "/core2");

	/**
	 * defType=lucene makes Solr parse field:value syntax with the standard parser, whatever the
	 * core's default parser is.
	 */
	private static SolrQuery lucene(String q) {
		SolrQuery query = new SolrQuery(q);
		query.set("defType", "lucene");
		return query;
	}

	/** Whether one of the latest request logs in core2 that match the query has text in the field, once the queue has moved. */
	private static boolean logged(String query, String field, String text) throws Exception {
		// Sorting by _version_ descending puts the newest documents in the first page of results;
		// only that page is scanned on each pass.
		SolrQuery q = lucene(query);
		q.set("sort", "_version_ desc");
		// Polls 60 times with 500 ms pauses, about 30 seconds, since the move into Solr is
		// asynchronous. A missing field reads as the text "null" through String.valueOf.
		for (int i = 0; i < 60; i++) {
			for (SolrDocument d : CORE2.query(q).getResults()) {
				if (String.valueOf(d.get(field)).contains(text)) {
					return true;
				}
			}
			Thread.sleep(500);
		}
		return false;
	}

	/**
	 * Opens a fresh session for each call and closes it even when the query throws. The SQL must
	 * take one string parameter and return a single number.
	 */
	private static long rows(String sql, String param) throws Exception {
		Session s = TestDb.sessionFactory().openSession();
		try {
			return ((Number) s.createSQLQuery(sql).setString(0, param).uniqueResult()).longValue();
		} finally {
			s.close();
		}
	}

	@Test
	public void queueMovedIntoSolrAndAnnounced() throws Exception {
		TestServer.start();
		SolrCommitSchedule job = AppContextHolder.getBean("solrCommitSchedule", SolrCommitSchedule.class);
		final List<String> published = new ArrayList<String>();
		// Collects every message rendered by the MessageCenter logger, so the announcement can be
		// checked from log output.
		AppenderSkeleton messages = new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				published.add(e.getRenderedMessage());
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		};
		org.apache.log4j.Logger.getLogger(MessageCenter.class).addAppender(messages);
		// The bean comes from the shared context, so the flag is turned off again in finally or
		// later tests would keep announcing.
		job.setSendMessage(true);
		try {
			String mpiId = TestServer.indexedPerson("<personName>冯九</personName><cards><card><cardTypeCode>01</cardTypeCode><cardNo>SJ001</cardNo></card></cards>");
			assertEquals(0, rows("select count(*) from MPI_TempInfo where mpiId = ?", mpiId));
			assertTrue("the request log in core2", logged("action:submitMPI", "returnData", mpiId));
			// The like pattern matches the mpiId anywhere in returnData. The wait is at most 20 ×
			// 100 ms = 2 s.
			for (int i = 0; i < 20 && rows("select count(*) from MPI_Logger where returnData like ?", "%" + mpiId + "%") > 0; i++) {
				Thread.sleep(100); // deleted after the core2 commit
			}
			assertEquals(0, rows("select count(*) from MPI_Logger where returnData like ?", "%" + mpiId + "%"));
			// The whole list of captured messages is the failure message, to show what was
			// published instead.
			assertTrue(published.toString(), published.toString().contains("[mpimsg] MPI索引已经更新. 更新的MPIID为:[" + mpiId));
		} finally {
			job.setSendMessage(false);
			org.apache.log4j.Logger.getLogger(MessageCenter.class).removeAppender(messages);
		}
	}

	@Test
	public void oldRequestLogsPurgedAndCoreOptimised() throws Exception {
		TestServer.start();
		// Each pair is an id, used as both recordId and actionId, and an age in days. For example,
		// 40 × 86400000 gives a requestDate 3,456,000,000 ms back, past the 30 days kept; age 0
		// gives the current time.
		for (String[] log : new String[][] { { "SJ-OLD", "40" }, { "SJ-NEW", "0" }, { "SJ-DEL", "0" } }) {
			SolrInputDocument d = new SolrInputDocument();
			d.addField("recordId", log[0]);
			d.addField("actionId", log[0]);
			d.addField("requestDate", new Date(System.currentTimeMillis() - Long.parseLong(log[1]) * 86400000L));
			CORE2.add(d);
		}
		CORE2.commit();
		// SJ-DEL is committed and then deleted, so core2 has a deleted document. After the job,
		// hasDeletions false shows the index was optimised.
		CORE2.deleteById("SJ-DEL");
		CORE2.commit();
		AppContextHolder.getBean("indexOptimizeSchedule", IndexOptimizeSchedule.class).execute();
		assertEquals("older than the 30 days kept", 0, CORE2.query(lucene("actionId:SJ-OLD")).getResults().getNumFound());
		assertEquals(1, CORE2.query(lucene("actionId:SJ-NEW")).getResults().getNumFound());
		// Core status is asked of the container URL, not the core URL, because CoreAdmin requests
		// are served there.
		NamedList<Object> index = CoreAdminRequest.getStatus("core2", new HttpSolrServer(SOLR)).getCoreStatus("core2");
		assertFalse("optimised", (Boolean) ((NamedList<?>) index.get("index")).get("hasDeletions"));
	}

	@Test
	public void failedRequestsMailed() throws Exception {
		TestServer.start();
		// A dynamic port keeps the test SMTP server from clashing with a fixed port in use.
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		JavaMailSenderImpl sender = AppContextHolder.getBean("mailSender", JavaMailSenderImpl.class);
		String host = sender.getHost();
		int port = sender.getPort();
		// The schedule XML is read now and written back in finally, so whatever the run changes in
		// it is undone.
		File file = new ClassPathResource("mpi/spring/spring-schedule.xml").getFile();
		byte[] saved = Files.readAllBytes(file.toPath());
		LoggerErrorHolder h = LoggerErrorHolder.instance();
		// The holder's current settings are kept for restoring in finally.
		Object[] settings = { h.getEmail(), h.getErrorCount(), h.getCheckDate() };
		try {
			sender.setHost("127.0.0.1");
			sender.setPort(smtp.getSmtp().getPort());
			TestServer.json("{'serviceId':'mpi.mpiLoggerErrorService','action':'save','body':{'email':'ops@example.org','errorCount':1,'checkDate':1}}");
			// The person has no mpiId, so this update is the failed request the mail job should
			// report.
			TestServer.ws("<request action=\"updateMPI\" client=\"t1\"><person><personName>SJ-NONE</personName></person></request>");
			assertTrue("a failed request in core2", logged("action:updateMPI AND requestResult:failed", "actionData", "SJ-NONE"));
			AppContextHolder.getBean("loggerErrorSchedule", LoggerErrorSchedule.class).execute();
			// Waits up to 5000 ms for at least one message.
			assertTrue("mail received", smtp.waitForIncomingEmail(5000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("ops@example.org", mail.getAllRecipients()[0].toString());
			assertEquals("MPI错误日志提醒", mail.getSubject());
		} finally {
			sender.setHost(host);
			sender.setPort(port);
			Files.write(file.toPath(), saved);
			h.setEmail((String) settings[0]);
			h.setErrorCount((Integer) settings[1]);
			h.setCheckDate((Integer) settings[2]);
			// Cleared so that whatever this run stored there does not carry into other tests.
			h.setLastSendEmail(null);
			smtp.stop();
		}
	}
}
