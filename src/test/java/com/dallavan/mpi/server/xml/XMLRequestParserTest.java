/*
 * Feeds XML strings to XMLRequestParser and checks the map it builds. The root's attributes become
 * entries such as action and client. A person becomes a nested map whose groups (cards, addresses)
 * become lists, with blank leaves, empty entries and empty groups dropped. persons becomes a list
 * of maps. Malformed XML throws RequestParseException, while well-formed XML with a different root
 * gives null.
 */
package com.dallavan.mpi.server.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.dallavan.mpi.server.RequestParseException;

public class XMLRequestParserTest {

	private final XMLRequestParser parser = new XMLRequestParser();

	@Test
	@SuppressWarnings("unchecked")
	public void personWithGroupsAndUpdateData() throws Exception {
		// The input mixes the cases the parser prunes: sexCode holds a single space, the second
		// card is an empty element, and addresses has no children. updateData is a nested element
		// that should survive as its own map.
		Map<String, Object> req = parser.parse("<request action=\"submitMPI\" client=\"c1\">"
				+ "<person><personName>张三</personName><sexCode> </sexCode>"
				+ "<cards><card><cardNo>A1</cardNo><cardTypeCode>01</cardTypeCode></card><card/></cards>"
				+ "<addresses></addresses>"
				+ "<updateData><personName>李四</personName></updateData></person></request>");
		assertEquals("submitMPI", req.get("action"));
		assertEquals("c1", req.get("client"));
		Map<String, Object> person = (Map<String, Object>) req.get("person");
		assertEquals("张三", person.get("personName"));
		assertFalse("blank leaves are dropped", person.containsKey("sexCode"));
		List<Map<String, String>> cards = (List<Map<String, String>>) person.get("cards");
		// Of the two card elements only the one with leaves remains, so the list size is 1, not 2.
		assertEquals("the empty card is left out", 1, cards.size());
		assertEquals("A1", cards.get(0).get("cardNo"));
		assertFalse("an empty group is left out", person.containsKey("addresses"));
		assertEquals("李四", ((Map<String, String>) person.get("updateData")).get("personName"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void batchOfPersons() throws Exception {
		Map<String, Object> req = parser.parse("<request action=\"batchSubmitMPI\" batch=\"true\"><persons>"
				+ "<person><personName>a</personName></person><person><personName>b</personName></person>"
				+ "</persons></request>");
		List<Map<String, Object>> persons = (List<Map<String, Object>>) req.get("persons");
		assertEquals(2, persons.size());
		assertEquals("b", persons.get(1).get("personName"));
		// A batch request gives a persons list and no person key; both persons keep their order,
		// so index 1 is the second one.
		assertNull(req.get("person"));
	}

	@Test(expected = RequestParseException.class)
	public void malformedXmlIsRefused() throws Exception {
		parser.parse("<request action=\"x\"><person>");
	}

	@Test
	public void noRequestElementGivesNull() throws Exception {
		// A well-formed document with another root element yields null rather than an exception,
		// unlike the unclosed request above.
		assertNull(parser.parse("<other/>"));
	}
}
