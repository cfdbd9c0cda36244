/*
 * Registers local system identifiers, each a localId with a sourceId, against patients, and
 * rebuilds the localInfos list on each base record. Each entry of the request's localInfos list
 * takes its mpiId directly or from the first core1 match of its own nested localInfos. It must
 * have a non-null localId and sourceId, and is saved as a local-info row, plus a temp record
 * unless sourceType is "1". A second pass, run once per entry, reloads the patient and replaces
 * its localInfos field with the normalized list of every stored identifier before saving the base
 * record.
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

/**
 * 登记各系统患者唯一标识
 * 
 */
public class RegisterLocalIdRequestHandler extends MPIRequestHandlerBase
		implements TransactionSupportable {
	/**
	 * 处理各系统患者唯一标识登记
	 * 
	 * @param request
	 * @param response
	 * @param solrOperater
	 * @throws MPIException 
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void handle(MPIRequest request, MPIResponse response,
			MPISolrOperation solrOperater, Context ctx)
			throws RequestHandleException, MPIException{
		Map<String, Object> requestData = (Map<String, Object>) request.getData();
		// mpm_infolist对象
		List<Map<String, Object>> localList = (List<Map<String, Object>>) requestData
				.get("localInfos");
		MPIBaseModel model = new MPIBaseModel(ctx);
		// 对每个患者唯一号做处理
		for (Map<String, Object> localData : localList) {
			String mpiId = (String) localData.get("mpiId");
			// Without an mpiId the entry must bring a nested localInfos list, used only to find
			// the patient; the first core1 match supplies the id, which is written back for the
			// second loop.
			if(mpiId == null){
				List<Map<String, Object>> localInfo = (List<Map<String, Object>>) localData.get("localInfos");
				if(localInfo == null)
					throw new RequestHandleException(4004, "Not mpiId or localInfos of card.");
				
				MPIRequest qp1 = new MPIRequest();
				qp1.setWeight(this.getHandlerContext().getWeight());
				qp1.addQueryArg("localInfos", QueryParamBuild.normalizeParams("localInfos", localInfo));
				List<Map<String, Object>> matches = null;
				try {
					matches = solrOperater.match(qp1, "core1");
				} catch (Exception e) {
					throw new RequestHandleException(4500, "query mpi information failed",e);
				}
				if (matches.size() == 0)
					throw new RequestHandleException(4004, "mpi info not find.");
				mpiId = (String) matches.get(0).get("mpiId");
				localData.put("mpiId", mpiId);
			}
			String localId = (String) localData.get("localId");
			String sourceId = (String) localData.get("sourceId");
			// Only null is rejected here; an empty localId or sourceId passes.
			if (localId == null || sourceId == null)
				throw new RequestHandleException(3008,
						"LocalId and SourceId can't be null in local information.");
			try {
				String sourceType = (String) localData.get("sourceType");
				// A null sourceType, or any value other than "1", gets a temp record; the
				// local-info row below is saved in every case.
				if (sourceType == null ||!"1".equals(sourceType)) {
					// sourceType为1时，表示该记录是他mpi转换过的，不需要注册
					model.saveOtherTempInfo(localData, "mpi.schema.MPI_LocalInfo", "0");
				}

				model.saveMPILocalInfo(localData);
			} catch (ModelDataOperationException e) {
				throw new RequestHandleException(e.getCode(), e.getMessage(), e);
			}
		}
		for (Map<String, Object> localData : localList) {
			String mpiId = (String) localData.get("mpiId");
			MPIRequest qp = new MPIRequest();
			qp.setWeight(this.getHandlerContext().getWeight());
			qp.addQueryArg("mpiId", mpiId);
			try {

				List<Map<String, Object>> list = CommonMPIOperation.getMPIInfo(solrOperater, qp,
						model);
				// No match leaves the base record unchanged.
				if (list.size() > 0) {
					Map<String, Object> mpiData = list.get(0);
					
					// The list is read from storage, so it includes identifiers registered
					// earlier, not only this request's.
					List<Map<String, Object>> storedLocalInfos = model
							.getMPILocalInfo(mpiId);
					List<String> infoList = QueryParamBuild
							.normalizeParams("localInfos", storedLocalInfos);
					mpiData.put("localInfos", infoList);
					
					Map<String, Object> saveData=CommonMPIOperation.setMpiListToString(mpiData);
					model.saveMPIBase(saveData);
				}
			} catch (Exception e) {
				throw new RequestHandleException("register localInfo failed.",e);
			}
		}
	}
}
