/*
 * Replaces one stored address of a patient. The current and new address maps must each carry
 * mpiId, addressTypeCode and address, pass the MPI_Address dictionary check, and share the same
 * mpiId. The stored row matched by currentData is overlaid with updateData while keeping its
 * addressId, logged as an update, and written. The patient's base record is not refreshed.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.core.MPIException;
import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.model.ModelDataOperationException;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;

import ctd.util.context.Context;

import java.util.List;
import java.util.Map;

import wl.zs.utils.StringUtils;

/**
 * 修改地址信息
 */
public class UpdateAddressRequestHandler extends MPIRequestHandlerBase implements TransactionSupportable{

	@SuppressWarnings("unchecked")
	@Override
	public void handle(MPIRequest request, MPIResponse response, MPISolrOperation solrOperater, Context ctx)
			throws RequestHandleException, MPIException {
		Map<String,Object> requestData = (Map<String,Object>)request.getData();
		Map<String,Object> updateData = (Map<String,Object>)requestData.get("updateData");
		Map<String,Object> currentData = (Map<String,Object>)requestData.get("currentData");
		checkData(updateData);
		checkData(currentData);
		CommonMPIOperation.validateDic(updateData, "mpi.schema.MPI_Address");
        CommonMPIOperation.validateDic(currentData, "mpi.schema.MPI_Address");
        // checkData has already ensured both mpiIds are non-empty. A mismatch is rejected with
        // 4004, so an address cannot be moved to another person.
        if(updateData.get("mpiId").equals(currentData.get("mpiId")) == false){
        	 throw new RequestHandleException(4004, "mpiId must the same");
        }
		MPIBaseModel mbm = new MPIBaseModel(ctx);
		//更新地址
		try {
			// Every field of currentData becomes a query condition, and only the first stored
			// match is updated.
			List<Map<String,Object>> list = mbm.getDataByField(currentData, "mpi.schema.MPI_Address");
			if(list.size() == 0){
				// This exception is not caught by the ModelDataOperationException handler below,
				// so it reaches the caller with code 4000.
				throw new RequestHandleException(4000, "not find address date");
			}
			Map<String,Object> queryData = list.get(0);
			// The id is saved and restored so the update stays on the matched row. For example,
			// stored addressId "A1" overwritten with "B2" by putAll is set back to "A1".
			Object addressId = queryData.get("addressId");
			queryData.putAll(updateData);
			queryData.put("addressId", addressId);
			mbm.saveOtherTempInfo(queryData, "mpi.schema.MPI_Address","1");
			mbm.updateData(queryData,"mpi.schema.MPI_Address");
		} catch (ModelDataOperationException e) {
			// Storage failures during the lookup, log or update are reported as 7000.
			throw new RequestHandleException(7000,"query info failed.", e);
		}
	}
	
	/**
	 * Rejects a map with empty mpiId, address or addressTypeCode with 4000, quoting the whole map.
	 */
	private void checkData(Map<String,Object> data)throws RequestHandleException{
		String mpiId = (String)data.get("mpiId");
		String addressType = (String)data.get("addressTypeCode");
		String addressStr = (String)data.get("address");
		if(StringUtils.isEmpty(mpiId) || StringUtils.isEmpty(addressStr) || StringUtils.isEmpty(addressType)){
			throw new RequestHandleException(4000, "Missing mpiId or address or addressTypeCode of address: " + data);
		}
	}
}
