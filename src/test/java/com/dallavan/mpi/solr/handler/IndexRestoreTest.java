package com.dallavan.mpi.solr.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;

import com.dallavan.mpi.TestServer;
import com.dallavan.mpi.solr.schedule.IndexBackupSchedule;
import com.fasterxml.jackson.databind.ObjectMapper;

import ctd.util.AppContextHolder;

/**
 * The scheduled backup of a flagged core, its restore staged by /restore (MPIRestoreHandler) and
 * swapped in by MPISolrDispatchFilter when Solr starts again inside the running program.
 */
public class IndexRestoreTest {

	@SuppressWarnings("unchecked")
	private static Map<String, Object> get(String path) throws Exception {
		return new ObjectMapper().readValue(TestServer.text(TestServer.http("GET", "/solr/core1" + path, null, null)), Map.class);
	}

	private static long generation() throws Exception {
		return ((Number) get("/replication?command=indexversion&wt=json").get("generation")).longValue();
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> backups() throws Exception {
		return (List<Map<String, Object>>) get("/restore?command=backupfiles&wt=json").get("backupfiles");
	}

	/** Waits for the hard commit that follows the queue's soft ones: a backup saves the last hard commit. */
	private static void hardCommitted() throws Exception {
		long generation = generation();
		for (int i = 0; i < 60 && generation() == generation; i++) {
			Thread.sleep(500);
		}
	}

	/** The web service's answer to a lookup of the person with this card. */
	private static String lookup(String cardNo) throws Exception {
		return TestServer.ws("<request action=\"getMPI\" client=\"t1\"><person><cards><card><cardTypeCode>01</cardTypeCode><cardNo>"
				+ cardNo + "</cardNo></card></cards></person></request>");
	}

	/** Stops and starts the Solr filter of the running webapp, as a restart of the program does. */
	private static void restartSolr() throws Exception {
		ServletContext sc = AppContextHolder.getBean("servletContext", ServletContext.class);
		ServletContextHandler web = (ServletContextHandler) ((ContextHandler.Context) sc).getContextHandler();
		FilterHolder solr = web.getServletHandler().getFilter("SolrRequestFilter");
		solr.stop();
		solr.start();
		solr.initialize();
	}

	@Test
	public void restoredBackupAnswersAfterSolrStartsAgain() throws Exception {
		File flags = new ClassPathResource("mpi/needBackup.xml").getFile();
		byte[] saved = Files.readAllBytes(flags.toPath());
		try {
			TestServer.json("{'serviceId':'mpi.mpiIndexBackupService','action':'update','body':[{'base_url':'" + TestServer.BASE
					+ "/solr','core':'core1','needBackup':'1'}]}");
			String kept = TestServer.indexedPerson("<personName>褚十</personName><cards><card><cardTypeCode>01</cardTypeCode><cardNo>RS001</cardNo></card></cards>");
			hardCommitted();
			int before = backups().size();
			AppContextHolder.getBean("indexBackupSchedule", IndexBackupSchedule.class).execute();
			for (int i = 0; i < 50 && backups().size() == before; i++) {
				Thread.sleep(100); // the replication handler writes the snapshot in the background
			}
			Map<String, Object> snapshot = null;
			for (Map<String, Object> b : backups()) {
				if (snapshot == null || String.valueOf(b.get("fileName")).compareTo(String.valueOf(snapshot.get("fileName"))) > 0) {
					snapshot = b;
				}
			}
			assertNotNull(snapshot);
			String lost = TestServer.indexedPerson("<personName>卫十一</personName><cards><card><cardTypeCode>01</cardTypeCode><cardNo>RS002</cardNo></card></cards>");
			hardCommitted();
			assertEquals("OK", get("/restore?command=restore&wt=json&fileName=" + snapshot.get("fileName")).get("status"));
			assertTrue("staged", new File(new File((String) snapshot.get("absPath")).getParentFile(), "index_temp").isDirectory());
			restartSolr();
			String answer = lookup("RS001");
			for (int i = 0; i < 60 && !answer.contains("<code>200</code>"); i++) {
				Thread.sleep(500); // until the program's Solr clients see the node live again
				answer = lookup("RS001");
			}
			assertTrue(answer, answer.contains(kept));
			assertFalse("indexed after the backup", lookup("RS002").contains(lost));
		} finally {
			Files.write(flags.toPath(), saved);
		}
	}
}
