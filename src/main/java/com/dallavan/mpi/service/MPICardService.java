/*
 * Handles a person's cards: saving, lookup by key, lookup through a handler, setting status to
 * "1", "0" or "2", and listing demo cards a page at a time. Writes go through MPIBaseModel, which
 * first records a temp copy with saveOtherTempInfo and then saves the card itself. Creates,
 * demo-card saves and doLogout also send the card to updateIndexHandler under the person's mpiId.
 * Listing follows one of two paths. One reads a database page of cards and adds person fields from
 * Solr core "core1", matched by mpiId. The other searches persons in Solr when the conditions name
 * person fields, then loads those persons' cards from the database. setMpiData flattens the Solr
 * documents for both paths.
 */
package com.dallavan.mpi.service;

import com.dallavan.mpi.handler.IMPIRequestHandler;
import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.model.ModelDataOperationException;
import com.dallavan.mpi.server.MPICache;
import com.dallavan.mpi.server.MPIServiceException;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;
import com.dallavan.mpi.solr.session.Session;
import com.dallavan.mpi.solr.session.SolrSessionFactory;
import com.dallavan.mpi.util.SchemaUtil;

import ctd.controller.exception.ControllerException;
import ctd.dao.QueryResult;
import ctd.schema.Schema;
import ctd.schema.SchemaController;
import ctd.service.core.ServiceException;
import ctd.util.JSONUtils;
import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocumentList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPICardService extends MPIAbstractService {
	Logger logger = LoggerFactory.getLogger(MPICardService.class);
	/**
	 * Handler that looks cards up by cardId in doQueryDomeCard; its handler-context weight also
	 * goes into the cache element in doSave. It is set through setGetMPICardHandler and must be
	 * present before either method runs.
	 */
	private IMPIRequestHandler getMPICardHandler;
	
	/**
	 * Stamps the body with audit fields from the session user and writes a temp copy, with flag
	 * "0" for create and "1" otherwise. It then saves the card while a cache element built from
	 * the body exists, and returns the saved row as res body. A ModelDataOperationException ends
	 * in code 3003 with its message rather than a thrown error.
	 */
	public void doSave(Map<String, Object> req, Map<String,Object> res, Context ctx) throws ServiceException {
		Map<String,Object> body = (Map<String,Object>)req.get("body");
		String mpiId = (String)body.get("mpiId");
		MPIBaseModel mbm = new MPIBaseModel(ctx);
		String op = (String)req.get("op");
		if("create".equals(op)){
			body.put("createUser", ctx.value("user.userId"));
			body.put("createUnit", ctx.value("user.manageUnit.id"));
			body.put("createTime", new Date());
			body.remove("cardId");//先清除之前的id值
		}
		body.put("lastModifyUser", ctx.value("user.userId"));
		body.put("lastModifyUnit", ctx.value("user.manageUnit.id"));
		body.put("lastModifyTime", new Date());
		// Every save resets status to "0", whatever the body carried; doRegloss and doLogout are
		// where "1" and "2" are set.
		body.put("status", "0");
		Map<String,Object> rebody = null;
		Map<String, Object> cacheElement = null;
		try {
			if("create".equals(op)){
				mbm.saveOtherTempInfo(body,"mpi.schema.MPI_Card","0");
			}
			else{
				mbm.saveOtherTempInfo(body,"mpi.schema.MPI_Card","1");
			}
			cacheElement = MPICache.createCacheElement(body, getMPICardHandler.getHandlerContext().getWeight());
			MPICache.isInCache(cacheElement);
			
			rebody = mbm.saveMPICard(body);
		} catch (ModelDataOperationException e) {
			logger.error("Save empi card failed.", e);
			res.put("code", 3003);
			res.put("msg", e.getMessage());
			return;
		} catch (MPIServiceException e) {
			logger.error("Save empi card failed.", e);
			throw new ServiceException(e.getCode(), "Save empi card failed.");
		}finally{
			// Runs on success, on the 3003 return and when an exception is thrown, so the cache
			// element does not outlive this save.
			MPICache.removeCache(cacheElement);
		}
		String schema = (String) req.get("schema");
		// A non-create save reaches the index only when the request names the MPI_DemoCard schema;
		// otherwise the card is written to the database alone.
		if("create".equals(op) || "mpi.schema.MPI_DemoCard".equals(schema)) {
			try{
				//卡信息维护在solr里保存一份
				Map<String,Object> person = new HashMap<String,Object>();
				List<Map<String,Object>> cards = new ArrayList<Map<String,Object>>(1);
				// The index request carries the person's mpiId and a one-card list holding the
				// already stamped body.
				cards.add(body);
				person.put("mpiId", mpiId);
				person.put("cards", cards);
				MPIRequest request = new MPIRequest();
				MPIResponse response = new MPIResponse();		
				request.setData(person);
				updateIndexHandler.handleRequest(request, response, ctx);
			}catch(Exception e){
				// Any index failure is reported as ServiceException code 7000.
				throw new ServiceException(7000,"保存卡信息失败!", e);
			}
		}
		res.put("body", rebody);
	}
	/**
	 * Returns one card by its primary key pkey; a missing or empty pkey gets code 4000 before the
	 * model is called.
	 */
	public void doQuery(Map<String, Object> req, Map<String,Object> res, Context ctx) throws ServiceException {
		String pkey = (String)req.get("pkey");
		MPIBaseModel mbm = new MPIBaseModel(ctx);
		if(pkey == null || pkey.isEmpty()){
			res.put("code",4000);
			res.put("msg","非法的请求，没有查询条件");
			return;
		}
		
		try {
			Map<String,Object> card = mbm.getCardDataById(pkey);
			res.put("body", card);
		} catch (ModelDataOperationException e) {
			logger.error("Query card information failed.", e);
			throw new ServiceException("查询卡信息失败",e);
		}
	}
	/**
	 * Asks getMPICardHandler for cards with this cardId and returns the first with dictionary text
	 * added for the MPI_DemoCard schema; no match gives code 3002.
	 */
	public void doQueryDomeCard(Map<String, Object> req, Map<String,Object> res, Context ctx) throws ServiceException {
		String pkey = (String)req.get("pkey");
		try{			
			Map<String,Object> data = new HashMap<String,Object>();
			data.put("cardId", pkey);
			MPIRequest request = new MPIRequest();
			MPIResponse response = new MPIResponse();
			request.setData(data);
			getMPICardHandler.handleRequest(request, response, ctx);
			List<Map<String,Object>> resList = response.getBody();
			//如果查出多个的情况下，只取第一条记录返回
			if(resList.size() == 0) {
				res.put("code", 3002);
				res.put("msg", "该信息查询失败!");
				return;
			}
			Map<String,Object> body = SchemaUtil.setDictionaryMassageForForm(resList.get(0), "mpi.schema.MPI_DemoCard");
			res.put("body", body);
		}catch(Exception e){
			logger.error("Query mpi card information failed.", e);
			throw new ServiceException("查询卡信息失败",e);
		}
	}
	/**
	 * Sets status "2", records a temp copy as an update, saves the card and copies it into the
	 * index; unlike doSave it sets no lastModify fields.
	 */
	public void doLogout(Map<String, Object> req, Map<String,Object> res, Context ctx) throws ServiceException {
		Map<String,Object> body = (Map<String,Object>)req.get("body");
		MPIBaseModel model = new MPIBaseModel(ctx);
		String mpiId = (String)body.get("mpiId");
		try{
			body.put("status", "2");
			model.saveOtherTempInfo(body,"mpi.schema.MPI_Card","1");
			model.saveMPICard(body);
			//卡信息维护在solr里保存一份
			Map<String,Object> person = new HashMap<String,Object>();
			List<Map<String,Object>> cards = new ArrayList<Map<String,Object>>(1);
			cards.add(body);
			person.put("mpiId", mpiId);
			person.put("cards", cards);
			MPIRequest request = new MPIRequest();
			MPIResponse response = new MPIResponse();		
			request.setData(person);
			updateIndexHandler.handleRequest(request, response, ctx);
		} catch (Exception e) {
			logger.error("Logout empi informaion failed.", e);
			throw new ServiceException("注销卡失败!",e);
		}
	}
	/**
	 * Sets status "1" with fresh lastModify stamps and saves the card; unlike doLogout, the index
	 * is not updated.
	 */
	public void doRegloss(Map<String, Object> req, Map<String,Object> res, Context ctx) throws ServiceException {
		Map<String,Object> body = (Map<String,Object>)req.get("body");
		MPIBaseModel model = new MPIBaseModel(ctx);
		try {
			body.put("status", "1");
			body.put("lastModifyUser", ctx.value("user.userId"));
			body.put("lastModifyUnit", ctx.value("user.manageUnit.id"));
			body.put("lastModifyTime", new Date());
			model.saveOtherTempInfo(body,"mpi.schema.MPI_Card","1");
			model.saveMPICard(body);
		} catch (Exception e) {
			logger.error("Regloss empi informaion failed.", e);
			throw new ServiceException(e);
		}
	}
	/**
	 * Mirrors doRegloss but puts status back to "0".
	 */
	public void doUnregloss(Map<String, Object> req, Map<String,Object> res, Context ctx) throws ServiceException {
		Map<String,Object> body = (Map<String,Object>)req.get("body");
		MPIBaseModel model = new MPIBaseModel(ctx);
		try {
			body.put("status", "0");
			body.put("lastModifyUser", ctx.value("user.userId"));
			body.put("lastModifyUnit", ctx.value("user.manageUnit.id"));
			body.put("lastModifyTime", new Date());
			model.saveOtherTempInfo(body,"mpi.schema.MPI_Card","1");
			model.saveMPICard(body);
		} catch (Exception e) {
			logger.error("Unregloss card informaion failed.", e);
			throw new ServiceException(e);
		}
	}
	/**
	 * Returns one page of demo cards, echoing pageSize and pageNo with totalCount. Defaults are 25
	 * rows and page 1; when present, pageSize and pageNo must be Integers, or the failed cast
	 * surfaces as code 4500.
	 */
	public void doLoadDomeCard(Map<String, Object> req, Map<String,Object> res, Context ctx) throws ServiceException {
		Session session = null;
		try{			
			int pageSize = 25;
			if(req.containsKey("pageSize")) {
				pageSize = (Integer)req.get("pageSize");
			}
			int pageNo = 1;
			if(req.containsKey("pageNo")) {
				pageNo = (Integer)req.get("pageNo");
			}
			MPIBaseModel model = new MPIBaseModel(ctx);
			List<?> cnd = (List<?>) req.get("cnd");
			if(cnd != null){
				String cndJson = JSONUtils.writeValueAsString(cnd);
				// The conditions are serialised to JSON and searched as text. Any mention of
				// personName, idCard or birthday, which come from Solr person documents, hands the
				// whole request to loadDemoCardBySolr.
				if((cndJson.indexOf("personName")>-1 || cndJson.indexOf("idCard") > -1 || cndJson.indexOf("birthday") > -1)){
					loadDemoCardBySolr(req, res, ctx);
					return;
				}
			}
			QueryResult qr = model.getDemoCardList(req);
			List<Map<String, Object>> cards = qr.getRecords();
			res.put("pageSize", pageSize);
			res.put("pageNo", pageNo);
			res.put("totalCount", qr.getTotalCount());
			// An empty page returns early, which also keeps mpiIds.get(0) below from running on an
			// empty list.
			if (cards.size() == 0) {
				res.put("body", cards);
				return;
			} else {
				List<String> mpiIds = new ArrayList<String>(cards.size());
				for (Map<String, Object> c : cards) {
					String mpiId = (String) c.get("mpiId");
					// Several cards can belong to one person, so ids are kept unique; for example,
					// cards for A, B and A give the list [A, B].
					if(!mpiIds.contains(mpiId)){
						mpiIds.add(mpiId);
					}
				}
				// Builds "mpiId:A OR mpiId:B", with each id escaped for Solr query syntax.
				StringBuffer queryString = new StringBuffer("mpiId");
				queryString.append(":").append(ClientUtils.escapeQueryChars(String.valueOf(mpiIds.get(0))));
				for(int i = 1; i<mpiIds.size(); i++){
					String mpiId = mpiIds.get(i);
					queryString.append(" OR ").append("mpiId").append(":").append(ClientUtils.escapeQueryChars(String.valueOf(mpiId)));
				}
				// 创建一个简单查询
				
				MPISolrOperation operation = new MPISolrOperation();
				session = operation.getSolrSession("core1");
				SolrQuery query = session.createQuery();
				// One document per distinct person is expected, so the row limit equals the id
				// count.
				query.setRows(mpiIds.size());
				query.setQuery(queryString.toString());
				QueryResponse solrResponse = session.query(query);
				SolrDocumentList list = solrResponse.getResults();
				
				List<Map<String,Object>> mpiData = setMpiData(list);
				//将查询出来的solr信息with到card中
				for(Map<String,Object> m : mpiData){
					String mpiId = (String)m.get("mpiId");
					for(Map<String,Object> card : cards){
						if(mpiId.equals(card.get("mpiId"))){
							card.put("personName", m.get("personName"));
							card.put("idCard", m.get("idCard"));
							card.put("sexCode", m.get("sexCode"));
							card.put("birthday", m.get("birthday"));
						}
					}
				}
				res.put("body", SchemaUtil.setDictionaryMassageForList(cards, "mpi.schema.MPI_DemoCard"));
			}
		}catch(Exception e){
			logger.error("Load dome card information failed.", e);
			throw new ServiceException(4500,"加载信息失败!", e);
		}finally{
			// Closes the Solr session on every path, including the early returns.
			if(session != null){
				session.close();
			}
		}
	}
	
	/**
	 * Turns the cnd conditions, condition type and sort into a Solr query, field list and sort
	 * clauses, using the MPI_DemographicInfo schema. It then searches persons in core1, loads the
	 * found persons' cards from the database and merges person fields onto them. If that schema is
	 * unknown, the method returns with res untouched.
	 */
	public void loadDemoCardBySolr(Map<String, Object> req, Map<String,Object> res, Context ctx) throws ServiceException {
		Schema sc;
		try {
			sc = SchemaController.instance().get("mpi.schema.MPI_DemographicInfo");
		} catch (ControllerException e) {
			throw new ServiceException(e.getCode(), e.getMessage(), e);
		}
		if (sc == null){
			return;
		}
		List<Object> queryCnd = null;
		if(req.containsKey("cnd")) {
			queryCnd = (List<Object>)req.get("cnd");
		}
		String queryCndsType = null;
		if(req.containsKey("queryCndsType")) {
			queryCndsType = (String)req.get("queryCndsType");
		}
		String sortInfo = null; 
		if(req.containsKey("sortInfo")) {
			sortInfo = (String)req.get("sortInfo");
		}
		else {
			sortInfo = sc.getSortInfo();
		}
		QueryContext qc = MPISolrQuery.initQueryContext(sc, queryCnd, queryCndsType, sortInfo, ctx);
		String q = qc.buildQueryString();
		// Only a non-empty query gets the extra clause below; with no conditions, the match-all
		// query does not filter on cards.
		if(q.isEmpty()){
			q = "*:*";
		}else{
			// only documents that have cards
			q = q + " AND " + "cards" + ":*";
		}
		
		String fl = qc.buildQueryField();
		List<SolrQuery.SortClause> sorts = qc.buildSortString();
		int pageSize = 25;
		if(req.containsKey("pageSize")) {
			pageSize = (Integer)req.get("pageSize");
		}
		int pageNo = 1;
		if(req.containsKey("pageNo")) {
			pageNo = (Integer)req.get("pageNo");
		}
		// Zero-based offset: pageNo 3 with pageSize 25 starts at row 50.
		int first = (pageNo - 1) * pageSize;
		
		QueryResponse qr;
		Session session=null;
		try{
			session = SolrSessionFactory.instance().openSession("core1");
		    SolrQuery solrQuery =session.createQuery();
		    solrQuery.setQuery(q);
		    solrQuery.setFields(fl);
		    solrQuery.setSorts(sorts);
		    solrQuery.setStart(first);  
		    solrQuery.setRows(pageSize);
		    qr = session.query(solrQuery);
		}catch(Exception e){
			logger.error(e.getMessage(), e);
			res.put("code", 4500);
			res.put("msg", "SolrServerException:" + e.getMessage());
			return;
		}finally{
			if(session!=null)
			session.close();
		}
		res.put("pageSize", pageSize);
		res.put("pageNo", pageNo);
		
		SolrDocumentList list = qr.getResults();
		// totalCount counts matching Solr person documents, not the cards returned.
		res.put("totalCount", list.getNumFound());
		List<Map<String,Object>> mpiData = setMpiData(list);
		if(mpiData.size() == 0){
			res.put("body", mpiData);
			return;
		}
		MPIBaseModel model = new MPIBaseModel(ctx);
		try {
			// Cards for the persons on this page come from the database and receive the same four
			// person fields as in doLoadDomeCard.
			List<Map<String,Object>> cards = model.getDemoCardByMpiIds(mpiData,ctx);
			//将查询出来的solr信息with到card中
			for(Map<String,Object> m : mpiData){
				String mpiId = (String)m.get("mpiId");
				for(Map<String,Object> card : cards){
					if(mpiId.equals(card.get("mpiId"))){
						card.put("personName", m.get("personName"));
						card.put("idCard", m.get("idCard"));
						card.put("sexCode", m.get("sexCode"));
						card.put("birthday", m.get("birthday"));
					}
				}
			}
			res.put("body", SchemaUtil.setDictionaryMassageForList(cards,"mpi.schema.MPI_DemoCard"));
		} catch (Exception e) {
			throw new ServiceException(7000,e.getMessage(), e);
		}
	}
	
	/**
	 * Turns each Solr document into a plain map, replacing a multi-valued field by its first
	 * value; for example ["a","b"] becomes "a". An empty list stays as it is.
	 */
	protected List<Map<String,Object>> setMpiData(SolrDocumentList list){
		List<Map<String,Object>> mpiData = new ArrayList<Map<String,Object>>();
		for(Map<String,Object> map : list){
			Map<String,Object>o = new HashMap<String,Object>();
			for(String key : map.keySet()){
				Object value = map.get(key);
				if(value instanceof List<?>){
					@SuppressWarnings("unchecked")
					List<String> l = (List<String>)value;
					if(l.size() > 0){
						value = l.get(0);
					}
				}
				o.put(key, value);
			}
			mpiData.add(o);
		}
		return mpiData;
	}
	public void setGetMPICardHandler(IMPIRequestHandler getMPICardHandler) {
		this.getMPICardHandler = getMPICardHandler;
	}
	public IMPIRequestHandler getGetMPICardHandler() {
		return getMPICardHandler;
	}
	

}
