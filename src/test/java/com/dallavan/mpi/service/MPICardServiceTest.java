/*
 * Sends JSON requests to mpiCardService for cards added to persons made through
 * MPIBaseServiceTest.person, whose own first card is type 04. Each test adds a type-02 card with
 * save and follows it through query, the queryDomeCard view, status changes and the loadDomeCard
 * list. The status field traces the state: "0" when created, "1" after regloss, back to "0" after
 * unregloss, and "2" after logout.
 */
package com.dallavan.mpi.service;

import static com.dallavan.mpi.service.MPIBaseServiceTest.body;
import static com.dallavan.mpi.service.MPIBaseServiceTest.call;
import static com.dallavan.mpi.service.MPIBaseServiceTest.person;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Cards through JSON requests to mpi.mpiCardService: save and load, the card view, write off,
 * report lost and cancel it, and the card list page.
 */
public class MPICardServiceTest {

	/**
	 * Declaring a call method here shadows the statically imported three-argument call, so that
	 * one has to be reached by its qualified name.
	 */
	private static Map<String, Object> call(String action, String rest) throws Exception {
		return MPIBaseServiceTest.call("mpiCardService", action, rest);
	}

	/** A new card of the person: its cardId. */
	private static String card(String mpiId, String cardNo) throws Exception {
		// Adds a card of type 02 to an existing person and fails the calling test unless the code
		// is 200.
		Map<String, Object> res = call("save", ",'op':'create','body':{'mpiId':'" + mpiId + "','cardTypeCode':'02','cardNo':'" + cardNo + "'}");
		assertEquals(res.toString(), 200, res.get("code"));
		Map<String, Object> row = body(res);
		return (String) row.get("cardId");
	}

	private static Map<String, Object> row(String cardId) throws Exception {
		return body(call("query", ",'pkey':'" + cardId + "'"));
	}

	private static int setStatus(String action, String cardId, String mpiId, String cardNo) throws Exception {
		// Sends one status action with the card's id, owner, type and number, and returns only the
		// response code, read as an Integer.
		return (Integer) call(action, ",'body':{'cardId':'" + cardId + "','mpiId':'" + mpiId + "','cardTypeCode':'02','cardNo':'" + cardNo + "'}").get("code");
	}

	@Test
	public void savedCardIsLoadedAndIndexed() throws Exception {
		String mpiId = person("李五甲", "1973-01-01", "PD001");
		String cardId = card(mpiId, "SD001");
		assertEquals("SD001", row(cardId).get("cardNo"));
		assertEquals("0", row(cardId).get("status"));
		assertEquals(4000, call("query", ",'pkey':''").get("code"));
		// The new card can be found at once through the base service's card search, so saving a
		// card also updates the index.
		List<Map<String, Object>> found = body(MPIBaseServiceTest.call("mpiBaseService", "cardAdvancedSearch", ",'body':{'cards':[{'cardTypeCode':'02','cardNo':'SD001'}]}"));
		assertEquals(mpiId, found.get(0).get("mpiId"));
	}

	@Test
	public void cardViewHasThePerson() throws Exception {
		String mpiId = person("李五乙", "1973-01-02", "PD002");
		Map<String, Object> view = body(call("queryDomeCard", ",'pkey':'" + card(mpiId, "SD002") + "'"));
		assertEquals("李五乙", view.get("personName"));
		assertEquals("社会保障卡", view.get("cardTypeCode_text"));
		// queryDomeCard answers 3002 for an unknown card, and also for a written-off card, as the
		// logout test below shows.
		assertEquals(3002, call("queryDomeCard", ",'pkey':'nocard'").get("code"));
	}

	@Test
	public void logoutWritesOffTheCard() throws Exception {
		String mpiId = person("李五丙", "1973-01-03", "PD003");
		String cardId = card(mpiId, "SD003");
		assertEquals(200, setStatus("logout", cardId, mpiId, "SD003"));
		assertEquals("2", row(cardId).get("status"));
		assertEquals(3002, call("queryDomeCard", ",'pkey':'" + cardId + "'").get("code"));
	}

	@Test
	public void lostCardIsReportedAndFoundAgain() throws Exception {
		String mpiId = person("李五丁", "1973-01-04", "PD004");
		String cardId = card(mpiId, "SD004");
		assertEquals(200, setStatus("regloss", cardId, mpiId, "SD004"));
		assertEquals("1", row(cardId).get("status"));
		assertEquals(200, setStatus("unregloss", cardId, mpiId, "SD004"));
		assertEquals("0", row(cardId).get("status"));
	}

	@Test
	public void cardListPagesByCardOrByPerson() throws Exception {
		String mpiId = person("李五戊", "1973-01-05", "PD005");
		card(mpiId, "SD005");
		// cnd is a condition in list form: eq of the field cardNo against the string SD005. With
		// pageSize 10 and pageNo 1 the response also carries totalCount, here 1.
		Map<String, Object> res = call("loadDomeCard", ",'pageSize':10,'pageNo':1,'cnd':['eq',['$','cardNo'],['s','SD005']]");
		assertEquals(1, res.get("totalCount"));
		List<Map<String, Object>> cards = body(res);
		assertEquals("李五戊", cards.get(0).get("personName"));
		cards = body(call("loadDomeCard", ",'cnd':['eq',['$','personName'],['s','李五戊']]"));
		// By personName the list holds both of the person's cards: PD005, made with the person,
		// and SD005, added above.
		assertEquals(2, cards.size());
		assertTrue(String.valueOf(cards).contains("SD005") && String.valueOf(cards).contains("PD005"));
	}
}
