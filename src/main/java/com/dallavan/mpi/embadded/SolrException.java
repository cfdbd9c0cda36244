/*
 * Checked exception the Solr wrapper throws when it has no container to shut down or persist.
 */
package com.dallavan.mpi.embadded;

public class SolrException extends Exception {
	private static final long serialVersionUID = -6150092853751278477L;

	public SolrException(String message){
	   super(message);
	}
	
	public SolrException(Throwable t){
	    super(t);
	}
	
	public SolrException(String message,Throwable t){
	    super(message,t);
	}
}
