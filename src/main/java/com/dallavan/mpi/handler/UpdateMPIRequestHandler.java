/*
 * Replaces a person's master index data with the submitted record. The request data must carry an
 * mpiId. It is prepared with initSubmitMpi, then run through the handler context's data check,
 * whose failure becomes code 3002. The existing record is fetched with checkMPIExist, and
 * submitMPI receives both records along with the request's client. The submitted map is returned
 * as the only entry of the response body.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.core.MPIException;
import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;

import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 更新就诊人主索引信息请求handler
 */
public class UpdateMPIRequestHandler extends MPIRequestHandlerBase 
    implements TransactionSupportable {

    @SuppressWarnings("unchecked")
    @Override
    public void handle(MPIRequest request, MPIResponse response,
            MPISolrOperation solrOperater, Context ctx)
            throws RequestHandleException, MPIException {
        Map<String, Object> person = (Map<String, Object>)request.getData();
        String mpiId=(String)person.get("mpiId");
        MPIBaseModel model=new MPIBaseModel(ctx);
        // A missing mpiId is rejected with 4000 before any preparation or lookup.
        if(mpiId==null){
            throw new RequestHandleException(4000,"Must tell me the mpiId,"
                    + " so i can update the information for you.");
        }
        // initSubmitMpi runs before the data check, so the check sees the prepared map.
        CommonMPIOperation.initSubmitMpi(person);
        try {
            this.getHandlerContext().getDataCheck().execute(person);
        } catch (MPIException e) {
            // The check's message is reused as the message of the 3002 error, and the original
            // exception is kept as the cause.
            throw new RequestHandleException(3002, e.getMessage(), e);
        }
        // The stored record is looked up only after the submitted data has passed the check.
        Map<String, Object> oldMpiData = CommonMPIOperation.checkMPIExist(mpiId,getHandlerContext(),solrOperater,model);
        CommonMPIOperation.submitMPI(person, oldMpiData,model,request.getClient());
        // The body holds the person map after initSubmitMpi and submitMPI have run.
        List<Map<String, Object>> body = new ArrayList<Map<String,Object>>(1);
        body.add(person);
        response.setBody(body);
    }

}
