/*
 * Posts XML requests to /xml and checks two things: the x-response-code header and the <code>
 * element of the body. It then asks the provider's getMPIID whether each submitted idCard now has
 * an mpiId. Request bodies come from batch, which wraps two persons in a batchSubmitMPI request
 * and lets a test splice extra attributes into the request element.
 */
package com.dallavan.mpi.server.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.util.StreamUtils;

import com.dallavan.mpi.TestServer;
import com.dallavan.mpi.server.rpc.IMPIProvider;

/** POST /xml: batchSubmitMPI, in one request (batch="true") or person by person, and the other actions. */
public class MPIXMLServletTest {

	private static HttpURLConnection post(String contentType, String body) throws Exception {
		// Makes sure the server runs, since each request goes through this helper and the class
		// has no setup method.
		TestServer.start();
		HttpURLConnection c = (HttpURLConnection) new URL(TestServer.BASE + "/xml").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", contentType);
		OutputStream os = c.getOutputStream();
		// The body is always encoded as UTF-8, whatever charset contentType names.
		os.write(body.getBytes(StandardCharsets.UTF_8));
		os.close();
		return c;
	}

	private static String batch(String attributes, String name, String idCard1, String idCard2) {
		// The two persons get the same name with two different suffixes, so each keeps its own
		// idCard and name.
		return "<request action=\"batchSubmitMPI\" client=\"x1\"" + attributes + "><persons><person><personName>" + name
				+ "甲</personName><idCard>" + idCard1 + "</idCard></person><person><personName>" + name + "乙</personName><idCard>"
				+ idCard2 + "</idCard></person></persons></request>";
	}

	private static void assertSubmitted(HttpURLConnection c, String... idCards) throws Exception {
		String body = StreamUtils.copyToString(c.getInputStream(), StandardCharsets.UTF_8);
		// The servlet's own result travels in the x-response-code header, apart from the HTTP
		// status, which stays 200 even on refusal.
		assertEquals(body, "200", c.getHeaderField("x-response-code"));
		assertTrue(body, body.contains("<code>200</code>"));
		IMPIProvider provider = TestServer.rpc("mpiProvider", IMPIProvider.class);
		for (String idCard : idCards) {
			assertNotNull(idCard, provider.getMPIID(idCard));
		}
	}

	@Test
	public void batchTrueSubmitsThePersonsInOneRequest() throws Exception {
		HttpURLConnection c = post("text/xml; charset=UTF-8", batch(" batch=\"true\"", "批量", "33010619610101002X", "330106196101010038"));
		assertSubmitted(c, "33010619610101002X", "330106196101010038");
	}

	@Test
	public void withoutBatchEachPersonIsSubmitted() throws Exception {
		HttpURLConnection c = post("text/xml", batch("", "逐条", "330106196101010046", "330106196101010054"));
		assertSubmitted(c, "330106196101010046", "330106196101010054");
	}

	@Test
	public void multibyteCharacterAcrossTheReadBufferArrivesWhole() throws Exception {
		// Pads the request element so that the name starts at character 1023. Everything before it
		// is ASCII, so that is also byte 1023. The prefix up to the name is 74 characters long, so
		// the pad is 949 spaces. The name's first 3-byte UTF-8 character then spans bytes 1023 to
		// 1025 and is split between two 1024-byte reads.
		String pad = String.format("%" + (1023 - batch("", "跨界", "", "").indexOf("跨界")) + "s", "");
		assertSubmitted(post("text/xml", batch(pad, "跨界", "330106196101010142", "330106196101010150")), "330106196101010142");
		IMPIProvider provider = TestServer.rpc("mpiProvider", IMPIProvider.class);
		// The first person's name holds the split character, so it must come back intact rather
		// than garbled.
		assertEquals("跨界甲", provider.getMPI(provider.getMPIID("330106196101010142")).get("personName"));
	}

	@Test
	public void otherActionIsCarriedOut() throws Exception {
		assertSubmitted(post("text/xml", "<request action=\"submitMPI\" client=\"x1\"><person><personName>单条</personName><idCard>"
				+ "330106196101010169</idCard></person></request>"), "330106196101010169");
	}

	@Test
	public void otherContentTypeAnswers400() throws Exception {
		HttpURLConnection c = post("application/json", batch(" batch=\"true\"", "拒收", "330106196101010062", "330106196101010070"));
		// A refused content type still gets HTTP 200. The refusal shows only as 400 in the header,
		// and the first idCard must stay unknown.
		assertEquals(200, c.getResponseCode());
		assertEquals("400", c.getHeaderField("x-response-code"));
		assertNull(TestServer.rpc("mpiProvider", IMPIProvider.class).getMPIID("330106196101010062"));
	}
}
