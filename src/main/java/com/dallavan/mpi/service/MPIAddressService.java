/*
 * Handles the save, remove and query actions for address records, reached through the action
 * dispatch of MPIAbstractService. Each write first passes the record to saveOtherTempInfo with a
 * flag for the kind of change, then performs the change through MPIBaseModel.
 */
package com.dallavan.mpi.service;

import com.dallavan.mpi.model.MPIBaseModel;

import ctd.service.core.ServiceException;
import ctd.util.context.Context;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 联系地址等信息表，只是实现了添加与修改，没有逻辑删除，而是直接删除数据
 */
public class MPIAddressService extends MPIAbstractService {
	Logger logger = LoggerFactory.getLogger(MPIAddressService.class);

	public void doSave(Map<String,Object> req, Map<String,Object> res,Context ctx) throws ServiceException {
		
		@SuppressWarnings("unchecked")
		Map<String,Object> body = (Map<String, Object>)req.get("body");
		
		MPIBaseModel mbm = new MPIBaseModel(ctx);
		
		String op = (String)req.get("op");
		
		// Only a create request gets creation stamps; both create and update get fresh last-modify
		// stamps from the logged-in user and unit.
		if("create".equals(op))
		{
			body.put("createUser", ctx.value("user.userId"));
			body.put("createUnit", ctx.value("user.manageUnit.id"));
			body.put("createTime", new Date());
		}
		
		body.put("lastModifyUser", ctx.value("user.userId"));
		body.put("lastModifyUnit", ctx.value("user.manageUnit.id"));
		body.put("lastModifyTime", new Date());
		
		try{
			
			// Flag "0" is passed for create and "1" for any other op value, alongside the "2" that
			// doRemove uses.
			if("create".equals(op))
				mbm.saveOtherTempInfo(body, "mpi.schema.MPI_Address", "0");
			else
				mbm.saveOtherTempInfo(body, "mpi.schema.MPI_Address", "1");
			
			Map<String,Object> rebody = mbm.saveMPIAddress(body);
			
			res.put("body", rebody);
			
		} catch (Exception e) {

			logger.error("Save empi informaion failed.",e);
			
			throw new ServiceException(e);
		} 
		
	}

	public void doRemove(Map<String,Object> req, Map<String,Object> res,Context ctx) throws ServiceException {
		
		@SuppressWarnings("unchecked")
		Map<String,Object> body = (Map<String, Object>)req.get("body");
		
		String addressId = (String)body.get("pkey");
		
		MPIBaseModel mbm = new MPIBaseModel(ctx);
		
		try {
			
			// Loaded before removal so that the copy passed with flag "2" holds the record as it
			// was.
			Map<String,Object> m = mbm.loadDataById(addressId, "mpi.schema.MPI_Address", ctx);
			
			mbm.saveOtherTempInfo(m, "mpi.schema.MPI_Address", "2");
			
			mbm.remove("mpi.schema.MPI_Address",addressId);
			
		} catch (Exception e) {

			logger.error("Remove empi informaion failed.",e);
			
			throw new ServiceException(e);
		} 
		
	}

	
	
	public void doQuery(Map<String,Object> req, Map<String,Object> res,Context ctx) throws ServiceException {
		@SuppressWarnings("unchecked")
		Map<String,Object> body = (Map<String, Object>)req.get("body");
		
		// An empty body is rejected with code 4000; a non-empty body returns without writing
		// anything to res.
		if(body.isEmpty()){

			res.put("code", 4000);
			res.put("msg", "非法的请求，没有查询条件");
			return;
		}
	
	}


}
