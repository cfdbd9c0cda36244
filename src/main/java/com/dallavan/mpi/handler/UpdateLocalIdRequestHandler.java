/*
 * Updates one local-information row (keyed by localId and sourceId) of a person, then rebuilds the
 * localInfos list on the person's base record. getMPIID must run on both updateData and
 * currentData before the mpiId comparison. It makes sure each map holds an mpiId, either one
 * already present or one taken from the first core1 match on the map's localInfos. The first
 * stored row found by currentData is merged with updateData, passed to saveOtherTempInfo and
 * updated. The person's index record is then reloaded, its localInfos replaced from the stored
 * rows, and saved with saveMPIBase.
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
 * 更新本地信息(localInfo)请求处理器
 */
public class UpdateLocalIdRequestHandler extends MPIRequestHandlerBase implements TransactionSupportable {

    @Override
    public void handle(MPIRequest request, MPIResponse response,
            MPISolrOperation solrOperater, Context ctx) throws RequestHandleException, MPIException {
        
        Map<String,Object> requestData=(Map<String,Object>)request.getData();
        Map<String,Object> updateData=(Map<String,Object>)requestData.get("updateData");
        Map<String,Object> currentData=(Map<String,Object>)requestData.get("currentData");
        // getMPIID changes the maps in place: it may add mpiId and remove localInfos, so the
        // lookup and merge below see the resolved mpiId and no localInfos list.
        getMPIID(updateData,solrOperater);
        getMPIID(currentData,solrOperater);
        CommonMPIOperation.validateDic(updateData, "mpi.schema.MPI_LocalInfo");
        CommonMPIOperation.validateDic(currentData, "mpi.schema.MPI_LocalInfo");
        // After getMPIID both maps hold an mpiId, so this compares the resolved values; a mismatch
        // would otherwise let the merge move the row to another person.
        if(!updateData.get("mpiId").equals(currentData.get("mpiId"))){
            throw new RequestHandleException(4004, "mpiId must the same");
        }

        //更新localInfo表的数据
        MPIBaseModel mbm = new MPIBaseModel(ctx);
        try {
            // The fields of currentData, now including the resolved mpiId, are the lookup
            // criteria; no match is rejected with 4000.
            List<Map<String, Object>> list = mbm.getDataByField(currentData, "mpi.schema.MPI_LocalInfo");
            if (list.size() == 0) {
                throw new RequestHandleException(4000,
                        "not find local info date");
            }
            // Only the first matching row is changed, and updateData keys overwrite the stored
            // values. localInfoId is restored after the merge so a localInfoId in updateData
            // cannot redirect the update to another row.
            Map<String, Object> queryData = list.get(0);
            Object localInfoId = queryData.get("localInfoId");
            queryData.putAll(updateData);
            queryData.put("localInfoId", localInfoId);
            mbm.saveOtherTempInfo(queryData, "mpi.schema.MPI_LocalInfo", "1");
            // saveOtherTempInfo gets the merged row with flag "1" before updateData writes it.
            mbm.updateData(queryData, "mpi.schema.MPI_LocalInfo");
        } catch (ModelDataOperationException e) {
            throw new RequestHandleException(7000,"query info failed.",e);
        } 
        
        // 更新MPI_demographicInfo表和solr主索引
        String mpiId=(String)currentData.get("mpiId");
        MPIRequest qp = new MPIRequest();
        qp.setWeight(getHandlerContext().getWeight());
        qp.addQueryArg("mpiId",mpiId);
        try{
            List<Map<String, Object>> list=CommonMPIOperation.getMPIInfo(solrOperater, qp,mbm);
            // If the index record is missing, the base-record refresh is skipped and the handler
            // returns normally; the localInfo row stays updated.
            if(list.size()>0){
                Map<String, Object> mpiData=list.get(0);
                // This read runs after updateData, so it already holds the merged row.
                List<Map<String, Object>> storedLocalInfos=mbm.getMPILocalInfo(mpiId);//detail local info data
                // The stored rows are turned into a list of strings, which replaces whatever
                // localInfos the loaded record held.
                List<String> infoList = QueryParamBuild.normalizeParams("localInfos", storedLocalInfos);
                mpiData.put("localInfos",infoList);
                // The conversion happens after localInfos is replaced, so the new list goes
                // through setMpiListToString before saving.
                Map<String,Object> saveData=CommonMPIOperation.setMpiListToString(mpiData);
                mbm.saveMPIBase(saveData);
            }
        }catch (Exception e){
            throw new RequestHandleException("register localInfo failed.",e);
        }
    }
    
    /**
     * localId and sourceId are only checked for null, so empty strings pass. When mpiId is absent,
     * the map's localInfos list is matched against core1, and the first hit's mpiId is stored into
     * the map.
     */
    private void getMPIID(Map<String,Object> data,MPISolrOperation solrOperater) throws RequestHandleException{
        String localId=(String)data.get("localId");
        String sourceId=(String)data.get("sourceId");
        
        if(localId==null||sourceId==null){
            throw new RequestHandleException(3008,"LocalId and " +
                "SourceId can't be null in local information.");
        }
        String mpiId=(String)data.get("mpiId");
        if(mpiId==null){
            List<Map<String,Object>> localInfo=(List<Map<String,Object>>)data.get("localInfos");
            if(localInfo==null){
                throw new RequestHandleException(4004,"Not mpiId or localInfos of card.");
            }else{
                MPIRequest qp1 = new MPIRequest();
                qp1.setWeight(getHandlerContext().getWeight());
                qp1.addQueryArg("localInfos", QueryParamBuild.normalizeParams("localInfos", localInfo));
                List<Map<String,Object>> matches = null;
                try {
                    // A failing match call becomes 4500; an empty result becomes 4004 below.
                    matches = solrOperater.match(qp1, "core1");
                } catch (Exception e) {
                    throw new RequestHandleException(4500,"query mpi information failed",e);
                }
                if(matches.size()==0){
                    throw new RequestHandleException(4004,"mpi info not find.");
                }
                // If several records match, the first one returned decides the mpiId.
                mpiId = (String)matches.get(0).get("mpiId");
                data.put("mpiId", mpiId);
                // localInfos is removed once mpiId is known, so it plays no part in the later
                // lookup by fields or in the merge.
                data.remove("localInfos");
            }
        }
    }
    
}
