/*
 * Saves and removes a person's contacts, keeps a copy of each change in the temp tables, and
 * pushes the change to the search index. doSave stamps creator fields for op "create" and modifier
 * fields on every call. It records the change as temp operation "0" for create or "1" otherwise,
 * saves the contact, and then sends it to updateIndexHandler under the person's mpiId. doRemove
 * loads the row, records it as "2", deletes it, then sends an empty contact list for that person.
 * doQuery only rejects an empty body, with code 4000.
 */
package com.dallavan.mpi.service;

import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;

import ctd.service.core.ServiceException;
import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 病人联系人表操作服务类。
 */
public class MPIContactService extends MPIAbstractService {
	Logger logger = LoggerFactory.getLogger(MPIContactService.class);
	
	/**
	 * Any op other than "create", null included, is recorded as an update. The index handler's
	 * code and message are copied into res. The saved contact is added as the body only when that
	 * code is 200.
	 */
	public void doSave(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		Map<String, Object> body = (Map) req.get("body");
		MPIBaseModel mbm = new MPIBaseModel(ctx);
		String op = (String) req.get("op");
		if ("create".equals(op)) {
			body.put("createUser", ctx.value("user.userId"));
			body.put("createUnit", ctx.value("user.manageUnit.id"));
			body.put("createTime", new Date());
		}
		body.put("lastModifyUser", ctx.value("user.userId"));
		body.put("lastModifyUnit", ctx.value("user.manageUnit.id"));
		body.put("lastModifyTime", new Date());
		try {
			// 保存修改信息到主索引表的临时表中。
			if ("create".equals(op)) {
				// The temp copy is written before the main table, so it holds the body as
				// submitted, including the audit stamps set above.
				mbm.saveOtherTempInfo(body, "mpi.schema.MPI_Contact", "0");
			} else {
				mbm.saveOtherTempInfo(body, "mpi.schema.MPI_Contact", "1");
			}
			// 保存修改信息到主索引表。
			Map<String, Object> rebody = mbm.saveMPIContact(body);
			// 更新solr索引。
			MPIResponse response = new MPIResponse();
			MPIRequest request = new MPIRequest();
			String mpiId = (String) body.get("mpiId");
			Map<String, Object> data = new HashMap<String, Object>();
			List<Map<String,Object>> contactList = new ArrayList<Map<String,Object>>();
			// The index request carries only this one contact in its list, keyed by the body's
			// mpiId.
			contactList.add(body);
			data.put("mpiId", mpiId);
			data.put("contacts", contactList);
			request.setData(data);
			updateIndexHandler.handleRequest(request, response, ctx);
			res = response.asMap(res);
            if ((Integer)res.get("code")!=200) {
                return;
            }
			res.put("body", rebody);
			
		} catch (Exception e) {
			logger.error("Save empi informaion failed.",e);
			throw new ServiceException(e);
		}
	}

	/**
	 * The body must give the contact id as pkey and the person's mpiId. The row is loaded and
	 * copied to the temp table before deletion, so the "2" record keeps its full content.
	 */
	public void doRemove(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		Map<String, Object> body = (Map) req.get("body");
		String contactId = (String) body.get("pkey");
		MPIBaseModel mbm = new MPIBaseModel(ctx);
		try {
			// 加入主索引备份表 操作为“2”,删除。
			Map<String,Object> m = mbm.loadDataById(contactId, "mpi.schema.MPI_Contact", ctx);
			mbm.saveOtherTempInfo(m, "mpi.schema.MPI_Contact", "2");
			// 从联系人表中删除。
			mbm.remove("mpi.schema.MPI_Contact", contactId);
			// 跟新solr索引
			MPIResponse response = new MPIResponse();
			MPIRequest request = new MPIRequest();
			String mpiId = (String) body.get("mpiId");
			Map<String, Object> data = new HashMap<String, Object>();
			List<Map<String,Object>> contactList = new ArrayList<Map<String,Object>>();
			data.put("mpiId", mpiId);
			// An empty contact list is sent for this person after the delete.
			data.put("contacts", contactList);
			request.setData(data);
			// setData drops an empty list: put it back for the index update
			data.put("contacts", contactList);
			updateIndexHandler.handleRequest(request, response, ctx);
			res = response.asMap(res);
            if ((Integer)res.get("code")!=200) {
                return;
            }
		} catch (Exception e) {
			logger.error("Remove empi informaion failed.",e);
			throw new ServiceException(e);
		}

	}

	/**
	 * An empty body gets code 4000. A non-empty body returns without changing res.
	 */
	public void doQuery(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		Map<String, Object> body = (Map) req.get("body");
		if (body.isEmpty()) {
			res.put("code", 4000);
			res.put("msg", "非法的请求，没有查询条件");
			return;
		}
	}

}
