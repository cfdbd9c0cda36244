/*
 * Calls the person jobs of the writer and provider over RPC, against two persons indexed once
 * before the tests. Person x carries one card, certificate, local info and address for the lookup
 * tests, and person y serves the write-off tests. Other tests create their own persons through
 * submit. The write-off test changes y's state in place and ends with y recovered. The sequence
 * tests hold an identity with insertSequence while a submit runs on another thread, then release
 * it with removeSequence.
 */
package com.dallavan.mpi.server.rpc;

import static com.dallavan.mpi.TestServer.map;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;

import com.dallavan.mpi.TestServer;
import com.dallavan.mpi.server.MPIServiceException;

/**
 * The person jobs of mpi.mpiWriter and mpi.mpiProvider, called over RPC as another node calls
 * them. The provider's two-string lookups take their arguments in the implementation's order
 * (number first, then type; idCard, then name).
 */
public class PersonJobsTest {

	private static final String ID_X = "330106196012120016";
	private static IMPIWriter writer;
	private static IMPIProvider provider;
	/** Indexed in core1: x with one record of some kinds, y to be written off. */
	private static String x, y;

	@BeforeClass
	public static void persons() throws Exception {
		writer = TestServer.rpc("mpiWriter", IMPIWriter.class);
		provider = TestServer.rpc("mpiProvider", IMPIProvider.class);
		// Each indexedPerson call takes the inner XML of a person and yields its mpiId. The child
		// elements give x the keys PJ-1 under card type 01, PJ-P1 under type 03 and local id 1 of
		// source PJ.
		x = TestServer.indexedPerson("<personName>赵甲</personName><idCard>" + ID_X + "</idCard>"
				+ "<cards><card><cardTypeCode>01</cardTypeCode><cardNo>PJ-1</cardNo></card></cards>"
				+ "<certificates><certificate><certificateTypeCode>03</certificateTypeCode><certificateNo>PJ-P1</certificateNo></certificate></certificates>"
				+ "<localInfos><localInfo><sourceId>PJ</sourceId><localId>1</localId></localInfo></localInfos>"
				+ "<addresses><addr><addressTypeCode>02</addressTypeCode><address>户籍甲</address></addr></addresses>");
		y = TestServer.indexedPerson("<personName>赵乙</personName><idCard>330106196202020016</idCard>"
				+ "<localInfos><localInfo><sourceId>PJ</sourceId><localId>2</localId></localInfo></localInfos>");
	}

	private static String submit(String name, String idCard, Object... more) throws Exception {
		Map<String, Object> person = map(more);
		person.put("personName", name);
		person.put("idCard", idCard);
		return (String) writer.submitMPI(person).get("mpiId");
	}

	@Test
	public void submitRegistersAndThenMatchesThePerson() throws Exception {
		String id = submit("赵丙", "330106196303030010", "cards", asList(map("cardTypeCode", "04", "cardNo", "PJ-3")));
		// The same name and idCard again match the existing person, so the id repeats and the
		// second card is added to the first, making two.
		assertEquals(id, submit("赵丙", "330106196303030010", "cards", asList(map("cardTypeCode", "04", "cardNo", "PJ-3B"))));
		assertEquals(2, provider.getCards(id).size());
		// An empty map carries nothing to match on, and the refusal message must mention that the
		// weight is not enough.
		String message = assertThrows(MPIServiceException.class, () -> writer.submitMPI(map())).getMessage();
		assertTrue(message, message.contains("weight is not enough"));
	}

	@Test
	public void batchSubmitRegistersEachPerson() throws Exception {
		Map<String, Object> head = writer.batchSubmitMPI(asList(map("personName", "赵丁", "idCard", "330106196404040015"),
				map("personName", "赵戊", "idCard", "330106196505050028")), true);
		// With true, the answer map holds the integer 200 under x-response-code.
		assertEquals(200, head.get("x-response-code"));
		Map<String, Object> failed = writer.batchSubmitMPI(asList(map("personName", "赵己", "idCard", "330106196606060014"),
				map(), map("personName", "赵辛", "idCard", "12345")), false);
		// With false, the body lists the failed persons in input order: the empty map and the one
		// whose idCard has only five digits. The valid person between them is still registered, as
		// the loop below checks.
		assertEquals(asList(map(), map("personName", "赵辛", "idCard", "12345")), failed.get("body"));
		for (String idCard : asList("330106196404040015", "330106196505050028", "330106196606060014")) {
			assertNotNull(idCard, provider.getMPIID(idCard));
		}
	}

	@Test
	public void updateChangesThePersonOfTheMpiId() throws Exception {
		String id = submit("赵庚", "330106196707070019");
		writer.updateMPI(map("mpiId", id, "personName", "赵庚新", "contactNo", "13900000007"));
		Map<String, Object> person = provider.getMPI(id);
		assertEquals("赵庚新", person.get("personName"));
		assertEquals("13900000007", person.get("contactNo"));
		// updateMPI without mpiId is refused with 4000.
		assertEquals(4000, assertThrows(MPIServiceException.class, () -> writer.updateMPI(map("personName", "赵庚"))).getCode());
	}

	@Test
	public void mpiIdIsFoundByEachKey() throws Exception {
		// The map form returns a list of ids and the string forms return a single id. An idCard
		// paired with the wrong name gives null rather than another person.
		assertEquals(asList(x), provider.getMPIID(map("idCard", ID_X)));
		assertEquals(x, provider.getMPIID(ID_X));
		assertEquals(x, provider.getMPIID(ID_X, "赵甲"));
		assertNull(provider.getMPIID(ID_X, "赵乙"));
		assertEquals(x, provider.getMPIIDByCardNo("PJ-1"));
		assertEquals(x, provider.getMPIIDByCard("PJ-1", "01"));
		assertEquals(x, provider.getMPIIDByCertificate("PJ-P1", "03"));
		assertEquals(x, provider.getMPIIDByLocalInfo("1", "PJ"));
		// An empty card number is refused with 3008.
		assertEquals(3008, assertThrows(MPIServiceException.class, () -> provider.getMPIIDByCard("", "01")).getCode());
	}

	@Test
	public void personIsFoundByEachKey() throws Exception {
		assertEquals("赵甲", provider.getMPI(x).get("personName"));
		assertEquals(x, provider.getMPI(ID_X, "赵甲").get("mpiId"));
		assertEquals(x, provider.getMPI(map("idCard", ID_X)).get(0).get("mpiId"));
		assertEquals(x, provider.getMPIWithAND(map("idCard", ID_X, "personName", "赵甲")).get(0).get("mpiId"));
		// WithAND needs every field to match, and a mismatch gives null rather than an empty list.
		assertNull(provider.getMPIWithAND(map("idCard", ID_X, "personName", "赵乙")));
		assertNull(provider.getMPI(ID_X, "赵乙"));
		assertEquals(x, provider.getMPINonStrict(map("personName", "赵甲")).get(0).get("mpiId"));
		assertEquals(x, provider.getMPIByCard("PJ-1", "01").get("mpiId"));
		assertEquals(x, provider.getMPIByCertificate("PJ-P1", "03").get("mpiId"));
		assertEquals(x, provider.getMPIByLocalInfo("1", "PJ").get("mpiId"));
		assertNotNull(provider.getMPIWithLifeCycle(x).get("lifeCycleCode"));
		// A null idCard is refused with 3008.
		assertEquals(3008, assertThrows(MPIServiceException.class, () -> provider.getMPI(null, "赵甲")).getCode());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void detailCarriesTheChildRecords() throws Exception {
		Map<String, Object> detail = provider.getMPIDetail(x);
		assertEquals("PJ-1", ((List<Map<String, Object>>) detail.get("cards")).get(0).get("cardNo"));
		assertEquals("PJ-P1", ((List<Map<String, Object>>) detail.get("certificates")).get(0).get("certificateNo"));
		assertEquals("户籍甲", ((List<Map<String, Object>>) detail.get("addresses")).get(0).get("address"));
		assertEquals("1", ((List<Map<String, Object>>) detail.get("localInfos")).get(0).get("localId"));
		assertEquals(x, provider.getMPIDetail(map("idCard", ID_X)).get(0).get("mpiId"));
		assertEquals(x, provider.getMPIDetailWithAND(map("idCard", ID_X, "personName", "赵甲")).get(0).get("mpiId"));
		assertNull(provider.getMPIDetailWithAND(map("idCard", ID_X, "personName", "赵乙")));
		assertNotNull(provider.getMPIDetailWithLifeCycle(x).get("lifeCycleCode"));
		assertNull(provider.getMPIDetail("00000000000000000000000000000000"));
	}

	@Test
	public void delayFieldTheIndexLacksAddsNothing() throws Exception {
		// Indexed with no contactNo, which the query below then supplies.
		String id = TestServer.indexedPerson("<personName>赵癸</personName><sexCode>1</sexCode><birthday>1971-01-01</birthday>");
		File file = new ClassPathResource("mpi/weight/default.xml").getFile();
		byte[] saved = Files.readAllBytes(file.toPath());
		try {
			// Rewrites the weight file on the classpath to mark contactNo with delay="true". The
			// query's contactNo, absent from the index, must then not stop the match.
			Files.write(file.toPath(), new String(saved, UTF_8).replace("\"contactNo\">", "\"contactNo\" delay=\"true\">").getBytes(UTF_8));
			assertEquals(id, provider.getMPI(map("personName", "赵癸", "sexCode", "1", "birthday", "1971-01-01",
					"contactNo", "13900000009")).get(0).get("mpiId"));
		} finally {
			Thread.sleep(5);
			// The original bytes go back in finally, so later tests read the unchanged weight
			// file.
			Files.write(file.toPath(), saved);
		}
	}

	@Test
	public void listPagesThroughTheIndex() throws Exception {
		// Arguments are the fields, a field:value query, a sort, start 0 and size 10. The single
		// match gives totalCount 1 as a Long.
		Map<String, Object> page = provider.getMPIList("mpiId,personName", "idCard:" + ID_X, "x.mpiId desc", 0, 10);
		assertEquals(1L, page.get("totalCount"));
		assertEquals(asList(map("mpiId", x, "personName", "赵甲")), page.get("body"));
		// Starting at 1 instead of 0 leaves an empty body for the single match.
		assertEquals(asList(), provider.getMPIList("mpiId", "idCard:" + ID_X, null, 1, 10).get("body"));
		// A query on an unknown field is refused.
		assertThrows(MPIServiceException.class, () -> provider.getMPIList("mpiId", "noSuchField:1", null, 0, 10));
	}

	@Test
	public void deathAndUndeathMarkThePerson() throws Exception {
		String id = submit("赵辛", "330106196808080013");
		writer.deathMPI(id);
		// deathMPI sets death to "1", and undeathMPI sets it back to "0".
		assertEquals("1", provider.getMPI(id).get("death"));
		writer.undeathMPI(id);
		assertEquals("0", provider.getMPI(id).get("death"));
		assertEquals(4000, assertThrows(MPIServiceException.class, () -> writer.deathMPI(null)).getCode());
	}

	@Test
	public void writeOffTakesThePersonOutAndRecoverBringsItBack() throws Exception {
		Map<String, Object> local = map("localInfos", asList(map("sourceId", "PJ", "localId", "2")));
		// Both writeOffMPI and recoverMPI accept either a map naming the person by local info or a
		// plain mpiId, and y is cycled through both forms.
		writer.writeOffMPI(local);
		assertNull(provider.getMPI(y));
		writer.recoverMPI(y);
		assertEquals("0", provider.getMPI(y).get("status"));
		writer.writeOffMPI(y);
		assertNull(provider.getMPI(y));
		writer.recoverMPI(local);
		assertEquals(y, provider.getMPI(y).get("mpiId"));
		// Recovering a person who is not written off fails with 6000, and y stays recovered.
		assertEquals(6000, assertThrows(MPIServiceException.class, () -> writer.recoverMPI(y)).getCode());
	}

	@Test
	public void recoverBringsBackThePersonOfItsMpiId() throws Exception {
		String a = TestServer.indexedPerson("<personName>赵癸</personName><idCard>330106198304040017</idCard>");
		String b = TestServer.indexedPerson("<personName>赵子</personName><idCard>330106198405050011</idCard>");
		writer.writeOffMPI(a);
		writer.writeOffMPI(b);
		// The map names a's mpiId but b's name and idCard. Only a comes back, so the mpiId decides
		// which person is recovered.
		writer.recoverMPI(map("mpiId", a, "personName", "赵子", "idCard", "330106198405050011"));
		assertEquals(a, provider.getMPI(a).get("mpiId"));
		assertNull(provider.getMPI(b));
	}

	@Test
	public void submitWaitsWhileItsIdentityIsInSequence() throws Exception {
		Map<String, Object> key = map("idCard", "330106196909090018");
		writer.insertSequence(key);
		// The submit runs on another thread so that this thread can watch it block.
		FutureTask<String> submit = new FutureTask<String>(() -> submit("赵壬", "330106196909090018"));
		new Thread(submit).start();
		Thread.sleep(1500);
		// After 1.5 seconds the submit must still be waiting on the held idCard.
		assertFalse(submit.isDone());
		writer.removeSequence(key);
		// Once the key is removed, the submit must finish within 10 seconds and return an mpiId.
		assertNotNull(submit.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void submitIsNotHeldByACardNumberUnderAnotherCardsType() throws Exception {
		// The key holds card number PJ-B under type 04. The submitted PJ-B card carries no type,
		// so it must not be held by this key.
		Map<String, Object> key = map("cards.cardTypeCode_04", "PJ-B");
		writer.insertSequence(key);
		FutureTask<String> submit = new FutureTask<String>(() -> submit("赵癸", "330106196910100017", "cards",
				asList(map("cardTypeCode", "04", "cardNo", "PJ-A"), map("cardNo", "PJ-B"))));
		new Thread(submit).start();
		try {
			assertNotNull(submit.get(10, TimeUnit.SECONDS));
		} finally {
			// Released in finally, so a failed wait does not leave the key held for other tests.
			writer.removeSequence(key);
		}
	}
}
