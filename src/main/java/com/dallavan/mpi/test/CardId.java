package com.dallavan.mpi.test;

/**
 * Reads facts from a resident ID number for the sample programs.
 */
public class CardId {

	/**
	 * The sex code of an 18-digit (or 15-digit) ID number, as DefaultDataCheck derives it: an odd
	 * sequence number gives "1", an even one "2".
	 */
	public static Object getGender(String idCard) {
		String seq = idCard.length() == 15 ? idCard.substring(12, 15) : idCard.substring(14, 17);
		return Integer.parseInt(seq) % 2 == 1 ? "1" : "2";
	}
}
