package com.dallavan.mpi.core;

import com.dallavan.mpi.embadded.SolrServerWrapper;

import java.util.HashMap;
import java.util.Map;

import org.apache.solr.core.SolrCore;
import org.apache.solr.schema.IndexSchema;

/**
 * Cache solr core indexSchemas.
 */
public class IndexSchemaContainer {
	/**
	 * Per-core schema cache. A core that is not found returns null and is not cached, so it is
	 * looked up again on the next call.
	 */
	private Map<String, IndexSchema> schemas =new HashMap<String, IndexSchema>();
	/**
	 * Get index schema of solr core with specified coreName.
	 * @param coreName solr core name
	 * @return index schemas of solr core
	 */
	public IndexSchema getIndexSchema(String coreName){
		if (schemas.get(coreName)!=null)
			return schemas.get(coreName);
		SolrCore sc=SolrServerWrapper.getSolrCore(coreName);
		if(sc!=null){
			schemas.put(coreName,sc.getSchema());
			return sc.getSchema();
		}
		return null;
	}
}
