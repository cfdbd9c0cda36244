/*
 * Saves certificate, contact, address and contact-way records for patients from a batch request.
 * handle walks the posted list and sends each entry, by its tableName, to one of two private
 * savers. Entries with any other table name are skipped. Each saver takes mpiId from the entry, or
 * finds it through getMPI by matching localInfos. It then applies opSign: "0" inserts, "1" updates
 * the row found from oldData's key fields, and "2" removes that row. Each write is logged through
 * saveOtherTempInfo first. Certificate and contact changes also rebuild that list in the patient's
 * base record and save it; address and contact-way changes do not.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.core.MPIException;
import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.QueryParamBuild;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;

import ctd.util.context.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 结构化档案其他信息保存，包括证件，联系方式，地址，联系人
 */
public class SaveOtherInfoRequestHandle extends MPIRequestHandlerBase
		implements TransactionSupportable {
	Logger logger = LoggerFactory.getLogger(SaveOtherInfoRequestHandle.class);
	@SuppressWarnings("unchecked")
	@Override
	public void handle(MPIRequest request, MPIResponse response,
			MPISolrOperation solrOperater, Context ctx)
			throws RequestHandleException, MPIException {
		// The cast sits outside the try, but a null list only fails at the loop inside it, so that
		// case is also reported as code 7000.
		List<Map<String,Object>> data = (List<Map<String,Object>>)request.getData();
		MPIBaseModel mbm = new MPIBaseModel(ctx);
		try {
			for(Map<String,Object> d : data){
				String tableName = (String)d.get("tableName");
				// Table names are matched exactly, so an entry without tableName, or with an
				// unknown one, is ignored without error.
				if("mpi.schema.MPI_Certificate".equals(tableName) || "mpi.schema.MPI_Contact".equals(tableName)){
					saveCertificateOrContact(d,mbm,solrOperater);
				}else if("mpi.schema.MPI_Address".equals(tableName) || "mpi.schema.MPI_ContactWay".equals(tableName)){
					saveAddressOrContactWay(d,mbm,solrOperater);
				}
			}
		} catch (Exception e) {
			// Every failure, including the 4004 and plain RequestHandleExceptions raised by the
			// savers, is rewrapped here as 7000. The inner code survives only in the cause chain.
			logger.error(e.getMessage(),e);
			throw new RequestHandleException(7000, "save other info failed.", e);
		}
	}
	
	/**
	 * 保存证件或联系人信息
	 */
	@SuppressWarnings("unchecked")
	private void saveCertificateOrContact(Map<String,Object> data,MPIBaseModel mbm,MPISolrOperation solrOperater)throws RequestHandleException{
		try {
			String opSign = (String)data.get("opSign");
			String tableName = (String)data.get("tableName");
			String mpiId = (String)data.get("mpiId");
			Map<String, Object> mpiData = null;
			// mpiData is needed in both branches because the certificate or contact list is
			// written back into it at the end of the method.
			if (mpiId == null) {
				mpiData = getMPI(data, solrOperater);
				mpiId = (String)mpiData.get("mpiId"); 
			}else{
				MPIRequest qp = new MPIRequest();
				// The lookup uses the handler context's weight, as every index query in these
				// handlers does.
				qp.setWeight(getHandlerContext().getWeight());
				qp.addQueryArg("mpiId", mpiId);
				List<Map<String, Object>> list = CommonMPIOperation.getMPIInfo(solrOperater, qp, mbm);
				// A given mpiId with no matching record stops here with 4004, before any row is
				// written.
				if(list.size() == 0){
					throw new RequestHandleException(4004, "mpi info not find.");
				}
				mpiData = list.get(0);
			}
			Map<String,Object> updateData = (Map<String, Object>) data.get("updateData");
			// Insert path: the new row is tied to the person by setting mpiId. It is logged with
			// "0" before being saved.
			if("0".equals(opSign)){
				updateData.put("mpiId", mpiId);
				mbm.saveOtherTempInfo(updateData, tableName, "0"); 
				mbm.saveSchemaData(updateData, tableName);
			}else{
				Map<String,Object> oldData = (Map<String, Object>) data.get("oldData");
				// Without oldData there is no row to update or remove, so the method returns and
				// also skips the base-record rebuild.
				if(oldData == null){
					return;
				}
				Map<String,Object> queryField = new HashMap<String,Object>();
				// A certificate is found by number, type code and mpiId; only the first match is
				// changed.
				if("mpi.schema.MPI_Certificate".equals(tableName)){
					queryField.put("certificateNo", oldData.get("certificateNo"));
					queryField.put("certificateTypeCode", oldData.get("certificateTypeCode"));
					queryField.put("mpiId", mpiId);
					List<Map<String,Object>> list = mbm.getDataByField(queryField, tableName);
					if(list.size() == 0){
						throw new RequestHandleException("certificate not find.");
					}
					Map<String,Object> d = list.get(0);
					if("1".equals(opSign)){
						// Copying the stored certificateId into updateData makes the save carry
						// the existing row's id together with the new values.
						updateData.put("certificateId", d.get("certificateId"));
						updateData.put("mpiId", mpiId);
						mbm.saveOtherTempInfo(updateData, tableName, "1"); 
						mbm.saveSchemaData(updateData, tableName);
					}else if("2".equals(opSign)){
						mbm.saveOtherTempInfo(d, tableName, "2"); 
						mbm.remove(tableName,(String)d.get("certificateId"));
					}
				}else if("mpi.schema.MPI_Contact".equals(tableName)){
					// A contact is keyed on five fields. Any of them missing from oldData is put
					// in as null.
					queryField.put("mpiId", mpiId);
					queryField.put("certificateNo", oldData.get("certificateNo"));
					queryField.put("certificateTypeCode", oldData.get("certificateTypeCode"));
					queryField.put("contactName", oldData.get("contactName"));
					queryField.put("contactNo", oldData.get("contactNo"));
					List<Map<String,Object>> list = mbm.getDataByField(queryField, tableName);
					if(list.size() == 0){
						throw new RequestHandleException("contact not find");
					}
					Map<String,Object> d = list.get(0);
					if("1".equals(opSign)){
						updateData.put("contactId", d.get("contactId"));
						updateData.put("mpiId", mpiId);
						mbm.saveOtherTempInfo(updateData, tableName, "1"); 
						mbm.saveSchemaData(updateData, tableName);
					}else if("2".equals(opSign)){
						mbm.saveOtherTempInfo(d, tableName, "2"); 
						mbm.remove(tableName, (String)d.get("contactId"));
					}
				}
			}
			// The list is read back from storage after the change, so it reflects the insert,
			// update or removal just made. It is then normalised to strings and replaces the list
			// in mpiData.
			if("mpi.schema.MPI_Certificate".equals(tableName)){
				List<Map<String,Object>> storedCertificates = mbm.getMPICertificate(mpiId);
				List<String> certificateList = QueryParamBuild.normalizeParams("certificates", storedCertificates);
				mpiData.put("certificates", certificateList);
			}else if("mpi.schema.MPI_Contact".equals(tableName)){
				List<Map<String, Object>> storedContacts = mbm.getMPIContact(mpiId);
				List<String> contactList = QueryParamBuild.normalizeParams("contacts", storedContacts);
				mpiData.put("contacts", contactList);
			}
			// The record, with its list fields turned into string form by setMpiListToString, is
			// what saveMPIBase stores.
			Map<String,Object> saveData = CommonMPIOperation.setMpiListToString(mpiData);
			mbm.saveMPIBase(saveData);
		} catch (Exception e) {
			throw new RequestHandleException("save certificate or contact failed.",e);
		}
	}
	
	/**
	 * 保存地址或联系方式信息
	 */
	@SuppressWarnings("unchecked")
	private void saveAddressOrContactWay(Map<String,Object> data,MPIBaseModel mbm,MPISolrOperation solrOperater)throws RequestHandleException{
		try {
			String opSign = (String)data.get("opSign");
			String tableName = (String)data.get("tableName");
			String mpiId = (String)data.get("mpiId");
			// Only the id is kept here, since address and contact-way changes do not touch the
			// base record.
			if(mpiId == null){
				Map<String,Object> mpiData = getMPI(data, solrOperater);
				mpiId = (String)mpiData.get("mpiId"); 
			}
			
			Map<String,Object> updateData = (Map<String, Object>) data.get("updateData");
			if("0".equals(opSign)){
				updateData.put("mpiId", mpiId);
				mbm.saveOtherTempInfo(updateData, tableName, "0");
				mbm.saveSchemaData(updateData, tableName);
			}else{
				Map<String,Object> oldData = (Map<String, Object>) data.get("oldData");
				if(oldData == null){
					return;
				}
				Map<String,Object> queryField = new HashMap<String,Object>();
				// Addresses are matched on type code, address text and mpiId.
				if("mpi.schema.MPI_Address".equals(tableName)){
					queryField.put("addressTypeCode", oldData.get("addressTypeCode"));
					queryField.put("address", oldData.get("address"));
					queryField.put("mpiId", mpiId);
					List<Map<String,Object>> list = mbm.getDataByField(queryField, tableName);
					if(list.size() == 0){
						throw new RequestHandleException("address not find");
					}
					Map<String,Object> m = list.get(0);
					if("1".equals(opSign)){
						updateData.put("addressId", m.get("addressId"));
						updateData.put("mpiId", mpiId);
						mbm.saveOtherTempInfo(updateData, tableName, "1");
						mbm.saveSchemaData(updateData, tableName);
					}else if("2".equals(opSign)){
						mbm.saveOtherTempInfo(m, tableName, "2");
						mbm.remove(tableName, (String)m.get("addressId"));
					}
				}else{
					queryField.put("contactTypeCode", oldData.get("contactTypeCode"));
					queryField.put("contactNo", oldData.get("contactNo"));
					queryField.put("mpiId", mpiId);
					List<Map<String, Object>> list = mbm.getDataByField(queryField, tableName);
					if(list.size() == 0){
						throw new RequestHandleException("contactWay not find");
					}
					Map<String, Object> m = list.get(0);
                    if("1".equals(opSign)){
						updateData.put("contactWayId", m.get("contactWayId"));
						updateData.put("mpiId", mpiId);
						mbm.saveOtherTempInfo(updateData, tableName, "1");
						mbm.saveSchemaData(updateData, tableName);
					}else if("2".equals(opSign)){
						mbm.saveOtherTempInfo(m, tableName, "2");
						mbm.remove(tableName, (String)m.get("contactWayId"));
					}
				}
			}
		} catch (Exception e) {
			throw new RequestHandleException("save address or contactWay failed.", e);
		}
	}
	
	/**
	 * 获取个人信息
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> getMPI(Map<String, Object> data, MPISolrOperation solrOperater)
			throws RequestHandleException{
		// Resolves a person from localInfos. A missing list gives 4004, a failing index query
		// 4500, and no match 4004.
		List<Map<String, Object>> localInfo = (List<Map<String, Object>>)data.get("localInfos");
		if (localInfo == null) {
			throw new RequestHandleException(4004, "No localInfos can not find mpi.");
		}
		MPIRequest qp1 = new MPIRequest();
		qp1.setWeight(getHandlerContext().getWeight());
		qp1.addQueryArg("localInfos", QueryParamBuild.normalizeParams("localInfos", localInfo));
		List<Map<String,Object>> matches = null;
		try {
			// Matching runs against the "core1" index with the normalised localInfos as the only
			// query argument.
			matches = solrOperater.match(qp1, "core1");
		} catch (Exception e) {
			throw new RequestHandleException(4500, "query mpi information failed", e);
		}
		if(matches.size() == 0){
			throw new RequestHandleException(4004, "mpi info not find.");
		}
		// With several matches, the first in the order returned by match is used.
		return matches.get(0);
	}
}
