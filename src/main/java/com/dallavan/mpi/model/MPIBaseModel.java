/*
 * Reads and writes a person-index record and its child rows (cards, addresses, certificates,
 * contacts, contact ways and local system ids) through schema-driven SimpleDAO instances. It also
 * handles change logs, photos and a queue of changes for linked nodes. Each method builds its DAO
 * from a schema name and the Context given at construction, and most wrap failures in
 * ModelDataOperationException, usually with code 7000. A save goes first to the MPI_TempInfo queue
 * via saveMPIBase; saveMPIInfo then writes each child list, stamping creator or modifier fields
 * copied from the request body. Most readers drop rows with status "2", the value cardLayout
 * writes to cancel a card, and oneMatch builds HQL over MPI_TempInfo to return the newest queue
 * row that matches.
 */
package com.dallavan.mpi.model;

import com.dallavan.mpi.MPIEntryName;
import com.dallavan.mpi.core.HierarchyHolder;
import com.dallavan.mpi.core.IWeight;
import com.dallavan.mpi.dic.MultiFields;
import com.dallavan.mpi.id.IDFactory;
import com.dallavan.mpi.solr.QueryOperation;
import com.dallavan.mpi.solr.QueryParamBuild;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;
import com.dallavan.mpi.util.CndHelper;
import com.dallavan.mpi.util.MPIUtil;
import com.dallavan.mpi.util.SchemaUtil;

import ctd.dao.QueryResult;
import ctd.dao.SimpleDAO;
import ctd.dao.exception.DataAccessException;
import ctd.dao.exception.QueryDataAccessException;
import ctd.schema.Schema;
import ctd.schema.SchemaController;
import ctd.schema.SchemaItem;
import ctd.util.JSONUtils;
import ctd.util.context.Context;
import ctd.validator.ValidateException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;

import wl.zs.utils.DateUtils;
import wl.zs.utils.Hanzi2PinyinTool;

public class MPIBaseModel implements MPIEntryName {
	/**
	 * Context that every DAO here is built with; the HQL and SQL methods also take the Hibernate
	 * Session from it under the "$dbSession" key.
	 */
	protected Context ctx;
	protected static boolean first = true;
	public MPIBaseModel(Context ctx){
		this.ctx = ctx;
	}
	
	/**
	 * Gathers the six child collections of one person into a map keyed "cards", "addresses",
	 * "certificates", "contacts", "contactWays" and "localInfos". Each list comes from
	 * getMPICorrelationByMpiId, so cancelled rows and primary keys are left out, and the first
	 * failing lookup aborts the whole call.
	 */
	public Map<String,Object> getMPIOtherInfor(String mpiId) throws ModelDataOperationException{
		Map<String,Object> empiInfo = new HashMap<String, Object>();
		empiInfo.put("cards",getMPICorrelationByMpiId(mpiId, "mpi.schema.MPI_Card"));
		empiInfo.put("addresses",getMPICorrelationByMpiId(mpiId, "mpi.schema.MPI_Address"));
		empiInfo.put("certificates",getMPICorrelationByMpiId(mpiId, "mpi.schema.MPI_Certificate"));
		empiInfo.put("contacts",getMPICorrelationByMpiId(mpiId, "mpi.schema.MPI_Contact"));
		empiInfo.put("contactWays",getMPICorrelationByMpiId(mpiId, "mpi.schema.MPI_ContactWay"));
		empiInfo.put("localInfos",getMPICorrelationByMpiId(mpiId, "mpi.schema.MPI_LocalInfo"));
		return empiInfo;
	}
	public List<Map<String,Object>> getMPICorrelationByMpiId(String mpiId,String entryName) throws ModelDataOperationException{
		List<Map<String,Object>> datas = new ArrayList<Map<String,Object>>();
		List<Map<String,Object>> records = null;
		try{
			Schema sc = SchemaController.instance().get(entryName);
			SimpleDAO dao = new SimpleDAO(sc,ctx);
			Map<String,Object> qMap = new HashMap<String,Object>();
			qMap.put("mpiId", mpiId);
			// A null result from getDataFormToList ends the method with the empty list rather than
			// an error.
			records  = SchemaUtil.getDataFormToList((dao.find(qMap)), entryName);
			if(records==null)
				return datas;
			for(Map<String,Object> record:records){
				// Rows with status "2" are cancelled and are dropped, so only live entries are
				// returned.
				if(record.get("status")!=null && record.get("status").equals("2")){
					continue;
				}
				// The primary key is removed before the simple-value conversion, so the rows
				// returned carry no key to update by.
				record.remove(sc.getKey());
				datas.add(SchemaUtil.getSimpleValue(sc,record));
			}
		}catch(Exception e){
			// Any failure, including the schema lookup, is reported with code 7000 and the schema
			// name in the message.
			throw new ModelDataOperationException(7000,"查询mpi["+entryName+"]信息失败",e);
		}
		return datas;
	}
	
	/**
	 * Loads the demographic row by its mpiId key; getCardFormData uses it to merge person fields
	 * into a card.
	 */
	private Map<String,Object> getMPIBaseByMpiId(String mpiId) throws ModelDataOperationException{
		SimpleDAO dao;
		try {
			dao = new SimpleDAO("mpi.schema.MPI_DemographicInfo",ctx);
			return dao.load(mpiId);
		} catch (DataAccessException e) {
			throw new ModelDataOperationException(7000,"查询empi基本信息失败",e);
		}
		
	}
	/**
	 * Builds a card form from the card row, overlaid with the person's demographic fields. When
	 * the default id-card certificate is found and live, its number is added under "idCard". An
	 * unknown card id returns whatever dao.load gave back, without the merge.
	 */
	public Map<String,Object> getCardFormData(String cardId) throws ModelDataOperationException{
		Map<String,Object> card = new HashMap<String, Object>();
		SimpleDAO dao;
		try {
			Schema sc = SchemaController.instance().get("mpi.schema.MPI_Card");
			dao = new SimpleDAO(sc,ctx);
			card = dao.load(cardId);
			if(card!=null&&!card.isEmpty()){
				String mpiId = (String) card.get("mpiId");
				Map<String,Object> base = getMPIBaseByMpiId(mpiId);
				// getDefaultField returns null when no certificate of that type exists or the
				// first match has status "2", and "idCard" is then left unset.
				Map<String,Object> certificate = getDefaultField("mpi.schema.MPI_Certificate",
						mpiId, "certificateTypeCode",MPIUtil.getDefaultTypeCode("idCard"));
				if(certificate!=null){
					base.put("idCard", certificate.get("certificateNo"));
				}
				// putAll runs after the card was loaded, so a key present in both maps takes the
				// demographic value. For example, a shared "status" key ends up holding the
				// person's status, not the card's.
				card.putAll(base);
			}
		} catch (Exception e) {
			throw new ModelDataOperationException(7000,"获取卡基本信息失败",e);
		}
		return card;
	}
	public Map<String,Object> getCardDataById(String cardId) throws ModelDataOperationException{
		SimpleDAO dao;
		try {
			dao = new SimpleDAO("mpi.schema.MPI_Card",ctx);
			return dao.load(cardId);
		} catch (Exception e) {
			throw new ModelDataOperationException(7000,"获取卡信息失败",e);
		}
	}
	/**
	 * 获取未注销的卡信息
	 * @return
	 */
	public List<Map<String,Object>> getMPICard(String mpiId) throws ModelDataOperationException{
		try {
			List<Map<String,Object>> cards = getSchemaDataByMPIID(mpiId, "mpi.schema.MPI_Card");
			// Cancelled cards are removed through the iterator itself, which allows removal while
			// walking the list without a ConcurrentModificationException.
			Iterator<Map<String,Object>> it = cards.iterator();
			while(it.hasNext()){
				Map<String,Object> c = it.next();
				String status = (String) c.get("status");
				if("2".equals(status))
					it.remove();
			}
			return cards;
		} catch (Exception e) {
			throw new ModelDataOperationException(7000,"获取卡信息失败",e);
		}
	}
	/**
	 * Applies the same filter as getMPICard(String), but in the query itself: mpiId equal AND
	 * status not equal "2". The records then get dictionary display values via
	 * setDictionaryMassageForList.
	 */
	public List<Map<String,Object>> getMPINomalCard(String mpiId) throws ModelDataOperationException{
		try {
			Schema sc = SchemaController.instance().get("mpi.schema.MPI_Card");
			SimpleDAO dao = new SimpleDAO(sc,ctx);
			List<?> cnd1 = CndHelper.createSimpleCnd("eq", "mpiId", "s", mpiId);
			List<?> cnd2 = CndHelper.createSimpleCnd("ne", "status", "s", "2");
			List<?> queryCnd = CndHelper.createArrayCnd("and", cnd1,cnd2);
			List<Map<String,Object>> records = dao.find(queryCnd).getRecords();
			return SchemaUtil.setDictionaryMassageForList(records, "mpi.schema.MPI_Card");
		} catch (Exception e) {
			throw new ModelDataOperationException(7000,"获取卡信息失败",e);
		}
	}
	/**
	 * 根据卡类型获取MPI_Card
	 * @param mpiId
	 * @return
	 * @throws ModelDataOperationException 
	 */
	public List<Map<String,Object>> getMPICard(String mpiId,String typeCode) throws ModelDataOperationException{
		// Unlike the other card readers, this one matches status "0" exactly, so cards with any
		// other status are excluded, not only cancelled ones; cardLayout works from this list.
		Map<String,Object> qMap = new HashMap<String,Object>();
		qMap.put("mpiId", mpiId);
		qMap.put("cardTypeCode", typeCode);
    	qMap.put("status", "0");
    	try {
			Schema sc = SchemaController.instance().get("mpi.schema.MPI_Card");
			SimpleDAO dao = new SimpleDAO(sc,ctx);
			return SchemaUtil.getDataFormToList(dao.find(qMap),"mpi.schema.MPI_Card");
		} catch (Exception e) {
			throw new ModelDataOperationException(7000,"获取卡信息失败",e);
		}
	}
	public List<Map<String,Object>> getMPICertificate(String mpiId) throws ModelDataOperationException{
		try {
			return getSchemaDataByMPIID(mpiId, "mpi.schema.MPI_Certificate");
		} catch (Exception e) {
			throw new ModelDataOperationException(7000,"获取证件信息失败",e);
		}
	}
	public List<Map<String,Object>> getMPIContactWay(String mpiId) throws ModelDataOperationException{
		try {
			return getSchemaDataByMPIID(mpiId, "mpi.schema.MPI_ContactWay");
		} catch (Exception e) {
			throw new ModelDataOperationException(7000,"获取联系方式信息失败");
		}
	}
	
	public List<Map<String,Object>> getMPIAddress(String mpiId) throws ModelDataOperationException{
		try {
			return getSchemaDataByMPIID(mpiId, "mpi.schema.MPI_Address");
		} catch (Exception e) {
			throw new ModelDataOperationException(7000,"获取地址信息失败");
		}
	}
	public List<Map<String,Object>> getMPILocalInfo(String mpiId) throws ModelDataOperationException{
		try {
			return getSchemaDataByMPIID(mpiId, "mpi.schema.MPI_LocalInfo");
		} catch (Exception e) {
			e.printStackTrace();
			throw new ModelDataOperationException(7000,"获取LocalInfo信息失败");
		}
	}
	public List<Map<String,Object>> getMPIContact(String mpiId) throws ModelDataOperationException{
		try {
			return getSchemaDataByMPIID(mpiId, "mpi.schema.MPI_Contact");
		} catch (Exception e) {
			throw new ModelDataOperationException(7000,"获取联系人信息失败");
		}
	}
	/**
	 * Shared reader that does an exact match on mpiId in the given schema and converts the results
	 * with getDataFormToList. Cancelled rows are kept, so callers filter them if needed, as
	 * getMPICard does; exceptions pass up raw for the wrappers to label.
	 */
	public List<Map<String,Object>> getSchemaDataByMPIID(String mpiId,String schemaName) throws Exception{
		Schema sc = SchemaController.instance().get(schemaName);
		SimpleDAO dao = new SimpleDAO(sc,ctx);
		Map<String,Object> qMap = new HashMap<String,Object>();
		qMap.put("mpiId", mpiId);
		List<Map<String,Object>> records  = dao.find(qMap);
		return SchemaUtil.getDataFormToList(records, schemaName);
	}
	
	/**
	 * 保存MPI信息
	 * @param body
	 * @return
	 * @throws ValidateException 
	 */
	public Map<String,Object> saveMPIInfo(Map<String,Object> body) throws ValidateException, ModelDataOperationException{
		// An incoming mpiId means the person already exists: only the base row is queued and the
		// method returns at once without touching any child list.
		boolean update = false;
		if(body.get("mpiId") != null){
			update = true;
		}
		// Queuing the base row first gives a new person an mpiId, generated in saveMPIBase and
		// written into body, which the child rows below inherit through the stamping helpers.
		Map<String,Object> res = saveMPIBase(body);
		if(update)
			return res;
		// the saved queue row holds the multi-valued fields as strings: keep body's lists
		res.keySet().removeAll(MultiFields.multiFieldsList);
		// Merging the created queue row back into body makes values the DAO filled in on create
		// visible to the child saves that copy stamps from body.
		if(!res.isEmpty())
			body.putAll(res);
		String mpiId = (String) body.get("mpiId");
		//保存卡信息
		if(body.get("cards")!=null&&!body.get("cards").equals("")){
			List<Map<String,Object>> cards = (List<Map<String, Object>>) body.get("cards");
			if(body.size()>0){
				for(Map<String,Object> card:cards){
					// Cards with no cardTypeCode are skipped silently, as are addresses,
					// certificates and contact ways lacking their type code below; contacts and
					// localInfos are saved without a type check.
					if(card.get("cardTypeCode")==null)
						continue;
					//保存卡基本信息
					if(res.isEmpty()){
						getUpdateUserInfo(card, body);
					}else{
						getCeateUserInfo(card, body);
					}
					saveMPICard(card);
				}
			}
		}
		//保存地址信息
		if(body.get("addresses")!=null&&!body.get("addresses").equals("")){
			List<Map<String,Object>> addresses = (List<Map<String, Object>>) body.get("addresses");
			for(Map<String,Object> address:addresses){
				if(address.get("addressTypeCode")==null)
					continue;
				if(res.isEmpty()){
					getUpdateUserInfo(address, body);
				}else{
					getCeateUserInfo(address, body);
				}
				saveMPIAddress(address);
			}
		}
		//保存证件信息
		if(body.get("certificates")!=null&&!body.get("certificates").equals("")){
			List<Map<String,Object>> certificates = (List<Map<String, Object>>) body.get("certificates");
			for(Map<String,Object> certificate:certificates){
				if(certificate.get("certificateTypeCode")==null)
					continue;
				if(res.isEmpty()){
					getUpdateUserInfo(certificate, body);
				}else{
					getCeateUserInfo(certificate, body);
				}
				saveMPICertificate(certificate);
			}
		}
		//保存联系人信息
		if(body.get("contacts")!=null&&!body.get("contacts").equals("")){
			List<Map<String,Object>> contacts = (List<Map<String, Object>>) body.get("contacts");
			if(update){
				removeByFieldValue("mpi.schema.MPI_Contact", "mpiId", mpiId);
			}
			for(Map<String,Object> contact:contacts){
				if(res.isEmpty()){
					getUpdateUserInfo(contact, body);
				}else{
					getCeateUserInfo(contact, body);
				}
				saveMPIContact(contact);
			}
		}
		//保存联系方式信息
		if(body.get("contactWays")!=null&&!body.get("contactWays").equals("")){
			List<Map<String,Object>> contactWays = (List<Map<String, Object>>) body.get("contactWays");
			for(Map<String,Object> contactWay:contactWays){
				if(contactWay.get("contactTypeCode")==null)
					continue;
				if(res.isEmpty()){
					getUpdateUserInfo(contactWay, body);
				}else{
					getCeateUserInfo(contactWay, body);
				}
				saveMPIContactWay(contactWay);
			}
		}
		//保存localInfo信息
		if(body.get("localInfos")!=null&&!body.get("localInfos").equals("")){
			List<Map<String,Object>> localInfos = (List<Map<String, Object>>) body.get("localInfos");
			for(Map<String,Object> localInfo:localInfos){
				if(res.isEmpty()){
					getUpdateUserInfo(localInfo, body);
				}else{
					getCeateUserInfo(localInfo, body);
				}
				// saveMPILocalInfo rejects a localId already tied to another mpiId, and by then
				// the earlier lists in this method have already been written.
				saveMPILocalInfo(localInfo);
			}
		}
		// Returns the created queue row, minus the multi-valued fields removed above.
		return res;
	}
	
	/**
	 * 保存mpi基本信息
	 * @param data
	 * @return
	 * @throws ValidateException 
	 */
	public Map<String,Object> saveMPIBase(Map<String,Object> data) throws ValidateException, ModelDataOperationException{
		String mpiId = (String) data.get("mpiId");
		String personName = (String) data.get("personName");
		if(personName!=null){
			// The pinyin code of the name is stored next to it under personName_pyCode.
			String pyCode = Hanzi2PinyinTool.getPinyinCode(personName);
			data.put("personName_pyCode", pyCode);
		}
		Map<String,Object> res = null;
		
		try {
			Schema sc = SchemaController.instance().get("mpi.schema.MPI_TempInfo");
			SimpleDAO dao = new SimpleDAO(sc,ctx);
			// A missing or empty mpiId marks a new person. A fresh id comes from IDFactory and
			// status is forced to "0", while death and createTime are defaulted only if the caller
			// left them null.
			if(mpiId==null||mpiId.isEmpty()){
				mpiId = IDFactory.getInstance().getId();
				data.put("mpiId", mpiId);
				if(data.get("death")==null)
					data.put("death", "0");
				data.put("status", "0");
				if(data.get("createTime")==null)
					data.put("createTime", new Date());
			}
			// versionNumber is the save time in milliseconds as a string. oneMatch orders queue
			// rows by it descending, so a row saved at 1700 ms is matched ahead of one saved at
			// 1200 ms.
			data.put("versionNumber", String.valueOf(new Date().getTime()));
			// a record matched in the queue carries its recordId; each save is a new queue row
			data.remove("recordId");
			// The caller's own map was changed above, so it keeps the new mpiId, pyCode, defaults
			// and versionNumber even if create fails.
			res = dao.create(QueryParamBuild.getSubmitParam(data));
		} catch (Exception e) {
			throw new ModelDataOperationException(7000,"保存mpi基本信息失败"+data,e);
		}
		return res;
	}
	/**
	 * 保存mpi卡信息
	 * @param data
	 * @return
	 * @throws ValidateException 
	 */
	public Map<String,Object> saveMPICard(Map<String,Object> data) throws ValidateException, ModelDataOperationException{
		// The presence of the schema key decides update versus create. On create a blank status
		// becomes "0", and createTime is always set to now, replacing any createTime the stamping
		// helpers copied in.
		MPIUtil.toUpperCase(data);
		Map<String,Object> res = null;
		String msg = "保存mpi卡信息失败";
		try {
			Schema sc = SchemaController.instance().get("mpi.schema.MPI_Card");
			SimpleDAO dao = new SimpleDAO(sc,ctx);
			if(data.get(sc.getKey())!=null){
				res = dao.update(data);
			}else{
				if(data.get("status")==null||"".equals(data.get("status")))
					data.put("status", "0");
				data.put("createTime", new Date());
				res = dao.create(data);
			}
		}catch (ValidateException e) {
			// Validation failures are reported with code 3002, separate from all other failures,
			// which get 7000.
			throw new ModelDataOperationException(3002, msg, e);
		}catch (Exception e) {
			throw new ModelDataOperationException(7000, msg, e);
		}
		return res;
	}
	public Map<String,Object> saveMPIAddress(Map<String,Object> data) throws ValidateException, ModelDataOperationException{
		try {
			return saveSchemaData(data, "mpi.schema.MPI_Address");
		} catch (Exception e) {
			throw new ModelDataOperationException(7000,"保存mpi地址信息失败",e);
		}
	}
	public Map<String,Object> saveMPICertificate(Map<String,Object> data) throws ModelDataOperationException{
		try {
			return saveSchemaData(data, "mpi.schema.MPI_Certificate");
		} catch (Exception e) {
			throw new ModelDataOperationException(7000,"保存mpi证件信息失败",e);
		}
	}
	public Map<String,Object> saveMPIContact(Map<String,Object> data) throws ValidateException, ModelDataOperationException{
		try {
			return saveSchemaData(data, "mpi.schema.MPI_Contact");
		} catch (Exception e) {
			throw new ModelDataOperationException(7000,"保存mpi联系人信息失败",e);
		}
	}
	public Map<String,Object> saveMPIContactWay(Map<String,Object> data) throws ValidateException, ModelDataOperationException{
		try {
			return saveSchemaData(data, "mpi.schema.MPI_ContactWay");
		} catch (Exception e) {
			throw new ModelDataOperationException(7000,"保存mpi联系方式信息失败",e);
		}
	}
	public Map<String,Object> saveMPILocalInfo(Map<String,Object> data) throws ModelDataOperationException{
		Map<String,Object> res = null;
		SimpleDAO dao;
		try {
			Schema sc = SchemaController.instance().get("mpi.schema.MPI_LocalInfo");
			dao = new SimpleDAO(sc,ctx);
			// With a key, the row is updated directly; without one, the sourceId, localId and
			// sourceType triple decides whether the local id is new.
			if(data.get(sc.getKey())!=null){
				res = dao.update(data);
			}else{
				Map<String,Object> queryMap = new HashMap<String,Object>();
				queryMap.put("sourceId", data.get("sourceId"));
				queryMap.put("localId", data.get("localId"));
				queryMap.put("sourceType", data.get("sourceType"));
				if(queryMap.get("sourceType")==null)
					queryMap.put("sourceType", "9");
				List<Map<String,Object>> qr = dao.find(queryMap);
				Map<String,Object> oldData = null;
				// Only the first match is checked. If it belongs to the same mpiId, nothing is
				// written and null is returned. If it belongs to another mpiId, the thrown
				// exception is caught below and rewrapped, so the caller sees the generic 7000
				// message with this one as its cause.
				if(qr!=null&&qr.size()>0){
					oldData = qr.get(0);
					if(!oldData.get("mpiId").equals(data.get("mpiId"))){
						throw new ModelDataOperationException(7000,"LoaclId已有mpi注册");
					}
				}else{
					res = dao.create(data);
				}
			}
		} catch (Exception e) {
			throw new ModelDataOperationException(7000,"保存mpi系统Local信息失败",e);
		}
		return res;
	}
	/**
	 * Generic upsert used by the address, certificate, contact and contact-way savers. After
	 * MPIUtil.toUpperCase, a non-null primary key means update and otherwise create; unlike
	 * saveMPICard, no defaults are added here.
	 */
	public Map<String,Object> saveSchemaData(Map<String,Object> data,String schemaName) throws Exception{
		MPIUtil.toUpperCase(data);
		Map<String,Object> res = null;
		Schema sc = SchemaController.instance().get(schemaName);
		SimpleDAO dao = new SimpleDAO(sc,ctx);
		if(data.get(sc.getKey())!=null){
			res = dao.update(data);
		}else{
			res = dao.create(data);
		}
		return res;
	}
	/**
	 * 保存变更日志
	 * @param data
	 * @throws ModelDataOperationException 
	 */
	public void saveChangeLog(Map<String,Object> data) throws ModelDataOperationException{
		// The map is stored as given; no defaults or stamps are added.
		try {
			Schema sc = SchemaController.instance().get("mpi.schema.MPI_ChangeLog");
			SimpleDAO dao = new SimpleDAO(sc,ctx);
			dao.create(data);
		} catch (Exception e) {
			throw new ModelDataOperationException(7000,"保存mpi更新信息失败",e);
		}
	}
	public List<Map<String,Object>> findChangeLog(Map<String,Object> request) throws ModelDataOperationException{
		try{
			// Runs HQL on the Session held in ctx. ALIAS_TO_ENTITY_MAP makes each result row a map
			// keyed mpiId, modifyTime and client, ordered newest first.
			Session session = (Session) ctx.get("$dbSession");
			String hql = new StringBuilder("select mpiId as mpiId,modifyTime as modifyTime,client as client from ")
			.append("MPI_ChangeLog").append(" where operate =? and modifyTime > ? and modifyTime < ? ")
			.append( " order by modifyTime desc").toString();
			Query q = session.createQuery(hql).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
			// Both time bounds are exclusive. The request must hold Date values under startTime
			// and endTime and Integer values under start and rows, or the casts and unboxing fail.
			q.setString(0, (String) request.get("operate"));
			Calendar c1 = Calendar.getInstance();
			c1.setTime((Date)request.get("startTime"));
			q.setCalendar(1, c1);
			Calendar c2 = Calendar.getInstance();
			c2.setTime((Date)request.get("endTime"));
			q.setCalendar(2, c2);
			int start =  (Integer)request.get("start");
			int rows = (Integer)request.get("rows");
			// The page size is capped at 100, so rows 250 becomes 100, while start is used as
			// given as a zero-based row offset.
			if(rows > 100){rows=100;}
			q.setFirstResult(start);
			q.setMaxResults(rows);
			return q.list();
		}catch (Exception e) {
			throw new ModelDataOperationException(7000,"查询mpi更新日志失败",e);
		}
	}
	public Long getChangeLogCount(Map<String,Object> request){
		
		// Counts with the same operate and open time range as findChangeLog, but without paging.
		// It is not wrapped in try, so Hibernate exceptions reach the caller unchanged, and the
		// single result row is read as a Long.
		Session session = (Session) ctx.get("$dbSession");
		String hql = new StringBuilder("select count(*) from ")
		.append("mpi.schema.MPI_ChangeLog").append(" where operate =? and modifyTime > ? and modifyTime < ? ").toString();
		Query q = session.createQuery(hql);
		q.setString(0, (String) request.get("operate"));
		Calendar c1 = Calendar.getInstance();
		c1.setTime((Date)request.get("startTime"));
		q.setCalendar(1, c1);
		Calendar c2 = Calendar.getInstance();
		c2.setTime((Date)request.get("endTime"));
		q.setCalendar(2, c2);
		return (Long)q.list().iterator().next();
	}
	public Map<String,Object> getChangeLog(String recordId) throws ModelDataOperationException{
		try {
			Schema sc = SchemaController.instance().get("mpi.schema.MPI_ChangeLog");
			SimpleDAO dao = new SimpleDAO(sc,ctx);
			return dao.load(recordId);
		} catch (Exception e) {
			throw new ModelDataOperationException(7000,"获取mpi更新信息失败",e);
		}
	}
	public void remove(String entryName,String pkey) throws ModelDataOperationException{
		SimpleDAO dao;
		try {
			Schema sc = SchemaController.instance().get(entryName);
			dao = new SimpleDAO(sc,ctx);
			dao.remove(pkey);
		} catch (Exception e) {
			throw new ModelDataOperationException(7000,"删除mpi信息失败",e);
		}
	}
	public void removeByFieldValue(String entryName,String fName,String value) throws ModelDataOperationException{
		SimpleDAO dao;
		try {
			Schema sc = SchemaController.instance().get(entryName);
			dao = new SimpleDAO(sc,ctx);
			// Deletes every row in the schema whose field equals value.
			dao.removeByFieldValue(fName, value);
		} catch (Exception e) {
			throw new ModelDataOperationException(7000,"删除mpi信息失败",e);
		}
	}
	public void removeByFields(String entryName,Map<String,Object> map) throws ModelDataOperationException{
		// Builds "delete from entry where k1=:k1 and k2=:k2" with one named parameter per map key
		// and then cuts the trailing " and ", so the map must hold at least one entry.
		// setProperties binds each value by its key; for example, {mpiId, status} deletes only
		// rows matching both.
		StringBuffer hql = new StringBuffer("delete from ");
		hql.append(entryName).append(" where ");
		for(String key:map.keySet()){
			hql.append(key).append("=:").append(key).append(" and ");
		}
		Session session = (Session) ctx.get("$dbSession");
		Query q = session.createQuery(hql.substring(0,hql.lastIndexOf(" and ")));
		q.setProperties(map);
		try{
			q.executeUpdate();
		}catch (Exception e) {
			throw new ModelDataOperationException(7000,"删除mpi信息失败",e);
		}
		
	}
	/**
	 * 卡注销
	 * @param mpiId
	 */
	public void cardLayout(String mpiId,String typeCode,String expCardNo) throws ModelDataOperationException{
		// Cancels every status "0" card of the given type for mpiId by setting status "2", except
		// the card whose cardNo equals expCardNo. With cards A, B and C and expCardNo "B", B is
		// untouched while A and C are updated; each card needs a cardNo, since equals is called on
		// it.
		SimpleDAO dao;
		try {
			Schema sc = SchemaController.instance().get("mpi.schema.MPI_Card");
			dao = new SimpleDAO(sc, ctx);
			List<Map<String, Object>> cards = getMPICard(mpiId,typeCode);
			if(cards!=null&&cards.size()>0){
				for(Map<String,Object> card:cards){
					if(card.get("cardNo").equals(expCardNo))
						continue;
					card.put("status", "2");
					dao.update(card);
				}
			}
		} catch (Exception e) {
			throw new ModelDataOperationException(7000,"注销卡信息失败",e);
		}
	}
	public List<Map<String,Object>> getDataByField(Map<String,Object> queryField,String schemaName) throws ModelDataOperationException{
		SimpleDAO dao;
		try {
			dao = new SimpleDAO(schemaName,ctx);
			// Exact-match find on any schema by the given field map, with each row converted by
			// getSimpleValue.
			List<Map<String,Object>> list = dao.find(queryField);
			List<Map<String,Object>> res = new ArrayList<Map<String,Object>>();
			for(Map<String,Object> m:list){
				res.add(SchemaUtil.getSimpleValue(m));
			}
			return res;
		} catch (Exception e) {
			throw new ModelDataOperationException(7000,"查询信息失败!",e);
		}
	}
	/**
	 * 分页获取卡信息
	 * @param req
	 * @return
	 * @throws ModelDataOperationException 
	 */
	public QueryResult getDemoCardList(Map<String,Object> req) throws ModelDataOperationException{
		SimpleDAO dao;
		try {
			// Paging defaults are 25 rows on page 1; a supplied pageSize or pageNo must be an
			// Integer.
			int pageSize = 25;
			if(req.containsKey("pageSize")){
				pageSize = (Integer) req.get("pageSize");
			}
			int pageNo = 1;
			if(req.containsKey("pageNo")){
				pageNo = (Integer) req.get("pageNo");
			}
			List<?> queryCnd = null;
			if(req.containsKey("cnd")){
				queryCnd = (List<?>) req.get("cnd");
			}
			dao = new SimpleDAO("mpi.schema.MPI_Card",ctx);
			// Caller conditions, if any, are ANDed with status != "2" so cancelled cards never
			// appear; with no "cnd" key, the status filter is used alone.
			List<?> cnd = CndHelper.createSimpleCnd("ne", "status", "s", "2");
			if(queryCnd==null){
				queryCnd = cnd;
			}else{
				queryCnd = CndHelper.createArrayCnd("and", cnd,queryCnd);
			}
			return dao.find(queryCnd,pageNo, pageSize, null, null);
		} catch (Exception e) {
			throw new ModelDataOperationException(7000,"获得卡信息失败!",e);
		}
			
	}
	public List<Map<String,Object>> getDemoCardByMpiIds(List<Map<String,Object>> mpiData,Context ctx) throws ModelDataOperationException{
		// Takes its session from the Context argument, not the field. It collects each entry's
		// mpiId into one IN list and returns the non-cancelled cards for all of them in a single
		// HQL query; an entry without an mpiId adds null to the list.
		Session session = (Session) ctx.get("$dbSession");
		try {
		StringBuffer sql = new StringBuffer("from ");
			sql.append("mpi.schema.MPI_Card").append(" where ").append("mpiId").append(" in(:mpiIds)");
			List<String> mpiIds = new ArrayList<String>();
			for(Map<String,Object> m:mpiData){
				String mpiId = (String) m.get("mpiId");
				mpiIds.add(mpiId);
			}
			sql.append(" and ").append("status").append(" != '").append("2").append("'");
			Query query = session.createQuery(sql.toString());
			query.setParameterList("mpiIds", mpiIds);
			List<Map<String,Object>> cards = query.list();
			return cards;
		} catch (Exception e) {
			throw new ModelDataOperationException(7000,"获得卡信息失败!",e);
		}
	}


	public List<Map<String,Object>> getCacheCount(String tableName) throws ModelDataOperationException{

		List<Map<String,Object>> resData = new ArrayList<Map<String,Object>>();
		try{
			Session session = (Session) ctx.get("$dbSession");
			// Counts rows in the named table with native SQL. For MPI_OtherTempInfo it returns two
			// entries instead, "MPI_OtherTempInfo_upload" and "MPI_OtherTempInfo_send", counting
			// rows whose uploadSign or sendSign is '1'. Any other table yields one entry named
			// after the table.
			StringBuffer sql = new StringBuffer("select count(*) from ").append(tableName);

			if("MPI_OtherTempInfo".equals(tableName)){
								
				String[] signs = new String[]{"uploadSign","sendSign"};
				for(String sign:signs){
					Map<String,Object> data = new HashMap<String,Object>();
					String sqlString = sql.toString()+" where "+sign+" = '1'";
					Query query = session.createSQLQuery(sqlString);
					List<?> list = query.list();
					// Native count results are read as Number and narrowed with intValue, so any
					// numeric type the driver returns is accepted.
					Integer count = ((Number) list.iterator().next()).intValue();
					if(sign.equals("uploadSign")){
						data.put("cacheName", tableName+"_upload");
						data.put("cacheCount", count);
					}else{
						data.put("cacheName", tableName+"_send");
						data.put("cacheCount", count);
					}
					resData.add(data);

				}
				
				return resData;
			}
			Map<String,Object> map = new HashMap<String,Object>();
			Query query = session.createSQLQuery(sql.toString());
			List<?> list = query.list();
			Integer count = ((Number) list.iterator().next()).intValue();
			map.put("cacheName", tableName);
			map.put("cacheCount", count);
			resData.add(map);
			return resData;
		}catch(Exception e){
			throw new ModelDataOperationException("query cache count failed.",e);
		}
	}
	/**
	 * 获取修改人信息
	 * @param resData
	 */
	public void getUpdateUserInfo(Map<String,Object> resData,Map<String,Object> reqData){
		// Copies lastModifyTime, lastModifyUnit and lastModifyUser from the request into a child
		// row, overwriting values already there even with null; mpiId is copied only when the
		// child lacks one.
		resData.put("lastModifyTime", reqData.get("lastModifyTime"));
		resData.put("lastModifyUnit", reqData.get("lastModifyUnit"));
		resData.put("lastModifyUser", reqData.get("lastModifyUser"));
		if(resData.get("mpiId") == null)
			resData.put("mpiId", reqData.get("mpiId"));
	}
	/**
	 * 获取创建人信息
	 * @param resData
	 */
	public void getCeateUserInfo(Map<String,Object> resData,Map<String,Object> reqData){
		// Same pattern for createTime, createUnit and createUser, with mpiId again copied only
		// when absent.
		resData.put("createTime", reqData.get("createTime"));
		resData.put("createUnit", reqData.get("createUnit"));
		resData.put("createUser", reqData.get("createUser"));
		if(resData.get("mpiId") == null)
			resData.put("mpiId", reqData.get("mpiId"));
	}
	
	/**
	 * 保存变更信息
	 * @param data
	 * @throws ModelDataOperationException 
	 */
	public void saveOtherTempInfo(Map<String,Object> data,String schema,String op) throws ModelDataOperationException{
		// Records a change row in MPI_OtherTempInfo for linked nodes; with neither a parent nor a
		// child node in HierarchyHolder, nothing is recorded.
		HierarchyHolder hh = HierarchyHolder.instance();
		if(!hh.hasParentNode()&&!hh.hasChildNode())
			return ;
		Map<String,Object> saveData = new HashMap<String, Object>();
		String mpiId = (String) data.get("mpiId");
		saveData.put("mpiId", mpiId);
		saveData.put("tableName", schema);
		saveData.put("opSign", op);
		// This call must run before the JSON below: it strips uploadSign and sendSign from data,
		// so they land in their own columns and not in updateData.
		setUploadOrSendSign(saveData, data, hh);
		if(data.get("sourceId")!=null)
			saveData.put("sourceId", data.get("sourceId"));
		SimpleDAO dao;
		try {
			saveData.put("updateData", JSONUtils.writeValueAsString(data));
			// For op "1", the stored row is read by the key in data, so oldData holds whatever the
			// table contains at call time. For op "2", data itself is stored, and any other op
			// leaves oldData unset.
			if("1".equals(op)){
				Schema sc = SchemaController.instance().get(schema);
				dao = new SimpleDAO(sc, ctx);
				String pkey = (String) data.get(sc.getKey());
				//默认未更新保存旧数据
				Map<String,Object> oldData = SchemaUtil.getSimpleValue(dao.load(pkey));
				saveData.put("oldData", JSONUtils.writeValueAsString(oldData));
			}
			if("2".equals(op)){
				saveData.put("oldData", JSONUtils.writeValueAsString(data));
			}
			dao = new SimpleDAO("mpi.schema.MPI_OtherTempInfo",ctx);
			dao.create(saveData);
		} catch (Exception e) {
			throw new ModelDataOperationException("save other temp info failed.",e);
		}
	}
	/**
	 * 根据父子关系获取更新发送标识
	 * 有父关系(hasParentNode)表示需要上传，有子关系(hasChildNode)表示需要发送下载
	 * @param savedata
	 * @param data
	 * @param hh
	 */
	private void setUploadOrSendSign(Map<String,Object> savedata,Map<String,Object> data,HierarchyHolder hh){
		// Caller-supplied signs win only when both are present, and they are moved out of data
		// rather than copied.
		if(data.get("uploadSign")!=null&&data.get("sendSign")!=null){
			savedata.put("uploadSign",data.remove("uploadSign"));
			savedata.put("sendSign",data.remove("sendSign"));
			return;
		}
		// An uploadSign supplied on its own, whatever its value, makes uploadSign "0"; otherwise a
		// parent node gives "1". For example, with a parent node and data {uploadSign:"1"} but no
		// sendSign, uploadSign becomes "0", while sendSign follows hasChildNode alone.
		if(hh.hasParentNode()&&data.get("uploadSign")==null){
			savedata.put("uploadSign", "1");
		}else{
			savedata.put("uploadSign", "0");
		}
		if(hh.hasChildNode()){
			savedata.put("sendSign", "1");
		}else{
			savedata.put("sendSign", "0");
		}
		data.remove("uploadSign");
		data.remove("sendSign");
	}
	
	/**
	 * 获取默认证件类型和联系信息
	 * @param entryName
	 * @param mpiId
	 * @param type
	 * @param typeCode
	 * @return
	 * @throws ModelDataOperationException 
	 */
	protected Map<String,Object> getDefaultField(String entryName,String mpiId,String type,String typeCode) throws ModelDataOperationException{
		Schema sc;
		SimpleDAO dao;
		try {
			sc = SchemaController.instance().get(entryName);
			dao = new SimpleDAO(sc,ctx);
			// Only the first row matching mpiId and type=typeCode is examined. A row with null
			// status is returned as is, and one with status "2" yields null even if a later match
			// is live.
			Map<String,Object> map = recordIsExistence(dao, mpiId, type, typeCode);
			if(map==null||map.get("status")==null)
				return map;
			if(!map.get("status").equals("2"))
				return map;
		} catch (Exception e) {
			throw new ModelDataOperationException(7000,"获取"+entryName+"信息失败",e);
		}
			
		return null;
		
	}
	/**
	 * 判断记录是否存在
	 * @param dao
	 * @param mpiId
	 * @param type
	 * @param typeCode
	 * @return
	 * @throws QueryDataAccessException
	 */
	private Map<String,Object> recordIsExistence(SimpleDAO dao,String mpiId,String type,String typeCode) throws QueryDataAccessException{
		// Exact match on mpiId plus one caller-chosen field, such as certificateTypeCode. Only the
		// first row is returned, after getSimpleValue, and no match gives null.
		Map<String,Object> qMap = new HashMap<String,Object>();
		qMap.put("mpiId", mpiId);
		qMap.put(type, typeCode);
		List<Map<String,Object>> qr = null;
		qr = dao.find(qMap);
		if(qr!=null&&qr.size()>0)
			return SchemaUtil.getSimpleValue(qr.get(0));
		return null;
	}
	/**
	 * 保存照片
	 * @param body
	 * @throws ModelDataOperationException
	 */
	public void saveMpiPhoto(Map<String,Object> body) throws ModelDataOperationException{
		// Replaces the byte array under "photo" with a Blob from Hibernate's LobCreator, which
		// changes body itself. It then saves or updates body as entity MPI_Photos on the shared
		// session, with no exception wrapping.
		byte[] photoByte = (byte[]) body.get("photo");
		Session session = (Session) ctx.get("$dbSession");
		body.put("photo", Hibernate.getLobCreator(session).createBlob(photoByte));
		session.saveOrUpdate("MPI_Photos", body);
	}
	/**
	 * 根据Id加载信息
	 * @param pkey
	 * @param schema
	 * @return
	 * @throws ModelDataOperationException 
	 */
	public Map<String,Object> loadDataById(String pkey,String schema,Context ctx) throws ModelDataOperationException{
		SimpleDAO dao;
		try {
			// Uses the given Context rather than the field; failures are rethrown with the cause's
			// own message.
			dao = new SimpleDAO(schema,ctx);
			return SchemaUtil.getSimpleValue(dao.load(pkey));
		} catch (Exception e) {
			throw new ModelDataOperationException(e.getMessage(),e);
		}
	}
	/**
	 * 更新信息
	 * @param data
	 * @param schema
	 * @throws ModelDataOperationException
	 */
	public void updateData(Map<String,Object> data,String schema) throws ModelDataOperationException{
		SimpleDAO dao;
		try {
			Schema sc = SchemaController.instance().get(schema);
			dao = new SimpleDAO(sc,ctx);
			// The DAO receives the result of getSimpleValue(data) rather than data itself.
			dao.update(SchemaUtil.getSimpleValue(data));
		} catch (Exception e) {
			throw new ModelDataOperationException(7000,"update info failed.",e);
		}
	}
	/**
	 * 根据传参查询匹配记录
	 * @param data 
	 * @param weight 
	 * @return
	 */
	public Map<String,Object> oneMatch(Map<String,Object> data,IWeight weight){
		// Fields from getQueryMap_100 are joined by OR, so any one of them can match alone, while
		// every field of a group from getGroupList must match. Null is returned when both are
		// empty or nothing matches.
		Map<String,Object> fields = MPISolrOperation.getQueryMap_100(data, weight);
		List<Map<String,Object>> grops = MPISolrOperation.getGroupList(data, weight);
		if(fields.isEmpty()&&grops.isEmpty())
			return null;
		Session session = (Session) ctx.get("$dbSession");
		StringBuffer hql = new StringBuffer("from ").append("MPI_TempInfo").append(" where ");
		Map<String,Object> prop = new HashMap<String,Object>();
		// Example: fields {x:1} and one group {y:2, z:3} give "from MPI_TempInfo where x=:x OR (
		// y=:y AND z=:z ) order by versionNumber desc", with the operators written as
		// QueryOperation renders them; the trailing OR is cut before the ordering is appended.
		String op = " " + QueryOperation.OR + " ";
		if(!fields.isEmpty()){
			hql.append(getQueryPropSql(fields,prop,QueryOperation.OR)).append(op);
		}
		for(Map<String,Object> grop:grops){
			hql.append(" ( ").append(getQueryPropSql(grop, prop, QueryOperation.AND)).append(" ) ").append(op);
		}
		String sql = hql.substring(0,hql.lastIndexOf(op));
		sql = sql+" order by versionNumber desc";
		Query q = session.createQuery(sql);
		// Parameters are keyed by field name in the single prop map, so a field appearing in more
		// than one clause is bound to the value written last.
		q.setProperties(prop);
		List<Map<String,Object>> rec = q.list();
		if(rec==null||rec.size()==0)
			return null;
		// Only the newest queue row by versionNumber is returned.
		return rec.get(0);
	}
	private String getQueryPropSql(Map<String,Object> fields,Map<String,Object> prop,QueryOperation qo){
		String op = " " + qo + " ";
		// Date and timestamp fields given as strings are converted first, which also changes the
		// map passed in.
		setFiledToDate(fields);
		StringBuffer hql = new StringBuffer();
		for(String fName:fields.keySet()){
			// Multi-valued fields match by substring: the list ["a","b"] becomes "( f like :f0 OR
			// f like :f1 )" with parameters "%a%" and "%b%". A one-element list gets no
			// parentheses and a single value uses like :f, while every other field is an exact
			// equality.
			if(MultiFields.multiFieldsList.contains(fName)){
				if(fields.get(fName) instanceof List){
					@SuppressWarnings("unchecked")
					List<String> l = (List<String>) fields.get(fName);
					String or = " " + QueryOperation.OR + " ";
					if(l.size()>1)
						hql.append(" ( ");
					StringBuffer subSql = new StringBuffer();
					for(int i=0;i<l.size();i++){
						subSql.append(fName).append(" like :").append(fName).append(i).append(or);
						prop.put(fName + (i),"%"+l.get(i)+"%");
					}
					hql.append(subSql.subSequence(0, subSql.lastIndexOf(or)));
					if(l.size()>1)
						hql.append(" ) ");
					hql.append(op);
				}else{
					hql.append(fName).append(" like :").append(fName).append(op);
					prop.put(fName, "%"+fields.get(fName)+"%");
				}
			}else{
				hql.append(fName).append("=:").append(fName).append(op);
				prop.put(fName, fields.get(fName));
			}
				
		}
		// Drops the final separator, so fields is expected to hold at least one entry.
		return hql.substring(0, hql.lastIndexOf(op));
	}
	private void setFiledToDate(Map<String,Object> fields){
		// Each key's type is looked up in the MPI_TempInfo schema, and keys not in that schema are
		// left alone. Replacing the values of existing keys during the loop does not change the
		// key set, so the iteration is unaffected.
		Schema schema = SchemaController.instance().getSchema("mpi.schema.MPI_TempInfo");
		for(String key:fields.keySet()){
			SchemaItem item = schema.getItem(key);
			if(item!=null){
				String type = item.getType();
				if("date".equals(type)||"timestamp".equals(type)){
					if(fields.get(key) instanceof String){
						String date = (String) fields.get(key);
						fields.put(key, DateUtils.toDate(date));
					}
				}
			}
		}
	}
}
