/*
 * Removes local info entries listed under "localInfos" and then refreshes the localInfos list on
 * each owning MPI base record. Each entry takes its owner from its mpiId or, when that is null,
 * from the first "core1" match on its nested localInfos, and the owner is written back into the
 * entry. localId and sourceId are then required before the row is deleted from MPI_LocalInfo. The
 * second loop reads the written-back mpiId, reloads the base record, replaces its localInfos with
 * the rows still stored, and saves it.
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

public class RemoveLocalIdRequestHandler extends MPIRequestHandlerBase implements
		TransactionSupportable {

	

	@Override
	public void handle(MPIRequest request, MPIResponse response, MPISolrOperation solrOperater, Context ctx)
			throws RequestHandleException,MPIException {
		Map<String,Object> person = (Map<String,Object>)request.getData();
		// No dictionary check is made on this list, unlike the other remove handlers.
		List<Map<String,Object>> localList = (List<Map<String,Object>>)person.get("localInfos");
		MPIBaseModel model = new MPIBaseModel(ctx);
		for(Map<String,Object> localData:localList){
			String mpiId = (String)localData.get("mpiId") ;
			if(mpiId == null){
				List<Map<String,Object>> localInfo = (List<Map<String,Object>>)localData.get("localInfos");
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
				localData.put("mpiId", mpiId);
				localData.remove("localInfos");
			}
			String localId = (String)localData.get("localId") ;
			String sourceId  = (String)localData.get("sourceId") ;
			// This check comes after the owner is resolved, so an entry with no localId may still
			// run a core1 match query before failing with code 3008.
			if(localId==null || sourceId==null){
				throw new RequestHandleException(3008,"LocalId and SourceId can't be null in local information.");
			}
			try{
				
				String sourceType = (String)localData.get("sourceType");
				// The temp record is skipped only when sourceType is exactly "1"; null or any
				// other value records it.
				if(sourceType == null || !"1".equals(sourceType)){
					model.saveOtherTempInfo(localData,"mpi.schema.MPI_LocalInfo","2");
				}
				
				model.removeByFields("MPI_LocalInfo", localData) ;
			}catch(Exception e){
				throw new RequestHandleException(4500,"Remove local info failed.",e);
			}
			
		}
		
		// This loop runs once per entry, so entries sharing an mpiId rebuild the same base record
		// repeatedly. A base record that is not found is skipped.
		for(Map<String,Object> localData:localList){
			String mpiId = (String)localData.get("mpiId");
			MPIRequest qp = new MPIRequest();
			qp.setWeight(getHandlerContext().getWeight());
			qp.addQueryArg("mpiId", mpiId);
			try{
				List<Map<String, Object>> list = CommonMPIOperation.getMPIInfo(solrOperater, qp, model);
				if(list.size() > 0){
					Map<String, Object> mpiData = list.get(0);
					List<Map<String, Object>> storedLocalInfos = model.getMPILocalInfo(mpiId);
					List<String> infoList = QueryParamBuild.normalizeParams("localInfos", storedLocalInfos);
					mpiData.put("localInfos", infoList);
					Map<String, Object> saveData = CommonMPIOperation.setMpiListToString(mpiData);
					model.saveMPIBase(saveData);
				}
			}catch(Exception e){
				throw new RequestHandleException("remove localInfo failed.", e);
			}
			
		}
	}

}
