/*
 * Handles create, update, remove, load and paged listing of field-weight configuration records,
 * plus loading or updating the weight base value, for request and response maps. Each handler
 * builds its own MPIFieldWeightConfigUtil, which reads and writes the records and the XML document
 * they live in. Handlers report their outcome through "code", "msg" and "body" in the response
 * map, and throw ServiceException for data-layer failures. Before a record is written it is
 * validated against the others: a group's weight must be at least the sum of its member fields'
 * weights, and a single field's weight must not exceed any group that contains it.
 */
package com.dallavan.mpi.service;

import com.dallavan.mpi.id.IDFactory;
import com.dallavan.mpi.model.ModelDataOperationException;
import com.dallavan.mpi.util.MPIFieldWeightConfigUtil;
import com.dallavan.mpi.util.SchemaUtil;

import ctd.service.core.ServiceException;
import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPIFieldWeightService extends MPIAbstractService {

	Logger logger = LoggerFactory.getLogger(MPIFieldWeightService.class);

	@SuppressWarnings("unchecked")
	public void doMDatumn(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		// Only an "update" op passes "datumn" to the util; any other op sends an empty body, and
		// that same body map is returned in the response.
		Object op = req.get("op");
		MPIFieldWeightConfigUtil configUtil = new MPIFieldWeightConfigUtil();
		Map<String,Object> body=new HashMap<String,Object>();
		if("update".equals(op)){
			body.put("datumn",req.get("datumn"));
		}
		try {
			configUtil.mDatumn(op,body);
			res.put("body", body);
			res.put("code", 200);
			res.put("msg", "加载或更新权重基值成功");
		} catch (ModelDataOperationException e) {
			throw new ServiceException(e.getCode(),"加载或更新权重基值失败",e);
		}
	}

	@SuppressWarnings("unchecked")
	public void doRemove(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		Map<String, Object> body = (Map<String, Object>) req.get("body");
		Object pkey = body.get("pkey");
		// A null key and an empty string are both rejected with code 3008 before the util is
		// called.
		if (pkey != null && !"".equals(pkey)) {
			MPIFieldWeightConfigUtil fieldWeightConfigUtil = new MPIFieldWeightConfigUtil();
			try {
				fieldWeightConfigUtil.remove(pkey);
			} catch (ModelDataOperationException e) {
				logger.info(e.getMessage(),e);
				throw new ServiceException("删除权重配置记录失败",e);
			}
			res.put("code", 200);
			res.put("msg", "删除权重配置记录成功");
		} else {
			throw new ServiceException(3008,"主键值为空或者无效");
		}
	}

	@SuppressWarnings("unchecked")
	public void doSave(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		Map<String, Object> body = (Map<String, Object>) req.get("body");
		Object op = req.get("op");
		MPIFieldWeightConfigUtil weightConfigUtil = new MPIFieldWeightConfigUtil();
		// The new id is put into the body before createField runs, so the stored record and the
		// returned body carry the same id.
		if ("create".equals(req.get("op"))) {
			body.put("id", IDFactory.getInstance().getId());
			createField(body,weightConfigUtil,res);
		}

		// Ops other than "create" and "update" leave the response untouched.
		if ("update".equals(op)) {
			updateField(body, weightConfigUtil,res);
		}

	}
	
	@SuppressWarnings("unchecked")
	private void updateField(Map<String, Object> body,
			MPIFieldWeightConfigUtil weightConfigUtil,Map<String, Object> res) throws ServiceException {
		try {
		Document weightDoc = weightConfigUtil.getWeightDoc();
		Object id = body.get("id");
		@SuppressWarnings("unchecked")
		Element el = weightConfigUtil.loadNode(weightDoc, id);
		// A missing node is reported through the response with code 5506 rather than thrown.
		if(el==null){
			res.put("code", 5506);
			res.put("msg", "权重配置记录已经不存在或无效主键");
			return;
		}
		
		try {
		if (weightConfigUtil.isSingle(body)) {
			validateSingle(body);
			weightConfigUtil.updateSingle(weightDoc, el, body);
		} else {
			validateGroup(body);
			weightConfigUtil.updateGroup(weightDoc, el, body);
		}
		} catch (ServiceException e) {
			res.put("code", e.getCode());
			res.put("msg", e.getMessage());
			return;
		}
		res.put("body",body);
		} catch (ModelDataOperationException e) {
			throw new ServiceException(e.getCode(),e.getMessage(),e);
		}
		
	}

	@SuppressWarnings("unchecked")
	private void createField(Map<String, Object> body,
			MPIFieldWeightConfigUtil weightConfigUtil,Map<String, Object> res) throws ServiceException {
		// If checkExist throws, the method returns with code 6000 before this default matters;
		// otherwise the value is replaced by the check's result.
		boolean isExist=true;
		try {
			isExist = weightConfigUtil.checkExist(body);
		} catch (Exception e) {
			logger.info(e.getMessage(),e);
			res.put("code", 6000);
			res.put("msg", "验证权重配置记录是否存在失败");
			return;
		}
		
		// Duplicates are rejected with 3003 before any validation runs.
		if(isExist){
			res.put("code", 3003);
			res.put("msg", "存在相同权重配置记录");
			return;
		}
		
		try {
		try {
			
		if (weightConfigUtil.isSingle(body)) {
			validateSingle(body);
			weightConfigUtil.createSingle(body);
		} else {
			validateGroup(body);
			weightConfigUtil.createGroup(body);
		}
		
		} catch (ServiceException e) {
			res.put("code", e.getCode());
			res.put("msg", e.getMessage());
			return;
		}
		
		res.put("body",body);
		res.put("code", 200);
		res.put("msg", "创建权重配置成功");
		
		} catch (ModelDataOperationException e) {
			logger.info(e.getMessage(),e);
			throw new ServiceException(6000,"创建权重配置失败",e);
		}
		
		
	}

	@SuppressWarnings("unchecked")
	public void doLoad(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		// Without a "pkey" the reply is code 4000 and no exception is thrown.
		if(req.containsKey("pkey")&&req.get("pkey")!=null){
			Object pkey = req.get("pkey");
			MPIFieldWeightConfigUtil weightConfigUtil=new MPIFieldWeightConfigUtil();
			try {
				Map<String, Object> fieldMap = weightConfigUtil.loadWeight(pkey);
				// The record is passed through SchemaUtil with the MPI_WeightConfig schema before
				// it is returned as the body.
				res.put("body",SchemaUtil.setDictionaryMassageForForm(fieldMap, "mpi.schema.MPI_WeightConfig"));
				res.put("code", 200);
				res.put("msg", "加载权重配置记录成功");
				
			} catch (Exception e) {
				logger.info(e.getMessage(),e);
				throw new ServiceException("加载权重配置记录失败");
			} 
		}else{
			res.put("code", 4000);
			res.put("msg", "非法的请求，没有查询条件");
		}
		
	}

	public void doCndQuery(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		
		// Defaults are page 1 with 25 records; supplied values must be Integer or the cast fails.
		int pageNo=1;
		int pageSize=25;
		if(req.containsKey("pageNo")&&req.get("pageNo")!=null){
			pageNo = (Integer)req.get("pageNo");
		}
		
		if(req.containsKey("pageSize")&&req.get("pageSize")!=null){
			pageSize = (Integer)req.get("pageSize");
		}
		
		if(req.containsKey("cnd")){
			
		}
		
		MPIFieldWeightConfigUtil weightConfigUtil = new MPIFieldWeightConfigUtil();

		Map<String, Object> args=new HashMap<String,Object>();
		
		try {

		// The query arguments are empty, so the whole list is fetched and paged here in memory.
		List<Map<String,Object>> weightList = weightConfigUtil.queryWeight(args);
		
		weightList = SchemaUtil.setDictionaryMassageForList(weightList, "mpi.schema.MPI_WeightConfig");
		
		int size = weightList.size();
		// Page bounds are 0-based and end-exclusive: pageNo 2 with pageSize 25 gives 25 to 50, and
		// with 30 records the page is records 25 to 29; a page past the last one is empty.
		int beginI =Math.min((pageNo-1)*pageSize, size);
		int endI = pageNo*pageSize;

		res.put("pageNo", pageNo);
		res.put("pageSize",pageSize);
		res.put("totalCount",size);
		
		List<Map<String,Object>> paginationList = new ArrayList<Map<String,Object>>();
		// The end index is clamped to the list size, so a short last page does not overrun the
		// list.
		if(endI>size){
			paginationList = weightList.subList(beginI, size);
		}else{
			paginationList = weightList.subList(beginI, endI);
		}
		res.put("body", paginationList);
		res.put("code", 200);
		res.put("msg", "加载权重配置列表成功");
		
		} catch (Exception e) {
			logger.info(e.getMessage(),e);
			throw new ServiceException("加载权重配置列表失败",e);
		}
	}
	
	/**
	 * Sums the member fields' weights and rejects the group with 3002 if its own weight is lower.
	 * For example, members a at 1.5 and b unconfigured give a sum of 2.5; a group weight of 3
	 * passes and a weight of 2 is rejected.
	 */
	private void validateGroup(Map<String, Object> args) throws ServiceException {
		double weight = Double.parseDouble(args.get("weight")+"");
		double sumWeight = 0;
		// "F" holds the member field names separated by commas.
		String[] fields = (args.get("F") + "").split(",");
		Map<String, Object> qArgs = new HashMap<String, Object>();
		MPIFieldWeightConfigUtil weightConfigUtil = new MPIFieldWeightConfigUtil();
		for (int i = 0; i < fields.length; i++) {
			String fName = fields[i];
			qArgs.put("F", fName);
			qArgs.put("pinyin", "0");
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			try{
			 list = weightConfigUtil.queryWeight(qArgs);
			} catch (ModelDataOperationException e) {
				throw new ServiceException(e.getCode(),e.getMessage(),e);
			}
			
			// A member with no weight record counts as weight 1.
			if (list.size() == 0) {
				
				sumWeight += 1;
			}
			if (list.size() > 0) {
				// Only the first matching record's weight is used.
				Map<String, Object> map = list.get(0);
				sumWeight += Double.parseDouble(map.get("weight") + "");
			}
		}

		if (weight < sumWeight) {
			
			throw new ServiceException(3002,"无效权重组合 [组合内字段权重和（" + sumWeight
					+ "）大于当前权重（" + weight + "）]");
		}

	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void validateSingle(Map<String, Object> data) throws ServiceException {
		MPIFieldWeightConfigUtil weightConfigUtil = new MPIFieldWeightConfigUtil();
		if (!weightConfigUtil.isSingle(data)) {
			return;
		}
		double weight = Double.parseDouble(data.get("weight").toString());
		Element rootEl = weightConfigUtil.getWeightDoc().getRootElement();
		List<Element> groupEls = rootEl.selectNodes("fields");
		List<Map<String, Object>> groups = new ArrayList<Map<String, Object>>();
		for (Element el : groupEls) {
			Map<String, Object> fieldMap = new HashMap<String, Object>();
			fieldMap.put("id", el.attributeValue("id"));
			fieldMap.put("weight", el.attributeValue("weight"));
			fieldMap.put("pinyin", "0");
			List<Element> memberEls = el.selectNodes("field");
			StringBuffer memberNames = new StringBuffer("");
			for (Element fieldEl : memberEls) {
				memberNames.append(fieldEl.attributeValue("name")).append(",");
			}
			// The trailing comma is dropped; a group with no members gets no "F" entry.
			if (memberNames.length() > 0) {
				fieldMap.put("F", memberNames.subSequence(0, memberNames.length() - 1));
			}
			groups.add(fieldMap);
		}

		for (Map<String, Object> field : groups) {
			String name = (String) field.get("F");
			// The field must be one of the group's names, not merely a part of one.
			if (("," + name + ",").indexOf("," + data.get("F") + ",") > -1) {
				double groupWeight = Double.parseDouble(field.get("weight")
						.toString());
				if (groupWeight < weight) {
					throw new ServiceException(3002,"当前权重值大于存在改字段组合字段的权重值["
							+ groupWeight + "]");
				}
			}
		}
	}
	
	

}
