/*
 * Tests MPIBaseModel against the shared test database. open() starts a transaction on a new
 * Hibernate session and hands it to the model under the context key $dbSession, and close() rolls
 * it back, so no test's rows reach the next test. The tests save cards and persons through the
 * model and read them back by person, by paged condition and by queue key. They check
 * upper-casing, default status, the leaving out of written-off cards and validation codes.
 */
package com.dallavan.mpi.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.dallavan.mpi.TestDb;
import com.dallavan.mpi.util.CndHelper;

import ctd.dao.QueryResult;
import ctd.util.context.Context;
import ctd.validator.ValidateException;

/** The model's data access through SimpleDAO on MariaDB, with the session in the context as CommonMPIService puts it. */
public class MPIBaseModelTest {

	private Session session;
	private MPIBaseModel model;

	@Before
	public void open() throws Exception {
		// sessionFactory rebuilds the schema only on its first call in the JVM; after that, the
		// rollback is what keeps tests apart.
		session = TestDb.sessionFactory().openSession();
		session.beginTransaction();
		Context ctx = new Context();
		ctx.put("$dbSession", session);
		model = new MPIBaseModel(ctx);
	}

	@After
	public void close() {
		session.getTransaction().rollback();
		session.close();
	}

	/**
	 * A null status is left for the model to fill; cardsSavedAndFound expects it back as 0.
	 */
	private static Map<String, Object> card(String mpiId, String type, String no, String status) {
		Map<String, Object> c = new HashMap<String, Object>();
		c.put("mpiId", mpiId);
		c.put("cardTypeCode", type);
		c.put("cardNo", no);
		c.put("status", status);
		return c;
	}

	@Test
	public void cardsSavedAndFound() throws Exception {
		model.saveMPICard(card("m1", "01", "ab1", null));
		model.saveMPICard(card("m1", "02", "c2", null));
		// Status "2" marks the card that both getMPICard and getDemoCardList leave out.
		model.saveMPICard(card("m1", "03", "c3", "2"));
		model.saveMPICard(card("m2", "01", "d4", null));

		List<Map<String, Object>> cards = model.getMPICard("m1");
		assertEquals("the written-off card is left out", 2, cards.size());
		List<Map<String, Object>> normal = model.getMPINomalCard("m1");
		assertEquals(2, normal.size());
		// The order of the two rows is not asserted, so the 01 card is picked by its type rather
		// than by index.
		Map<String, Object> c = "01".equals(normal.get(0).get("cardTypeCode")) ? normal.get(0) : normal.get(1);
		assertEquals("numbers are upper-cased", "AB1", c.get("cardNo"));
		assertEquals("0", c.get("status"));
		// The model adds a _text entry holding the display name for the code.
		assertEquals("居民健康卡", c.get("cardTypeCode_text"));
	}

	@Test
	public void cardPagesByConditionInKeyOrder() throws Exception {
		model.saveMPICard(card("m1", "01", "p1", null));
		model.saveMPICard(card("m1", "02", "p2", null));
		model.saveMPICard(card("m1", "03", "p3", "2"));
		model.saveMPICard(card("m2", "01", "p4", null));
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("cnd", CndHelper.createSimpleCnd("eq", "mpiId", "s", "m1"));
		// Page 2 of size 1 holds the second of m1's two cards that are not written off; the total
		// counts every match, not just the page.
		req.put("pageNo", 2);
		req.put("pageSize", 1);
		QueryResult qr = model.getDemoCardList(req);
		assertEquals("m1's cards that are not written off", 2, qr.getTotalCount());
		assertEquals(1, qr.getRecords().size());
		assertEquals("page 2 holds the second card saved", "P2", qr.getRecords().get(0).get("cardNo"));
	}

	@Test
	public void queueKeysSortInInsertOrder() throws Exception {
		String last = "";
		for (int i = 0; i < 3; i++) {
			Map<String, Object> person = new HashMap<String, Object>();
			person.put("mpiId", "m1");
			person.put("personName", "张三");
			person.put("cards", new ArrayList<Object>(Arrays.asList(card(null, "01", "k" + i, null))));
			Map<String, Object> row = model.saveMPIBase(person);
			// The returned row holds the cards flattened to type_NUMBER with the number
			// upper-cased; for example, 01 and k0 give 01_K0.
			assertEquals("01_K" + i, row.get("cards"));
			String key = (String) row.get("recordId");
			// Each recordId must compare greater than the one before it; the empty starting value
			// lets the first key pass.
			assertTrue(key + " after " + last, key.compareTo(last) > 0);
			last = key;
		}
	}

	@Test
	public void cardWithoutNumberRefused() throws Exception {
		try {
			model.saveMPICard(card("m1", "01", null, null));
			fail();
		} catch (ModelDataOperationException e) {
			// A missing card number gives code 3002, with the validator's ValidateException as the
			// cause.
			assertEquals(3002, e.getCode());
			assertTrue(e.getCause() instanceof ValidateException);
		}
	}
}
