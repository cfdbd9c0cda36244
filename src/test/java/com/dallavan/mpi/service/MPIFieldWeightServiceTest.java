package com.dallavan.mpi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Rule;
import org.junit.Test;

import com.dallavan.mpi.KeptFiles;
import com.dallavan.mpi.TestServer;

/**
 * The weight settings through their JSON door: a changed weight file takes effect in the next
 * lookup (the edits themselves: core.WeightTest). The weight file is kept aside and put back.
 */
public class MPIFieldWeightServiceTest {

	@Rule
	public final KeptFiles kept = new KeptFiles("mpi/weight/default.xml");

	@Test
	public void datumnTakesEffectInMatching() throws Exception {
		String mpiId = TestServer.indexedPerson("<personName>周九</personName>"
				+ "<cards><card><cardTypeCode>01</cardTypeCode><cardNo>FW001</cardNo></card></cards>");
		String lookup = "<request action=\"getMPIID\" client=\"t1\"><person><mpiId>" + mpiId + "</mpiId></person></request>";
		assertTrue(TestServer.ws(lookup).contains(mpiId));
		assertEquals(200, TestServer.json("{'serviceId':'mpi.mpiFieldWeightService','action':'mDatumn','op':'update','datumn':'90'}").get("code"));
		assertFalse("mpiId weighs 80, below the new datum", TestServer.ws(lookup).contains(mpiId));
	}
}
