/*
 * Creates, updates and removes a person's child records through JSON requests to the address,
 * certificate, contact, contact-way and local-info services, checking rows with queryList on the
 * matching schema. Certificates, contacts and local ids are also checked in core1 with indexed,
 * which polls the person's document until a value appears or disappears. Creating the same
 * certificate or local id twice answers 3003.
 */
package com.dallavan.mpi.service;

import static com.dallavan.mpi.service.MPIBaseServiceTest.body;
import static com.dallavan.mpi.service.MPIBaseServiceTest.call;
import static com.dallavan.mpi.service.MPIBaseServiceTest.person;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrDocument;
import org.junit.Test;

import com.dallavan.mpi.TestServer;

/**
 * A person's addresses, certificates, contacts, contact ways and local ids through JSON requests:
 * each saved (created, then updated) and removed, the indexed ones kept in step in core1.
 */
public class MPIChildRecordServiceTest {

	private static List<Map<String, Object>> rows(String schema, String mpiId) throws Exception {
		return body(call("mpiBaseService", "queryList", ",'schema':'mpi.schema." + schema + "','data':{'mpiId':'" + mpiId + "'}"));
	}

	/**
	 * Whether the person's core1 document comes to hold (or, with present false, to lack) the
	 * value in the field within 15 s. The commit schedule moves the queued record every 10 s, and
	 * at once after a person is saved (unless a run is going on).
	 */
	private static boolean indexed(String mpiId, String field, String value, boolean present) throws Exception {
		// Saves a throwaway person whose card number carries System.nanoTime, so each call makes a
		// new card number.
		person("钱队列", "1972-12-12", "PQ" + System.nanoTime());
		HttpSolrServer core1 = new HttpSolrServer(TestServer.BASE + "/solr/core1");
		// 30 tries 500 ms apart give the 15 s limit.
		for (int i = 0; i < 30; i++) {
			// Takes the first result with no check, so the person must already be in core1;
			// otherwise get(0) throws.
			SolrDocument doc = core1.query(new SolrQuery("mpiId:" + mpiId)).getResults().get(0);
			// Comparing the contains result with present lets one loop wait for a value to arrive
			// or to leave. Removal checks pass the number alone, e.g. "E7000002", so the value
			// counts as gone only when no entry holds it at all.
			if (String.valueOf(doc.getFieldValues(field)).contains(value) == present) {
				return true;
			}
			Thread.sleep(500);
		}
		return false;
	}

	private static void save(String service, String op, String body) throws Exception {
		// Passes body as the fields inside the JSON body object and fails the test unless the code
		// is 200.
		Map<String, Object> res = call(service, "save", ",'op':'" + op + "','body':{" + body + "}");
		assertEquals(res.toString(), 200, res.get("code"));
	}

	private static String id(String service, String key, String body) throws Exception {
		// Like save with op create, but returns the new row's id read from the response body under
		// the given key.
		Map<String, Object> res = call(service, "save", ",'op':'create','body':{" + body + "}");
		assertEquals(res.toString(), 200, res.get("code"));
		Map<String, Object> row = body(res);
		return (String) row.get(key);
	}

	@Test
	public void addressIsSavedAndRemoved() throws Exception {
		String mpiId = person("钱三甲", "1972-01-01", "PC001");
		String id = id("mpiAddressService", "addressId", "'mpiId':'" + mpiId + "','addressTypeCode':'03','address':'上海'");
		save("mpiAddressService", "update", "'addressId':'" + id + "','mpiId':'" + mpiId + "','addressTypeCode':'03','address':'上海浦东'");
		assertEquals("上海浦东", rows("MPI_Address", mpiId).get(0).get("address"));
		// An address is removed by pkey alone; the certificate, contact and local-id removes also
		// pass the mpiId.
		assertEquals(200, call("mpiAddressService", "remove", ",'body':{'pkey':'" + id + "'}").get("code"));
		assertTrue(rows("MPI_Address", mpiId).isEmpty());
	}

	@Test
	public void certificateIsSavedOnceAndRemovedFromTheIndex() throws Exception {
		String mpiId = person("钱三乙", "1972-01-02", "PC002");
		String cert = "'mpiId':'" + mpiId + "','certificateTypeCode':'03','certificateNo':'E7000002'";
		String id = id("mpiCertificateService", "certificateId", cert);
		// A certificate is indexed as type and number joined by an underscore: 03 and E7000002
		// give "03_E7000002".
		assertTrue(indexed(mpiId, "certificates", "03_E7000002", true));
		// A second create of the same certificate answers 3003.
		assertEquals(3003, call("mpiCertificateService", "save", ",'op':'create','body':{" + cert + "}").get("code"));
		assertEquals(200, call("mpiCertificateService", "remove", ",'body':{'pkey':'" + id + "','mpiId':'" + mpiId + "'}").get("code"));
		assertTrue(rows("MPI_Certificate", mpiId).isEmpty());
		assertTrue(indexed(mpiId, "certificates", "E7000002", false));
	}

	@Test
	public void contactIsSavedAndRemovedFromTheIndex() throws Exception {
		String mpiId = person("钱三丙", "1972-01-03", "PC003");
		String contact = "'mpiId':'" + mpiId + "','certificateTypeCode':'01','certificateNo':'330102198501010022','relationCode':'01'";
		String id = id("mpiContactService", "contactId", contact + ",'contactName':'钱父'");
		save("mpiContactService", "update", contact + ",'contactId':'" + id + "','contactName':'钱父亲'");
		assertEquals("钱父亲", rows("MPI_Contact", mpiId).get(0).get("contactName"));
		// A contact is indexed by its certificate type and number, not by its name.
		assertTrue(indexed(mpiId, "contacts", "01_330102198501010022", true));
		assertEquals(200, call("mpiContactService", "remove", ",'body':{'pkey':'" + id + "','mpiId':'" + mpiId + "'}").get("code"));
		assertTrue(rows("MPI_Contact", mpiId).isEmpty());
		assertTrue(indexed(mpiId, "contacts", "330102198501010022", false));
	}

	@Test
	public void contactWayIsSavedAndRemoved() throws Exception {
		String mpiId = person("钱三丁", "1972-01-04", "PC004");
		String id = id("mpiContactWayService", "contactWayId", "'mpiId':'" + mpiId + "','contactTypeCode':'02','contactNo':'0571-1111'");
		save("mpiContactWayService", "update", "'contactWayId':'" + id + "','mpiId':'" + mpiId + "','contactTypeCode':'02','contactNo':'0571-2222'");
		assertEquals("0571-2222", rows("MPI_ContactWay", mpiId).get(0).get("contactNo"));
		assertEquals(200, call("mpiContactWayService", "remove", ",'body':{'pkey':'" + id + "'}").get("code"));
		assertTrue(rows("MPI_ContactWay", mpiId).isEmpty());
	}

	@Test
	public void localIdIsSavedOnceAndRemovedFromTheIndex() throws Exception {
		String mpiId = person("钱三戊", "1972-01-05", "PC005");
		String local = "'mpiId':'" + mpiId + "','sourceId':'HIS','localId':'L7005','sourceType':'1'";
		String id = id("mpiLocalInfoService", "localInfoId", local);
		// A local id is indexed as source and local id joined by an underscore: HIS and L7005 give
		// "HIS_L7005". Creating it again answers 3003.
		assertTrue(indexed(mpiId, "localInfos", "HIS_L7005", true));
		assertEquals(3003, call("mpiLocalInfoService", "save", ",'op':'create','body':{" + local + "}").get("code"));
		assertEquals(200, call("mpiLocalInfoService", "remove", ",'body':{'pkey':'" + id + "','mpiId':'" + mpiId + "'}").get("code"));
		assertTrue(rows("MPI_LocalInfo", mpiId).isEmpty());
		assertTrue(indexed(mpiId, "localInfos", "L7005", false));
	}
}
