/*
 * Marks a patient record as alive again. The handler checks that the mpiId exists and loads the
 * current record with its lists turned into strings. It sets death to "0", drops the multi-valued
 * fields, stores a JSON snapshot of the result as uploadData, and saves it.
 */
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
 * 将死亡状态修改为存活
 */
public class UndeathMPIRequestHandler extends MPIRequestHandlerBase implements TransactionSupportable  {

	@SuppressWarnings("unchecked")
	@Override
	public void handle(MPIRequest request, MPIResponse response, MPISolrOperation solrOperater, Context ctx)
			throws RequestHandleException {
		Map<String, Object> person = (Map<String, Object>) request.getData();
		String mpiId = (String) person.get("mpiId");
		
		MPIBaseModel model = new MPIBaseModel(ctx);
		// A missing mpiId is rejected with 4000 before the existence check.
		if (mpiId == null) {
			throw new RequestHandleException(4000, "Missing mpiId.");
		}
		CommonMPIOperation.checkMPIExist(mpiId, getHandlerContext(), solrOperater,model);
		//获取当前档案
		MPIRequest qp = new MPIRequest();
		qp.setWeight(getHandlerContext().getWeight());
		qp.addQueryArg("mpiId", mpiId);
		List<Map<String, Object>> list = CommonMPIOperation.getMPIInfo(solrOperater, qp, model);
		// An empty lookup is reported through response headers, not an exception, so the call
		// returns normally and nothing is saved.
		if (list.size() == 0) {
			response.addHeader(RES_CODE, 4004);
			response.addHeader(RES_MESSAGE, "MPI info not find.");
			return;
		}
		Map<String,Object> mpiData = CommonMPIOperation.setMpiListToString(list.get(0));
		
		mpiData.put("death", "0");
		// Every field listed in MultiFields.multiFieldsList is removed, so none of them appear in
		// the saved map or in the snapshot.
		for(String fieldName : MultiFields.multiFieldsList){
			mpiData.remove(fieldName);
		}
		// The snapshot is taken after death is set and the removals are made, so it matches what
		// is saved, minus uploadData itself.
		mpiData.put("uploadData", JSONUtils.writeValueAsString(mpiData));
		//更新档案
		try {
			model.saveMPIBase(mpiData);
		} catch (Exception e) {
			throw new RequestHandleException("Death MPI request failed.", e);
		}
	}
}
