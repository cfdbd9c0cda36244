package com.dallavan.mpi.core;

import com.dallavan.mpi.solr.SolrWrapper;

import java.util.List;
import java.util.Map;

/**
 * When person param has update/add, indexer will be called to add a new solr
 * document or update existing document.
 */
public interface IIndexer {
	/**
	 * Index a Person param into solr core.
	 * 
	 * @param params
	 *            person data.
	 * @param solrWrapper
	 *            Solr Server wrapper
	 * @throws MPIException
	 */
	public void index(Map<String, Object> params, SolrWrapper solrWrapper)
			throws MPIException;

	/**
	 * Batch index PersonSet param into solr core.
	 * 
	 * @param params
	 *            person data list.
	 * @param solrWrapper
	 *            Solr Server wrapper
	 * @throws MPIException
	 */
	public void index(List<Map<String, Object>> params,
			SolrWrapper solrWrapper) throws MPIException;

	/**
	 * @param indexSchemaContainer
	 *            the indexSchemaContainer to set
	 */
	public void setIndexSchemaContainer(IndexSchemaContainer indexSchemaContainer);

}
