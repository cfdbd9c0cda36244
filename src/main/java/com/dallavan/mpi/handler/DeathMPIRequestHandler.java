package com.dallavan.mpi.handler;

import com.dallavan.mpi.dic.MultiFields;
import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;

import ctd.util.JSONUtils;
import ctd.util.context.Context;

import java.util.List;
import java.util.Map;

/**
 * 对模型执行死亡操作
 */
public class DeathMPIRequestHandler extends MPIRequestHandlerBase implements
        TransactionSupportable {
	
    @Override
	public void handle(MPIRequest request, MPIResponse response,
			MPISolrOperation solrOperater, Context ctx)
			throws RequestHandleException {
        @SuppressWarnings("unchecked")
        Map<String, Object> person = (Map<String, Object>)request.getData();
        String mpiId = (String) person.get("mpiId");
        
        MPIBaseModel model = new MPIBaseModel(ctx);
        
        // A missing mpiId is rejected with code 4000 before any lookup; an empty result gives 4004
        // below.
        if(mpiId == null){
            throw new RequestHandleException(4000,
                    "Missing mpiid.");
        }
        
        MPIRequest qp = new MPIRequest();
        qp.setWeight(getHandlerContext().getWeight());
        qp.addQueryArg("mpiId", mpiId);
        List<Map<String,Object>> list = CommonMPIOperation.getMPIInfo(solrOperater, qp, model);
        
        if(list.size()==0){
            throw new RequestHandleException(4004,
                    "MPI info not find.");
        }
        
        // Only the first match is used, even if the lookup returns several.
        Map<String, Object> mpiData = CommonMPIOperation.setMpiListToString(list.get(0));
        
        mpiData.put("death", "1"); 
        // Fields are removed before the snapshot, so uploadData holds death "1" but neither the
        // multi-valued fields nor itself.
        for(String fieldName : MultiFields.multiFieldsList){
            mpiData.remove(fieldName);
        }
        mpiData.put("uploadData", JSONUtils.writeValueAsString(mpiData));
		try {
			model.saveMPIBase(mpiData);
		} catch (Exception e) {
			// Any save failure is wrapped with code 7000.
			throw new RequestHandleException(7000,"Death MPI request failed.", e);
		}
	}
}
