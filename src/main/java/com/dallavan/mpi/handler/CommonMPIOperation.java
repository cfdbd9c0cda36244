/*
 * Stores and updates patient master records in this node's model and keeps them in step with
 * parent and child nodes of a hierarchy. A new patient is saved directly, with a sync row for
 * other nodes. A matched patient is logged first, then gets new child rows and a merged main row.
 * Lookups try the model's oneMatch before falling back to Solr core "core1". Records received from
 * other nodes are re-keyed to local ids before they are saved. The HierarchyHolder singleton and
 * AppDomainContext.getName(), used as this node's source id, decide which upload and send signs
 * are set.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.core.HierarchyHolder;
import com.dallavan.mpi.core.MPIException;
import com.dallavan.mpi.dic.MultiFields;
import com.dallavan.mpi.id.IDFactory;
import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.model.ModelDataOperationException;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.QueryParamBuild;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;
import com.dallavan.mpi.thread.ChangeLogThread;
import com.dallavan.mpi.util.MPIUtil;

import ctd.controller.exception.ControllerException;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryItem;
import ctd.schema.Schema;
import ctd.schema.SchemaController;
import ctd.schema.SchemaItem;
import ctd.spring.AppDomainContext;
import ctd.util.JSONUtils;
import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wl.zs.utils.StringUtils;

/**
 * Holds only static helpers and no fields; every method works on maps and the model passed in by
 * the caller, and most of them change those maps in place.
 */
public class CommonMPIOperation {
	/** 
	* @Title: submitMPI
	* @Description: 患者信息录入
	* @param person 录入的患者信息
	* @param oldMpiData 匹配到已存在的患者信息
	* @param model 操作的mpi模型
	* @param client 客户端
	* @return void  
	*/ 
	public static void submitMPI(Map<String, Object> person, Map<String, Object> oldMpiData,
			MPIBaseModel model, String client) throws RequestHandleException {
		// A null oldMpiData means no existing patient matched, so person is inserted as a new
		// record; otherwise it is merged into the matched record.
		if(oldMpiData == null){ //新增患者信息
			try {
				//更新数据日志
				String updateData = JSONUtils.writeValueAsString(person);
				// updateData is serialized before saveMPIInfo runs, so it reflects the map as
				// submitted, while mpiId below is read from person after the save.
				model.saveMPIInfo(person);
				//开启层级分布式
				HierarchyHolder hh = HierarchyHolder.instance();
				// The sync row is written only when this node has a parent or a child in the
				// hierarchy; a standalone node saves the patient and stops here.
				if(hh.hasParentNode() || hh.hasChildNode()){
					Map<String, Object> tempData = new HashMap<String, Object>();
					tempData.put("mpiId", person.get("mpiId"));
					//设置下级分中心上传和发送标记
					setUploadOrSendSign(tempData, person, model);
					// The sync row carries the full JSON of the submitted person, not only the
					// changed fields.
					tempData.put("updateData", updateData);
					tempData.put("tableName", "mpi.schema.MPI_DemographicInfo");
					tempData.put("opSign", "0"); //插入操作代码
					if(person.get("sourceId") != null)
						tempData.put("sourceId", person.get("sourceId"));
					
					// The sync row goes to the MPI_OtherTempInfo schema, with tableName naming the
					// demographic schema the change belongs to.
					model.saveSchemaData(tempData, "mpi.schema.MPI_OtherTempInfo");
				}
			} catch (Exception e) {
				// Any failure in this branch, including JSON serialization, is reported to the
				// caller as code 7000.
				throw new RequestHandleException(7000,	"Submit request failed.", e);
			}
		}else{ //更新已存在的患者信息
			try {
				//开启操作日志线程
				// It is awaited, so the log holds the record as it was before the merge below
				// changes it and its rows.
				Thread changeLog = new Thread(new ChangeLogThread(oldMpiData, (String)person.get("operate"), client));
				changeLog.start();
				changeLog.join();
				// An exception thrown inside the logging thread's run does not reach this join, so
				// the update still runs when logging fails; only a failure of the update itself,
				// or an interrupted join, becomes code 7000.
				submitToUpdate(person, oldMpiData, model);
			} catch (Exception e) {
				throw new RequestHandleException(7000,
						"Submit request failed.", e);
			}
		}
	}

	/** 
	* @Title: submitToUpdate
	* @Description: 已存在患者信息的更新操作
	* @param person 录入的患者信息
	* @param oldData 匹配到已存在的患者信息
	* @param model mpi模型
	* @return void  
	*/ 
	@SuppressWarnings("unchecked")
	public static void submitToUpdate(Map<String, Object> person,
			Map<String, Object> oldData, MPIBaseModel model) throws Exception {
		// The matched record's mpiId overrides any mpiId in the submitted person, so every child
		// row and the merged main row are keyed to the existing patient.
		String mpiId = (String) oldData.get("mpiId");
		person.put("mpiId", mpiId);
		//处理多值字段
		for (String fieldName : MultiFields.multiFieldsList) {
			// Each multi-valued field is read as a list of row maps here; a missing or empty list
			// leaves that child table untouched.
			List<Map<String, Object>> values = (List<Map<String, Object>>) person.get(fieldName);
			if(values != null && values.size() > 0){
				String schemaName = MultiFields.multiFieldsTable.get(fieldName);
				for (Map<String,Object> data : values) {
					// A row counts as already stored when a row with this mpiId and the
					// identifying fields from getQueryField exists; only new rows are saved, and
					// stored rows are never updated or removed here.
					Map<String, Object> queryField = getQueryField(fieldName, data);
					queryField.put("mpiId", mpiId);
					List<Map<String, Object>> oldlist = model.getDataByField(queryField, schemaName);
					if(oldlist.size() == 0){
						data.put("mpiId", mpiId);
						// Creator and updater details are taken from person and put on the new row
						// before it is saved.
						model.getCeateUserInfo(data, person);
						model.getUpdateUserInfo(data, person);
						// cards and localInfos use their own save methods; every other multi-field
						// goes through saveSchemaData with the schema mapped in multiFieldsTable.
						if(fieldName.equals("cards")){
							model.saveMPICard(data);
						}else if(fieldName.equals("localInfos")){
							model.saveMPILocalInfo(data);
						}else{
							model.saveSchemaData(data, schemaName);
						}
					}
				}
			}
		} //mpi主表更新
		// getSubmitParam picks the main-table fields from person; setMpiStringToList then splits
		// each multi-field value's string form on commas so that mergeMpiData can union it with
		// the old record's lists.
		Map<String, Object> newData = CommonMPIOperation.setMpiStringToList(
				QueryParamBuild.getSubmitParam(person));
		// mergeMpiData writes into oldData itself, so the caller's oldMpiData map is changed as
		// well; setMpiListToString then joins the lists back into comma strings for storage.
		Map<String, Object> saveData = CommonMPIOperation.setMpiListToString(
				CommonMPIOperation.mergeMpiData(newData, oldData));
		//设置上传标记和发送标记 
		CommonMPIOperation.setUploadOrSendSign(person, person, model);
		//更新源mpi更新内容
		model.saveOtherTempInfo(person, "mpi.schema.MPI_DemographicInfo", "0");
		// Upload and send signs are set on person itself, and the sync row is written from person,
		// before the main row is saved from the merged map.
		model.saveMPIBase(saveData);
		// versionNumber is read from saveData after saveMPIBase, so it is whatever value the save
		// leaves in that map.
		person.put("versionNumber", saveData.get("versionNumber"));
	}

	//多值字段查询字段
	private static Map<String, Object> getQueryField(String multiField,
			Map<String, Object> data) {
		// Picks the two fields that identify a child row for each multi-field name. contacts are
		// matched on the contact's certificate type and number. An unknown name yields an empty
		// map, so the caller's query then holds mpiId alone.
		Map<String, Object> map = new HashMap<String, Object>();
		if(multiField.equals("cards")){
			map.put("cardTypeCode", data.get("cardTypeCode"));
			map.put("cardNo", data.get("cardNo"));
		}else if(multiField.equals("certificates")){
			map.put("certificateTypeCode", data.get("certificateTypeCode"));
			map.put("certificateNo", data.get("certificateNo"));
		}else if(multiField.equals("contacts")){
			map.put("certificateTypeCode", data.get("certificateTypeCode"));
			map.put("certificateNo", data.get("certificateNo"));
		}else if(multiField.equals("addresses")){
			map.put("addressTypeCode", data.get("addressTypeCode"));
			map.put("address", data.get("address"));
		}else if(multiField.equals("contactWays")){
			map.put("contactTypeCode", data.get("contactTypeCode"));
			map.put("contactNo", data.get("contactNo"));
		}else if(multiField.equals("localInfos")){
			map.put("sourceId", data.get("sourceId"));
			map.put("localId", data.get("localId"));
		}
		return map;
	}
	
	/** 
	* @Title: checkMPIExist
	* @Description: 使用MPIID检查mpi是否存在,存在返回mpi数据
	* @param mpiId 
	* @return Map<String, Object>  存在返回mpi数据
	*/ 
	public static Map<String, Object> checkMPIExist(String mpiId, IHandlerContext ctx,
			MPISolrOperation solrOperater, MPIBaseModel model) throws RequestHandleException {
		// The lookup goes through getMPIInfo with the context's match weight; a lookup error
		// becomes code 6000 and an empty result becomes code 3001.
		MPIRequest qp = new MPIRequest();
		qp.addQueryArg("mpiId", mpiId);
		qp.setWeight(ctx.getWeight());
		List<Map<String, Object>> list = null;
		try{
			list = CommonMPIOperation.getMPIInfo(solrOperater, qp, model);
		} catch (Exception e) {
			throw new RequestHandleException(6000,"Get mpi failed.", e);
		}
		
		if(list.size() == 0)
			throw new RequestHandleException(3001,"MPI not found.");
		
		// When several records come back, the first is returned.
		return list.get(0);
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> updateMpiInfoIndex(
			Map<String, Object> person, Map<String, Object> mpiData,
			Context ctx, boolean updateAll) throws RequestHandleException {
		try {
			// A new model is built from ctx on every call.
			MPIBaseModel model = new MPIBaseModel(ctx);

			String mpiId = (String) mpiData.get("mpiId");

			// 查询卡信息
			if (person.get("cards") != null || updateAll) {
				// Child rows are reloaded from storage for each of cards, certificates, contacts
				// and localInfos that person submitted, or for all four when updateAll is set.
				// normalizeSubmitParams folds each list into mpiData. addresses and contactWays
				// are not reloaded here.
				List<Map<String, Object>> cardsList = model
						.getSchemaDataByMPIID(mpiId, "mpi.schema.MPI_Card");
				QueryParamBuild.normalizeSubmitParams("cards", cardsList,
						mpiData);
			}

			// 查询证件信息
			if (person.get("certificates") != null || updateAll) {
				List<Map<String, Object>> certificateList = model
						.getMPICertificate(mpiId);
				QueryParamBuild.normalizeSubmitParams("certificates",
						certificateList, mpiData);
			}

			// 查询联系人信息
			if (person.get("contacts") != null || updateAll) {
				List<Map<String, Object>> contactList = model
						.getMPIContact(mpiId);
				QueryParamBuild.normalizeSubmitParams("contacts", contactList,
						mpiData);
			}
			// 查询本地关联信息
			if (person.get("localInfos") != null || updateAll) {
				List<Map<String, Object>> localInfoList = model
						.getMPILocalInfo(mpiId);
				QueryParamBuild.normalizeSubmitParams("localInfos",
						localInfoList, mpiData);
			}
			// mpiData is changed in place and also returned.
			return mpiData;
		} catch (Exception e) {
			throw new RequestHandleException(7000, "Update Index failed.", e);
		}
	}

	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> getMPIInfo(MPISolrOperation solrOperater,
			MPIRequest request, MPIBaseModel model) throws RequestHandleException {
		List<Map<String, Object>> res = new ArrayList<Map<String, Object>>();
		// The model's oneMatch is tried first; a record it finds has its multi-fields split into
		// lists and is the only result.
		Map<String, Object> mpiData = model.oneMatch(request.getQueryArgs(), request.getWeight());
		if(mpiData != null){
			Map<String, Object> map = setMpiStringToList(mpiData);
			res.add(map);
		}else{
			try {
				List<Map<String, Object>> list;
				// Solr is queried only when the model finds nothing: strict requests use
				// TwiceMatch and all others use matchNoStrict, both on core1.
				if (request.isStrict()) {
					list = solrOperater.TwiceMatch(request, "core1");
				} else {
					list = solrOperater.matchNoStrict(request,"core1");
				}
				if (list.size() > 0)
					res.addAll(list);
			} catch (MPIException e) {
				throw new RequestHandleException(4500,
						"Get MPI ID failed.", e);
			}
		}
		// An empty list means neither the model nor Solr matched.
		return res;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> mergeMpiData(Map<String, Object> newData,
			Map<String, Object> oldData) {
		// Scalar values from newData overwrite oldData. Lists are unioned: the old order is kept
		// and new items are appended only if absent. For example, old [a, b] and new [b, c] give
		// [a, b, c]. An empty new list leaves the old value as it is.
		for (String key : newData.keySet()) {
			Object value = newData.get(key);
			if (value instanceof List) {
				List<String> newl = (List<String>) value;
				if (newl.size() > 0) {
					// oldl is changed in place, so it must be a mutable list of strings, such as
					// one built by setMpiStringToList.
					List<String> oldl = (List<String>) oldData.get(key);
					if (oldl == null || oldl.size() == 0)
						oldData.put(key, newl);
					else {
						for (String sub : newl) {
							if (!oldl.contains(sub)) {
								oldl.add(sub);
							}
						}
						oldData.put(key, oldl);
					}
				}
			} else {
				oldData.put(key, value);
			}
		}
		return oldData;
	}

	/**
	 * Returns a new map and drops keys whose value is null. A multi-field value is split on
	 * commas, so "a,b" becomes [a, b], a value without commas becomes a one-item list, and an
	 * empty string becomes a list holding one empty string.
	 */
	public static Map<String, Object> setMpiStringToList(
			Map<String, Object> data) {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> it = data.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			Object value = data.get(key);
			if (value == null)
				continue;
			if (MultiFields.multiFieldsList.contains(key)) {
				String[] vs = value.toString().split(",");
				List<String> l = new ArrayList<String>();
				for (String v : vs)
					l.add(v);
				map.put(key, l);
			} else {
				map.put(key, value);
			}
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> setMpiListToString(
			Map<String, Object> data) {
		// Inverse of setMpiStringToList. Each item is prefixed with a comma and the leading comma
		// is cut, so [a, b] becomes "a,b". An empty list produces no key at all, and a non-list
		// value under a multi-field key fails the cast.
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> it = data.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			Object value = data.get(key);
			if (value == null)
				continue;
			if (MultiFields.multiFieldsList.contains(key)) {
				List<String> l = (List<String>) value;
				StringBuilder joined = new StringBuilder();
				for (String v : l) {
					joined.append(",").append(v);
				}
				if (joined.length() > 0)
					map.put(key, joined.substring(1));
			} else {
				map.put(key, value);
			}
		}
		return map;
	}

	/**
	 * Makes the flat default fields of a submitted body agree with its typed lists, changing body
	 * in place. Each section looks only for the first entry whose type equals the configured
	 * default code for that field.
	 */
	public static void initSubmitMpi(Map<String, Object> body) {
		
		// 卡信息处理
		String cardNo = (String) body.get("cardNo");
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> cards = (List<Map<String, Object>>) body.get("cards");
		
		// Cards are kept in step both ways. A default-type card fills a blank cardNo. A cardNo
		// with no default-type card is appended as a new card. Unlike the sections below, the
		// matching card stays in the list.
		if (!StringUtils.isEmpty(cardNo) || cards != null) {
			String cardCode = MPIUtil.getDefaultTypeCode("cardNo");
			if (cards == null) {
				cards = new ArrayList<Map<String, Object>>();
			}
			// none stays true until a card of the default type is found.
			boolean none = true;
			for (int i=0;i< cards.size();i++) {
				Map<String, Object> card = cards.get(i);
				if (cardCode.equals(card.get("cardTypeCode"))) {
					String listCardNo = (String)card.get("cardNo");
					if (StringUtils.isEmpty(cardNo))
						body.put("cardNo", listCardNo);
					none = false;
					break;
				}
			}
			// When cardNo is blank and no default card exists, nothing is added.
			if (none && !StringUtils.isEmpty(cardNo)) {
				Map<String, Object> card = new HashMap<String, Object>();
				card.put("cardTypeCode", cardCode);
				card.put("cardNo", cardNo);
				cards.add(card);
				// The list is put back into body because it may have been created fresh just
				// above.
				body.put("cards", cards);
			}
		}

		// 地址处理
		if (StringUtils.isEmpty((String) body.get("address"))) {
			
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> addresses = (List<Map<String, Object>>) body.get("addresses");
			
			// This runs only when the flat address is blank. The first default-type address
			// supplies address and postalCode and is taken out of the list.
			if (addresses != null && addresses.size() > 0) {
				String defaultCode = MPIUtil.getDefaultTypeCode("address");
				Iterator<Map<String, Object>> it = addresses.iterator();
				while (it.hasNext()) {
					Map<String, Object> address = it.next();
					if (defaultCode.equals(address.get("addressTypeCode"))) {
						body.put("address", address.get("address"));
						if (address.get("postalCode") != null)
							body.put("postalCode", address.get("postalCode"));
						// 地址从数组中移除
						it.remove();
						break;
					}
				}
				// An emptied list is removed from body, so no empty addresses array remains.
				if (addresses.size() == 0) {
					body.remove("addresses");
				}
			}
		}

		// 证件处理
		
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> certificates = (List<Map<String, Object>>) body.get("certificates");
		
		// This runs even when idCard is already set. The first default-type certificate is always
		// taken out of the list, but it fills idCard only when idCard is blank.
		if (certificates != null) {
			String defaultCode = MPIUtil.getDefaultTypeCode("idCard");
			Iterator<Map<String, Object>> it = certificates.iterator();
			while (it.hasNext()) {
				Map<String, Object> certificate = it.next();
				if (defaultCode.equals(certificate.get("certificateTypeCode"))) {
					if (StringUtils.isEmpty((String) body.get("idCard"))) {
						body.put("idCard", certificate.get("certificateNo"));
					}
					// 证件从数组中移除
					it.remove();
					break;
				}
			}
			if (certificates.size() == 0) {
				body.remove("certificates");
			}
		}

		// 联系方式处理
		if (StringUtils.isEmpty((String) body.get("contactNo"))) {
			
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> contactWays = (List<Map<String, Object>>) body.get("contactWays");
			
			// Same pattern as addresses: the first default-type contact way fills a blank
			// contactNo and is taken out of the list, and an emptied list is removed.
			if (contactWays != null) {
				String defaultCode = MPIUtil.getDefaultTypeCode("contactNo");
				Iterator<Map<String, Object>> it = contactWays.iterator();
				while (it.hasNext()) {
					Map<String, Object> contactWay = it.next();
					if (defaultCode.equals(contactWay.get("contactTypeCode"))) {
						body.put("contactNo", contactWay.get("contactNo"));
						// 联系方式从数组中移除
						it.remove();
						break;
					}
				}
				if (contactWays.size() == 0) {
					body.remove("contactWays");
				}
			}
		}

		// 联系人处理
		if (StringUtils.isEmpty((String) body.get("contactName"))) {
			
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> contacts = (List<Map<String, Object>>) body.get("contacts");
			
			if (contacts != null) {
				// Contacts are matched on the idCard default certificate type. The match supplies
				// contactIdCard, contactName and, when present, contactPhone, then is removed from
				// the list.
				String defaultCode = MPIUtil.getDefaultTypeCode("idCard");
				Iterator<Map<String, Object>> it = contacts.iterator();
				while (it.hasNext()) {
					Map<String, Object> contact = it.next();
					if (defaultCode.equals(contact.get("certificateTypeCode"))) {
						body.put("contactIdCard", contact.get("certificateNo"));
						body.put("contactName", contact.get("contactName"));
						if (contact.get("contactNo") != null)
							body.put("contactPhone",
									contact.get("contactNo"));
						it.remove();
						break;
					}
				}
				if (contacts.size() == 0) {
					body.remove("contacts");
				}
			}
		}
	}
	
	/**
	 * 保存层级分布账户的数据
	 * @param list
	 * @throws RequestHandleException 
	 */
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> saveHierarchyData(List<Map<String, Object>> list, 
			MPIBaseModel model, HierarchyHolder hh) throws RequestHandleException{
		try {
			// Each record received from another node is stored under a newly generated mpiId. Its
			// child rows are re-keyed and saved, then the main row, then a link row from the
			// sender's old mpiId to the new one, and finally the photo.
			for (Map<String, Object> body : list) {
				//源mpiId处理
				String oldMpiId = (String) body.get("mpiId");
				//生成新的mpiId
				String newMpiId = IDFactory.getInstance().getId();
				body.put("mpiId", newMpiId);
				//新分配的mpiId要更新到子表mpiId字段
				if(body.get("cards") != null && !body.get("cards").equals("")){
					List<Map<String, Object>> cards = (List<Map<String, Object>>)body.get("cards");
					for (Map<String, Object> card : cards) {
						//更新关联mpiId字段
						card.put("mpiId", newMpiId);
						//去除原数据上传标志
						card.remove("updateSign");
						//保存子表数据
						model.saveMPICard(card);
					}
				}
				if(body.get("addresses") != null && !body.get("addresses").equals("")){
					List<Map<String, Object>> addresses = (List<Map<String, Object>>)body.get("addresses");
					for (Map<String, Object> address : addresses) {
						//更新关联mpiId字段
						address.put("mpiId", newMpiId);
						//保存子表数据
						model.saveMPIAddress(address);
					}
				}
				if(body.get("certificates") != null && !body.get("certificates").equals("")){
					List<Map<String, Object>> certificates = (List<Map<String, Object>>)body.get("certificates");
					for (Map<String, Object> certificate : certificates) {
						//更新关联mpiId字段
						certificate.put("mpiId", newMpiId);
						//去除原数据上传标志
						certificate.remove("updateSign");
						//保存子表数据
						model.saveMPICertificate(certificate);
					}
				}
				if(body.get("contacts") != null && !body.get("contacts").equals("")){
					List<Map<String, Object>> contacts = (List<Map<String, Object>>)body.get("contacts");
					for (Map<String, Object> contact : contacts) {
						//更新关联mpiId字段
						contact.put("mpiId", newMpiId);
						//保存子表数据
						model.saveMPIContact(contact);
					}
				}
				if(body.get("contactWays") != null && !body.get("contactWays").equals("")){
					List<Map<String, Object>> contactWays = (List<Map<String, Object>>)body.get("contactWays");
					for (Map<String, Object> contactWay : contactWays) {
						//更新关联mpiId字段
						contactWay.put("mpiId", newMpiId);
						//保存子表数据
						model.saveMPIContactWay(contactWay);
					}
				}
				//主表保存
				Map<String, Object> saveData = QueryParamBuild.getSubmitParam(body);
				//去除原数据上传标志
				saveData.put("updateSign", "0");
				// uploadData is the JSON of saveData taken after updateSign is set, so it includes
				// that sign but not uploadData itself.
				saveData.put("uploadData", JSONUtils.writeValueAsString(saveData));
				model.saveMPIBase(saveData);
				//保存本地关联
				Map<String, Object> localInfo = new HashMap<String, Object>();
				localInfo.put("mpiId", oldMpiId);
				// The link row records this node's name as sourceId and the new mpiId as localId
				// under the old mpiId, and is written through saveOtherTempInfo with op sign 0.
				localInfo.put("sourceId", AppDomainContext.getName());
				localInfo.put("localId", newMpiId);
				localInfo.put("createTime", new Date());
				localInfo.put("updateSign", "2");
				localInfo.put("sourceType", "1");
				model.saveOtherTempInfo(localInfo, "mpi.schema.MPI_LocalInfo", "0");
				
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("mpiId", oldMpiId);
				// The photo is looked up on the hierarchy provider by the old mpiId; when one is
				// found it is saved under the new mpiId.
				Map<String, Object> photo = hh.getProvider().getPhotos(data);
				if(photo != null){
					photo.put("mpiId", newMpiId);
					photo.put("updateSign", "0");
					model.saveMpiPhoto(photo);
				}
			}
			// The bodies are returned with mpiId and all child rows already rewritten to the new
			// ids.
			return list;
		} catch (Exception e) {
			throw new RequestHandleException(7000, "save hierarchy mpi info failed.", e);
		}
	}
	
	/**
	 * 更新层级分布账户的数据
	 * @param data
	 * @throws RequestHandleException 
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> updateHierarchyData(Map<String, Object> data, String id, 
			MPIBaseModel model, HierarchyHolder hh) throws RequestHandleException{
		// Works like saveHierarchyData for one record, but keys it to the given id. Each child
		// table present in data is first cleared of all rows for id, so the submitted list
		// replaces them, while tables absent from data keep their stored rows. No link row is
		// written here.
		try {
			//源mpiId处理
			String oldMpiId = (String) data.get("mpiId");
			//修改mpiId
			data.put("mpiId", id);
			//更新mpiId到各子表
			if(data.get("cards") != null && !data.get("cards").equals("")){
				List<Map<String, Object>> cards = (List<Map<String, Object>>)data.get("cards");
				//清除原有数据
				model.removeByFieldValue("mpi.schema.MPI_Card", "mpiId", id);
				for (Map<String, Object> card : cards) {
					//更新关联mpiId字段
					card.put("mpiId", id);
					//去除原数据上传标志
					card.remove("updateSign");
					//保存子表数据
					model.saveMPICard(card);
				}
			}
			if(data.get("addresses") != null && !data.get("addresses").equals("")){
				List<Map<String, Object>> addresses = (List<Map<String, Object>>)data.get("addresses");
				//清除原有数据
				model.removeByFieldValue("mpi.schema.MPI_Address", "mpiId", id);
				for (Map<String, Object> address : addresses) {
					//更新关联mpiId字段
					address.put("mpiId", id);
					//保存子表数据
					model.saveMPIAddress(address);
				}
			}
			if(data.get("certificates") != null && !data.get("certificates").equals("")){
				List<Map<String, Object>> certificates = (List<Map<String, Object>>)data.get("certificates");
				//清除原有数据
				model.removeByFieldValue("mpi.schema.MPI_Certificate", "mpiId", id);
				for (Map<String, Object> certificate : certificates) {
					//更新关联mpiId字段
					certificate.put("mpiId", id);
					//去除原数据上传标志
					certificate.remove("updateSign");
					//保存子表数据
					model.saveMPICertificate(certificate);
				}
			}
			if(data.get("contacts") != null && !data.get("contacts").equals("")){
				List<Map<String, Object>> contacts = (List<Map<String, Object>>)data.get("contacts");
				//清除原有数据
				model.removeByFieldValue("mpi.schema.MPI_Contact", "mpiId", id);
				for (Map<String, Object> contact : contacts) {
					//更新关联mpiId字段
					contact.put("mpiId", id);
					//保存子表数据
					model.saveMPIContact(contact);
				}
			}
			if(data.get("contactWays") != null && !data.get("contactWays").equals("")){
				List<Map<String, Object>> contactWays = (List<Map<String, Object>>)data.get("contactWays");
				//清除原有数据
				model.removeByFieldValue("mpi.schema.MPI_ContactWay", "mpiId", id);
				for (Map<String, Object> contactWay : contactWays) {
					//更新关联mpiId字段
					contactWay.put("mpiId", id);
					//保存子表数据
					model.saveMPIContactWay(contactWay);
				}
			}
			Map<String, Object> saveData = QueryParamBuild.getSubmitParam(data);
			//去除原数据上传标志
			saveData.put("updateSign", "0");
			saveData.put("uploadData", JSONUtils.writeValueAsString(saveData));
			//主表保存
			model.saveMPIBase(saveData);
			//取照片
			Map<String, Object> d = new HashMap<String, Object>();
			d.put("mpiId", oldMpiId);
			Map<String, Object> photo = hh.getProvider().getPhotos(d);
			if(photo != null){
				photo.put("mpiId", id);
				photo.put("updateSign", "0");
				model.saveMpiPhoto(photo);
			}
			// data is returned with mpiId and its child rows rewritten to id.
			return data;
		} catch (Exception e) {
			throw new RequestHandleException(7000, "update hierarchy mpi info failed.", e);
		}
	}

	public static void setDefalutLocal(String mpiId, MPIRequest request) {
		// Appends "<node name>_<mpiId>" to the request's localInfos, creating the list when
		// absent; for node "n1" and mpiId "42" the entry is "n1_42". The existing list is changed
		// in place and duplicates are not checked.
		Map<String, Object> queryArgs = request.getQueryArgs();
		@SuppressWarnings("unchecked")
		List<String> locals = (List<String>)queryArgs.get("localInfos");
		if(locals == null)
			locals = new ArrayList<String>();
		
		String sourceId = AppDomainContext.getName();
		locals.add(sourceId + "_" + mpiId);
		queryArgs.put("localInfos", locals);
		request.setQueryArgs(queryArgs);
	}
	
	/**
	 * 验证字典
	 * @param data
	 * @throws RequestHandleException
	 */
	@SuppressWarnings("unchecked")
	public static void validateDic(List<Map<String, Object>> data, String schemaName) 
			throws RequestHandleException {
		// A schema lookup failure is rethrown with the controller's code and message.
		Schema s = null;
		try {
			s = SchemaController.instance().get(schemaName);
		} catch (ControllerException e) {
			throw new RequestHandleException(e.getCode(), e.getMessage());
		}
		// Every schema item that references a dictionary is checked on every row. Blank or missing
		// codes pass, and a code that is not a key of the dictionary's items raises an error
		// naming the field and the code. lastModifyUnit and lastModifyUser are skipped, and a
		// non-string value fails the cast.
		for(Map<String, Object> m : data){
			for(SchemaItem it : s.getItems()){
				if ("lastModifyUnit".equals(it.getId())
						|| "lastModifyUser".equals(it.getId())) {
					continue;
				}
				Dictionary dic = it.getRefDic();
				if (dic != null) {
					String code = (String) m.get(it.getId());
					if (code != null && !StringUtils.isEmpty(code)) {
						Map<String, DictionaryItem> dicMap = dic
								.getItems();
						if (dicMap.get(code) == null)
							throw new RequestHandleException(
									"validate dictionary failed. "
											+ it.getId() + "[ "
											+ code + " ] not in dictionary");
					}
				}
			}
		}
	}
	
	/**
	 * 验证字典
	 * @param data
	 * @throws RequestHandleException
	 */
	@SuppressWarnings("unchecked")
	public static void validateDic(Map<String, Object> data, String schemaName) 
			throws RequestHandleException {
		// Single-map form of the list check above, with the same rules and the same skipped
		// fields.
		Schema s = null;
		try {
			s = SchemaController.instance().get(schemaName);
		} catch (ControllerException e) {
			throw new RequestHandleException(e.getCode(), e.getMessage());
		}
		for(SchemaItem it : s.getItems()){
			if ("lastModifyUnit".equals(it.getId())
					|| "lastModifyUser".equals(it.getId())) {
				continue;
			}
			Dictionary dic = it.getRefDic();
			if (dic != null) {
				String code = (String) data.get(it.getId());
				if (code != null && !StringUtils.isEmpty(code)) {
					Map<String, DictionaryItem> dicMap = dic
							.getItems();
					if (dicMap.get(code) == null)
						throw new RequestHandleException(
								"validate dictionary failed. "
										+ it.getId() + "[ "
										+ code + " ] not in dictionary");
				}
			}
		}
	}

	public static Map<String, Object> getOneMpiData(MPIRequest request,
			MPIBaseModel model, Map<String, Object> params, MPISolrOperation solrOperater) 
			throws RequestHandleException {
		// Returns one record or null. A model match is returned with its multi-fields split into
		// lists. Otherwise Solr core1 is asked through TwiceMatch for up to 10 rows, with the
		// caller's query operation and weight, and the first row is taken. Unlike getMPIInfo, the
		// strict flag is not consulted here.
		Map<String, Object> oldMpiData = model.oneMatch(params, request.getWeight());
		if(oldMpiData == null){
			MPIRequest qp = new MPIRequest();
			qp.setQueryArgs(params);
			qp.setQueryOperation(request.getQueryOperation());
			qp.setRows(10);
			//设置匹配类型
			qp.setWeight(request.getWeight());	
			try {
				@SuppressWarnings("unchecked")
				List<Map<String,Object>> list = solrOperater.TwiceMatch(qp, 
						"core1");
				if (list.size() > 0) {
					oldMpiData = list.get(0);
				}	
			} catch (MPIException e) {
				throw new RequestHandleException(6000,
						"Submit request failed.", e);
			}
		
		}else{
			oldMpiData = CommonMPIOperation.setMpiStringToList(oldMpiData);
		}
		return oldMpiData;
	}
	
	/** 
	* @Title: setUploadOrSendSign
	* @Description: 设置下级分中心的数据上传标志和数据下发标志
	* @return Map<String,Object>  
	*/ 
	@SuppressWarnings("unchecked")
	public static Map<String, Object> setUploadOrSendSign(Map<String, Object> tempData,
			Map<String, Object> person, MPIBaseModel mbm) throws RequestHandleException{
		HierarchyHolder hh = HierarchyHolder.instance();
		// uploadSign becomes "1" only on a node with a parent when person has no uploadSign yet;
		// in every other case it is "0".
		if(hh.hasParentNode() && person.get("uploadSign") == null){
			tempData.put("uploadSign", "1");
		}else{
			tempData.put("uploadSign", "0");
		}
		// sendSign is "0" unless this node has children and some local link has a sourceId other
		// than this node's name. For node "A", links from [A, B] give "1" and links from [A] give
		// "0".
		tempData.put("sendSign", "0");
		if(hh.hasChildNode()){
			//获取他的本地中心源列表
			List<Map<String, Object>> localInfoList = 
					(List<Map<String, Object>>) person.get("localInfos");
			// Links come from person's localInfos when present and are otherwise loaded by mpiId;
			// with neither, sendSign stays "0".
			if(localInfoList == null && person.get("mpiId") != null){
				String mpiId = (String) person.get("mpiId");
				try {
					localInfoList = mbm.getMPILocalInfo(mpiId);
				} catch (ModelDataOperationException e) {
					throw new RequestHandleException(e.getMessage(), e);
				}
			}
			//存在其他来源的本地关联时设置发送标志
			if(localInfoList != null && localInfoList.size() > 0){
				String sourceId = AppDomainContext.getName();
				for(Map<String, Object> local:localInfoList){
					String sId = (String) local.get("sourceId");
					if(sId != null && !sourceId.equals(sId)){
						tempData.put("sendSign", "1");
						break;
					}
				}
			}
		}
		// tempData is returned; in submitToUpdate it is person itself, so the signs land on the
		// person map.
		return tempData;
	}
	
}
