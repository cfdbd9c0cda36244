/*
 * Removes certificates listed under "certificates" and then rebuilds the certificate list stored
 * on each owning MPI base record. The first loop finds the owner of each entry: either its mpiId
 * or, if that is null, the first "core1" match on its localInfos. It writes that mpiId back into
 * the entry, records the entry and deletes it from MPI_Certificate. The second loop relies on the
 * written-back mpiId to reload the base record, replace its "certificates" with the rows still
 * stored, and save it.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.core.MPIException;
import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.QueryParamBuild;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;

import ctd.util.context.Context;

import java.util.List;
import java.util.Map;

import wl.zs.utils.StringUtils;

public class RemoveCertificatesRequestHandler extends MPIRequestHandlerBase
		implements TransactionSupportable{
	@Override
	public void handle(MPIRequest request, MPIResponse response, MPISolrOperation solrOperater, Context ctx)
			throws RequestHandleException,MPIException {
		Map<String,Object> person = (Map<String,Object>)request.getData();
		List<Map<String, Object>> certificatesList = (List<Map<String, Object>>)person.get("certificates");
		CommonMPIOperation.validateDic(certificatesList, "mpi.schema.MPI_Certificate");
		MPIBaseModel model = new MPIBaseModel(ctx);
		for(Map<String,Object> certificateData: certificatesList){
			String certificateTypeCode = (String)certificateData.get("certificateTypeCode");
			String certificateNo = (String)certificateData.get("certificateNo");
			// Type and number are required even when mpiId is present, and an empty string fails
			// here just as null does.
			if(StringUtils.isEmpty(certificateTypeCode) || StringUtils.isEmpty(certificateNo)){
				throw new RequestHandleException(3008,"certificateTypeCode and certificateNo can't be null");
			}
			String mpiId = (String)certificateData.get("mpiId");
			// Only null triggers the lookup; an empty mpiId string skips it.
			if(mpiId == null){
				List<Map<String,Object>> localInfo = (List<Map<String,Object>>)certificateData.get("localInfos");
				if(localInfo == null){
					throw new RequestHandleException(4004,"Not mpiId or localInfos of card.");
				}
				MPIRequest qp1 = new MPIRequest();
				qp1.setWeight(getHandlerContext().getWeight());
				qp1.addQueryArg("localInfos", QueryParamBuild.normalizeParams("localInfos", localInfo));
				List<Map<String, Object>> matches = null;
				try {
					matches = solrOperater.match(qp1, "core1");
				} catch (Exception e) {
					throw new RequestHandleException(4500, "query mpi information failed", e);
				}
				if(matches.size() == 0){
					throw new RequestHandleException(4004, "mpi info not find.");
				}
				mpiId = (String)matches.get(0).get("mpiId");
				// The entry now holds the resolved mpiId without localInfos, so the removal below
				// uses mpiId and the second loop can read it.
				certificateData.put("mpiId", mpiId);
				certificateData.remove("localInfos");
			}
			try{
				model.saveOtherTempInfo(certificateData,"mpi.schema.MPI_Certificate","2");
				model.removeByFields("MPI_Certificate", certificateData) ;
			}catch(Exception e){
				throw new RequestHandleException(4500,"Remove certificate failed.",e);
			}
			
		}
		
		// This loop runs once per certificate, not once per owner, so two certificates of one
		// mpiId reload and save that base record twice.
		for(Map<String,Object> certificateData: certificatesList){
			String mpiId = (String)certificateData.get("mpiId");
			MPIRequest qp = new MPIRequest();
			qp.setWeight(getHandlerContext().getWeight());
			qp.addQueryArg("mpiId", mpiId);
			try{
				List<Map<String, Object>> list = CommonMPIOperation.getMPIInfo(solrOperater, qp, model);
				// A base record that is not found is skipped without error.
				if(list.size() > 0){
					Map<String, Object> mpiData = list.get(0);
					List<Map<String, Object>> storedCertificates = model.getMPICertificate(mpiId);
					List<String> certificateList = QueryParamBuild.normalizeParams("certificates", storedCertificates);
					mpiData.put("certificates", certificateList);
					Map<String, Object> saveData = CommonMPIOperation.setMpiListToString(mpiData);
					model.saveMPIBase(saveData);
				}
			}catch(Exception e){
				throw new RequestHandleException("remove certificate failed.", e);
			}
			
		}
	}
}
