/*
 * Returns a person's certificate rows. It reads mpiId from the query arguments, loads the rows
 * through MPIBaseModel.getMPICertificate and sends the list back unchanged.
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
 * 返回mpi模型证件信息
 */
public class GetCertificatesRequestHandler extends MPIRequestHandlerBase
		implements DBSupportable, ReadOnly {

	@Override
	public void handle(MPIRequest request, MPIResponse response,
			MPISolrOperation solrOperater, Context ctx)
			throws RequestHandleException {

        MPIBaseModel model = new MPIBaseModel(ctx);
        // The mpiId comes from the query arguments, and nothing here checks it for null.
        String mpiId = (String) request.getQueryArgs().get("mpiId");
        List<Map<String,Object>> list;
		try {
			list = model.getMPICertificate(mpiId);
		} catch (ModelDataOperationException e) {
	        // Model failures are wrapped with message and cause only, and no error code is given.
	        throw new RequestHandleException("Failed to get MPI certificates.", e);
		}
        response.setBody(list);
        		
	}

}
