/*
 * Saves and removes a person's contact ways, keeping a copy of each change in the temp tables.
 * doSave stamps creator fields for op "create" and modifier fields on every call, and records the
 * change as temp operation "0" or "1". It then saves the row and returns it as the body. doRemove
 * copies the stored row as operation "2" before deleting it. Unlike the contact service, neither
 * call updates the search index.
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
 * 病人联系人联系方式表操作服务类。
 */
public class MPIContactWayService extends MPIAbstractService {
	Logger logger = LoggerFactory.getLogger(MPIContactWayService.class);

	/**
	 * Any op other than "create", null included, is recorded as an update. Any failure in the temp
	 * copy or the save is logged and rethrown as a ServiceException.
	 */
	public void doSave(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		Map<String, Object> body = (Map) req.get("body");
		String op = (String) req.get("op");
		if ("create".equals(op)) {
			body.put("createUser", ctx.value("user.userId"));
			body.put("createUnit", ctx.value("user.manageUnit.id"));
			body.put("createTime", new Date());
		}
		body.put("lastModifyUser", ctx.value("user.userId"));
		body.put("lastModifyUnit", ctx.value("user.manageUnit.id"));
		body.put("lastModifyTime", new Date());
		MPIBaseModel mbm = new MPIBaseModel(ctx);
		try {
			// 保存修改信息到主索引表的临时表中。
			if ("create".equals(op)) {
				mbm.saveOtherTempInfo(body, "mpi.schema.MPI_ContactWay", "0");
			} else {
				mbm.saveOtherTempInfo(body, "mpi.schema.MPI_ContactWay", "1");
			}
			// 保存修改信息到主索引表。
			Map<String, Object> rebody = mbm.saveMPIContactWay(body);
			res.put("body", rebody);
		} catch (Exception e) {
			logger.error("Save empi informaion failed.", e);
			throw new ServiceException(e);
		}
	}

	public void doRemove(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		Map<String, Object> body = (Map) req.get("body");
		// pkey is the contact way id. The row is loaded first, so the temp record holds its stored
		// content rather than the request body.
		String contactWayId = (String) body.get("pkey");
		MPIBaseModel mbm = new MPIBaseModel(ctx);
		try {
			// 加入主索引备份表 操作为“2”,删除。
			Map<String, Object> m = mbm.loadDataById(contactWayId, "mpi.schema.MPI_ContactWay", ctx);
			mbm.saveOtherTempInfo(m, "mpi.schema.MPI_ContactWay", "2");
			// 从联系方式表中删除。
			mbm.remove("mpi.schema.MPI_ContactWay", contactWayId);
		} catch (Exception e) {
			logger.error("Remove empi informaion failed.", e);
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
