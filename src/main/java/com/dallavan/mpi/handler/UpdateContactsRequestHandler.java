/*
 * Updates one stored contact row of a person and then refreshes that person's base index record.
 * updateData and currentData are taken from the request, each must carry five contact fields, both
 * pass validateDic for MPI_Contact, and their mpiIds must match. The first stored contact found by
 * currentData is merged with updateData and written back. The person's index record is then loaded
 * by mpiId, its "contacts" entry is rebuilt from the contacts now stored for the person, and the
 * record is saved with saveMPIBase. The order matters: the contact row must be written before
 * getMPIContact reads the stored contacts back.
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

import wl.zs.utils.StringUtils;

/**
 * 更新主索引部分内容数据(指定为：联系人信息)请求处理器
 */
public class UpdateContactsRequestHandler extends MPIRequestHandlerBase
        implements TransactionSupportable {

    @Override
    public void handle(MPIRequest request, MPIResponse response,
            MPISolrOperation solrOperater, Context ctx) throws RequestHandleException, MPIException {
        // The request data must be a map holding both "updateData" and "currentData" maps.
        Map<String,Object> requestData=(Map<String,Object>)request.getData();
        Map<String,Object> updateData=(Map<String,Object>)requestData.get("updateData");
        Map<String,Object> currentData=(Map<String,Object>)requestData.get("currentData");
        checkData(updateData);
        checkData(currentData);
        CommonMPIOperation.validateDic(updateData, "mpi.schema.MPI_Contact");
        CommonMPIOperation.validateDic(currentData, "mpi.schema.MPI_Contact");
        // Without this check the merge would copy a different mpiId from updateData into the row
        // and move the contact to another person.
        if(!updateData.get("mpiId").equals(currentData.get("mpiId"))){
            throw new RequestHandleException(4004, "mpiId must the same");
        }
        MPIBaseModel mbm = new MPIBaseModel(ctx);
        try {
            // The fields of currentData select the stored contact; an empty result is rejected
            // with 4000 rather than inserting a new row.
            List<Map<String, Object>> list = mbm.getDataByField(currentData, "mpi.schema.MPI_Contact");
            if (list.size() == 0) {
                throw new RequestHandleException(4000,
                        "not find contact date");
            }
            // Only the first matched contact is changed, and updateData keys overwrite the stored
            // ones. contactId is restored after the merge so a contactId in updateData cannot
            // redirect the update to another row.
            Map<String, Object> queryData = list.get(0);
            Object contactId = queryData.get("contactId");
            queryData.putAll(updateData);
            queryData.put("contactId", contactId);
            // saveOtherTempInfo is given the merged row with flag "1" before updateData writes the
            // same map.
            mbm.saveOtherTempInfo(queryData, "mpi.schema.MPI_Contact", "1");
            mbm.updateData(queryData, "mpi.schema.MPI_Contact");
        } catch (ModelDataOperationException e) {
            throw new RequestHandleException(7000,"query info failed.",e);
        }
        
        // 更新MPI_demographicInfo表和solr主索引
        String mpiId=(String)currentData.get("mpiId");
        MPIRequest qp = new MPIRequest();
        // The lookup uses the handler context's weight, as the other index lookups in these
        // handlers do.
        qp.setWeight(getHandlerContext().getWeight());
        qp.addQueryArg("mpiId",mpiId);
        List<Map<String, Object>> res = CommonMPIOperation.getMPIInfo(solrOperater, qp, mbm);
        // An empty result is reported as 4004 even though the contact row has already been updated
        // in this call.
        if(res.size()==0){
            throw new RequestHandleException(4004,"Not find mpi info.");
        }
        try{
            Map<String,Object> mpiData=CommonMPIOperation.setMpiListToString(res.get(0));
            
            // This read runs after updateData, so the stored list already includes the merged
            // contact.
            List<Map<String, Object>> storedContacts = mbm.getMPIContact(mpiId);
            // normalizeSubmitParams receives the key "contacts", the stored contact rows and the
            // converted record, and the record is saved right after it.
            QueryParamBuild.normalizeSubmitParams("contacts", storedContacts, mpiData); 
            mbm.saveMPIBase(mpiData);
        }catch (Exception e){
            throw new RequestHandleException(7000,"query mpi info failed.",e);
        }
    }
    
    /**
     * All five keys must hold non-empty Strings. A contact with, for example, a contactNo but no
     * certificateNo is rejected with 4000, and the whole map is put into the message.
     */
    private void checkData(Map<String, Object> data) throws RequestHandleException{
        String mpiId = (String)data.get("mpiId");
        String contactNo = (String)data.get("contactNo");
        String contactName = (String)data.get("contactName");
        String certificateNo = (String)data.get("certificateNo");
        String certificateTypeCode = (String)data.get("certificateTypeCode");
        if (StringUtils.isEmpty(mpiId)
            || StringUtils.isEmpty(contactNo)
            || StringUtils.isEmpty(contactName)
            || StringUtils.isEmpty(certificateNo)
            || StringUtils.isEmpty(certificateTypeCode)){
            throw new RequestHandleException(4000,"Missing mpiId or contactNo "
                    + "or contactName or certificateNo or certificateTypeCode of contacts: "+data);
        }
    }
}
