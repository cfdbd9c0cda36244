/*
 * Tests the match weights, as read from mpi/weight/default.xml and as edited through
 * MPIFieldWeightService. weight() builds a new DefaultHandlerContext for each read, and call()
 * drives the service with a stub HTTP request. keepFile saves the file's bytes before each test
 * and restoreFile writes them back, so one test's edits never reach the next. A JNDI factory,
 * installed once for the class, answers every lookup with DefaultMPIIDGenerator's class name.
 */
package com.dallavan.mpi.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.spi.InitialContextFactory;
import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;

import com.dallavan.mpi.handler.DefaultHandlerContext;
import com.dallavan.mpi.id.DefaultMPIIDGenerator;
import com.dallavan.mpi.service.MPIFieldWeightService;
import com.dallavan.mpi.solr.Field;

import ctd.service.core.ServiceException;
import ctd.util.context.Context;

/**
 * The match weights: the file mpi/weight/default.xml as the handler context loads it, and its edits
 * through the weight settings service. The file on the classpath is kept aside and put back.
 */
public class WeightTest {

	/**
	 * JUnit 4 makes a new test instance for each test method, so each test gets a fresh service.
	 */
	private final MPIFieldWeightService service = new MPIFieldWeightService();
	private File file;
	/**
	 * The bytes from before the test: restoreFile writes them back, and invalidEditsRefused
	 * compares the file with them.
	 */
	private byte[] saved;

	/** java:comp/env/mpi/idgenerator as web.xml sets it, for IDFactory. */
	public static class Jndi implements InitialContextFactory {
		@Override
		public javax.naming.Context getInitialContext(Hashtable<?, ?> env) {
			// Every Context method returns null except lookup, which returns the generator's class
			// name whatever name is asked for.
			return (javax.naming.Context) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { javax.naming.Context.class },
					(p, m, a) -> "lookup".equals(m.getName()) ? DefaultMPIIDGenerator.class.getName() : null);
		}
	}

	@BeforeClass
	public static void jndi() {
		// The property is JVM-wide and stays set after this class, so later InitialContexts in the
		// same JVM also get Jndi.
		System.setProperty(javax.naming.Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
	}

	@Before
	public void keepFile() throws Exception {
		// getFile resolves the classpath copy, the one that DefaultWeight and the service read and
		// write.
		file = new ClassPathResource("mpi/weight/default.xml").getFile();
		saved = Files.readAllBytes(file.toPath());
	}

	@After
	public void restoreFile() throws Exception {
		// The pause makes the restored file's time stamp differ from the last edit's by at least a
		// millisecond, so the restored contents are read again.
		Thread.sleep(5);
		Files.write(file.toPath(), saved);
	}

	@SuppressWarnings("unchecked")
	private static IWeight weight() {
		DefaultHandlerContext hc = new DefaultHandlerContext();
		// The double cast is needed because DefaultWeight.class is a Class<DefaultWeight>, not a
		// Class<IWeight>.
		hc.setWeightCls((Class<IWeight>) (Class<?>) DefaultWeight.class);
		return hc.getWeight();
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	/** A JSON request to the service; DefaultWeight rereads the file when its time stamp (ms) moves. */
	private Map<String, Object> call(Map<String, Object> req) throws Exception {
		Context ctx = new Context();
		// A proxy whose every method returns null stands in for the request that the service looks
		// up under $httpRequest.
		ctx.put("$httpRequest", Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> null));
		Map<String, Object> res = new HashMap<String, Object>();
		// Keeps successive edits at least a millisecond apart, so each edit moves the time stamp.
		Thread.sleep(5);
		service.execute(req, res, ctx);
		return res;
	}

	@Test
	public void weightFileRead() {
		IWeight w = weight();
		assertEquals(80f, w.getDatumn(), 0);
		assertEquals(80f, w.getField("idCard").getWeight(Field.Type.string), 0);
		assertEquals(30f, w.getField("personName").getWeight(Field.Type.string), 0);
		List<Map<String, Object>> groups = w.getGroups();
		assertEquals(1, groups.size());
		assertEquals(80f, groups.get(0).get("groupWeight"));
		assertEquals("the group weight less its fields' own, shared", 10f / 3, (Float) groups.get(0).get("weight"), 1e-4);
	}

	@Test
	public void editsSeenByDefaultWeight() throws Exception {
		Map<String, Object> body = map("F", "postalCode", "weight", "10", "pinyin", "0");
		// The remove further down reads body.get("id"), so create is expected to write the new
		// rule's id into this same map.
		assertEquals(200, call(map("action", "save", "op", "create", "body", body)).get("code"));
		assertEquals(10f, weight().getField("postalCode").getWeight(Field.Type.string), 0);

		// Reusing the map keeps F and the id, so the update targets the rule just created.
		body.put("weight", "15");
		call(map("action", "save", "op", "update", "body", body));
		assertEquals(15f, weight().getField("postalCode").getWeight(Field.Type.string), 0);

		call(map("action", "remove", "body", map("pkey", body.get("id"))));
		assertNull(weight().getField("postalCode"));

		// mDatumn takes the new threshold as the top-level value datumn, not inside body.
		call(map("action", "mDatumn", "op", "update", "datumn", "90"));
		assertEquals(90f, weight().getDatumn(), 0);

		// The group weighs 80, yet sex at 90 is accepted because no group holds it, unlike sexCode
		// below.
		assertEquals("sex is in no group", 200, call(map("action", "save", "op", "create",
				"body", map("F", "sex", "weight", "90", "pinyin", "0"))).get("code"));
	}

	@Test
	public void invalidEditsRefused() throws Exception {
		Map<String, Object> res = call(map("action", "save", "op", "create",
				"body", map("F", "idCard", "weight", "70", "pinyin", "0")));
		// The assert messages explain the codes: 3003 for a second string rule of the same field,
		// 3002 for a weight out of bounds.
		assertEquals("a second string rule of idCard", 3003, res.get("code"));
		res = call(map("action", "save", "op", "create", "body", map("F", "sexCode", "weight", "90", "pinyin", "1")));
		assertEquals("heavier than the group holding sexCode", 3002, res.get("code"));
		res = call(map("action", "save", "op", "create", "body", map("F", "personName,birthday", "weight", "50")));
		// A rule over personName and birthday must weigh at least their sum, 30 + 30 = 60, so 50
		// is refused.
		assertEquals("lighter than its fields, 30 + 30", 3002, res.get("code"));
		try {
			// An unknown key makes remove throw ServiceException; it does not return an error
			// code.
			call(map("action", "remove", "body", map("pkey", "none")));
			fail();
		} catch (ServiceException e) {
			// no such rule
		}
		// None of the refused edits or the failed remove may change the file on disk.
		assertArrayEquals("the file is left as it was", saved, Files.readAllBytes(file.toPath()));
	}
}
