/*
 * Saves and removes a patient's local-system records and keeps the search index in step. A save
 * first asks getMPIHandler whether the submitted record already matches an existing one and stops
 * with code 3003 if it does. Otherwise it logs a temp copy, stores the record and has
 * updateIndexHandler reindex the patient. A removal logs the record as it was, deletes it, and
 * reindexes with no local records in the request.
 */
package com.dallavan.mpi.service;

import com.dallavan.mpi.handler.RequestHandleException;
import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.solr.DataNormalizeException;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;

import ctd.service.core.ServiceException;
import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPILocalInfoService extends MPIAbstractService{
	Logger logger = LoggerFactory.getLogger(MPILocalInfoService.class);
	
	/**
	 * The duplicate lookup and the later reindex share one data map: it holds the body inside
	 * localInfos and, for the reindex, the mpiId as well. Op create stamps createTime and logs
	 * with flag 0, and any other op logs with flag 1. A reindex answer other than 200 is rethrown
	 * as a ServiceException carrying its code and message.
	 */
	@SuppressWarnings("unchecked")
	public void doSave(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		Map<String, Object> body = (Map<String, Object>)req.get("body");
		//先查询地方mpi是否有相同id的地方业务系统编号存在，如果存在则提示
		Map<String, Object> data = new HashMap<String, Object>();
		List<Map<String, Object>> locals = new ArrayList<Map<String,Object>>();
		locals.add(body);
		data.put("localInfos", locals);
		MPIResponse response = new MPIResponse();
		MPIRequest request = new MPIRequest();
		try {
			request.setData(data);
			getMPIHandler.handleRequest(request, response, ctx);
			res = response.asMap(res);
		} catch (RequestHandleException e) {
			throw new ServiceException("保存失败",e);
		} catch (DataNormalizeException e) {
			logger.error("Data normalization failed.",e);
			throw new ServiceException(e.getMessage(),e);
		}
		if(response.getBody()!=null){
			List<Map<String, Object>> list = response.getBody();
			if(list.size()>0){
				res.put("code", 3003);
				res.put("msg", "已存在相同的系统信息");
				return ;
			}
		}
		
		// The model writes below run in the transaction begun here on the context's session.
		Session session = (Session) ctx.get("$dbSession");
		session.beginTransaction();
		MPIBaseModel mbm = new MPIBaseModel(ctx);
		try {
			String op = (String)req.get("op");
			if("create".equals(op)){
				body.put("createTime", new Date());
				mbm.saveOtherTempInfo(body, "mpi.schema.MPI_LocalInfo", "0");
			}else{
				mbm.saveOtherTempInfo(body, "mpi.schema.MPI_LocalInfo", "1");
			}
			
			Map<String, Object> rebody = mbm.saveMPILocalInfo(body);
			MPIResponse indexResponse = new MPIResponse();
			MPIRequest indexRequest = new MPIRequest();
			
			String mpiId = (String)body.get("mpiId");
			data.put("mpiId", mpiId);
			indexRequest.setData(data);
			updateIndexHandler.handleRequest(indexRequest, indexResponse, ctx);
			res = indexResponse.asMap(res);
			if((Integer)res.get("code") != 200){
				throw new ServiceException((Integer)res.get("code"),(String)res.get("msg"));
			}
						
			res.put("body", rebody);
		} catch (Exception e) {
			logger.error("Save empi informaion failed.",e);
			throw new ServiceException(e);
		}
		
	}

	/**
	 * Here pkey names the record and mpiId the patient. The record is loaded first so the temp log
	 * (flag 2) keeps its content before it is deleted. The reindex then sends an empty localInfos
	 * list.
	 */
	@SuppressWarnings({"unchecked"})
	public void doRemove(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		Map<String, Object> body = (Map<String, Object>)req.get("body");
		String localInfoId = (String)body.get("pkey");
		MPIBaseModel mbm = new MPIBaseModel(ctx);
		try {
			//先获取remove 之前的数据
			Map<String, Object> m = mbm.loadDataById(localInfoId, "mpi.schema.MPI_LocalInfo",ctx);
			mbm.saveOtherTempInfo(m, "mpi.schema.MPI_LocalInfo", "2");
			mbm.remove("mpi.schema.MPI_LocalInfo", localInfoId);
			MPIResponse response = new MPIResponse();
			MPIRequest request = new MPIRequest();
			String mpiId = (String)body.get("mpiId");
			Map<String, Object> data = new HashMap<String, Object>();
			List<Map<String, Object>> localInfoList = new ArrayList<Map<String,Object>>();
			data.put("mpiId", mpiId);
			data.put("localInfos", localInfoList);
			request.setData(data);
			updateIndexHandler.handleRequest(request, response, ctx);
			res = response.asMap(res);
			if((Integer)res.get("code") == 200){
			}
		} catch (Exception e) {
			logger.error("Remove empi informaion failed.",e);
			throw new ServiceException(e);
		}
	}

	/**
	 * Only rejects an empty body with code 4000; a non-empty body gets no reply content.
	 */
	@SuppressWarnings("unchecked")
	public void doQuery(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		Map<String, Object> body = (Map<String, Object>)req.get("body");
		if(body.isEmpty()){
			res.put("code", 4000);
			res.put("msg", "非法的请求，没有查询条件");
			return ;
		}
	}

}
