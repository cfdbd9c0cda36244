/*
 * Saves one photo record or a list of them and marks each owner's MPI base record as having a
 * photo. handle checks whether the request data is a Map or a List and does nothing for any other
 * type. It wraps every failure, including those thrown by savePhoto, in code 7000. savePhoto finds
 * the owner by mpiId or by a "core1" match on localInfos, sets the upload and send flags from the
 * node hierarchy, saves the photo, then saves the owner's base record with photo set to "1".
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.core.HierarchyHolder;
import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.QueryParamBuild;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;

import ctd.util.context.Context;

import java.util.List;
import java.util.Map;

public class SaveMPIPhotosHandler extends MPIRequestHandlerBase implements
		TransactionSupportable {

	@Override
	public void handle(MPIRequest request, MPIResponse response, MPISolrOperation solrOperater, Context ctx)
			throws RequestHandleException {
		MPIBaseModel model = new MPIBaseModel(ctx);
		try{
			if(request.getData() instanceof Map<?,?>){
				savePhoto((Map<String,Object>)request.getData(),model,solrOperater,response);
			}else if(request.getData() instanceof List<?>){
				List<Map<String,Object>> list = (List<Map<String, Object>>)request.getData();
				for(Map<String,Object> m : list){
					savePhoto(m,model,solrOperater,response);
				}
			}
		}catch(Exception e){
			throw new RequestHandleException(7000,"Save mpi photo failed.",e);
		}
		

	}
	
	private void  savePhoto(Map<String,Object> data,MPIBaseModel model,MPISolrOperation solrOperater,MPIResponse response) throws RequestHandleException{
		String mpiId = (String)data.get("mpiId");
		Map<String,Object> mData = null;
		if(mpiId == null){
			List<Map<String,Object>> localInfo = (List<Map<String,Object>>)data.get("localInfos");
			if(localInfo == null){
				throw new RequestHandleException(4004,"Not mpiId or localInfos of photos.");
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
			 mData = matches.get(0);
			// Only the mpiId is copied from the match; localInfos stay in the data handed to
			// saveMpiPhoto.
			data.put("mpiId", mData.get("mpiId"));
		}else{
			MPIRequest qp = new MPIRequest();
			qp.setWeight(getHandlerContext().getWeight());
			qp.addQueryArg("mpiId", mpiId);
			List<Map<String, Object>> list = CommonMPIOperation.getMPIInfo(solrOperater, qp, model);
			if(list.size() == 0){
				throw new RequestHandleException(4004,"MPI info not find.");
			}
			mData = list.get(0);
		}
		try{
			HierarchyHolder hh = HierarchyHolder.instance();
			// uploadSign becomes "1" only when a parent node exists and the caller sent none. A
			// caller-supplied value, or the absence of a parent, ends as "0".
			if(hh.hasParentNode() && data.get("uploadSign") == null){
				data.put("uploadSign", "1");
			}else{
				data.put("uploadSign", "0");
			}
			// sendSign depends only on whether a child node exists.
			if(hh.hasChildNode()){
				data.put("sendSign", "1");
			}else{
				data.put("sendSign", "0");
			}
			model.saveMpiPhoto(data);
			Map<String, Object> mpiData = CommonMPIOperation.setMpiListToString(mData);
			mpiData.put("photo", "1");
			model.saveMPIBase(mpiData);
		}catch(Exception e){
			throw new RequestHandleException(7000,"Save mpi photo failed.",e);
		}
	}

}
