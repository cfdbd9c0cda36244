/*
 * Sends XML requests to the web service and checks the XML text that comes back, mostly by
 * substring and regex. The main test submits a person with two cards, polls core1 until the commit
 * schedule has indexed it, then reads it back by card and by mpiId. Other tests cover an empty
 * client, a batch, answers served from the queue before indexing, and a pass over every Action
 * constant.
 */
package com.dallavan.mpi.server.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrDocument;
import org.junit.Test;
import org.xml.sax.InputSource;

import com.dallavan.mpi.TestServer;
import com.dallavan.mpi.server.Action;

/**
 * The program started as start.sh starts it: a person submitted through the web service is
 * indexed by the commit schedule and found again by card and by mpiId.
 */
public class WSMPIServiceTest {

	/**
	 * Wraps the given inner XML in a person with a fixed name and identity card number, so the
	 * tests that use it all describe the same person. An empty body gives a person with only those
	 * two leaves.
	 */
	private static String person(String body) {
		return "<person><personName>钱七</personName><idCard>110101198003070031</idCard>" + body + "</person>";
	}

	@Test
	public void submittedPersonIsIndexedAndFound() throws Exception {
		String answer = TestServer.ws("<request action=\"submitMPI\" client=\"t1\" create=\"true\">" + person(
				"<cards><card><cardTypeCode>01</cardTypeCode><cardNo>WS001</cardNo></card>"
						+ "<card><cardTypeCode>04</cardTypeCode><cardNo>WS002</cardNo></card></cards>")
				+ "</request>");
		assertTrue(answer, answer.contains("<code>200</code>"));
		// Pulls the first mpiId out of the answer text; the id must be made of word characters
		// only (letters, digits, underscore) or the pattern finds nothing.
		Matcher m = Pattern.compile("<mpiId>(\\w+)</mpiId>").matcher(answer);
		assertTrue(answer, m.find());
		String mpiId = m.group(1);

		HttpSolrServer core1 = new HttpSolrServer(TestServer.BASE + "/solr/core1");
		SolrDocument doc = null;
		// Polls once a second for up to 60 tries, about a minute, and stops as soon as a document
		// turns up. The inner loop keeps the last document the query returned.
		for (int i = 0; i < 60 && doc == null; i++) {
			Thread.sleep(1000);
			for (SolrDocument d : core1.query(new SolrQuery("mpiId:" + mpiId)).getResults()) {
				doc = d;
			}
		}
		assertTrue("in core1 after the commit schedule", doc != null);
		// The two submitted cards, types 01 and 04, must both appear as values of the multi-valued
		// cards field.
		assertEquals(2, doc.getFieldValues("cards").size());

		// Looks the person up by the type-04 card alone, with no name or identity card, so the
		// match must come from the card index.
		String byCard = TestServer.ws("<request action=\"getMPI\" client=\"t1\"><person><cards><card>"
				+ "<cardTypeCode>04</cardTypeCode><cardNo>WS002</cardNo></card></cards></person></request>");
		assertTrue(byCard, byCard.contains(mpiId) && byCard.contains("钱七"));
		String detail = TestServer.ws("<request action=\"getMPIDetail\" client=\"t1\"><person><mpiId>" + mpiId
				+ "</mpiId></person></request>");
		assertTrue(detail, detail.contains("WS001") && detail.contains("WS002"));
	}

	@Test
	public void emptyClientAnswers4000() throws Exception {
		// The same person with an empty client attribute is expected to be refused with code 4000
		// instead of being looked up.
		String answer = TestServer.ws("<request action=\"getMPI\" client=\"\">" + person("") + "</request>");
		assertTrue(answer, answer.contains("<code>4000</code>"));
	}

	@Test
	public void batchPersonByPersonAnswers200() throws Exception {
		String answer = TestServer.ws("<request action=\"batchSubmitMPI\" client=\"t1\"><persons>"
				+ "<person><personName>钱八</personName><idCard>110101198004080014</idCard></person>"
				+ "<person><personName>钱九</personName><idCard>11010119800409001X</idCard></person></persons></request>");
		assertTrue(answer, answer.contains("<code>200</code>"));
	}

	/** Within the commit schedule's 10 s the person is answered from the queue (MPI_TempInfo). */
	@Test
	public void queuedPersonIsAnsweredInValidXml() throws Exception {
		String idCard = "<person><idCard>110101198004100011</idCard></person>";
		// The replace puts a personName before the idCard only in the submitted copy, so the later
		// lookups carry the identity card number alone.
		TestServer.ws("<request action=\"submitMPI\" client=\"t1\" create=\"true\">" + idCard.replace("<idCard>", "<personName>钱十</personName><idCard>") + "</request>");
		for (String action : new String[] { "getMPI", "getMPIDetail" }) {
			String answer = TestServer.ws("<request action=\"" + action + "\" client=\"t1\">" + idCard + "</request>");
			assertTrue(answer, answer.contains("钱十"));
			// Parsing throws on text that is not well-formed XML, which is what this line checks;
			// the parsed document itself is thrown away.
			DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(answer)));
		}
	}

	/** A person that matches nobody and is too light to be created: no action writes anything. */
	@Test
	public void everyActionReachesItsHandler() throws Exception {
		String person = "<person><personName>无此人</personName></person>";
		// Iterates every Action constant, so a newly added action is covered without editing the
		// test. batchSubmitMPI wraps the person in persons, because that is the form a batch
		// request uses.
		for (Action action : Action.values()) {
			String answer = TestServer.ws("<request action=\"" + action + "\" client=\"t1\">"
					+ (action == Action.batchSubmitMPI ? "<persons>" + person + "</persons>" : person) + "</request>");
			// The only checks are that the answer is a response element and carries neither error
			// text, so any code in it, even a failure, passes.
			assertTrue(action + ": " + answer, answer.startsWith("<response") && !answer.contains("No such action")
					&& !answer.contains("Authorization failed"));
		}
	}
}
