/*
 * Drives the person index over the RPC services. One person with a single type-04 card is
 * submitted through the writer interface. The provider interface is then asked for the mpiId by
 * identity card number, so the test passes only when the provider sees what the writer just
 * stored.
 */
package com.dallavan.mpi.server.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import com.dallavan.mpi.TestServer;

/**
 * The framework's RPC as another node (or TestRpc1) calls it: /rpc/mpi.mpiWriter and
 * /rpc/mpi.mpiProvider, served by ssdev.MPIDispatcherServerlet.
 */
public class RpcDoorTest {

	@Test
	public void writerSubmitsAndProviderFindsThePerson() throws Exception {
		IMPIWriter writer = TestServer.rpc("mpiWriter", IMPIWriter.class);
		Map<String, Object> answer = writer.submitMPI(TestServer.map("personName", "001", "idCard", "330106196101010011",
				"sexCode", "1", "birthday", "1961-01-01", "cards", Arrays.asList(
						TestServer.map("cardNo", "RPC9999", "cardTypeCode", "04"))));
		String mpiId = (String) answer.get("mpiId");
		// A null mpiId fails with the whole answer map as the message, so any code or error text
		// the writer returned shows up in the report.
		assertNotNull(answer.toString(), mpiId);
		// The provider is given only the identity card number, not the card, so the lookup has to
		// match on idCard alone.
		assertEquals(mpiId, TestServer.rpc("mpiProvider", IMPIProvider.class).getMPIID("330106196101010011"));
	}
}
