/*
 * Checks how MPIRequest.setData normalises request data and builds query arguments, how
 * QueryParamBuild.getSubmitParam flattens cards and certificates for submission, and how
 * getQueryStr joins weighted clauses. Default type codes come from the mpi.dic.mpiSystemConfig
 * dictionary. One test rewrites that file and reloads it, so keepConfig saves its bytes, and
 * restoreConfig writes them back and reloads the dictionary after every test. The group test stubs
 * IWeight with a dynamic proxy instead of loading weights.
 */
package com.dallavan.mpi.solr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;

import com.dallavan.mpi.core.IWeight;
import com.dallavan.mpi.dic.SpecialChar;

import ctd.dictionary.DictionaryController;

/** Query arguments of a request: resident ID numbers normalised, default type codes from the system settings. */
public class MPIRequestTest {

	private static final String CONFIG = "mpi.dic.mpiSystemConfig";

	private File config;
	private byte[] saved;

	@Before
	public void keepConfig() throws Exception {
		config = new ClassPathResource("mpi/dic/mpiSystemConfig.dic").getFile();
		saved = Files.readAllBytes(config.toPath());
	}

	@After
	public void restoreConfig() throws Exception {
		Files.write(config.toPath(), saved);
		DictionaryController.instance().reload(CONFIG);
	}

	/**
	 * A two-entry mutable map, because setData may add keys to it, as idCard shows.
	 */
	private static Map<String, Object> item(String k1, Object v1, String k2, Object v2) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put(k1, v1);
		m.put(k2, v2);
		return m;
	}

	/**
	 * A mutable copy, so the code under test may change the list.
	 */
	private static List<Object> list(Object... items) {
		return new ArrayList<Object>(Arrays.asList(items));
	}

	@Test
	public void idNumbersNormalised() throws Exception {
		Map<String, Object> data = new HashMap<String, Object>();
		// Three certificates: a 15-digit resident ID, a resident ID that is too short, and a type
		// 03 number in lower case.
		data.put("certificates", list(item("certificateTypeCode", "01", "certificateNo", "330102800101001"),
				item("certificateTypeCode", "01", "certificateNo", "12345"),
				item("certificateTypeCode", "03", "certificateNo", "e123")));
		MPIRequest req = new MPIRequest();
		req.setData(data);
		// The 15-digit number becomes 18 digits and fills idCard. The 5-digit resident ID is
		// dropped without an exception, and the rest are upper-cased and prefixed by type, so 03
		// and e123 give 03_E123.
		assertEquals("filled from the certificate", "330102198001010018", data.get("idCard"));
		assertEquals("the bad resident ID is dropped", Arrays.asList("01_330102198001010018", "03_E123"),
				req.getQueryArgs().get("certificates"));

		// A lower-case trailing x in idCard is upper-cased in place in the caller's map.
		data = item("idCard", "11010519491231002x", "personName", "a");
		new MPIRequest().setData(data);
		assertEquals("11010519491231002X", data.get("idCard"));
	}

	@Test
	public void badIdNumberRefused() {
		try {
			// A 13-digit idCard makes setData throw DataNormalizeException, unlike a bad
			// certificate number, which is only dropped.
			new MPIRequest().setData(item("idCard", "3301028001010", "personName", "a"));
			fail();
		} catch (DataNormalizeException e) {
			// refused
		}
	}

	@Test
	public void defaultTypeCodesFollowSystemConfig() throws Exception {
		// Sets the text of the cardNo_typeCode entry to 04; Java reads $104 as group 1 followed by
		// 04, since the pattern has only one group.
		String dic = new String(saved, StandardCharsets.UTF_8)
				.replaceAll("(key=\"cardNo_typeCode\"\\s+text=\")[^\"]*", "$104");
		Files.write(config.toPath(), dic.getBytes(StandardCharsets.UTF_8));
		DictionaryController.instance().reload(CONFIG);

		MPIRequest req = new MPIRequest();
		// An empty cardTypeCode takes the configured default 04 and upper-cases the number, giving
		// 04_AB1.
		req.setData(item("cards", list(item("cardNo", "ab1", "cardTypeCode", "")), "personName", "a"));
		assertEquals(Arrays.asList("04_AB1"), req.getQueryArgs().get("cards"));

		Map<String, Object> submit = QueryParamBuild.getSubmitParam(item("cards",
				list(item("cardNo", "c1", "cardTypeCode", "01"), item("cardNo", "c2", "cardTypeCode", "04")),
				"personName", "a"));
		// Of two cards, the one of default type 04 supplies cardNo, while cards lists all of them
		// in order as 01_C1,04_C2.
		assertEquals("the card of the default type gives cardNo", "C2", submit.get("cardNo"));
		assertEquals("01_C1,04_C2", submit.get("cards"));
	}

	@Test
	public void emptyListEscapesToEmptyBrackets() {
		assertEquals("()", SpecialChar.replaceStr(new ArrayList<String>()));
	}

	@Test
	public void submitSkipsCertificateWithoutNumber() {
		Map<String, Object> submit = QueryParamBuild.getSubmitParam(item("certificates",
				list(item("certificateTypeCode", "03", "certificateNo", null), item("certificateTypeCode", "03", "certificateNo", "e1")),
				"personName", "a"));
		// The certificate with a null number is left out, leaving only 03_E1.
		assertEquals("03_E1", submit.get("certificates"));
	}

	/** Lists are escaped like single values; a group clause is joined to the clauses before it, and opens the query bare. */
	@Test
	public void listAndGroupClauses() {
		Map<String, Field> fields = new HashMap<String, Field>();
		Map<String, String> schema = new HashMap<String, String>();
		for (String name : new String[] { "certificates", "personName", "sexCode" }) {
			Field f = new Field();
			f.setName(name);
			f.addType(Field.Type.string, 30);
			// certificates alone is not delayed and gets its own clause with boost 30, as the last
			// assertion shows; the two delayed fields appear only inside the group.
			f.setDelay(!"certificates".equals(name));
			fields.put(name, f);
			schema.put(name, "string");
		}
		// One group of weight 20 covering personName and sexCode.
		Map<String, Object> group = item("weight", 20f, "fields", list(fields.get("personName"), fields.get("sexCode")));
		IWeight weight = (IWeight) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IWeight.class },
				(p, m, a) -> "getField".equals(m.getName()) ? fields.get(a[0]) : list(group));
		MPIRequest req = new MPIRequest();
		req.setWeight(weight);
		req.setIndexSchema(schema);
		req.addQueryArg("personName", "张三");
		req.addQueryArg("sexCode", "1");
		req.setQueryOperation(QueryOperation.AND);
		// AND joins the group's fields inside parentheses, boosted by the group weight 20.0.
		assertEquals("(personName:张三 AND sexCode:1)^20.0", req.getQueryStr());
		req.addQueryArg("certificates", list("06_A123456(7)"));
		req.setQueryOperation(QueryOperation.OR);
		// With OR the clauses are joined by a space; the parentheses in 06_A123456(7) are escaped
		// with backslashes, and the group follows the certificate clause.
		assertEquals("(certificates:06_A123456\\(7\\)^30.0) (personName:张三 AND sexCode:1)^20.0", req.getQueryStr());
	}
}
