/*
 * Finds cards that match the request fields and adds the holder's name, ID card, sex and birthday
 * from the search index. Cards come from the MPI_Card schema, and their distinct non-empty mpiIds
 * form one OR query on core1. Multi-valued index fields are flattened, the four fields are copied
 * onto cards with the same mpiId, and status "2" cards are dropped. Codes are translated through
 * the MPI_DemoCard schema, and the Solr session opened here is closed in finally.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;
import com.dallavan.mpi.solr.session.Session;
import com.dallavan.mpi.util.SchemaUtil;

import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocumentList;

public class GetMPICardRequestHandler extends MPIRequestHandlerBase {

	@SuppressWarnings("unchecked")
	@Override
	public void handle(MPIRequest request, MPIResponse response,
			MPISolrOperation solrOperater, Context ctx)
			throws RequestHandleException {

        
        Map<String, Object> data = (Map<String, Object>) request
                .getData();

        MPIBaseModel model = new MPIBaseModel(ctx);
        Session session = null;
        
        try {
        	
            List<Map<String,Object>> cards = model.getDataByField(data, "mpi.schema.MPI_Card");
            // No cards means an empty list is returned before any Solr session is opened.
            if(cards.size() ==0){
            	response.setBody(cards);
            	return;
            }
            List<String> mpiIds = new ArrayList<String>(cards.size());
            for(Map<String,Object> c : cards){
            	String mpiId = (String) c.get("mpiId");
            	if(mpiId!=null&&!mpiId.isEmpty()&&!mpiIds.contains(mpiId)){
            		mpiIds.add(mpiId);
            	}
            }
            
        	// For example, ids [A, B, C] give "mpiId:A OR mpiId:B OR mpiId:C". If no card has an
        	// mpiId, the list is empty, get(0) throws, and the catch below reports code 4500.
        	StringBuffer queryString = new StringBuffer("mpiId");
            queryString.append(":").append(mpiIds.get(0));
            for (int i =1 ; i<mpiIds.size() ; i++ ){
            	queryString.append(" OR ").append("mpiId").append(":").append(mpiIds.get(i));
            }
            
    		session = solrOperater.getSolrSession("core1");
    		SolrQuery query = session.createQuery();
    		query.setQuery(queryString.toString());
    		// There can be no more distinct mpiIds than cards, so this row limit leaves room for
    		// one document per id.
    		query.setRows(cards.size());
    		QueryResponse qr = session.query(query);

    		SolrDocumentList docs = qr.getResults();
    		
    		List<Map<String, Object>> res = getMPIData(docs);
    		// Cards with status "2" are removed during the first pass over the index results, and
    		// the matching later passes see only the remaining cards.
    		for (Map<String, Object> m :res){
    			String mpiId = (String)m.get("mpiId");
    			Iterator<Map<String,Object>> it = cards.iterator();
    			while(it.hasNext()){
    				Map<String,Object> card = it.next();
    	            // 状态为2的卡不返回
    	            String status = (String) card.get("status");
    	            if("2".equals(status)){ 
    	            	it.remove();
    	            	continue;
    	            }
    				if(mpiId.equals(card.get("mpiId"))){
    					// 从索引库中取出姓名、身份证、性别、生日一并返回
    					card.put("personName",m.get("personName"));
    					card.put("idCard",m.get("idCard"));
    					card.put("sexCode",m.get("sexCode"));
    					card.put("birthday",m.get("birthday"));
    				}
    			}
    		}
    		response.setBody(SchemaUtil.setDictionaryMassageForList(cards, "mpi.schema.MPI_DemoCard"));
    		return ;
        } catch (Exception e) {

        	// Every failure, including Solr and dictionary errors, is printed and reported as code
        	// 4500.
        	e.printStackTrace();
            throw new RequestHandleException(4500,"Get MPI Card failed.",e);
        }finally {
            if (session != null) {
                session.close();
            }
        }
	}
	/**
	 * Flattens index documents into plain maps by replacing each non-empty list value with its
	 * first element, e.g. personName ["Li"] becomes "Li"; empty lists are kept as they are.
	 */
	private List<Map<String, Object>> getMPIData(SolrDocumentList list){
		List<Map<String, Object>> body = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> map : list) {
			Map<String, Object> o = new HashMap<String, Object>();
			for (String key : map.keySet()) {
				Object value = map.get(key);
				if (value instanceof List) {
					List<String> l = (List<String>) value;
					if (l.size() > 0) {
						value = l.get(0);
					}
				}
				o.put(key, value);
			}
			body.add(o);
		}
		return body;
	}
}
