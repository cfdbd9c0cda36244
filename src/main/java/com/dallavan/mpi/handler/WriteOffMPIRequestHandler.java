/*
 * Writes off a whole person from the master index. The person's record is found either by matching
 * the request's localInfos against core1, taking the first hit, or by mpiId through getMPIInfo. In
 * a single try block the person's cards and temp-info rows are removed by mpiId. The record gets
 * status "1", a modify time and a modify user, is indexed into core3 and removed from core1, and
 * is then passed to saveOtherTempInfo with flag "0". Solr is committed last, and any failure in
 * that block becomes code 7000.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.QueryParamBuild;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;

import ctd.util.context.Context;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 作废就诊人请求handler
 */
public class WriteOffMPIRequestHandler extends MPIRequestHandlerBase 
    implements TransactionSupportable {
    
    Logger logger = LoggerFactory.getLogger(WriteOffMPIRequestHandler.class);

    @Override
    public void handle(MPIRequest request, MPIResponse response,
            MPISolrOperation solrOperater, Context ctx)
            throws RequestHandleException {
        Map<String, Object> person = (Map<String, Object>)request.getData();
        // The record is set by exactly one of the two branches below and reused as the document
        // written to core3.
        Map<String,Object> data=null;
        MPIBaseModel model = new MPIBaseModel(ctx);
        String mpiId=(String)person.get("mpiId");
        // Without mpiId the request must carry localInfos, which are matched against core1; if
        // neither is present the request is rejected with 4004.
        if(mpiId==null){
            List<Map<String,Object>> localInfo=(List<Map<String,Object>>)person.get("localInfos");
            if(localInfo==null){
                throw new RequestHandleException(4004,"Not mpiId or localInfos of card.");
            }else{
                MPIRequest qp1 = new MPIRequest();
                qp1.setWeight(getHandlerContext().getWeight());
                qp1.addQueryArg("localInfos", QueryParamBuild.normalizeParams("localInfos", localInfo));
                List<Map<String,Object>> matches = null;
                try {
                    matches = solrOperater.match(qp1, "core1");
                } catch (Exception e) {
                    throw new RequestHandleException(4500,"query mpi information failed",e);
                }
                if(matches.size()==0){
                    throw new RequestHandleException(4004,"mpi info not find.");
                }
                // The first match is used directly as the record, so several matches still write
                // off only one person.
                data=matches.get(0);
                mpiId = (String)data.get("mpiId");
            }
        }else{
            MPIRequest qp = new MPIRequest();
            qp.setWeight(getHandlerContext().getWeight());
            qp.addQueryArg("mpiId",mpiId);
            List<Map<String, Object>> list=CommonMPIOperation.getMPIInfo(solrOperater, qp,model);
            if(list.size()==0){
                throw new RequestHandleException(4000,"Not find Mpi Info.");
            }
            // With an mpiId, a missing record is reported as 4000 rather than 4004.
            data=list.get(0);
        }
        
        try {
            //delete the cards of this mpi
            model.removeByFieldValue("mpi.schema.MPI_Card", "mpiId", mpiId);
            
            //write off person data
            data.remove("_version_");
            data.put("status", "1");
            data.put("lastModifyTime",new Date());
            // The request's client, when present, is recorded as the modifier; otherwise the
            // user.userId value from the context is used.
            if (request.getClient() != null) {
                data.put("lastModifyUser", request.getClient());
            } else {
                data.put("lastModifyUser", ctx.value("user.userId"));
            }
            // The record is written to core3 before it is removed from core1, and both happen
            // before the commit at the end of this block.
            solrOperater.index(data, "core3");
            solrOperater.remove(mpiId, "core1");
            
            //delete temp record by mpiId
            model.removeByFieldValue("mpi.schema.MPI_TempInfo", "mpiId", mpiId);
            // sourceId and uploadSign are added after the core3 index call, so only the temp-info
            // record receives them.
            if(person.get("sourceId")!=null){
                data.put("sourceId", person.get("sourceId"));
            }
            if(person.get("uploadSign")!=null){
                data.put("uploadSign", person.get("uploadSign"));
            }
            // Flag "0" is passed here, where the update handlers pass "1".
            model.saveOtherTempInfo(data,"mpi.schema.MPI_DemographicInfo", "0");
            solrOperater.commit();
        } catch (Exception e) {
            throw new RequestHandleException(7000,"Write off MPI failed.", e);
        }
    }
}
