/*
 * Restores a person's master index record from a change log, and supplies the data a restore
 * screen needs. doLoadRecoverInfo parses a log entry's stored JSON, fetches the current record
 * through the inherited getMPIHandler, and fills that record with its child tables through
 * getMPIInfo. It returns the old and current records side by side. doQuery returns only the logged
 * snapshot, formatted for a form. doRecover fetches the current record and logs it as a type "2"
 * change. It then rebuilds the child tables from the request body through setRecoverInfo, merges
 * and indexes the result into Solr core "core1", and finally deletes the person's temp rows.
 */
package com.dallavan.mpi.service;

import com.dallavan.mpi.handler.CommonMPIOperation;
import com.dallavan.mpi.handler.IMPIRequestHandler;
import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;
import com.dallavan.mpi.thread.ChangeLogThread;
import com.dallavan.mpi.util.MPIUtil;
import com.dallavan.mpi.util.SchemaUtil;

import ctd.service.core.ServiceException;
import ctd.util.JSONUtils;
import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPIChangeLogService extends MPIAbstractService{
	Logger logger = LoggerFactory.getLogger(MPIChangeLogService.class);
	/**
	 * Set and read only through the accessor pair at the end of the class.
	 */
	private IMPIRequestHandler updateMPIHandler;

	/**
	 * The request body must carry mpiId plus each child list to be restored. A missing or empty
	 * mpiId returns code 3002 before anything is read or written. Any failure after that check is
	 * logged and rethrown as a ServiceException with code 7000.
	 */
	public void doRecover(Map<String, Object> req,
			Map<String, Object> res, Context ctx) throws ServiceException {
		Map<String, Object> body = (Map) req.get("body");
		try {
			String mpiId = (String) body.get("mpiId");
			if (mpiId == null || mpiId.isEmpty()) {
				res.put("code", 3002);
				res.put("msg", "缺少MPIID");
				return;
			}
			MPIRequest request = new MPIRequest();
			MPIResponse response = new MPIResponse();
			Map<String, Object> person = new HashMap<String, Object>();
			person.put("mpiId", mpiId);
			request.setData(person);
			// 先取出最新的person信息。
			getMPIHandler.handleRequest(request, response, ctx);
			List<Map<String, Object>> list = response.getBody();
			// Takes the first match as the current record; this record is both the snapshot that
			// gets logged and the base for the merge.
			Map<String, Object> oldData = list.get(0);
			// 不需要recordid 否则会因主键不同被当做另外一条数据保存。
			oldData.remove("recordId");
			// The Hibernate session comes from the context under "$dbSession". Its transaction is
			// begun before the change log and the child-table writes.
			Session session = (Session) ctx.get("$dbSession");
			MPIBaseModel model = new MPIBaseModel(ctx);
			session.getTransaction().begin();
			// 保存恢复前MPI信息
			// awaited, so the log holds the record before the merge below changes it
			Thread changeLog = new Thread(new ChangeLogThread(oldData, "2", ctx.value("user.userId")));
			changeLog.start();
			changeLog.join();
			// 恢复MPI信息
			setRecoverInfo(body, ctx);
			Map<String, Object> saveData = CommonMPIOperation.setMpiListToString(
					CommonMPIOperation.mergeMpiData(body,oldData));
			// Dropped so that neither the snapshot's nor the searched version is sent as a
			// version constraint.
			saveData.remove("_version_");
			// 保存solr信息
			MPISolrOperation solrOperater = new MPISolrOperation();			
			// close sits in finally so the Solr connection is released even when index or commit
			// throws; the exception still reaches the outer catch and becomes code 7000.
			try {
				solrOperater.index(saveData,"core1");
				solrOperater.commit();
			} finally {
				solrOperater.close();
			}
			// 删除MPI主题库中的Temp信息
			model.removeByFieldValue("mpi.schema.MPI_TempInfo", "mpiId", mpiId);
		} catch (Exception e) {
			logger.error("Recover mpi informaion failed.",e);
			throw new ServiceException(7000,"恢复失败",e);
		}
	}

	/**
	 * pkey is the change-log record id. The log's "content" field holds the person snapshot as
	 * JSON, which is parsed into a map and given dictionary text for the demographic schema.
	 */
	public void doQuery(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		String recordId = (String) req.get("pkey");
		MPIBaseModel mbm = new MPIBaseModel(ctx);
		try {
			Map<String,Object> log = mbm.getChangeLog(recordId);
			Map<String, Object> oldData = JSONUtils.parse((String)log.get("content"), HashMap.class);
			res.put("body", SchemaUtil.setDictionaryMassageForForm(oldData, "mpi.schema.MPI_DemographicInfo"));
		} catch (Exception e) {
			logger.error("Get mpi change log failed.",e);
			throw new ServiceException(e);
		}
	}
	
	/**
	 * Reads the log id from "recordId", not "pkey" as doQuery does. The mpiId is taken from the
	 * logged snapshot, so the current record fetched belongs to the same person. If the lookup
	 * finds nothing, the method returns code 4004 and no body.
	 */
	public void doLoadRecoverInfo(Map<String, Object> req, Map<String, Object> res,
			Context ctx) throws ServiceException {
		String recordId = (String) req.get("recordId");
		MPIBaseModel mbm = new MPIBaseModel(ctx);
		try {
			Map<String,Object> log = mbm.getChangeLog(recordId);
			// mpi Log中的旧数据
			Map<String, Object> oldData = JSONUtils.parse((String)log.get("content"), HashMap.class);
			oldData = SchemaUtil.setDictionaryMassageForList(oldData, "mpi.schema.MPI_DemographicInfo");
			String mpiId = (String) oldData.get("mpiId");
			// 从solr,mpi中取出当前mpi信息
			MPIRequest request = new MPIRequest();
			MPIResponse response = new MPIResponse();
			Map<String, Object> person = new HashMap<String, Object>();
			person.put("mpiId", mpiId);
			request.setData(person);
			// 先取出最新的person信息。
			getMPIHandler.handleRequest(request, response, ctx);
			List<Map<String, Object>> list = response.getBody();
			// 如果list=null或size=0证明该数据已经被注销或合并
			if(list == null || list.size() ==0){
				res.put("code", 4004);
				res.put("msg", "MPI信息已被注销或合并，不能恢复");
				return;
			}
			Map<String, Object> mpiData = list.get(0);
			mpiData = SchemaUtil.setDictionaryMassageForList(mpiData, "mpi.schema.MPI_DemographicInfo");
			//补充 mpiData 的 附属信息数据
			getMPIInfo(mpiData,ctx);
			Map<String, Object> body = new HashMap<String, Object>();
			body.put("oldData", oldData);
			body.put("mpiData", mpiData);
			res.put("body", body);
		} catch (Exception e) {
			logger.error("load recover informaion failed.",e);
			throw new ServiceException(7000, "加载恢复信息失败!", e);
		}
	}

	
	/**
	 * For each child list that is present and non-empty, copies one value of the configured
	 * default type into a flat field (idCard, address, contactNo, cardNo), then replaces the list
	 * with its dictionary-resolved form. Contacts and localInfos only get dictionary resolution.
	 * Every entry scanned must have a type code, because equals is called on it.
	 */
	protected void buildFormData(Map<String, Object> data) {
		List<Map<String, Object>> certificates = 
				(List<Map<String, Object>>) data.get("certificates");
		if(certificates != null && certificates.size() > 0){
			String defaultCode = MPIUtil.getDefaultTypeCode("idCard");
			for(Map<String, Object> certificate:certificates){
				// The first entry of the default type wins. For example, with default code "A",
				// certificates [{type "B", no "1"}, {type "A", no "2"}, {type "A", no "3"}] give
				// idCard "2".
				if(certificate.get("certificateTypeCode").equals(defaultCode)){
					data.put("idCard", certificate.get("certificateNo"));
					break;
				}
			}
			certificates = 
					SchemaUtil.setDictionaryMassageForList(certificates,"mpi.schema.MPI_Certificate");
			data.put("certificates", certificates);
		}
		
		List<Map<String, Object>> addresses = 
				(List<Map<String, Object>>) data.get("addresses");
		if(addresses != null && addresses.size() > 0){
			String defaultCode = MPIUtil.getDefaultTypeCode("address");
			for(Map<String, Object> address:addresses){
				if(address.get("addressTypeCode").equals(defaultCode)){
					data.put("address", address.get("address"));
					break;
				}
			}
			addresses = 
					SchemaUtil.setDictionaryMassageForList(addresses,"mpi.schema.MPI_Address");
			data.put("addresses", addresses);
		}
		
		List<Map<String, Object>> contactWays = 
				(List<Map<String, Object>>) data.get("contactWays");
		if(contactWays != null && contactWays.size() > 0){
			String defaultCode = MPIUtil.getDefaultTypeCode("contactNo");
			for(Map<String, Object> contactWay:contactWays){
				if(contactWay.get("contactTypeCode").equals(defaultCode)){
					data.put("contactNo", contactWay.get("contactNo"));
					break;
				}
			}
			contactWays = SchemaUtil.setDictionaryMassageForList(contactWays,"mpi.schema.MPI_ContactWay");
			data.put("contactWays", contactWays);
		}
		
		List<Map<String, Object>> contacts = 
				(List<Map<String, Object>>) data.get("contacts");
		if(contacts != null && contacts.size() > 0){
			contacts = 
					SchemaUtil.setDictionaryMassageForList(contacts, "mpi.schema.MPI_Contact");
			data.put("contacts", contacts);
		}
		
		List<Map<String, Object>> cards = 
				(List<Map<String, Object>>) data.get("cards");
		if(cards != null && cards.size() > 0){
			String defaultCode = MPIUtil.getDefaultTypeCode("cardNo");
			for(Map<String, Object> card:cards){
				if(card.get("cardTypeCode").equals(defaultCode)){
					data.put("cardNo", card.get("cardNo"));
					break;
				}
			}
			cards = 
					SchemaUtil.setDictionaryMassageForList(cards, "mpi.schema.MPI_Card");
			data.put("cards", cards);
		}
		
		List<Map<String, Object>> localInfos = 
				(List<Map<String, Object>>) data.get("localInfos");
		if(localInfos != null && localInfos.size() > 0){
			localInfos = 
					SchemaUtil.setDictionaryMassageForList(localInfos, "mpi.schema.MPI_LocalInfo");
			data.put("localInfos", localInfos);
		}
	}
	/**
	 * Loads cards, certificates, addresses, contact ways and contacts by mpiId and puts each into
	 * the given map under its list key. localInfos is not loaded. Any failure becomes a
	 * ServiceException with code 7000.
	 */
	private Map<String,Object> getMPIInfo(Map<String,Object> body, Context ctx) throws ServiceException{
		MPIBaseModel mbm = new MPIBaseModel(ctx);
		String mpiId = (String) body.get("mpiId");
		try {
			// 插入mpi_card
			body.put("cards", mbm.getMPICard(mpiId));
			// 插入mpi_certificte
			body.put("certificates", mbm.getMPICertificate(mpiId));
			// 插入mpi_address
			body.put("addresses", mbm.getMPIAddress(mpiId));
			// 插入mpi_contactway
			body.put("contactWays", mbm.getMPIContactWay(mpiId));
			// 插入mpi_contact			
			body.put("contacts", mbm.getMPIContact(mpiId));
			body = SchemaUtil.setDictionaryMassageForList(body,"mpi.schema.MPI_DemographicInfo");
			
			return body;
		} catch (Exception e) {
			throw new ServiceException(7000, "load recover informaion failed.",e);
		}
	}
	
	/**
	 * A list that is null leaves its table untouched. A list that is present, even an empty one,
	 * first deletes all of that table's rows for mpiId, then saves each entry again. Example: card
	 * {cardTypeCode "1", cardNo "A9"} is saved, then listed in body.cards as "1_A9".
	 */
	@SuppressWarnings("unchecked")
	private void setRecoverInfo(Map<String, Object> body, Context ctx)
			throws ServiceException {
		MPIBaseModel model = new MPIBaseModel(ctx);
		String mpiId = (String) body.get("mpiId");
		try {
			// 插入mpi_card
			List<Map<String, Object>> cards = (List<Map<String, Object>>) body
					.get("cards");
			if (cards != null) {
				model.removeByFieldValue("mpi.schema.MPI_Card", "mpiId", mpiId);
				String defaultCardType = MPIUtil.getDefaultTypeCode("cardNo");
				List<String> list = new ArrayList<String>(cards.size());
				for (Map<String, Object> card : cards) {
					// Ids are removed before each save, in the same way doRecover drops recordId,
					// so every entry is written as a new row after the delete above.
					card.remove("cardId");
					model.saveMPICard(card);
					String cardNo = (String) card.get("cardNo");
					String cardTypeCode = (String) card.get("cardTypeCode");
					// Unlike buildFormData, there is no break here, so the last card of the
					// default type sets cardNo. A null type code is compared safely and becomes
					// "null" in the joined string.
					if (defaultCardType.equals(cardTypeCode)){
						body.put("cardNo", cardNo);
					}
					list.add(new StringBuilder(String.valueOf(cardTypeCode)).append("_")
							.append(cardNo).toString());
				}
				body.put("cards", list);
			}
			// 插入mpi_certificte
			List<Map<String, Object>> certificates = (List<Map<String, Object>>) body
					.get("certificates");
			if (certificates != null) {
				model.removeByFieldValue("mpi.schema.MPI_Certificate", "mpiId",
						mpiId);
				List<String> list = new ArrayList<String>(certificates.size());
				for (Map<String, Object> certificate : certificates) {
					certificate.remove("certificateId");
					model.saveMPICertificate(certificate);
					String no = (String) certificate.get("certificateNo");
					String typeCode = (String) certificate.get("certificateTypeCode");
					list.add(new StringBuilder(String.valueOf(typeCode)).append("_").append(no)
							.toString());
				}
				body.put("certificates", list);
			}
			// 插入mpi_address
			List<Map<String, Object>> addresses = (List<Map<String, Object>>) body
					.get("addresses");
			if(addresses != null){
				model.removeByFieldValue("mpi.schema.MPI_Address", "mpiId", mpiId);
				for (Map<String, Object> address : addresses) {
					address.remove("addressId");
					model.saveMPIAddress(address);
				}
				// Addresses and contact ways are taken out of the body rather than flattened, so
				// the later merge gets them only from the old record.
				body.remove("addresses");
			}
			// 插入mpi_contactway
			List<Map<String, Object>> contactWays = 
					(List<Map<String, Object>>) body.get("contactWays");
			if(contactWays != null){
				model.removeByFieldValue("mpi.schema.MPI_ContactWay", "mpiId", mpiId);
				for (Map<String, Object> contactWay : contactWays) {
					contactWay.remove("contactWayId");
					model.saveMPIContactWay(contactWay);
				}
				body.remove("contactWays");
			}
			// 插入mpi_contact
			List<Map<String, Object>> contacts = (List<Map<String, Object>>) body.get("contacts");
			if (contacts != null) {
				model.removeByFieldValue("mpi.schema.MPI_Contact", "mpiId", mpiId);
				List<String> list = new ArrayList<String>(contacts.size());
				for (Map<String, Object> contact : contacts) {
					contact.remove("contactId");
					model.saveMPIContact(contact);
					String no = (String) contact.get("contactNo");
					String typeCode = (String) contact.get("contactTypeCode");
					// Builds the same "type_number" form as the card and certificate lists; a null
					// part shows as "null".
					list.add(typeCode + "_" + no);
				}
				body.put("contacts",list);
			}
		} catch (Exception e) {
			logger.error("Recover mpi informaion failed.",e);
			throw new ServiceException(7000, "Recover mpi informaion failed.",e);
		}
	}

	/**
	 * Only this pair of accessors touches updateMPIHandler.
	 */
	public IMPIRequestHandler getUpdateMPIHandler() {
		return updateMPIHandler;
	}

	public void setUpdateMPIHandler(IMPIRequestHandler updateMPIHandler) {
		this.updateMPIHandler = updateMPIHandler;
	}
}
