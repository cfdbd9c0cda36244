/*
 * Checks SchemaUtil against the MPI_Card schema. checkRequestData throws a ValidateException
 * naming the field in brackets for a blank card number or an unknown card type, while
 * checkCodeValue removes an unknown code from the map and keeps known ones.
 */
package com.dallavan.mpi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import ctd.validator.ValidateException;

/** Request maps checked against the MPI_Card schema and its dictionaries. */
public class SchemaUtilTest {

	private static final String CARD = "mpi.schema.MPI_Card";

	private static Map<String, Object> card(String type, String no) {
		Map<String, Object> c = new HashMap<String, Object>();
		c.put("cardTypeCode", type);
		c.put("cardNo", no);
		return c;
	}

	/**
	 * Fails if the map is accepted. The exception message must contain the field as "[field]".
	 */
	private static void refused(Map<String, Object> data, String field) {
		try {
			SchemaUtil.checkRequestData(CARD, data);
			fail("accepted " + data);
		} catch (ValidateException e) {
			assertTrue(e.getMessage().contains("[" + field + "]"));
		}
	}

	@Test
	public void requiredFieldsAndCodesChecked() {
		SchemaUtil.checkRequestData(CARD, card("01", "A1"));
		// A single space counts as an empty card number.
		refused(card("01", " "), "cardNo");
		refused(card("77", "A1"), "cardTypeCode");
	}

	@Test
	public void unknownCodeDroppedWhereLenient() {
		Map<String, Object> data = card("01", "A1");
		data.put("status", "9");
		SchemaUtil.checkCodeValue(CARD, data);
		assertFalse(data.containsKey("status"));
		assertEquals("01", data.get("cardTypeCode"));
	}
}
