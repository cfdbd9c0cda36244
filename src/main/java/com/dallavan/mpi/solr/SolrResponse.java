/*
 * Holds the outcome of one Solr query as plain Java values: the status code, timings, the response
 * header map, one page of hits as field maps, and the total hit count. Its setters are
 * package-private, so only code in this package fills it.
 */
package com.dallavan.mpi.solr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.solr.common.util.NamedList;

public class SolrResponse {
	private int code;
	private Map<String,Object> response;
	private int totalCount;//查询结果条数
	private List<Map<String,Object>>records=new ArrayList<Map<String,Object>>();//查询结果
	private int qTime;
	private long elapsedTime;
	
	public int getCode() {
		return code;
	}
	
	void setCode(int code) {
		this.code = code;
	}
	
	/**
	 * This is the size of the returned page only; the hit count across all pages is in totalCount.
	 */
	public int getCount() {
		return records.size();
	}
	
	public int getTotalCount() {
		return totalCount;
	}
	
	void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
	
	public List<Map<String, Object>> getRecords() {
		return records;
	}
	
	void setRecords(List<Map<String, Object>> records) {
		this.records = records;
	}
	
	void addRecord(Map<String, Object> record){
		this.records.add(record);
	}

	public int getQTime() {
		return qTime;
	}

	void setQTime(int qTime) {
		this.qTime = qTime;
	}

	public long getElapsedTime() {
		return elapsedTime;
	}

	void setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}
	
	
	public Map<String, Object> getResponse() {
		return response;
	}

	
	/**
	 * Copies each name/value pair into a new HashMap, so a name repeated in the NamedList keeps
	 * only its last value.
	 */
	void setResponse(NamedList<Object> namedList) {
		response=new HashMap<String,Object>();
		for(Iterator iterator=namedList.iterator();iterator.hasNext();){
			Map.Entry<String,Object> e=(Map.Entry<String,Object>) iterator.next();
			response.put(e.getKey(), e.getValue());
		}
	}
	
	

}
