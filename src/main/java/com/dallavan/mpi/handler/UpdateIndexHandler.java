/*
 * Refreshes one person's master index record on request. The request data must hold an mpiId. The
 * current record is fetched with getMPIInfo, using the handler context's weight. The first result
 * goes through setMpiListToString and then through updateMpiInfoIndex together with the request
 * data. The result is saved with saveMPIBase.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;

import ctd.util.context.Context;

import java.util.List;
import java.util.Map;

/**
 * 刷新主索引信息的handler
 */
public class UpdateIndexHandler extends MPIRequestHandlerBase {

    @SuppressWarnings({ "unchecked" })
    @Override
    public void handle(MPIRequest request, MPIResponse response,
            MPISolrOperation solrOperater, Context ctx)
            throws RequestHandleException {
        Map<String, Object> data = (Map<String, Object>) request.getData();
        String mpiId = (String) data.get("mpiId");
        // Only null is rejected here; an empty mpiId string passes on to the lookup.
        if (mpiId == null) {
            throw new RequestHandleException(4000, "Missing mpiId.");
        }
        MPIBaseModel model = new MPIBaseModel(ctx);
        MPIRequest qp = new MPIRequest();
        qp.setWeight(getHandlerContext().getWeight());
        qp.addQueryArg("mpiId", mpiId);
        List<Map<String, Object>> list = CommonMPIOperation.getMPIInfo(solrOperater, qp,
                model);
        // No matching record ends the request with 4004 before anything is written.
        if (list.size() == 0) {
            throw new RequestHandleException(4004, "MPI info not find.");
        }

        Map<String, Object> mpiData = CommonMPIOperation.setMpiListToString(list.get(0));
        // The whole request map is passed along with the converted record, and false is passed as
        // the flag.
        CommonMPIOperation.updateMpiInfoIndex(data,mpiData,ctx,false);
        
        try{
            model.saveMPIBase(mpiData);
        }catch(Exception e){
            // Any save failure is wrapped with this message-and-cause constructor, which carries
            // no numeric code.
            throw new RequestHandleException("Update mpi info failed.",e);
        }
    }
}
