/*
 * Tests the system config service through JSON requests: querying parameters while probing the web
 * service address, saving default type codes, and reading and saving data-check switches, each
 * save seen at once by the running program. keepFiles copies the bytes of two dictionaries and two
 * schemas before each test. restoreFiles writes them back and reloads the check file through
 * DefaultDataCheck, so later tests see the original switches.
 */
package com.dallavan.mpi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;

import com.dallavan.mpi.TestServer;
import com.dallavan.mpi.core.DefaultDataCheck;

import ctd.schema.SchemaController;

/**
 * System parameters and data-check switches through JSON requests, each save seen at once by the
 * running program. The files they rewrite are kept aside and put back.
 */
public class MPISystemConfigServiceTest {

	private static final String[] FILES = { "mpi/dic/mpiSystemConfig.dic", "mpi/dic/mpiDataCheck.dic",
			"mpi/schema/MPI_DemographicInfo.sc", "mpi/schema/MPI_ChangeLog.sc" };

	/**
	 * Keyed by the resolved classpath file, so restore writes to the same location it read from.
	 */
	private final Map<File, byte[]> saved = new HashMap<File, byte[]>();

	@Before
	public void keepFiles() throws Exception {
		for (String f : FILES) {
			File file = new ClassPathResource(f).getFile();
			saved.put(file, Files.readAllBytes(file.toPath()));
		}
	}

	@After
	public void restoreFiles() throws Exception {
		// Without this pause the rewrite could land in the same millisecond as the test's save,
		// leave the time stamp unchanged, and keep the edited definitions loaded.
		Thread.sleep(5); // definitions are reread when their time stamp (ms) moves
		for (Map.Entry<File, byte[]> e : saved.entrySet()) {
			Files.write(e.getKey().toPath(), e.getValue());
		}
		// Called after the writes, so the switches it reloads are the restored ones.
		DefaultDataCheck.loadCheckFile();
	}

	private static Map<String, Object> call(String action, String rest) throws Exception {
		return MPIBaseServiceTest.call("mpiSystemConfigService", action, rest);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> body(Map<String, Object> res) {
		return (Map<String, Object>) res.get("body");
	}

	@SuppressWarnings("unchecked")
	private static Object key(Map<String, Object> body, String item) {
		// Dictionary-backed items come back as maps whose key holds the code.
		return ((Map<String, Object>) body.get(item)).get("key");
	}

	@Test
	public void parametersLoadedAndServiceProbed() throws Exception {
		// pkey is host:port of a node; a reachable one gives the WSDL address as wsPath.
		Map<String, Object> body = body(call("query", ",'pkey':'127.0.0.1:" + TestServer.PORT + "'"));
		assertEquals(TestServer.BASE + "/services/mpiService?wsdl", body.get("wsPath"));
		assertEquals("01", key(body, "cardNo_typeCode"));
		// Port 1 cannot be reached, so wsPath holds the failure text instead of an address.
		assertEquals("webService连接失败", body(call("query", ",'pkey':'127.0.0.1:1'")).get("wsPath"));
	}

	@Test
	public void parametersSavedTakeEffect() throws Exception {
		assertEquals(200, call("save", ",'body':{'cardNo_typeCode':'04','idCard_typeCode':'01','address_typeCode':'02',"
				+ "'contactNo_typeCode':'01','contact_typeCode':'01'}").get("code"));
		// The saved code 04 shows in the next query and renames the schema's cardNo item at once;
		// address type 02 sets the address alias the same way.
		assertEquals("04", key(body(call("query", ",'pkey':'127.0.0.1:1'")), "cardNo_typeCode"));
		assertEquals("医院就诊卡", SchemaController.instance().get("mpi.schema.MPI_DemographicInfo").getItem("cardNo").getAlias());
		assertEquals("户籍地址", SchemaController.instance().get("mpi.schema.MPI_DemographicInfo").getItem("address").getAlias());
	}

	@Test
	public void checkSwitchesLoaded() throws Exception {
		Map<String, Object> body = body(call("queryCheckData", ""));
		assertEquals("1", key(body, "checkIdCard"));
		assertEquals("0", key(body, "checkCard"));
	}

	@Test
	public void checkSwitchSavedTakesEffect() throws Exception {
		String nameOnly = "<request action=\"submitMPI\" client=\"t1\" create=\"true\"><person><personName>王十二</personName>"
				+ "<sexCode>1</sexCode></person></request>";
		// With the default switches a name-only person fails on weight; once checkIdCard,
		// checkCard and checkBirthday are all 1, the same request fails on the ID-or-card rule
		// instead.
		assertTrue(TestServer.ws(nameOnly).contains("weight is not enough"));
		assertEquals(200, call("saveCheckData", ",'body':{'checkIdCard':'1','checkCard':'1','checkBirthday':'1'}").get("code"));
		assertTrue("an ID number or a card is now required", TestServer.ws(nameOnly).contains("IdCard and cardNo must have one"));
	}
}
