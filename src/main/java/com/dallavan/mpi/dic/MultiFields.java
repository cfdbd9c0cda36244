/*
 * Names the six multi-valued sub-record fields and maps each to the schema id describing its rows.
 * multiFieldsList holds them in a fixed order for iteration, and multiFieldsTable looks them up by
 * name. Both are public static collections, filled once by the static initializer and still open
 * to change by callers.
 */
package com.dallavan.mpi.dic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiFields {

	public static final String CARDS 		= "cards";
	public static final String CERTIFICATES = "certificates";
	public static final String CONTACTS 	= "contacts";
	public static final String LOCALINFOS 	= "localInfos";
	public static final String ADDRESSES   = "addresses";
	public static final String CONTACTWAYS = "contactWays";
	
	public static List<String> multiFieldsList = new ArrayList<String>();
	/**
	 * For example, "cards" maps to "mpi.schema.MPI_Card"; a name outside these six gives null.
	 */
	public static Map<String, String> multiFieldsTable;
	
	static {
		multiFieldsList.add(CARDS);
		multiFieldsList.add(CERTIFICATES);
		multiFieldsList.add(CONTACTS);
		multiFieldsList.add(LOCALINFOS);
		multiFieldsList.add(ADDRESSES);
		multiFieldsList.add(CONTACTWAYS);
		
		multiFieldsTable = new HashMap<String, String>();
		multiFieldsTable.put(CARDS, 		"mpi.schema.MPI_Card");
		multiFieldsTable.put(CERTIFICATES, 	"mpi.schema.MPI_Certificate");
		multiFieldsTable.put(CONTACTS, 		"mpi.schema.MPI_Contact");
		multiFieldsTable.put(LOCALINFOS,	"mpi.schema.MPI_LocalInfo");
		multiFieldsTable.put(ADDRESSES,		"mpi.schema.MPI_Address");
		multiFieldsTable.put(CONTACTWAYS,	"mpi.schema.MPI_ContactWay");
	}
	
}
