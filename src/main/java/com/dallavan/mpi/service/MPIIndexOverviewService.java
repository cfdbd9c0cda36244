/*
 * Serves the admin screens for the MPI search index. It reports a Solr core's replication and Luke
 * statistics, lists index backups and cache row counts, reads and edits a single patient document
 * in core1, and reads or changes the cron period of the cache commit job. An edit first passes
 * checkSolrInfo, which validates a copy of the request through handlerContext and rejects card or
 * ID numbers held by another record; only then is the document reindexed. If the mpiId changed,
 * that id is also rewritten in the database tables. The cache period lives in two places, the live
 * Quartz trigger and spring-schedule.xml on the classpath, and doSaveCacheTime updates both.
 */
package com.dallavan.mpi.service;

import com.dallavan.mpi.core.MPIException;
import com.dallavan.mpi.dic.MultiFields;
import com.dallavan.mpi.handler.IHandlerContext;
import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.model.MPIIndexBackupModel;
import com.dallavan.mpi.model.ModelDataOperationException;
import com.dallavan.mpi.solr.DataNormalizeException;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;
import com.dallavan.mpi.solr.schedule.SolrCommitSchedule;
import com.dallavan.mpi.solr.session.Session;
import com.dallavan.mpi.solr.session.SolrSessionFactory;
import com.dallavan.mpi.util.MPIUtil;
import com.dallavan.mpi.util.SchemaUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import ctd.resource.ResourceCenter;
import ctd.service.core.ServiceException;
import ctd.util.AppContextHolder;
import ctd.util.context.Context;
import ctd.util.xml.XMLHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocumentList;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.hibernate.Query;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPIIndexOverviewService extends MPIAbstractService {
	Logger logger = LoggerFactory.getLogger(MPIIndexOverviewService.class);
	/**
	 * Classpath location of the Spring schedule file that getXML reads and refresh rewrites, so
	 * the period saved by doSaveCacheTime is also written to the file.
	 */
	private String xml ="/mpi/spring/spring-schedule.xml";
	
	/**
	 * Supplies the data check and matching weight used by checkSolrInfo; it is injected through
	 * setHandlerContext and must be set before doSaveSolrInfo is called.
	 */
	private IHandlerContext handlerContext;
	
	/**
	 * Commit job that doExecuteSolrlisten runs on demand.
	 */
	private SolrCommitSchedule solrListener;

	/**
	 * Fills the caller's body with live statistics of one Solr core. The body's keys act as the
	 * list of wanted fields, and only keys already present are overwritten: first from the
	 * replication handler's details, then from the Luke index section, so a key found in both ends
	 * with the Luke value. Any failure, including the 5002 unknown-core error, is logged and
	 * rethrown wrapped in a ServiceException.
	 */
	@SuppressWarnings("unchecked")
	public void doLoad(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		try {
			Map<String, Object> body = (Map<String, Object>)req.get("body");
			String baseUrl =  body.get("base_url").toString();
			String coreName = body.get("core").toString();
			// Only a replica of the live nodes is read, as in the index backup service.
			if (!MPIIndexBackupService.isKnownCore(ctx, baseUrl, coreName)) {
				throw new ServiceException(5002, "[未知的索引地址]");
			}
			StringBuffer repliBuffer = new StringBuffer(baseUrl);
			// Yields {base_url}/{core}/replication?command=details&wt=json, read as one JSON
			// string.
			repliBuffer.append("/").append(coreName).append("/").append("replication").append("?").append("command").append("=").append("details")
			.append("&").append("wt").append("=").append("json");
			URL url = new URL(repliBuffer.toString());
			BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));  
			String line = null;
			StringBuffer resBuffer = new StringBuffer();
			while ((line = reader.readLine()) != null) {  
				resBuffer.append(line);
			}
			reader.close();
			ObjectMapper mapper = new ObjectMapper();
			Map<String, Object> repliMap = mapper.readValue(resBuffer.toString(), Map.class);
			Map<String, Object> details = (Map<String, Object>)repliMap.get("details");
			for(String key : details.keySet()){
				if(body.containsKey(key)){
					body.put(key, details.get(key));
				}
			}
			
			StringBuffer adminLukeBuffer = new StringBuffer(baseUrl);
			adminLukeBuffer.append("/").append(coreName).append("/").append("admin").append("/luke")
			.append("?").append("wt").append("=").append("json");
			url = new URL(adminLukeBuffer.toString());
			reader = new BufferedReader(new InputStreamReader(url.openStream()));
			resBuffer = new StringBuffer();
			while ((line = reader.readLine()) != null) {  
				resBuffer.append(line);
			}
			reader.close();
			Map<String, Object> adminLukeMap = mapper.readValue(resBuffer.toString(), Map.class);
			Map<String, Object> indexDetails = (Map<String, Object>)adminLukeMap.get("index");
			for(String key : indexDetails.keySet()){
				if(body.containsKey(key)){
					body.put(key, indexDetails.get(key));
				}
			}
			res.put("body", SchemaUtil.setDictionaryMassageForForm(body, "mpi.schema.MPI_IndexOverview"));
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage(),e);
			throw new ServiceException(e);
		}
	}
	
	/**
	 * Lists the index backup records; a model error is only printed, so res then gets no body.
	 */
	public void doQueryList(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		MPIIndexBackupModel indexBackupModel = new MPIIndexBackupModel(ctx);
		try {
			List<Map<String, Object>> list = indexBackupModel.queryList();
			res.put("body", SchemaUtil.setDictionaryMassageForList(list, "mpi.schema.MPI_IndexOverview"));
			
		} catch (ModelDataOperationException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Concatenates the cache counts of the three cache tables in the order other temp info, temp
	 * info, logger; any failure becomes error 6000.
	 */
	public void doQueryCacheCount(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
		try {
			List<Map<String, Object>> resData = new ArrayList<Map<String,Object>>();
			MPIBaseModel mbm = new MPIBaseModel(ctx);
			List<Map<String, Object>> tempData = mbm.getCacheCount("MPI_TempInfo");
			List<Map<String, Object>> loggerData = mbm.getCacheCount("MPI_Logger");
			List<Map<String, Object>> otherData = mbm.getCacheCount("MPI_OtherTempInfo");
			
			resData.addAll(otherData);
			resData.addAll(tempData);
			resData.addAll(loggerData);
			
			res.put("body", SchemaUtil.setDictionaryMassageForList(resData, "mpi.schema.MPI_Cache"));
		} catch (Exception e) {
			throw new ServiceException(6000,"查询缓存错误.",e);
		}
	}

	/**
	 * Looks up the document in core1 whose mpiId equals the request's pkey. Multi-valued fields
	 * come back joined with commas, and the default card type code is added for the form. With no
	 * match, list.get(0) throws and the caller gets error 6000; the Solr session is closed in
	 * every case.
	 */
	public void doQueryMPI(Map<String, Object> req,	Map<String, Object> res, Context ctx) throws ServiceException {
		String mpiId = (String)req.get("pkey");
		Session session = null;
		try {
			session = SolrSessionFactory.instance().openSession("core1");
			SolrQuery query = session.createQuery();
			query.setQuery("mpiId : " + mpiId);
			QueryResponse qr = session.query(query);
			SolrDocumentList docList = qr.getResults();
			List<Map<String,Object>> list = setSolrData(docList);
			Map<String,Object> mpiData = list.get(0);
			//加入标识卡号类型为意义化参数。
			mpiData.put("defaultcardTypeCode", MPIUtil.getDefaultTypeCode("cardNo"));
			res.put("body", SchemaUtil.setDictionaryMassageForForm(mpiData,  "mpi.schema.MPI_DemographicInfo"));
		} catch (Exception e) {
			throw new ServiceException(6000,"查询MPI信息失败.",e);
		} finally {
			if(session!=null)
				session.close();
		}
	}
	
	/**
	 * Saves an edited core1 document. The steps run in order: the duplicate and data check, then
	 * audit stamps, then splitting multi-valued strings, then moving the id when it changed, and
	 * last indexing and commit. A failed check returns early with code and msg already set in res.
	 */
	@SuppressWarnings("unchecked")
	public void doSaveSolrInfo(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
		try {
			MPISolrOperation operation = new MPISolrOperation();
			Map<String, Object> body = (Map<String,Object>)req.get("body");
			String mpiId = (String) body.get("mpiId");
			String oldMpiId = (String) body.get("oldmpiId");
			if(!checkSolrInfo(body, res, operation))
				return ;
			body.put("lastModifyUser", ctx.value("user.userId"));
			body.put("lastModifyUnit", ctx.value("user.manageUnit.id"));
			body.put("lastModifyTime", new Date());
			// The _version_ read back by doQueryMPI is dropped so Solr's optimistic-concurrency
			// check is not applied to this update.
			body.remove("_version_");
			// doQueryMPI joins the multi-valued fields with ","; they are indexed one value each again
			for(String key : MultiFields.multiFieldsList){
				// For example "a,b" becomes [a, b]; empty strings and values that are not strings
				// are left unchanged.
				if(body.get(key) instanceof String && !StringUtils.isEmpty((String)body.get(key)))
					body.put(key, Arrays.asList(((String)body.get(key)).split(",")));
			}
			// When the id changed, the old document is removed and the table rows are moved to the
			// new id before the new document is indexed; oldmpiId must be present, since trim() is
			// called on it.
			if(!mpiId.trim().equals(oldMpiId.trim())){
				operation.remove(oldMpiId,"core1");
				updateMPIInfo(mpiId, oldMpiId, ctx);
			}
			operation.index(body,"core1");
			operation.commit();
		} catch (Exception e) {
			throw new ServiceException(6000,"更新MPI信息失败.",e);
		}
	}
	
	/**
	 * Reports the trigger's firing interval in seconds, taken from the first line of Quartz's
	 * expression summary. For "0/10 * * * * ?" the seconds set is 0,10,20,30,40,50, and the gap
	 * between the first two values gives 10. A single value such as 0 means the trigger fires once
	 * a minute and gives 59. The trigger is looked up in group DEFAULT.
	 */
	@SuppressWarnings("unchecked")
	public void doQueryCacheTime(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException{
		Map<String, Object> body = (Map<String,Object>)req.get("body");
		try {
			String triggerName = (String)body.get("tiggerName");
			Scheduler schedule = (Scheduler) AppContextHolder.getBean("scheduler");
			CronTrigger cronTrigger = (CronTrigger)schedule.getTrigger(triggerName, "DEFAULT");
			String expression = cronTrigger.getExpressionSummary();
			// first line of the summary lists the seconds the trigger fires at
			String seconds = expression.substring(expression.indexOf(":")+1,expression.indexOf("\n"));
			Integer interval = 0;
			String[] times = seconds.trim().split(",");
			if(times.length == 1){
				interval = 59;
			}else if(times.length > 1){
				Integer first = Integer.parseInt(times[0]);
				Integer next = Integer.parseInt(times[1]);
				interval = next - first;
			}
			res.put("body", interval);
		} catch (Exception e) {
			throw new ServiceException(6000,"查询缓存时间失败.",e);
		}
	}
	
	/**
	 * Sets the trigger to fire every time seconds; for example, time 15 gives "0/15 * * * * ?".
	 * The XML is read first, and if it cannot be read the method answers code 3002 and leaves the
	 * trigger alone. Otherwise the bean's cronExpression property is changed in the document, the
	 * live trigger is rescheduled, and the document is written back to the classpath file.
	 */
	@SuppressWarnings("unchecked")
	public void doSaveCacheTime(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException{
		
		Map<String, Object> body = (Map<String,Object>)req.get("body");
		try {
			
			String triggerName = (String)body.get("tiggerName");
			Scheduler schedule = (Scheduler) AppContextHolder.getBean("scheduler");
			CronTrigger cronTrigger = (CronTrigger)schedule.getTrigger(triggerName, "DEFAULT");
			Document doc = getXML();
			if(doc==null || doc.getRootElement()==null){
				res.put("code", 3002);
				res.put("msg", "保存失败!");
				return;
			}
			Element root = doc.getRootElement();
			Element triggerEl = getBeanEl(root, triggerName);
			List<Element> list = triggerEl.elements();
			// Used when the bean has no cronExpression property: the live trigger is then set to
			// every 10 seconds while the file keeps its old value.
			String cronExpression = "0/10 * * * * ?";
			String time = body.get("time").toString();
			for(Element el : list){
				if(!el.attributeValue("name").equals("cronExpression"))
					continue;
				if(time != null){
					cronExpression = "0/" + time + " * * * * ?";
				}
				el.addAttribute("value", cronExpression);
				break;
			}
			cronTrigger.setCronExpression(cronExpression);
			schedule.rescheduleJob(cronTrigger.getName(), cronTrigger.getGroup(), cronTrigger);
			refresh(doc);
		} catch (Exception e) {
			throw new ServiceException(6000,"保存缓存时间失败.",e);
		}
	}
	
	/**
	 * Runs the commit job immediately instead of waiting for its trigger.
	 */
	public void doExecuteSolrlisten(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException{
		getSolrListener().execute();
	}
	
	/**
	 * Returns true only when the data check passes and neither cardNo nor idCard is held by
	 * another document. A match counts as the same record when its mpiId equals oldmpiId. For
	 * example, if cardNo matches document A and A is the edited record, the check passes; matching
	 * only B sets code 3002 and returns false. Errors from the check or the lookup are written to
	 * res as code and msg and also give false.
	 */
	private boolean checkSolrInfo(Map<String, Object> body,Map<String, Object> res,MPISolrOperation operation){
		try {
			// The check runs on a copy in which cards strings become lists of maps, so body keeps
			// the comma form that is indexed later.
			Map<String, Object> data = copyMap(body);
			handlerContext.getDataCheck().execute(data);
			Map<String, Object> queryField = new HashMap<String, Object>();
			MPIRequest qp = new MPIRequest();
			qp.setWeight(handlerContext.getWeight());
			String mpiId = (String) body.get("oldmpiId");
			String cardNo = (String) body.get("cardNo");
			List<Map<String, Object>> list = null;
			if(!StringUtils.isEmpty(cardNo)){
				queryField.put("cardNo", cardNo);
				qp.setData(queryField);
				list = operation.match(qp,"core1");
				if(list.size()>0){
					boolean sameRecord = false;
					for(Map<String, Object> mpiData : list){
						String id = (String) mpiData.get("mpiId");
						if(mpiId.equals(id)){
							sameRecord = true;
							break;
						}
					}
					if(!sameRecord){
						res.put("code", 3002);
						res.put("msg", "卡[" + cardNo + "]已被注册！");
						return false;
					}
				}
			}
			// The same query map is reused, so cardNo must be cleared before the idCard lookup.
			queryField.clear();
			String idCard = (String) body.get("idCard");
			if(!StringUtils.isEmpty(idCard)){
				queryField.put("idCard", idCard);
				qp.setData(queryField);
				list = operation.match(qp,"core1");
				if(list.size()>0){
					boolean sameRecord = false;
					for(Map<String, Object> mpiData : list){
						String id = (String) mpiData.get("mpiId");
						if(mpiId.equals(id)){
							sameRecord = true;
							break;
						}
					}
					if(!sameRecord){
						res.put("code", 3002);
						res.put("msg", "证件[" + idCard + "]已经被注册");
						return false;
					}
				}
			}
			return true;
		} catch (MPIException e) {
			res.put("code", e.getCode());
			res.put("msg", e.getMessage());
			logger.error(e.getMessage(),e);
		} catch (DataNormalizeException e) {
			res.put("code", 3002);
			res.put("msg", e.getMessage());
			logger.error(e.getMessage(),e);
		}
		return false;
	}
	
	/**
	 * Moves the record's rows in the ten MPI tables from oldMpiId to newMpiId with one native
	 * update each. All updates run before a single commit of the transaction held by the context's
	 * $dbSession.
	 */
	private void updateMPIInfo(String newMpiId, String oldMpiId, Context ctx) throws ServiceException{
		org.hibernate.Session session = (org.hibernate.Session) ctx.get("$dbSession");
		String[] tableNames = {"MPI_TempInfo","MPI_OtherTempInfo","MPI_Address",
				"MPI_Card","MPI_Certificate","MPI_Contact","MPI_ContactWay",
				"MPI_LocalInfo","MPI_ChangeLog","MPI_Photos"
			};
		try {
			for(String name : tableNames){
				StringBuffer sql = new StringBuffer("update ");
				sql.append(name).append(" set ").append("mpiId").append("=:newMpiId where ")
				.append("mpiId").append("=:oldMpiId");
				Query query = session.createSQLQuery(sql.toString());
				query.setParameter("newMpiId", newMpiId);
				query.setParameter("oldMpiId", oldMpiId);
				query.executeUpdate();
			}
			session.getTransaction().commit();
		} catch (Exception e) {
			throw new ServiceException(e.getMessage(),e);
		}
	}
	
	/**
	 * Turns Solr documents into plain maps by joining list values with commas: [a, b] becomes
	 * "a,b", an empty list becomes an empty string, and single values are copied unchanged.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String,Object>> setSolrData(SolrDocumentList docs){
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		Map<String,Object> o = null;
		for(Map<String,Object> map : docs){
			o = new HashMap<String, Object>();
			for(String key : map.keySet()){
				Object value = map.get(key);
				if(value instanceof java.util.List){
					List<String> l = (List<String>) value;
					StringBuffer joined = new StringBuffer();
					for(String s : l){
						joined.append(s).append(",");
					}
					// Drops the trailing comma.
					if(joined.length()>0)
						joined.delete(joined.length()-1, joined.length());
					value = joined.toString();
				}
				o.put(key, value);
			}
			list.add(o);
		}
		return list;
	}
	
	/**
	 * Prepares the map for the data check. Multi-valued fields go through setOtherInfoForMPI,
	 * idCard is kept only when non-empty, and every other key is copied as it is.
	 */
	private Map<String, Object> copyMap(Map<String, Object>  data){
		Map<String, Object> map = new HashMap<String, Object>();
		for(String key : data.keySet()){
			if(MultiFields.multiFieldsTable.containsKey(key)){
				setOtherInfoForMPI(data, map, key);
				continue;
			}
			if(key.equals("idCard")){
				String idCard = (String)data.get(key);
				if(idCard!=null && idCard.length()!=0){
					map.put(key, data.get(key));
				}
			}else{
				map.put(key, data.get(key));
			}
		}
		return map;
	}
	
	/**
	 * Parses a comma list of type_number pairs; for example "01_123,02_456" gives [{cardTypeCode
	 * 01, cardNo 123}, {cardTypeCode 02, cardNo 456}]. Only the cards field yields entries, so
	 * other multi-valued fields get an empty list. A null or empty string leaves the key out.
	 */
	private void setOtherInfoForMPI(Map<String, Object> body,Map<String, Object> data,String fieldName){
		String fieldString = (String)body.get(fieldName);
		if(fieldString == null || fieldString.length()<=0){
			return ;
		}
		String[] items = fieldString.split(",");
		List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
		Map<String, Object> map = null;
		for(String s : items){
			map = new HashMap<String, Object>();
			String[] parts = s.split("_");
			if(fieldName.equals("cards")){
				map.put("cardTypeCode", parts[0]);
				map.put("cardNo", parts[1]);
				list.add(map);
			}
		}
		data.put(fieldName, list);
	}
	
	/**
	 * Returns null when the file cannot be loaded or parsed; doSaveCacheTime checks for that.
	 */
	private Document getXML(){
		Document doc = null;
		try {
			SAXReader reader=new SAXReader();  
			File file = ResourceCenter.load("classpath:", xml, false).getFile();
			doc = reader.read(file);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return doc;
	}
	
	@SuppressWarnings("unchecked")
	private Element getBeanEl(Element rootEl,String id){
		List<Element> list = rootEl.elements();
		Element el = null;
		for(Element e : list){
			if(id.equals(e.attributeValue("id"))){
				el = e;
				break;
			}
		}
		return el;
	}
	
	/**
	 * Writes the edited document back over the same classpath file; an IO error is only printed.
	 */
	private void refresh(Document doc){
		try {
			File file = ResourceCenter.load("classpath:", xml, false).getFile();
			XMLHelper.putDocument(file, doc);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setHandlerContext(IHandlerContext handlerContext) {
		this.handlerContext = handlerContext;
	}

	public IHandlerContext getHandlerContext() {
		return handlerContext;
	}
	public void setSolrListener(SolrCommitSchedule solrListener) {
		this.solrListener = solrListener;
	}
	public SolrCommitSchedule getSolrListener() {
		return solrListener;
	}
}
