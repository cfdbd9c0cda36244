/*
 * Saves and unbinds a person's identity certificates. doSave first runs the certificate through
 * getMPIHandler; any result means it is already registered, and the save stops with code 3003.
 * Otherwise it stamps audit fields, begins a transaction on the Hibernate session in the context,
 * records a temp copy, saves the certificate and asks updateIndexHandler to refresh the person's
 * index entry. doRemove deletes a certificate and sends the index an empty certificate list for
 * that person.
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

public class MPICertificateService extends MPIAbstractService {
	Logger logger = LoggerFactory.getLogger(MPICertificateService.class);
	/**
	 * When the mapped index response has a code other than 200, the method returns without putting
	 * the saved row into res.
	 */
	public void doSave(Map<String, Object> req, Map<String,Object> res, Context ctx) throws ServiceException {
		Map<String,Object> body = (Map<String,Object>)req.get("body");
		Map<String,Object> data = new HashMap<String,Object>();
		List<Map<String,Object>> certificates = new ArrayList<Map<String,Object>>(); 
		certificates.add(body);
		data.put("certificates", certificates);
		MPIResponse response = new MPIResponse();
		MPIRequest request = new MPIRequest();
		try {
			request.setData(data);
			getMPIHandler.handleRequest(request, response, ctx);
		} catch (RequestHandleException e) {
			throw new ServiceException("保存失败",e);
		} catch (DataNormalizeException e) {
			logger.error("Data normalization failed.",e);
			throw new ServiceException(e.getMessage(),e);
		}
		// A non-empty handler body means another record already holds this certificate.
		if(response.getBody()!=null){
			List<Map<String,Object>> list=response.getBody();
			if(list.size()>0){
				res.put("code",3003);
				res.put("msg","该证件信息已被注册");
				return;
			}
		}
		// The context must hold a Hibernate session under "$dbSession"; the transaction begins
		// only after the duplicate check passes.
		Session session = (Session)ctx.get("$dbSession");
		session.beginTransaction();
		MPIBaseModel mbm = new MPIBaseModel(ctx);
		String op = (String) req.get("op");
		String mpiId=(String)body.get("mpiId");
		// The same data map, now holding the mpiId and the one-certificate list, is reused as the
		// index request.
		data.put("mpiId", mpiId);
		if("create".equals(op)){
			body.put("createUser", ctx.value("user.userId"));
			body.put("createUnit", ctx.value("user.manageUnit.id"));
			body.put("createTime", new Date());
		}
		body.put("lastModifyUser", ctx.value("user.userId"));
		body.put("lastModifyUnit", ctx.value("user.manageUnit.id"));
		body.put("lastModifyTime", new Date());
		
		try {
			if("create".equals(op)){
				mbm.saveOtherTempInfo(body,"mpi.schema.MPI_Certificate","0");
			}else{
				mbm.saveOtherTempInfo(body,"mpi.schema.MPI_Certificate","1");
			}
			Map<String,Object> rebody = mbm.saveMPICertificate(body);
			
			MPIResponse indexResponse = new MPIResponse();
			MPIRequest indexRequest = new MPIRequest();
			indexRequest.setData(data);
			updateIndexHandler.handleRequest(indexRequest, indexResponse, ctx);
			// res is rebound to the map that asMap returns, and the code check below reads that
			// map.
			res= indexResponse.asMap(res);
			if(res.get("code") != null){
				if((Integer)res.get("code") != 200){
					return;
				}
			}
			res.put("body", rebody);
			return;
		}catch (Exception e) {
			logger.error("Save empi informaion failed.", e);
			throw new ServiceException(e);
		}
	}

	/**
	 * Loads the certificate by the body's pkey, records it as a temp copy with flag "2", deletes
	 * it, then sends the person's mpiId with an empty certificate list to the index.
	 */
	public void doRemove(Map<String, Object> req, Map<String,Object> res, Context ctx) throws ServiceException {
		Map<String,Object> body = (Map<String,Object>)req.get("body");
		String certificateId = (String)body.get("pkey");
		MPIBaseModel mbm = new MPIBaseModel(ctx);
		try {
			Map<String,Object>m=mbm.loadDataById(certificateId, "mpi.schema.MPI_Certificate", ctx);
			mbm.saveOtherTempInfo(m,"mpi.schema.MPI_Certificate","2");
			mbm.remove("mpi.schema.MPI_Certificate", certificateId);
			
			//解除证件绑定时，将solr里对应的证件数据置空
			String mpiId = (String)body.get("mpiId");
			Map<String,Object> data = new HashMap<String,Object>();
			List<Map<String,Object>> certificateList = new ArrayList<Map<String,Object>>();
			data.put("mpiId", mpiId);
			// A certificates entry makes the index take this person's certificates anew from the rows
			// left; an empty list clears them when none is left.
			data.put("certificates", certificateList);//空列表
			MPIResponse response = new MPIResponse();
			MPIRequest request = new MPIRequest();
			request.setData(data);
			// setData drops an empty list: put it back for the index update
			data.put("certificates", certificateList);
			updateIndexHandler.handleRequest(request, response, ctx);
			res= response.asMap(res);
			if((Integer)res.get("code") == 200){
				return;
			}
		}catch (Exception e) {
			logger.error("Remove empi informaion failed.", e);
			throw new ServiceException(e);
		}
	}

	
	/**
	 * Only rejects a missing or empty body with code 4000; a non-empty body leaves res unchanged.
	 */
	public void doQuery(Map<String, Object> req, Map<String,Object> res, Context ctx) throws ServiceException {
		Map<String,Object> body = (Map<String,Object>)req.get("body");
		if(body == null || body.isEmpty()){
			res.put("code",4000);
			res.put("msg","非法的请求，没有查询条件");
			return;
		}
	}
}
