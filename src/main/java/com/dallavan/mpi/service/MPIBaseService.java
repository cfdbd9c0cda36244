/*
 * Exposes patient master index operations as service methods that each read a request map and
 * write code, msg and body entries into a response map. Most methods wrap the request body in an
 * MPIRequest and pass it to one of the injected IMPIRequestHandler fields together with a fresh
 * MPIResponse. They then copy the response back and add dictionary display text to returned
 * records through SchemaUtil. Reads go through the get, parent-get and card-get handlers, and
 * writes through the submit, update, write-off, recover and merge handlers. The card/certificate
 * check, the list query and the full delete use MPIBaseModel and MPISolrOperation directly. Each
 * handler a method uses must be set through its setter before that method is called.
 */
package com.dallavan.mpi.service;

import com.dallavan.mpi.Constants;
import com.dallavan.mpi.core.MPIException;
import com.dallavan.mpi.handler.IMPIRequestHandler;
import com.dallavan.mpi.handler.RequestHandleException;
import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.model.ModelDataOperationException;
import com.dallavan.mpi.server.MPICache;
import com.dallavan.mpi.solr.DataNormalizeException;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;
import com.dallavan.mpi.solr.schedule.SolrCommitSchedule;
import com.dallavan.mpi.util.MPIUtil;
import com.dallavan.mpi.util.SchemaUtil;

import ctd.account.organ.Organ;
import ctd.account.organ.OrganController;
import ctd.controller.exception.ControllerException;
import ctd.schema.Schema;
import ctd.schema.SchemaController;
import ctd.service.core.ServiceException;
import ctd.util.S;
import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import wl.zs.utils.DateUtils;

/**
 * 基本信息维护
 * 
 */
public class MPIBaseService extends MPIAbstractService {

	/**
	 * Most failure paths log here before rethrowing as ServiceException or writing an error code
	 * into res.
	 */
	Logger logger = LoggerFactory.getLogger(MPIBaseService.class);

	/**
	 * Looks up person records by the fields in a request body; doQuery, doMulQuery and
	 * doCardAdvancedSearch call it.
	 */
	private IMPIRequestHandler getMPIHandler;

	/**
	 * Used only by doAdvancedSearch.
	 */
	private IMPIRequestHandler getParentMPIHandler;

	/**
	 * Called only by doLogout.
	 */
	private IMPIRequestHandler writeOffMPIHandler;

	/**
	 * Shared by doRecover and doIsRegister; doIsRegister differs only by adding doCheck to the
	 * body.
	 */
	private IMPIRequestHandler recoverMPIHandler;

	/**
	 * Called only by doCombine, with the request client set to the caller's user id.
	 */
	private IMPIRequestHandler mergeMPIHandler;

	/**
	 * Fetches card records; doCardSearch passes the raw body, while doCardAdvancedSearch passes
	 * only an mpiId for each person found.
	 */
	private IMPIRequestHandler getMPICardHandler;

	/**
	 * Handles creates in doSave; its handler context weight also sizes the cache element for every
	 * save, including updates.
	 */
	private IMPIRequestHandler submitMPIHandler;

	/**
	 * Handles every doSave op other than create, once an mpiId is present.
	 */
	private IMPIRequestHandler updateMPIHandler;

	/**
	 * Triggered after a successful save; exceptions from it are printed and not propagated.
	 */
	private SolrCommitSchedule solrListener;

	/**
	 * 保存或修改基本信息
	 * 
	 * @method doSave
	 * @param req
	 * @param res
	 * @param ctx
	 * @throws ServiceException
	 */
	@SuppressWarnings("unchecked")
	public void doSave(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {

		// body is modified in place: audit fields are added here and, for updates, the same map is
		// returned as the res body.
		Map<String, Object> body = (Map<String, Object>) req.get("body");

		// 判断年龄：大于3周岁，姓名必填
		String op = (String) req.get("op");
		// Name validation and create-audit fields apply only to create and update; any other op,
		// including null, still gets the modify fields and falls into the update branch below,
		// which needs an mpiId.
		if ("create".equals(op) || "update".equals(op)) {

			// 姓名为空
			if (body.get("personName") == null || body.get("personName").equals("")) {

				// birthday is read only when the name is null or empty; e.g. a birthday four years
				// before today gives age 4, which is at least 3, so code 3004 is returned and
				// nothing is saved, while age 2 passes.
				String birthday = (String) body.get("birthday");
				int age = MPIUtil.calculateAge(DateUtils.toDate(birthday), new Date());

				if (age >= 3) {
					res.put("code", 3004);
					res.put("msg", "年龄大于3周岁,姓名必须填写");
					return;
				}
			}
			if ("create".equals(op)) {
				body.put("createUser", ctx.value("user.userId"));
				body.put("createUnit", ctx.value("user.manageUnit.id"));
				body.put("createTime", new Date());
			}
		}
		// Modify fields are set for every op, so a create carries the same user and unit in both
		// its create and modify fields.
		body.put("lastModifyUser", ctx.value("user.userId"));
		body.put("lastModifyUnit", ctx.value("user.manageUnit.id"));
		body.put("lastModifyTime", new Date());

		MPIRequest request = new MPIRequest();
		request.setClient(this.getClientIpAddress());

		MPIResponse response = new MPIResponse();
		Map<String, Object> cacheElement = null;
		try {
			// The cache element is built from the full body, including the audit fields just
			// added, and the submit handler's weight. isInCache runs before either handler, and
			// the finally block removes the element whether the handler returns or throws.
			cacheElement = MPICache.createCacheElement(body, submitMPIHandler.getHandlerContext().getWeight());
			MPICache.isInCache(cacheElement);

			if ("create".equals(op)) {
				request.setData(body);
				submitMPIHandler.handleRequest(request, response, ctx);

			} else {

				// Updates require an mpiId; without one the method returns 3008 before calling any
				// handler, and the finally block still clears the cache element.
				String mpiId = (String) body.get("mpiId");

				if (mpiId == null || "".equals(mpiId)) {
					res.put("code", 3008);
					res.put("msg", "数据更新错误!");
					return;
				} else {
					request.setData(body);
					updateMPIHandler.handleRequest(request, response, ctx);
					// An update returns the caller's body, now holding the audit fields, as the
					// res body; a create takes its body from the handler response instead.
					res.put("body", body);
				}
			}

			// 返回处理结果
			res = response.asMap(res);
		} catch (Exception e) {
			logger.error("Save mpi informaion failed.", e);
			throw new ServiceException(e);
		} finally {
			MPICache.removeCache(cacheElement);
		}

		// A non-200 header code overwrites res with the handler's code and msg and skips the solr
		// trigger; a missing code header counts as success.
		if (response.getHeader("code") != null && Integer.parseInt(response.getHeader("code").toString()) != 200) {
			res.put("code", response.getHeader("code"));
			res.put("msg", response.getHeader("msg"));

			return;
		}
		// A create response carries a list of records in body; only the first is returned, so that
		// list must not be empty.
		if ("create".equals(op)) {
			List<Map<String, Object>> rebody = (List<Map<String, Object>>) res.get("body");
			res.put("body", rebody.get(0));
		}
		// 触发solr提交
		try {
			// A failure here is only printed, so the save is still reported as successful.
			solrListener.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据获取mpiId查询，查询个人基本信息，solr
	 * 
	 * @param req
	 * @param res
	 * @param ctx
	 * @throws ServiceException
	 */
	@SuppressWarnings("unchecked")
	public void doQuery(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {

		// pkey must be a non-null string; null throws NullPointerException at isEmpty, while an
		// empty string returns code 4000.
		String mpiId = (String) req.get("pkey");
		if (mpiId.isEmpty()) {
			res.put("code", 4000);
			res.put("msg", "非法的请求，没有查询条件");
			return;
		}

		try {

			Map<String, Object> body = new HashMap<String, Object>();
			body.put("mpiId", mpiId);

			MPIResponse response = new MPIResponse();
			MPIRequest request = new MPIRequest();

			request.setData(body);

			getMPIHandler.handleRequest(request, response, ctx);

			List<Map<String, Object>> dataList = response.getBody();
			// A missing record is reported as code 4000 with a cancelled-person message rather
			// than an exception; otherwise only the first record is returned, with demographic
			// dictionary text added.
			if (dataList == null || dataList.size() <= 0) {
				res.put("code", 4000);
				res.put("msg", "个人信息已被注销！");
				return;
			} else {
				// 将查到的结果处理为form 相关信息'_id','_text'
				res.put("body", SchemaUtil.setDictionaryMassageForForm(dataList.get(0), "mpi.schema.MPI_DemographicInfo"));
				return;
			}

		} catch (RequestHandleException e) {
			// Handler failures and normalization failures both become ServiceException; the
			// normalization case keeps its message as the service message.
			logger.error("Get mpi form informaion failed.", e);
			throw new ServiceException(e);
		} catch (DataNormalizeException e) {
			logger.error("Data normalization failed.", e);
			throw new ServiceException(e.getMessage(), e);
		}

	}

	/**
	 * 根据多个mpiId查询，查询个人基本信息，solr
	 * 
	 * @param req
	 * @param res
	 * @param ctx
	 * @throws ServiceException
	 */
	@SuppressWarnings("unchecked")
	public void doMulQuery(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {

		// pkeys must be a non-null list; an empty list returns 4000.
		List<String> mpiIds = (List<String>) req.get("pkeys");

		if (mpiIds.isEmpty()) {
			res.put("code", 4000);
			res.put("msg", "非法的请求，没有查询条件");
			return;
		}

		Map<String, Object> maps = new HashMap<String, Object>();
		try {
			// Makes one handler call per id and keys the result map by mpiId, so a duplicate id is
			// fetched twice but stored once. An id with no record makes rebody.get(0) throw, which
			// fails the whole call as a ServiceException.
			for (String mpiId : mpiIds) {
				MPIRequest request = new MPIRequest();
				MPIResponse response = new MPIResponse();

				Map<String, Object> person = new HashMap<String, Object>();
				person.put("mpiId", mpiId);

				request.setData(person);

				getMPIHandler.handleRequest(request, response, ctx);
				List<Map<String, Object>> rebody = response.getBody();
				maps.put(mpiId, SchemaUtil.setDictionaryMassageForForm(rebody.get(0), "mpi.schema.MPI_DemographicInfo"));
			}

		} catch (Exception e) {
			logger.error("Get mpi form informaion failed.", e);
			throw new ServiceException(e);
		}

		Map<String, Object> defaultTypes = new HashMap<String, Object>();
		try {
			// Default address and contact-number type codes come from the organ registered under
			// Constants.ORG and are added beside the person entries under the key defaultTypes.
			Organ app = OrganController.instance().get(Constants.ORG);

			defaultTypes.put("address_typeCode", app.getProperty("address_typeCode"));
			defaultTypes.put("contactNo_typeCode", app.getProperty("contactNo_typeCode"));

			maps.put("defaultTypes", defaultTypes);
			res.put("body", maps);
		} catch (ControllerException e) {
			logger.error("Get mpi form informaion failed.", e);
			throw new ServiceException(e);
		}

	}

	/**
	 * 参照相关信息查询
	 * 
	 * @param req
	 * @param res
	 * @param ctx
	 * @throws ServiceException
	 */
	@SuppressWarnings("unchecked")
	public void doQueryList(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {

		// schema names both the table to search and the dictionary used for display text; data
		// holds the field conditions passed to getDataByField.
		String schema = (String) req.get("schema");
		Map<String, Object> fields = (Map<String, Object>) req.get("data");

		MPIBaseModel model;
		try {
			model = new MPIBaseModel(ctx);
			List<Map<String, Object>> list = model.getDataByField(fields, schema);
			list = SchemaUtil.setDictionaryMassageForList(list, schema);

			res.put("body", list);

		} catch (Exception e) {
			logger.error("query list information failed.", e);
			// On any failure the schema is looked up again to put its alias in the error message.
			Schema sc = SchemaController.instance().getSchema(schema);
			throw new ServiceException("查询[" + sc.getAlias() + "]失败!", e);
		}
	}

	/**
	 * 患者联合查询，根据基本信息，身份证号 查询主索引相关数据（可能是一个或者多个）， 或者卡相关信息（如果传入的参数中有卡相关信息），查询主索引相关信息
	 * 
	 * @param req
	 * @param res
	 * @param ctx
	 * @throws ServiceException
	 */
	@SuppressWarnings("unchecked")
	public void doAdvancedSearch(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {

		Map<String, Object> body = (Map<String, Object>) req.get("body");

		// body must be non-null; an empty map returns 4000.
		if (body.isEmpty()) {
			res.put("code", 4000);
			res.put("msg", "非法的请求，没有查询条件");
			return;
		}
		try {

			MPIResponse response = new MPIResponse();
			MPIRequest request = new MPIRequest();
			request.setData(body);

			getParentMPIHandler.handleRequest(request, response, ctx);

			List<Map<String, Object>> dataList = response.getBody();

			// With no matches, res gets neither a body entry nor an error code from this method.
			if (dataList != null && dataList.size() > 0) {

				List<Map<String, Object>> resList = new ArrayList<Map<String, Object>>();

				for (Map<String, Object> map : dataList) {
					// Multi-valued fields are collapsed to their first element, e.g. a value ["A",
					// "B"] becomes "A". Putting to an existing key does not change the key set, so
					// the iteration stays valid. An empty list value throws and fails the search.
					for (String key : map.keySet()) {
						if (map.get(key) instanceof List)
							map.put(key, ((List<Object>) map.get(key)).get(0));
					}

					resList.add(map);
				}

				res.put("body", SchemaUtil.setDictionaryMassageForList(resList, "mpi.schema.MPI_DemographicInfo"));
			}
		} catch (Exception e) {
			logger.error("Search mpi information failed.", e);
			throw new ServiceException(e);
		}
	}

	/**
	 * 
	 * 卡与个人信息联合查询。
	 * 通过卡的卡号信息先查询主索引相关信息，再由主索引信息去查询卡的信息，卡相关信息与个人相关信息放在同一个list中，
	 * 以便前台刷卡功能展示
	 * 
	 * @method doCardAdvancedSearch
	 * @param req
	 * @param res
	 * @param ctx
	 * @throws ServiceException
	 */
	@SuppressWarnings("unchecked")
	public void doCardAdvancedSearch(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {

		Map<String, Object> body = (Map<String, Object>) req.get("body");

		if (body.isEmpty()) {
			res.put("code", 4000);
			res.put("msg", "非法的请求，没有查询条件");
			return;
		}
		try {

			MPIResponse response = new MPIResponse();
			MPIRequest request = new MPIRequest();
			request.setData(body);

			// The body goes to the get handler rather than the parent-get handler used by
			// doAdvancedSearch.
			getMPIHandler.handleRequest(request, response, ctx);

			List<Map<String, Object>> dataList = response.getBody();

			if (dataList != null && dataList.size() > 0) {

				List<Map<String, Object>> resList = new ArrayList<Map<String, Object>>();

				for (Map<String, Object> map : dataList) {
					// Card fields are dropped from each person record; the person's card records
					// are fetched separately below and added as their own entries.
					map.remove("cardTypeCode_text");
					map.remove("cardNo");
					for (String key : map.keySet()) {
						if (map.get(key) instanceof List)
							map.put(key, ((List<Object>) map.get(key)).get(0));
					}
					// Person records get dictionary text from the demographic schema and card
					// records from the card schema.
					resList.add(SchemaUtil.setDictionaryMassageForList(map, "mpi.schema.MPI_DemographicInfo"));

					// Result order is each person followed by that person's cards, e.g. two
					// persons with one and two cards give [p1, c1, p2, c2, c3]; a record without
					// mpiId is added alone.
					if (map.get("mpiId") != null) {
						String mpiId = (String) map.get("mpiId");
						Map<String, Object> cardQuery = new HashMap<String, Object>();
						MPIResponse cardResponse = new MPIResponse();
						MPIRequest cardRequest = new MPIRequest();
						cardQuery.put("mpiId", mpiId);
						cardRequest.setData(cardQuery);
						getMPICardHandler.handleRequest(cardRequest, cardResponse, ctx);
						resList.addAll(SchemaUtil.setDictionaryMassageForList(cardResponse.getBody(), "mpi.schema.MPI_DemoCard"));
					}

				}

				res.put("body", resList);
			}
		} catch (Exception e) {
			logger.error("Search mpi information failed.", e);
			throw new ServiceException(e);
		}
	}
	
	/**
	 * 
	 * 检查是否有卡或者证件
	 * @method doCheckCardAndCertificate
	 *
	 */
	@SuppressWarnings("unchecked")
	public void doCheckCardAndCertificate(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
		
		// mpiId is read from the top level of req, not from a body map.
		String mpiId = (String) req.get("mpiId");
		MPIBaseModel model = new MPIBaseModel(ctx);
		
		List<Map<String, Object>> cardList;
		List<Map<String, Object>> certificateList;
		try {
			cardList = model.getMPINomalCard(mpiId);
			certificateList = model.getMPICertificate(mpiId);

		} catch (ModelDataOperationException e) {
			logger.error("Search mpi information failed.", e);
			throw new ServiceException(e);
		}
		// check is the string "true" when the person has at least one card or certificate, and
		// "false" only when both lists are empty.
		if(cardList.size() == 0 && certificateList.size() == 0 ){
			res.put("check", "false");
		}else{
			res.put("check", "true");
		}
	}

	/**
	 * 检库返回获得卡信息，相应卡的schema
	 * 
	 * @method doCardSearch
	 * @param req
	 * @param res
	 * @param ctx
	 * @throws ServiceException
	 */
	@SuppressWarnings("unchecked")
	public void doCardSearch(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {

		Map<String, Object> body = (Map<String, Object>) req.get("body");

		if (body.isEmpty()) {
			res.put("code", 4000);
			res.put("msg", "非法的请求，没有查询条件");
			return;
		}
		MPIResponse response = new MPIResponse();
		MPIRequest request = new MPIRequest();

		// A normalization failure in setData is reported with its own message, while any handler
		// failure becomes a ServiceException with code 6000.
		try {
			request.setData(body);
		} catch (DataNormalizeException e) {
			logger.error("Data normalization failed.", e);
			throw new ServiceException(e.getMessage(), e);
		}

		try {
			getMPICardHandler.handleRequest(request, response, ctx);

		} catch (Exception e) {
			logger.error("Search mpi information failed.", e);
			throw new ServiceException(6000, "查询失败", e);
		}

		List<Map<String, Object>> dataList = response.getBody();

		if (dataList != null && dataList.size() > 0) {

			List<Map<String, Object>> resList = new ArrayList<Map<String, Object>>();

			for (Map<String, Object> map : dataList) {
				// Applies the same first-element flattening as doAdvancedSearch, here to card
				// records.
				for (String key : map.keySet()) {
					if (map.get(key) instanceof List)
						map.put(key, ((List<Object>) map.get(key)).get(0));
				}

				resList.add(map);
			}

			res.put("body", SchemaUtil.setDictionaryMassageForList(resList, "mpi.schema.MPI_DemoCard"));

		}

	}

	/**
	 * 个人信息的注销
	 * 将根据request中的mpiId字段，将个人信息进行注销 request:个人信息
	 * 
	 * @method doLogout
	 * @param req
	 * @param res
	 * @param ctx
	 * @throws ServiceException
	 */
	@SuppressWarnings("unchecked")
	public void doLogout(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
		// body goes to the write-off handler unchanged; an empty map returns 4000 before any call.
		Map<String, Object> body = (Map<String, Object>) req.get("body");

		if (body.isEmpty()) {
			res.put("code", 4000);
			res.put("msg", "非法的请求，没有查询条件");
			return;
		}
		MPIResponse response = new MPIResponse();
		MPIRequest request = new MPIRequest();

		try {
			request.setData(body);
		} catch (DataNormalizeException e) {
			logger.error("Data normalization failed.", e);
			throw new ServiceException(e.getMessage(), e);
		}

		try {
			// The handler's code and msg are copied into res; a handler exception becomes a
			// ServiceException.
			writeOffMPIHandler.handleRequest(request, response, ctx);
			// 返回处理结果

			res = response.asMap(res);

			if ((Integer) res.get("code") == 200) {

			}

		} catch (Exception e) {
			logger.error("Logout mpi failed.", e);
			throw new ServiceException(e);
		}

	}

	/**
	 * 个人信息的彻底删除,需要同时删除相应的卡，证件，solr索引等 request:个人信息
	 * 
	 * @method doRemove
	 * @param req
	 * @param res
	 * @param ctx
	 * @throws ServiceException
	 */
	@SuppressWarnings("unchecked")
	public void doRemove(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {

		// Unlike the other write methods, deletion works on the model and solr directly instead of
		// through a request handler.
		Map<String, Object> body = (Map<String, Object>) req.get("body");

		String mpiId = (String) body.get("mpiId");

		// An mpiId that fails S.isEmpty returns code 4000 before anything is deleted.
		if (S.isEmpty(mpiId)) {

			res.put("code", 4000);
			res.put("msg", "非法的请求，没有查询条件");
			return;
		}

		MPIBaseModel model = new MPIBaseModel(ctx);
		
		try {
			// Rows tied to mpiId are deleted from seven related schemas in this order. The first
			// failure stops the rest and is rethrown with its own code, and in that case the solr
			// index is not touched.
			model.removeByFieldValue("mpi.schema.MPI_Card", "mpiId", mpiId);
			model.removeByFieldValue("mpi.schema.MPI_Certificate", "mpiId", mpiId);
			model.removeByFieldValue("mpi.schema.MPI_Contact", "mpiId", mpiId);
			model.removeByFieldValue("mpi.schema.MPI_ContactWay", "mpiId", mpiId);
			model.removeByFieldValue("mpi.schema.MPI_Address", "mpiId", mpiId);
			model.removeByFieldValue("mpi.schema.MPI_LocalInfo", "mpiId", mpiId);
			model.removeByFieldValue("mpi.schema.MPI_TempInfo", "mpiId", mpiId);
			
		} catch (ModelDataOperationException e) {
			logger.error("Data normalization failed.", e);
			throw new ServiceException(e.getCode(), e.getMessage(), e);
		}
		
		MPISolrOperation solr =new MPISolrOperation();
		
		// solrCore from the body is passed together with mpiId to solr.remove.
		String solrCore = (String) body.get("solrCore");
		
		try {
			// Remove and commit run on a fresh MPISolrOperation that is closed in finally even
			// when they fail; a failure is rethrown without logging.
			solr.remove(mpiId, solrCore);
			
			solr.commit();
			
		} catch (MPIException e) {
			throw new ServiceException("删除索引失败", e);
		}finally{
			solr.close();
		}
		
	}

	/**
	 * 个人信息的恢复
	 * 
	 * @method doRecover
	 * @param req
	 * @param res
	 * @param ctx
	 * @throws ServiceException
	 */
	@SuppressWarnings("unchecked")
	public void doRecover(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
		// An empty body returns 4000 before the recover handler is called.
		Map<String, Object> body = (Map<String, Object>) req.get("body");

		if (body.isEmpty()) {
			res.put("code", 4000);
			res.put("msg", "非法的请求，没有恢复条件");
			return;
		}
		MPIResponse response = new MPIResponse();
		MPIRequest request = new MPIRequest();

		try {
			request.setData(body);
		} catch (DataNormalizeException e) {
			logger.error("Data normalization failed.", e);
			throw new ServiceException(e.getMessage(), e);
		}

		try {
			recoverMPIHandler.handleRequest(request, response, ctx);
			// 返回处理结果
			res = response.asMap(res);
		} catch (RequestHandleException e) {
			// A handler failure is reported in res as code 6000 rather than thrown, unlike doSave
			// and doLogout.
			logger.error("Recover mpi failed.", e);
			res.put("code", 6000);
			res.put("msg", "恢复失败");
			return;
		}

		// The code is read back from res as an Integer, so res must hold an Integer code by this
		// point.
		int resCode = (Integer) res.get("code");

		if (resCode != 200) {
			// Code 3003 keeps its code but gets a message saying the person has been registered
			// again and cannot be recovered; other non-200 codes keep the handler's message.
			if (resCode == 3003) {
				// 个人信息已被重新注册,不能再恢复
				res.put("msg", "该人员信息已被重新注册,不能再恢复");
			}
		} else {
		}
	}

	/**
	 * 合并个人信息服务 request:
	 * 
	 * @method doCombine
	 * @param req
	 * @param res
	 * @param ctx
	 * @throws ServiceException
	 */
	@SuppressWarnings("unchecked")
	public void doCombine(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
		Map<String, Object> body = (Map<String, Object>) req.get("body");

		if (body.isEmpty()) {
			res.put("code", 4000);
			res.put("msg", "非法的请求，没有合并条件");
			return;
		}
		MPIResponse response = new MPIResponse();
		MPIRequest request = new MPIRequest();

		try {
			request.setData(body);
		} catch (DataNormalizeException e) {
			logger.error("Data normalization failed.", e);
			throw new ServiceException(e.getMessage(), e);
		}
		// The merge request's client is the caller's user id, whereas doSave sets the client IP
		// address.
		request.setClient(ctx.value("user.userId"));

		try {
			mergeMPIHandler.handleRequest(request, response, ctx);
			// 返回处理结果
			res = response.asMap(res);
		} catch (RequestHandleException e) {
			// A handler failure is turned into code 6000 with a merge-failed message instead of
			// being thrown.
			logger.error("Combine mpi failed.", e);
			res.put("code", 6000);
			res.put("msg", "合并失败");
			return;
		}

		// 获取执行状态码
		int resCode = (Integer) res.get("code");

		if (resCode != 200) {

		} else {

		}
	}

	/**
	 * 判断是否已注册
	 * 
	 * @method doIsRegister
	 * @param req
	 * @param res
	 * @param ctx
	 * @throws ServiceException
	 */
	@SuppressWarnings("unchecked")
	public void doIsRegister(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
		Map<String, Object> body = (Map<String, Object>) req.get("body");

		if (body.isEmpty()) {
			res.put("code", 4000);
			res.put("msg", "非法的请求，没有查询条件");
			return;
		}
		// doCheck is added to the caller's body map before the body goes to the same recover
		// handler that doRecover uses; this flag is the only difference in the request.
		body.put("doCheck", "true");

		MPIResponse response = new MPIResponse();
		MPIRequest request = new MPIRequest();

		try {
			request.setData(body);
		} catch (DataNormalizeException e) {
			logger.error("Data normalization failed.", e);
			throw new ServiceException(e.getMessage(), e);
		}

		try {
			recoverMPIHandler.handleRequest(request, response, ctx);
			// 返回处理结果
			res = response.asMap(res);
		} catch (Exception e) {
			// Any exception, not only RequestHandleException, is turned into code 6000 with the
			// recover-failed message.
			logger.error("Search mpi information failed.", e);
			res.put("code", 6000);
			res.put("msg", "恢复失败");
			return;
		}

		int resCode = (Integer) res.get("code");

		// Code 3003 gets the same re-registered message as in doRecover.
		if (resCode != 200) {
			if (resCode == 3003) {
				// 个人信息已被重新注册,不能再恢复
				res.put("msg", "该人员信息已被重新注册,不能再恢复");
			}
		} else {
		}
	}

	/**
	 * @return the getMPIHandler
	 */
	@Override
	public IMPIRequestHandler getGetMPIHandler() {
		// The get and parent-get accessor pairs override MPIAbstractService; the remaining
		// accessors are plain setters and getters used to inject the handlers.
		return getMPIHandler;
	}

	/**
	 * @param getMpiHandler
	 *            the getMPIHandler to set
	 */
	@Override
	public void setGetMPIHandler(IMPIRequestHandler getMpiHandler) {
		this.getMPIHandler = getMpiHandler;
	}

	/**
	 * @return the getParentMPIHandler
	 */
	@Override
	public IMPIRequestHandler getGetParentMPIHandler() {
		return getParentMPIHandler;
	}

	/**
	 * @param getParentMPIHandler
	 *            the getParentMPIHandler to set
	 */
	@Override
	public void setGetParentMPIHandler(IMPIRequestHandler getParentMPIHandler) {
		this.getParentMPIHandler = getParentMPIHandler;
	}

	/**
	 * @return the writeOffMPIHandler
	 */
	public IMPIRequestHandler getWriteOffMPIHandler() {
		return writeOffMPIHandler;
	}

	/**
	 * @param writeOffMPIHandler
	 *            the writeOffMPIHandler to set
	 */
	public void setWriteOffMPIHandler(IMPIRequestHandler writeOffMPIHandler) {
		this.writeOffMPIHandler = writeOffMPIHandler;
	}

	/**
	 * @return the recoverMPIHandler
	 */
	public IMPIRequestHandler getRecoverMPIHandler() {
		return recoverMPIHandler;
	}

	/**
	 * @param recoverMPIHandler
	 *            the recoverMPIHandler to set
	 */
	public void setRecoverMPIHandler(IMPIRequestHandler recoverMPIHandler) {
		this.recoverMPIHandler = recoverMPIHandler;
	}

	/**
	 * @return the mergeMPIHandler
	 */
	public IMPIRequestHandler getMergeMPIHandler() {
		return mergeMPIHandler;
	}

	/**
	 * @param mergeMPIHandler
	 *            the mergeMPIHandler to set
	 */
	public void setMergeMPIHandler(IMPIRequestHandler mergeMPIHandler) {
		this.mergeMPIHandler = mergeMPIHandler;
	}

	/**
	 * @param getMPICardHandler
	 *            the getMPICardHandler to set
	 */
	public void setGetMPICardHandler(IMPIRequestHandler getMPICardHandler) {
		this.getMPICardHandler = getMPICardHandler;
	}

	/**
	 * @return the getMPICardHandler
	 */
	public IMPIRequestHandler getGetMPICardHandler() {
		return getMPICardHandler;
	}

	/**
	 * @param submitMPIHandler
	 *            the submitMPIHandler to set
	 */
	public void setSubmitMPIHandler(IMPIRequestHandler submitMPIHandler) {
		this.submitMPIHandler = submitMPIHandler;
	}

	/**
	 * @return the submitMPIHandler
	 */
	public IMPIRequestHandler getSubmitMPIHandler() {
		return submitMPIHandler;
	}

	/**
	 * @param updateMPIHandler
	 *            the updateMPIHandler to set
	 */
	public void setUpdateMPIHandler(IMPIRequestHandler updateMPIHandler) {
		this.updateMPIHandler = updateMPIHandler;
	}

	/**
	 * @return the updateMPIHandler
	 */
	public IMPIRequestHandler getUpdateMPIHandler() {
		return updateMPIHandler;
	}

	/**
	 * @param solrListener
	 *            the solrListener to set
	 */
	public void setSolrListener(SolrCommitSchedule solrListener) {
		this.solrListener = solrListener;
	}

	/**
	 * @return the solrListener
	 */
	public SolrCommitSchedule getSolrListener() {
		return solrListener;
	}

}
