package com.dallavan.mpi.thread;

import static com.dallavan.mpi.TestServer.map;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.junit.Test;
import org.quartz.Scheduler;

import com.dallavan.mpi.TestServer;
import com.dallavan.mpi.server.MPIServiceException;
import com.dallavan.mpi.server.rpc.IMPIProvider;
import com.dallavan.mpi.server.rpc.IMPIWriter;

import ctd.util.AppContextHolder;
import ctd.util.context.ContextUtils;

/**
 * The change log written by ChangeLogThread, as the change history (RPC findUpdateLog) reads it;
 * the session of MPIUpdateCardOrCertificateThread.
 */
public class ChangeLogThreadTest {

	/** How often mpiId is in the update log of the last minute, once n logs are there or time is up. */
	@SuppressWarnings("unchecked")
	private static int logs(IMPIProvider provider, String mpiId, int n) throws Exception {
		int found = 0;
		for (int i = 0; i < 40 && found < n; i++) {
			Thread.sleep(250);
			found = 0;
			long now = System.currentTimeMillis();
			for (Map<String, Object> row : (List<Map<String, Object>>) provider.findUpdateLog(new Date(now - 60000), new Date(now + 60000), 0, 100).get("body")) {
				found += mpiId.equals(row.get("mpiId")) ? 1 : 0;
			}
		}
		return found;
	}

	@Test
	public void twoLogsOfOneQueuedRecordBothKept() throws Exception {
		IMPIWriter writer = TestServer.rpc("mpiWriter", IMPIWriter.class);
		Scheduler s = (Scheduler) AppContextHolder.getBean("scheduler");
		s.pauseTrigger("solrCommitTrigger", "DEFAULT"); // the person stays queued in MPI_TempInfo, with its recordId
		try {
			while (!s.getCurrentlyExecutingJobs().isEmpty()) {
				Thread.sleep(100);
			}
			String id = (String) writer.submitMPI(map("personName", "蒋十二", "cards", asList(map("cardTypeCode", "01", "cardNo", "CL001")))).get("mpiId");
			String tooLong = String.format("%080d", 1);
			// logs the queued record, then fails on a card number longer than its column, so the record stays the latest
			assertThrows(MPIServiceException.class,
					() -> writer.updateMPI(map("mpiId", id, "cards", asList(map("cardTypeCode", "01", "cardNo", tooLong)))));
			writer.updateMPI(map("mpiId", id, "personName", "蒋十二新"));
			assertEquals(2, logs(TestServer.rpc("mpiProvider", IMPIProvider.class), id, 2));
		} finally {
			s.resumeTrigger("solrCommitTrigger", "DEFAULT");
		}
	}

	@Test
	public void cardThreadClosesItsSession() throws Exception {
		TestServer.start();
		try {
			new MPIUpdateCardOrCertificateThread(map("mpiId", "none"), map()).run();
			assertFalse(((Session) ContextUtils.get("$dbSession")).isOpen());
		} finally {
			ContextUtils.clear();
		}
	}
}
