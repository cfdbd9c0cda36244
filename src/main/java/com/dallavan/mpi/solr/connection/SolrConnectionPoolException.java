/*
 * Unchecked exception for connection-pool failures, whose four constructors pass message and cause
 * straight to RuntimeException.
 */
package com.dallavan.mpi.solr.connection;

public class SolrConnectionPoolException extends RuntimeException {

	private static final long serialVersionUID = 418529014894671911L;
	
	public SolrConnectionPoolException(){
		super();
	}
	
	public SolrConnectionPoolException(String message){
		super(message);
	}
	
	public SolrConnectionPoolException(String message, Throwable t){
		super(message, t);
	}
	
	public SolrConnectionPoolException(Throwable t){
		super(t);
	}

}
