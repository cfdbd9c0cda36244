/*
 * Caches one SolrServer per core name, built by SolrServerWrapper on first request, in a static
 * map that every factory instance shares.
 */
package com.dallavan.mpi.embadded;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.solr.client.solrj.SolrServer;

public class SolrServerFactory{
	
	private static Map<String,SolrServer> searchServerMap=Collections.synchronizedMap(new HashMap<String,SolrServer>());
	
	public  SolrServer getSolrServer(String coreName){
		SolrServer solrServer=null;
		if(!searchServerMap.containsKey(coreName)){
			solrServer=SolrServerWrapper.getSolrServer(coreName);
			// A null server is not cached, so this call returns null and the next call tries
			// again.
			if(solrServer!=null){
				searchServerMap.put(coreName, solrServer);
			}
		}
		return searchServerMap.get(coreName);
	}
	

}
