/*
 * Replaces one stored certificate of a patient and refreshes the certificate list in the patient's
 * base record. Both maps go through getMPIID, which requires type and number and fills in a
 * missing mpiId from localInfos matching. Both are then dictionary-checked and must name the same
 * person. The stored row matched by currentData is overlaid with updateData while keeping its
 * certificateId, logged, and written. The person's record is then re-read, its certificates
 * rebuilt from storage, and saved.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.core.MPIException;
import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.model.ModelDataOperationException;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.QueryParamBuild;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;

import ctd.util.context.Context;

import java.util.List;
import java.util.Map;

import wl.zs.utils.StringUtils;

/**
*修改证件信息
*/
public class UpdateCertificatesRequestHandler extends MPIRequestHandlerBase implements TransactionSupportable{

	@SuppressWarnings("unchecked")
	@Override
	public void handle(MPIRequest request, MPIResponse response, MPISolrOperation solrOperater, Context ctx)
			throws RequestHandleException, MPIException {
		Map<String,Object> requestData = (Map<String,Object>)request.getData();
		Map<String,Object> updateData = (Map<String,Object>)requestData.get("updateData");
		Map<String,Object> currentData = (Map<String,Object>)requestData.get("currentData");
		// These calls must come first. They fill in mpiId for the equality check below and remove
		// localInfos, so currentData can serve as a plain query.
		getMPIID(updateData,solrOperater);
		getMPIID(currentData,solrOperater);
		CommonMPIOperation.validateDic(updateData, "mpi.schema.MPI_Certificate");
        CommonMPIOperation.validateDic(currentData, "mpi.schema.MPI_Certificate");
        // A mismatch is rejected with 4004, so a certificate cannot be moved between people.
        if(updateData.get("mpiId").equals(currentData.get("mpiId")) == false){
        	 throw new RequestHandleException(4004, "mpiId must the same");
        }
		MPIBaseModel mbm = new MPIBaseModel(ctx);
		//更新证件
		try {
			// With localInfos removed, the query conditions are the certificate fields and mpiId
			// left in currentData. Only the first match is changed.
			List<Map<String,Object>> list = mbm.getDataByField(currentData, "mpi.schema.MPI_Certificate");
			if(list.size() == 0){
				// Thrown inside the try but not caught there, so it reaches the caller with code
				// 4000.
				throw new RequestHandleException(4000, "not find certificate date");
			}
			Map<String,Object> queryData = list.get(0);
			// certificateId is restored after putAll so an id in updateData cannot redirect the
			// update to another row.
			Object certificateId = queryData.get("certificateId");
			queryData.putAll(updateData);
			queryData.put("certificateId", certificateId);
			mbm.saveOtherTempInfo(queryData, "mpi.schema.MPI_Certificate", "1");
			mbm.updateData(queryData,"mpi.schema.MPI_Certificate");
		} catch (ModelDataOperationException e) {
			throw new RequestHandleException(7000,"query info failed.", e);
		}
		
		//更新索引
		String mpiId = (String)currentData.get("mpiId");
		MPIRequest qp = new MPIRequest();
		qp.setWeight(getHandlerContext().getWeight());
		qp.addQueryArg("mpiId", mpiId);
		try {
			List<Map<String,Object>> list = CommonMPIOperation.getMPIInfo(solrOperater, qp, mbm);
			// If no record is found, the refresh is skipped silently and the certificate change
			// still stands.
			if(list.size() > 0){
				Map<String,Object> mpiData = list.get(0);
				// The list is read from storage after the update, so it holds the new values. It
				// replaces the record's certificates before saving.
				List<Map<String,Object>> storedCertificates = mbm.getMPICertificate(mpiId);
				List<String> certificateList = QueryParamBuild.normalizeParams("certificates", storedCertificates);
				mpiData.put("certificates", certificateList);
				Map<String, Object> saveData = CommonMPIOperation.setMpiListToString(mpiData);
				mbm.saveMPIBase(saveData);
			}
		} catch (Exception e) {
			 throw new RequestHandleException("update certificate failed.",e);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void getMPIID(Map<String,Object> data,MPISolrOperation solrOperater)throws RequestHandleException{
		String certificateTypeCode = (String) data.get("certificateTypeCode");
		String certificateNo = (String) data.get("certificateNo");
		// An empty type code or number is rejected with 3008, even if mpiId is present.
		if (StringUtils.isEmpty(certificateTypeCode) || StringUtils.isEmpty(certificateNo)) {
			throw new RequestHandleException(3008,
					"CertificateTypeCode and CertificateNo can't be null");
		}
		String mpiId = (String)data.get("mpiId");
		// Only a null mpiId triggers matching. An empty string is kept as given.
		if (mpiId == null) {
			List<Map<String, Object>> localInfo = (List<Map<String, Object>>)data.get("localInfos");
			if (localInfo == null) {
				throw new RequestHandleException(4004, "Not mpiId or localInfos of card.");
			}
			MPIRequest qp1 = new MPIRequest();
			qp1.setWeight(getHandlerContext().getWeight());
			qp1.addQueryArg("localInfos", QueryParamBuild.normalizeParams("localInfos", localInfo));
			List<Map<String,Object>> matches = null;
			try {
				// Matching runs against the "core1" index. A failing query gives 4500, and no
				// match gives 4004.
				matches = solrOperater.match(qp1, "core1");
			} catch (Exception e) {
				throw new RequestHandleException(4500, "query mpi information failed", e);
			}
			if(matches.size() == 0){
				throw new RequestHandleException(4004, "mpi info not find.");
			}
			mpiId = (String)matches.get(0).get("mpiId"); 
			data.put("mpiId", mpiId);
			data.remove("localInfos");
		}
	}
}
