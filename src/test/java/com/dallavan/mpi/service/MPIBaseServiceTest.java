/*
 * Sends JSON requests to the mpiBaseService service and checks codes and bodies. Most tests first
 * create a person through save and then act on the returned mpiId with query, queryList, searches,
 * logout, isRegister/recover, remove or combine. The static helpers call, body and person are
 * package-visible and are reused by the card, change-log and child-record tests in this package.
 * Codes seen here: 200 for success, 4000 for a missing key or person, 3004, 3008 and 6000 for
 * refused saves or repeats.
 */
package com.dallavan.mpi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrDocumentList;
import org.junit.Test;

import com.dallavan.mpi.TestServer;

/**
 * Persons through JSON requests to mpi.mpiBaseService: save, load, lookups and searches, write
 * off and recover, delete and merge.
 */
public class MPIBaseServiceTest {

	/**
	 * Builds the request with single-quoted JSON. rest is pasted after the action, so it must be
	 * empty or start with a comma, e.g. ",'pkey':'x'".
	 */
	static Map<String, Object> call(String service, String action, String rest) throws Exception {
		return TestServer.json("{'serviceId':'mpi." + service + "','action':'" + action + "'" + rest + "}");
	}

	private static Map<String, Object> call(String action, String rest) throws Exception {
		return call("mpiBaseService", action, rest);
	}

	@SuppressWarnings("unchecked")
	static <T> T body(Map<String, Object> res) {
		return (T) res.get("body");
	}

	/** A new man with one hospital card (type 04), saved through the JSON request: his mpiId. */
	static String person(String name, String birthday, String cardNo) throws Exception {
		// Creates the person through save with op create and a single type-04 card, and fails the
		// calling test unless the code is 200. Callers each pass a different card number and
		// birthday.
		Map<String, Object> res = call("mpiBaseService", "save", ",'op':'create','body':{'personName':'" + name
				+ "','sexCode':'1','birthday':'" + birthday + "','cards':[{'cardTypeCode':'04','cardNo':'" + cardNo + "'}]}");
		assertEquals(res.toString(), 200, res.get("code"));
		Map<String, Object> b = body(res);
		return (String) b.get("mpiId");
	}

	private static Map<String, Object> query(String mpiId) throws Exception {
		return call("query", ",'pkey':'" + mpiId + "'");
	}

	private static List<Map<String, Object>> rows(String schema, String mpiId) throws Exception {
		return body(call("queryList", ",'schema':'mpi.schema." + schema + "','data':{'mpiId':'" + mpiId + "'}"));
	}

	@Test
	public void createdPersonIsIndexedAtOnce() throws Exception {
		String mpiId = person("孙一甲", "1971-01-01", "PB001");
		// core1 is queried straight after the save with no polling, so the create must reach the
		// index before save answers.
		SolrDocumentList docs = new HttpSolrServer(TestServer.BASE + "/solr/core1").query(new SolrQuery("mpiId:" + mpiId)).getResults();
		assertEquals(1, docs.size());
		assertEquals("孙一甲", docs.get(0).getFieldValue("personName"));
		// Cards are indexed as type and number joined by an underscore: type 04 and number PB001
		// give "04_PB001".
		assertEquals("[04_PB001]", String.valueOf(docs.get(0).getFieldValues("cards")));
	}

	@Test
	public void updateChangesThePerson() throws Exception {
		String mpiId = person("孙一乙", "1971-01-02", "PB002");
		Map<String, Object> res = call("save", ",'op':'update','body':{'mpiId':'" + mpiId
				+ "','personName':'孙一乙','sexCode':'1','birthday':'1971-01-02','nationCode':'01'}");
		assertEquals(res.toString(), 200, res.get("code"));
		Map<String, Object> p = body(query(mpiId));
		// The nationCode 01 sent in the update comes back with its dictionary text in the sibling
		// field nationCode_text.
		assertEquals("汉族", p.get("nationCode_text"));
	}

	@Test
	public void saveWantsANameFromAge3AndAnMpiIdToUpdate() throws Exception {
		// A create with an empty name and a 1990 birthday is refused with 3004, and an update that
		// carries no mpiId is refused with 3008.
		assertEquals(3004, call("save", ",'op':'create','body':{'personName':'','birthday':'1990-01-01'}").get("code"));
		assertEquals(3008, call("save", ",'op':'update','body':{'personName':'孙一丙'}").get("code"));
	}

	@Test
	public void queryGivesTheFormWithDictionaryTexts() throws Exception {
		String mpiId = person("孙一丁", "1971-01-04", "PB004");
		Map<String, Object> p = body(query(mpiId));
		assertEquals("孙一丁", p.get("personName"));
		// In the query form a coded field such as sexCode comes back as a map holding its text,
		// not as a plain code with a _text sibling as queryList gives.
		assertEquals("男性", ((Map<?, ?>) p.get("sexCode")).get("text"));
		// An empty pkey answers 4000 instead of an empty body.
		assertEquals(4000, query("").get("code"));
	}

	@Test
	public void mulQueryGivesEachPersonAndTheDefaultTypes() throws Exception {
		String a = person("孙一戊", "1971-01-05", "PB005");
		String b = person("孙一己", "1971-01-06", "PB006");
		Map<String, Map<String, Object>> all = body(call("mulQuery", ",'pkeys':['" + a + "','" + b + "']"));
		assertEquals("孙一戊", all.get(a).get("personName"));
		assertEquals("孙一己", all.get(b).get("personName"));
		// Besides one entry per requested mpiId, the body holds a defaultTypes entry; its address
		// type default is expected to be 01.
		assertEquals("01", all.get("defaultTypes").get("address_typeCode"));
	}

	@Test
	public void queryListGivesTheRowsOfASchema() throws Exception {
		String mpiId = person("孙一庚", "1971-01-07", "PB007");
		List<Map<String, Object>> cards = rows("MPI_Card", mpiId);
		assertEquals(1, cards.size());
		assertEquals("PB007", cards.get(0).get("cardNo"));
		assertEquals("医院就诊卡", cards.get(0).get("cardTypeCode_text"));
	}

	@Test
	public void advancedSearchFindsByNameAndBirthday() throws Exception {
		String mpiId = person("孙一辛", "1971-01-08", "PB008");
		List<Map<String, Object>> found = body(call("advancedSearch", ",'body':{'personName':'孙一辛','birthday':'1971-01-08','sexCode':'1'}"));
		assertEquals(1, found.size());
		assertEquals(mpiId, found.get(0).get("mpiId"));
		// An empty search body answers 4000, so at least one criterion is needed.
		assertEquals(4000, call("advancedSearch", ",'body':{}").get("code"));
	}

	@Test
	public void cardAdvancedSearchGivesThePersonThenTheCards() throws Exception {
		String mpiId = person("孙一壬", "1971-01-09", "PB009");
		List<Map<String, Object>> found = body(call("cardAdvancedSearch", ",'body':{'cards':[{'cardTypeCode':'04','cardNo':'PB009'}]}"));
		// One matching card gives two entries: the person first, then the card row carrying the
		// mpiId and cardNo.
		assertEquals(2, found.size());
		assertEquals("孙一壬", found.get(0).get("personName"));
		assertEquals(mpiId, found.get(1).get("mpiId"));
		assertEquals("PB009", found.get(1).get("cardNo"));
	}

	@Test
	public void checkCardAndCertificateTellsWhetherThereIsOne() throws Exception {
		String mpiId = person("孙一癸", "1971-01-10", "PB010");
		// check sits at the top level of the response, not in the body, and is the string "true"
		// or "false".
		assertEquals("true", call("checkCardAndCertificate", ",'mpiId':'" + mpiId + "'").get("check"));
		assertEquals("false", call("checkCardAndCertificate", ",'mpiId':'nobody'").get("check"));
	}

	@Test
	public void cardSearchGivesTheCardWithThePerson() throws Exception {
		String mpiId = person("孙二甲", "1971-02-01", "PB011");
		List<Map<String, Object>> found = body(call("cardSearch", ",'body':{'cardTypeCode':'04','cardNo':'PB011'}"));
		assertEquals(1, found.size());
		assertEquals(mpiId, found.get(0).get("mpiId"));
		assertEquals("孙二甲", found.get(0).get("personName"));
	}

	@Test
	public void logoutWritesOffThePerson() throws Exception {
		String mpiId = person("孙二乙", "1971-02-02", "PB012");
		assertEquals(200, call("logout", ",'body':{'mpiId':'" + mpiId + "'}").get("code"));
		// After logout the person no longer loads (4000) and the card rows are gone from
		// queryList.
		assertEquals(4000, query(mpiId).get("code"));
		assertTrue(rows("MPI_Card", mpiId).isEmpty());
	}

	@Test
	public void writtenOffPersonIsRecoveredOnce() throws Exception {
		String mpiId = person("孙二丙", "1971-02-03", "PB013");
		call("logout", ",'body':{'mpiId':'" + mpiId + "'}");
		String person = ",'body':{'mpiId':'" + mpiId + "','personName':'孙二丙'}";
		// isRegister answers 200 while the person is written off, and 6000 once recover has
		// brought the person back, so the same person can be recovered only once.
		assertEquals(200, call("isRegister", person).get("code"));
		assertEquals(200, call("recover", person).get("code"));
		Map<String, Object> p = body(query(mpiId));
		assertEquals("孙二丙", p.get("personName"));
		// recover restores the card rows as well as the person record.
		assertEquals("PB013", rows("MPI_Card", mpiId).get(0).get("cardNo"));
		assertEquals(6000, call("isRegister", person).get("code"));
	}

	@Test
	public void removeDeletesThePerson() throws Exception {
		String mpiId = person("孙二丁", "1971-02-04", "PB014");
		// The remove body names the Solr core as well as the mpiId; an empty mpiId answers 4000.
		assertEquals(200, call("remove", ",'body':{'mpiId':'" + mpiId + "','solrCore':'core1'}").get("code"));
		assertEquals(4000, query(mpiId).get("code"));
		assertTrue(rows("MPI_Card", mpiId).isEmpty());
		assertEquals(4000, call("remove", ",'body':{'mpiId':''}").get("code"));
	}

	@Test
	public void combineMergesTheSecondPersonIntoTheFirst() throws Exception {
		String a = person("孙二戊", "1971-02-05", "PB015");
		String b = person("孙二己", "1971-02-06", "PB016");
		// mpiId carries a list of two ids: the second is removed (its query gives 4000) and
		// becomes a local info row of the first, whose localId is the removed person's mpiId.
		assertEquals(200, call("combine", ",'body':{'mpiId':['" + a + "','" + b + "'],'photo':'1'}").get("code"));
		assertEquals(4000, query(b).get("code"));
		assertEquals(b, rows("MPI_LocalInfo", a).get(0).get("localId"));
	}
}
