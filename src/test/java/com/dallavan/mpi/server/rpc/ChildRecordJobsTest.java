/*
 * Covers each kind of child record a person carries through RPC: cards, addresses, certificates,
 * contacts, contact ways and local ids. submit creates persons and can pass child lists under keys
 * such as addresses. Results are read back with the provider's get call for that kind and reduced
 * by values to one field per row, in the order returned. Updates take the new data first and the
 * data of the row to change second. uploadOtherInfo takes a list of change maps, each naming a
 * table and an opSign.
 */
package com.dallavan.mpi.server.rpc;

import static com.dallavan.mpi.TestServer.map;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dallavan.mpi.TestServer;
import com.dallavan.mpi.server.MPIServiceException;

/**
 * A person's records of each kind over RPC: read by kind, registered, updated (update*(updateData,
 * currentData)) and removed, and the change sets of uploadOtherInfo.
 */
public class ChildRecordJobsTest {

	private static IMPIWriter writer;
	private static IMPIProvider provider;

	@BeforeClass
	public static void proxies() throws Exception {
		writer = TestServer.rpc("mpiWriter", IMPIWriter.class);
		provider = TestServer.rpc("mpiProvider", IMPIProvider.class);
	}

	private static String submit(String name, String idCard, Object... more) throws Exception {
		// The extra key/value pairs go in first, and personName and idCard are put last, so they
		// override any same keys in more.
		Map<String, Object> person = map(more);
		person.put("personName", name);
		person.put("idCard", idCard);
		return (String) writer.submitMPI(person).get("mpiId");
	}

	/**
	 * Projects one key from each row and keeps the row order, adding null for rows that lack the
	 * key. Comparing with a list therefore checks the row count as well.
	 */
	private static List<Object> values(List<Map<String, Object>> rows, String key) {
		List<Object> values = new ArrayList<Object>();
		for (Map<String, Object> row : rows) {
			values.add(row.get(key));
		}
		return values;
	}

	@Test
	public void recordsAreReadByKind() throws Exception {
		String id = submit("孙甲", "330108197101010019", "cards", asList(map("cardTypeCode", "04", "cardNo", "CR-1")),
				"addresses", asList(map("addressTypeCode", "02", "address", "户籍孙甲")),
				"certificates", asList(map("certificateTypeCode", "03", "certificateNo", "CR-P1")),
				"contacts", asList(map("contactName", "孙父", "contactNo", "131", "certificateTypeCode", "03", "certificateNo", "CR-C1")),
				"contactWays", asList(map("contactTypeCode", "02", "contactNo", "0571-1")),
				"localInfos", asList(map("sourceId", "CR", "localId", "1")));
		// Each getter returns only its own kind, one row each, so the submitted lists were split
		// by key.
		assertEquals(asList("CR-1"), values(provider.getCards(id), "cardNo"));
		assertEquals(asList("户籍孙甲"), values(provider.getAddresses(id), "address"));
		assertEquals(asList("CR-P1"), values(provider.getCertificates(id), "certificateNo"));
		assertEquals(asList("孙父"), values(provider.getContacts(id), "contactName"));
		assertEquals(asList("0571-1"), values(provider.getContactWays(id), "contactNo"));
		assertEquals(asList("1"), values(provider.getLocalInfos(id), "localId"));
	}

	@Test
	public void certificatesAreRegisteredUpdatedAndRemoved() throws Exception {
		String id = submit("孙乙", "330108197202020013");
		writer.registerCertificates(asList(map("mpiId", id, "certificateTypeCode", "03", "certificateNo", "CR-P2"),
				map("mpiId", id, "certificateTypeCode", "05", "certificateNo", "CR-D2")));
		// The first map is the new state and the second matches the stored row by its current
		// values, so CR-P2 becomes CR-P2X.
		writer.updateCertificates(map("mpiId", id, "certificateTypeCode", "03", "certificateNo", "CR-P2X"),
				map("mpiId", id, "certificateTypeCode", "03", "certificateNo", "CR-P2"));
		writer.removeCertificates(asList(map("mpiId", id, "certificateTypeCode", "05", "certificateNo", "CR-D2")));
		// Of the two certificates registered, type 05 was removed and type 03 renamed, which
		// leaves only CR-P2X.
		assertEquals(asList("CR-P2X"), values(provider.getCertificates(id), "certificateNo"));
		assertEquals(id, provider.getMPIIDByCertificate("CR-P2X", "03"));
		// An 18-character number under type 01 is refused with 3008.
		assertEquals(3008, assertThrows(MPIServiceException.class, () -> writer.registerCertificates(
				asList(map("mpiId", id, "certificateTypeCode", "01", "certificateNo", "123456789012345678")))).getCode());
	}

	@Test
	public void addressesAreRegisteredUpdatedAndRemoved() throws Exception {
		String id = submit("孙丙", "330108197303030018");
		writer.registerAddresses(asList(map("mpiId", id, "addressTypeCode", "03", "address", "单位孙丙"),
				map("mpiId", id, "addressTypeCode", "04", "address", "通讯孙丙")));
		writer.updateAddresses(map("mpiId", id, "addressTypeCode", "03", "address", "新单位孙丙"),
				map("mpiId", id, "addressTypeCode", "03", "address", "单位孙丙"));
		writer.removeAddresses(asList(map("mpiId", id, "addressTypeCode", "04", "address", "通讯孙丙")));
		assertEquals(asList("新单位孙丙"), values(provider.getAddresses(id), "address"));
		// An address map without mpiId is refused with 4000.
		assertEquals(4000, assertThrows(MPIServiceException.class, () -> writer.registerAddresses(
				asList(map("addressTypeCode", "03", "address", "单位")))).getCode());
	}

	@Test
	public void defaultTypeAddressIsStoredAndBecomesThePersonsAddress() throws Exception {
		// Runs once for a person submitted without an address field and once for one submitted
		// with an address. The type 01 address must therefore both fill an empty value and replace
		// an existing one.
		for (String id : asList(submit("孙辛", "330108197808080010"), submit("孙壬", "330108197909090015", "address", "旧址孙壬"))) {
			writer.registerAddresses(asList(map("mpiId", id, "addressTypeCode", "01", "address", "现住" + id)));
			assertEquals(asList("现住" + id), values(provider.getAddresses(id), "address"));
			// Registering a type 01 address also sets the person's own address field.
			assertEquals("现住" + id, provider.getMPI(id).get("address"));
		}
	}

	@Test
	public void contactWaysAreRegisteredUpdatedAndRemoved() throws Exception {
		String id = submit("孙丁", "330108197404040012");
		writer.registerContactWays(asList(map("mpiId", id, "contactTypeCode", "03", "contactNo", "0571-3"),
				map("mpiId", id, "contactTypeCode", "04", "contactNo", "sd@example.cn")));
		writer.updateContactWays(map("mpiId", id, "contactTypeCode", "03", "contactNo", "0571-33"),
				map("mpiId", id, "contactTypeCode", "03", "contactNo", "0571-3"));
		writer.removeContactWays(asList(map("mpiId", id, "contactTypeCode", "04", "contactNo", "sd@example.cn")));
		assertEquals(asList("0571-33"), values(provider.getContactWays(id), "contactNo"));
		// A contact way without contactNo is refused with 4000.
		assertEquals(4000, assertThrows(MPIServiceException.class, () -> writer.registerContactWays(
				asList(map("mpiId", id, "contactTypeCode", "02")))).getCode());
	}

	@Test
	public void updateStaysOnTheMatchedRowWhateverIdUpdateDataCarries() throws Exception {
		String id = submit("孙癸", "330108198010100013");
		writer.registerContactWays(asList(map("mpiId", id, "contactTypeCode", "04", "contactNo", "sg@example.cn")));
		writer.registerContacts(asList(map("mpiId", id, "contactName", "孙兄", "contactNo", "139", "certificateTypeCode", "03", "certificateNo", "CR-C9")));
		// Ids of the first contact way and first contact. The updates below carry them as though
		// they named the row to change.
		Object otherWay = provider.getContactWays(id).get(0).get("contactWayId"), otherContact = provider.getContacts(id).get(0).get("contactId");
		writer.registerContactWays(asList(map("mpiId", id, "contactTypeCode", "03", "contactNo", "0571-8")));
		writer.registerContacts(asList(map("mpiId", id, "contactName", "孙母", "contactNo", "138", "certificateTypeCode", "03", "certificateNo", "CR-C8")));
		// updateData carries otherWay's id, but currentData matches the type 03 row, and only that
		// row may change.
		writer.updateContactWays(map("mpiId", id, "contactTypeCode", "03", "contactNo", "0571-88", "contactWayId", otherWay),
				map("mpiId", id, "contactTypeCode", "03", "contactNo", "0571-8"));
		writer.updateContacts(map("mpiId", id, "contactName", "孙母", "contactNo", "140", "certificateTypeCode", "03", "certificateNo", "CR-C8", "contactId", otherContact),
				map("mpiId", id, "contactName", "孙母", "contactNo", "138", "certificateTypeCode", "03", "certificateNo", "CR-C8"));
		// Compared as sets because row order is not asserted. The first rows keep their values,
		// and only the matched rows take the new ones.
		assertEquals(new HashSet<Object>(asList("0571-88", "sg@example.cn")), new HashSet<Object>(values(provider.getContactWays(id), "contactNo")));
		assertEquals(new HashSet<Object>(asList("140", "139")), new HashSet<Object>(values(provider.getContacts(id), "contactNo")));
	}

	@Test
	public void contactsAreRegisteredUpdatedAndRemoved() throws Exception {
		String id = submit("孙戊", "330108197505050017");
		writer.registerContacts(asList(map("mpiId", id, "contactName", "孙母", "contactNo", "135", "certificateTypeCode", "03", "certificateNo", "CR-C5"),
				map("mpiId", id, "contactName", "孙兄", "contactNo", "136", "certificateTypeCode", "03", "certificateNo", "CR-C6")));
		writer.updateContacts(map("mpiId", id, "contactName", "孙母", "contactNo", "137", "certificateTypeCode", "03", "certificateNo", "CR-C5"),
				map("mpiId", id, "contactName", "孙母", "contactNo", "135", "certificateTypeCode", "03", "certificateNo", "CR-C5"));
		writer.removeContacts(asList(map("mpiId", id, "contactName", "孙兄", "contactNo", "136", "certificateTypeCode", "03", "certificateNo", "CR-C6")));
		assertEquals(asList("137"), values(provider.getContacts(id), "contactNo"));
		assertEquals(4000, assertThrows(MPIServiceException.class, () -> writer.registerContacts(
				asList(map("contactName", "孙", "contactNo", "1", "certificateTypeCode", "03", "certificateNo", "CR")))).getCode());
	}

	@Test
	public void localIdsAreRegisteredUpdatedAndRemoved() throws Exception {
		String id = submit("孙己", "330108197606060011");
		// The same localId under two sources counts as two records. CR2's is removed below, and
		// CR's is renamed to 6X.
		writer.registerLocalId(asList(map("mpiId", id, "sourceId", "CR", "localId", "6"), map("mpiId", id, "sourceId", "CR2", "localId", "6")));
		writer.updateLocalId(map("mpiId", id, "sourceId", "CR", "localId", "6X"), map("mpiId", id, "sourceId", "CR", "localId", "6"));
		writer.removeLocalId(asList(map("mpiId", id, "sourceId", "CR2", "localId", "6")));
		assertEquals(asList("6X"), values(provider.getLocalInfos(id), "localId"));
		assertEquals(id, provider.getMPIIDByLocalInfo("6X", "CR"));
		// A local id map without localId is refused with 3008.
		assertEquals(3008, assertThrows(MPIServiceException.class, () -> writer.registerLocalId(
				asList(map("mpiId", id, "sourceId", "CR")))).getCode());
	}

	@Test
	public void linkRegisteredTwiceIsStoredOnce() throws Exception {
		// Uses the same name and idCard as updateStaysOnTheMatchedRowWhateverIdUpdateDataCarries,
		// which registers no local ids, so the check below sees only this test's link.
		String id = submit("孙癸", "330108198010100013");
		for (int i = 0; i < 2; i++) {
			// Registering the identical link twice must leave a single row in getLocalInfos.
			writer.registerLocalId(asList(map("mpiId", id, "sourceId", "CR-D", "localId", "m1", "sourceType", "1")));
		}
		assertEquals(asList("m1"), values(provider.getLocalInfos(id), "localId"));
	}

	@Test
	public void otherInfoChangeSetsAreApplied() throws Exception {
		String id = submit("孙庚", "330108197707070016", "addresses", asList(map("addressTypeCode", "02", "address", "户籍孙庚")));
		// Two change maps applied as one set. opSign 0 adds the certificate given in updateData,
		// and opSign 1 replaces the address row that matches oldData with updateData.
		writer.uploadOtherInfo(asList(
				map("tableName", "mpi.schema.MPI_Certificate", "opSign", "0", "mpiId", id,
						"updateData", map("certificateTypeCode", "04", "certificateNo", "CR-O7")),
				map("tableName", "mpi.schema.MPI_Address", "opSign", "1", "mpiId", id,
						"oldData", map("addressTypeCode", "02", "address", "户籍孙庚"),
						"updateData", map("addressTypeCode", "02", "address", "新户籍孙庚"))));
		assertEquals(asList("CR-O7"), values(provider.getCertificates(id), "certificateNo"));
		assertEquals(asList("新户籍孙庚"), values(provider.getAddresses(id), "address"));
		// This set's address change names an oldData address that the previous set already
		// replaced, and the whole call fails with 7000.
		assertEquals(7000, assertThrows(MPIServiceException.class, () -> writer.uploadOtherInfo(asList(
				map("tableName", "mpi.schema.MPI_Certificate", "opSign", "0", "mpiId", id,
						"updateData", map("certificateTypeCode", "05", "certificateNo", "CR-O8")),
				map("tableName", "mpi.schema.MPI_Address", "opSign", "1", "mpiId", id,
						"oldData", map("addressTypeCode", "02", "address", "户籍孙庚"),
						"updateData", map("addressTypeCode", "02", "address", "又一户籍孙庚"))))).getCode());
		// CR-O8, added by the failing set's first change, is absent afterwards, so the set's
		// earlier change does not survive the failure.
		assertEquals("the set is undone", asList("CR-O7"), values(provider.getCertificates(id), "certificateNo"));
	}
}
