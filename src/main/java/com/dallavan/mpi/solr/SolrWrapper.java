/*
 * Wraps one Solr core session for writes, deletes, queries and maintenance. It turns plain Java
 * maps into Solr input documents, and turns query hits back into SolrResponse maps. The
 * keyword-style getDocument overloads build an escaped q string from field/value maps and pass it
 * to the fl/q/sort/start/rows overload, which sends the request and copies the page of hits.
 * Updates and deletes can also be queued with the add/set operation methods and sent as one batch
 * by the no-argument updateDocuments and removeDocuments. Solr failures are rethrown as
 * SolrException.
 */
package com.dallavan.mpi.solr;

import com.dallavan.mpi.embadded.SolrException;
import com.dallavan.mpi.solr.session.Session;
import com.dallavan.mpi.solr.session.SolrSessionFactory;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.SolrResponseBase;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.MapSolrParams;

public class SolrWrapper {
	/**
	 * Session opened in the constructor for the named core; every read, write and maintenance call
	 * goes through it.
	 */
	private Session solr;
	private String solrCore;
	/**
	 * These hold pending ids and documents until the no-argument removeDocuments or
	 * updateDocuments sends and clears them.
	 */
	private List<String> deleteOperations = new ArrayList<String>();
	private List<Map<String,Object>> updateOperations = new ArrayList<Map<String,Object>>();
	
	public SolrWrapper(String solrCore){
		this.solrCore = solrCore;
		try {
			// A MalformedURLException here is only printed, not rethrown, so the constructor still
			// returns.
			this.solr = SolrSessionFactory.instance().openSession(solrCore);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	public String getSolrCore(){
		return this.solrCore;
	}
	
	public void updateDocument(Map<String,Object> data) throws SolrException{
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>(1);
		list.add(data);
		try {
			updateDocuments(list);
		} catch (Exception e) {
			throw new SolrException(e);
		}
	}
	
	public void updateDocuments(List<Map<String,Object>> datas) throws SolrException{
		List<SolrInputDocument> docs = new ArrayList<SolrInputDocument>(datas.size());
		for(Map<String,Object> data : datas){
			SolrInputDocument doc = new SolrInputDocument();
			for(String key : data.keySet()){
				// A List value is spread into repeated addField calls so a multivalued field gets
				// one value per element, e.g. tag=[a,b] adds tag twice; any other value is added
				// once as is.
				if(data.get(key) instanceof List){
					List<Object> values = (List<Object>) data.get(key);
					for(Object value : values){
						doc.addField(key, value);
					}
				}else
					doc.addField(key, data.get(key));
			}
			docs.add(doc);
		}
		try {
			// All built documents go to the session in a single save call.
			solr.save(docs);
		} catch (Exception e) {
			throw new SolrException(e);
		}
	}
	
	public void updateDocuments() throws SolrException{
		if(updateOperations.isEmpty())
			return;
		try{
			updateDocuments(updateOperations);
		}finally{
			// The queue is cleared in finally, so documents from a failed save are dropped and not
			// resent by a later call.
			updateOperations.clear();
		}
	}
	
	public void removeDocument(String id) throws SolrException{
		try {
			solr.deleteById(id);
		} catch (Exception e) {
			throw new SolrException(e);
		}
	}
	
	public void removeDocuments(List<String> ids) throws SolrException{
		try {
			solr.deleteByIds(ids);
		} catch (Exception e) {
			throw new SolrException(e);
		}
	}
	
	public void removeDocuments() throws SolrException{
		if(deleteOperations.isEmpty())
			return;
		try{
			removeDocuments(deleteOperations);
		}finally{
			// As with updates, the ids are cleared even when the delete throws.
			deleteOperations.clear();
		}
	}
	
	public SolrResponse getDocument(Map<String,String> params,int start, int rows) throws SolrException{
		return getDocument(params,QueryOperation.OR,start,rows);
	}
	
	public SolrResponse getDocument(Map<String,String> params,QueryOperation qo,int start, int rows) throws SolrException{
		// Null or empty criteria return null instead of running a match-all query.
		if(params==null||params.size()==0)
			return null;
		StringBuilder queryString = new StringBuilder();
		for(String key : params.keySet()){
			// Each criterion is prefixed with the operator, e.g. OR with {name=Li, id=7} gives "
			// OR name:Li OR id:7", in the map's iteration order.
			queryString.append(" ").append(qo).append(" ").append(key).append(":").append(escapeValue(params.get(key)));
		}
		// Cutting 2 plus the operator's length removes the leading space-operator-space, leaving
		// "name:Li OR id:7"; fl *,score asks for all stored fields plus relevance, and sort is
		// left empty.
		return getDocument("*,score",queryString.substring(2+qo.toString().length()),"",start,rows);
	}
	
	public SolrResponse getDocument(Map<String,Object> params,Map<String,Float> weights,QueryOperation qo,int start, int rows)throws SolrException{
		return getDocument("*,score",params,weights,qo,start,rows);
	}
	
	public SolrResponse getDocument(String fl,Map<String,Object> params,Map<String,Float> weights,QueryOperation qo,int start, int rows)throws SolrException{
		if(params==null||params.size()==0)
			return null;
		StringBuilder queryString = new StringBuilder();
		for(String key : params.keySet()){
			Object obj = params.get(key);
			if(obj instanceof List){
				List<String> list = (List<String>)obj;
				for(String s : list){
					// Each element of a List value becomes its own term boosted by the key's
					// weight, e.g. city=[A,B] with weight 2.0 yields city:A^2.0 and city:B^2.0
					// joined by the operator.
					queryString.append(" ").append(qo).append(" ").append(key).append(":").append(escapeValue(s)).append("^").append(weights.get(key));
				}
			}else{
				queryString.append(" ").append(qo).append(" ").append(key).append(":").append(escapeValue(obj)).append("^").append(weights.get(key));
			}
		}
		return getDocument(fl,queryString.substring(2+qo.toString().length()),"",start,rows);
	}
	
	public SolrResponse getDocument(String fl,Map<String,String> params,int start,int rows) throws SolrException{
		if(params==null||params.size()==0)
			return null;
		StringBuffer queryString = new StringBuffer();
		for(String key : params.keySet()){
			// Criteria are always ANDed here; substring(5) drops the leading " AND ".
			queryString.append(" AND ").append(key).append(":").append(escapeValue(params.get(key)));
		}
		return getDocument(fl, queryString.substring(5), "", start, rows);
	}
	
	
	public SolrResponse getDocument(MPIRequest qp) throws SolrException{
		String query = qp.getQueryStr();
		// Only the query text is checked for emptiness; the request itself is sent as built by
		// getSolrQuery.
		if(query==null||query.trim().length()==0)
			return null;
		QueryResponse qr;
		try {
			qr = solr.query(qp.getSolrQuery());
		} catch (SolrServerException e) {
			throw new SolrException(e);
		}
		SolrResponse rs = composeSolrResponse(qr);
		// Documents are copied only for a zero status; otherwise the response carries just the
		// code, timings and header map.
		if(qr.getStatus()==0){
			SolrDocumentList list = qr.getResults();
			for(SolrDocument sd :list ){
				Map<String,Object> r = new HashMap<String,Object>();
				for(String key : sd.keySet())
					r.put(key, sd.get(key));
				rs.addRecord(r);
			}
			// numFound is a long and is narrowed to int here.
			rs.setTotalCount((int) list.getNumFound());
		}
		return rs;
	}
	
	/**
	 * This is the shared endpoint for the map-based overloads. The values go to Solr as raw fl,
	 * sort, q, start and rows parameters, so start is the zero-based offset and rows the page
	 * size.
	 */
	public SolrResponse getDocument(String fl,String q,String sort, int start, int rows) throws SolrException{
		if(q==null||q.trim().length()==0)
			return null;
		Map<String,String> map = new HashMap<String,String>();
		map.put("fl", fl);
		map.put("sort", sort);
		map.put("q", q);
		map.put("start", String.valueOf(start));
		map.put("rows", String.valueOf(rows));
		
		SolrQuery sp = new SolrQuery();
		sp.add(new MapSolrParams(map));
		QueryResponse qr;
		try {
			qr = solr.query(sp);
		} catch (SolrServerException e) {
			throw new SolrException(e);
		}
		SolrResponse rs = composeSolrResponse(qr);
		if(qr.getStatus()==0){
			SolrDocumentList list = qr.getResults();
			for(SolrDocument sd :list ){
				Map<String,Object> r = new HashMap<String,Object>();
				for(String key : sd.keySet())
					r.put(key, sd.get(key));
				rs.addRecord(r);
			}
			rs.setTotalCount((int) list.getNumFound());
		}
		return rs;
	}
	
	public void optimize() throws SolrException{
		try {
			solr.optimize();
		} catch (Exception e) {
			throw new SolrException(e);
		}
	}
	
	public void optimize(boolean waitFlush, boolean waitSearch, int maxSegments) throws SolrException{
		try{
			solr.optimize();
		} catch (Exception e) {
			throw new SolrException(e);
		}
	}
	
	public void commit() throws SolrException{
		try {
			solr.commit();
		} catch (Exception e) {
			throw new SolrException(e);
		}
	}
	
	public void close(){
		solr.close();
	}

	private static String escapeValue(Object value){
		// String.valueOf turns null into the text null. Escaping backslash-protects query syntax
		// characters, so a value such as a:b is sent as a\:b and matches literally.
		return ClientUtils.escapeQueryChars(String.valueOf(value));
	}

	/**
	 * Copies status, elapsed time, QTime and the header map; the caller fills the records and
	 * total count afterwards.
	 */
	private SolrResponse composeSolrResponse(SolrResponseBase response){
		SolrResponse res = new SolrResponse();
		res.setCode(response.getStatus());
		res.setElapsedTime(response.getElapsedTime());
		res.setQTime(response.getQTime());
		res.setResponse(response.getResponse());
		return res;
	}
	
	public void addDeleteOperation(String id){
		deleteOperations.add(id);
	}
	
	public void setDeleteOperations(List<String> ids){
		// Replaces the queue with the caller's own list, which the next flush then clears.
		deleteOperations = ids;
	}
	
	public void addUpdateOperation(Map<String,Object> data){
		updateOperations.add(data);
	}
	
	public void setUpdateOperations(List<Map<String,Object>> datas){
		updateOperations = datas;
	}
}
