package com.dallavan.mpi.core;

import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.SolrWrapper;

import java.util.List;
import java.util.Map;

/**
 * Matcher is used for match query params, should return a ranked result.
 * 
 */
public interface IMatcher {
	/**
	 * let solrWrapper dynamic initial first, then match qp
	 * 
	 * @param qp
	 * @param solrWrapper
	 * @return
	 * @throws MPIException
	 */
	public List<Map<String, Object>> match(MPIRequest qp,
			SolrWrapper solrWrapper) throws MPIException;
}
