/*
 * Drives card registration and card status changes through writer and provider RPC proxies created
 * once per class. submit creates a person, optionally carrying one card of type 04. status finds a
 * card by number in getCards and reads its status field, returning null when the person has no
 * such card.
 */
package com.dallavan.mpi.server.rpc;

import static com.dallavan.mpi.TestServer.map;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dallavan.mpi.TestServer;
import com.dallavan.mpi.server.MPIServiceException;

/**
 * Cards over RPC: registered to persons, locked and unlocked, written off. The single-card calls
 * take (cardTypeCode, cardNo).
 */
public class CardJobsTest {

	private static IMPIWriter writer;
	private static IMPIProvider provider;

	@BeforeClass
	public static void proxies() throws Exception {
		writer = TestServer.rpc("mpiWriter", IMPIWriter.class);
		provider = TestServer.rpc("mpiProvider", IMPIProvider.class);
	}

	private static String submit(String name, String idCard, String cardNo) throws Exception {
		Map<String, Object> person = map("personName", name, "idCard", idCard);
		if (cardNo != null) {
			// Putting the card under the person's cards key makes submitMPI store it together with
			// the person.
			person.put("cards", asList(map("cardTypeCode", "04", "cardNo", cardNo)));
		}
		return (String) writer.submitMPI(person).get("mpiId");
	}

	private static Object status(String mpiId, String cardNo) throws Exception {
		for (Map<String, Object> card : provider.getCards(mpiId)) {
			if (cardNo.equals(card.get("cardNo"))) {
				return card.get("status");
			}
		}
		return null;
	}

	@Test
	public void registeredCardsFindTheirPersons() throws Exception {
		String a = submit("周甲", "330110198101010015", null);
		String b = submit("周乙", "330110198202020028", null);
		writer.registerCards(asList(map("mpiId", a, "cardTypeCode", "01", "cardNo", "CJ-1"),
				map("mpiId", b, "cardTypeCode", "02", "cardNo", "CJ-2")));
		// A newly registered card starts with status "0".
		assertEquals("0", status(a, "CJ-1"));
		assertEquals(a, provider.getMPIIDByCardNo("CJ-1"));
		assertEquals(b, provider.getMPIIDByCard("CJ-2", "02"));
		// A card map without mpiId must be refused with 4004.
		assertEquals(4004, assertThrows(MPIServiceException.class,
				() -> writer.registerCards(asList(map("cardTypeCode", "01", "cardNo", "CJ-9")))).getCode());
	}

	@Test
	public void lockedCardIsUnlockedAgain() throws Exception {
		String id = submit("周丙", "330110198303030014", "CJ-3");
		writer.lockCard("04", "CJ-3");
		assertEquals("1", status(id, "CJ-3"));
		// Locking moved the status from "0" to "1", and locking the same card again fails with
		// 5507.
		assertEquals(5507, assertThrows(MPIServiceException.class, () -> writer.lockCard("04", "CJ-3")).getCode());
		writer.unlockCard("04", "CJ-3");
		assertEquals("0", status(id, "CJ-3"));
	}

	@Test
	public void writtenOffCardIsGone() throws Exception {
		String id = submit("周丁", "330110198404040019", "CJ-4");
		writer.writeOffCard("04", "CJ-4");
		// Write-off removes the card from getCards rather than changing its status, so a second
		// write-off fails with 4004.
		assertTrue(provider.getCards(id).isEmpty());
		assertEquals(4004, assertThrows(MPIServiceException.class, () -> writer.writeOffCard("04", "CJ-4")).getCode());
	}
}
