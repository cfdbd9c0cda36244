/*
 * Checked exception that MongoDBSolrImpl throws when no MongoDB client can be started;
 * constructors forward message and cause to Exception.
 */
package com.dallavan.mpi.solr.listener;

public class MongoDBException extends Exception {
	private static final long serialVersionUID = 1L;

	public MongoDBException() {
		super();
	}

	public MongoDBException(String message) {
		super(message);
	}
	
	public MongoDBException(Throwable t){
		super(t);
	}
	
	public MongoDBException(String message, Throwable t) {
		super(message, t);
	}
}
