/*
 * Returns a person's card rows. It takes mpiId from the query arguments, fetches the rows with
 * MPIBaseModel.getMPICard and sets the list as the body.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.model.ModelDataOperationException;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;

import ctd.util.context.Context;

import java.util.List;
import java.util.Map;

/**
 * 查询mpi卡信息
 */
public class GetCardsRequestHandler extends MPIRequestHandlerBase
		implements ReadOnly, DBSupportable {

	@Override
	public void handle(MPIRequest request, MPIResponse response,
			MPISolrOperation solrOperater, Context ctx)
			throws RequestHandleException {
		
        String mpiId = (String) request.getQueryArgs().get("mpiId");
        MPIBaseModel model = new MPIBaseModel(ctx);
        List<Map<String,Object>> list;
		try {
			list = model.getMPICard(mpiId);
		} catch (ModelDataOperationException e) {
	        // No explicit error code is passed, unlike the handlers that use 4000 or 7000.
	        throw new RequestHandleException("Failed to get MPI cards.", e);
		}
		
		// Unlike the card lookup by fields, cards with status "2" are not removed here.
		response.setBody(list);
        
	}

}
