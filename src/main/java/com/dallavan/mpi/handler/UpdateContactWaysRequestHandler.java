/*
 * Updates one stored contact-way row of a person in the master index. The handler reads an
 * "updateData" map and a "currentData" map from the request, requires mpiId, contactNo and
 * contactTypeCode in each, passes both to validateDic for the MPI_ContactWay schema, and rejects
 * them if their mpiIds differ. currentData is then used as the lookup for the stored row. The
 * first match is merged with updateData, passed to saveOtherTempInfo with flag "1" and written
 * back with updateData. Model failures surface as RequestHandleException code 7000.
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
 * 更新主索引部分内容数据(指定为：联系方式信息)请求处理器
 */
public class UpdateContactWaysRequestHandler extends MPIRequestHandlerBase
		implements TransactionSupportable {

	@Override
	public void handle(MPIRequest request, MPIResponse response,
			MPISolrOperation solrOperater, Context ctx)
			throws RequestHandleException, MPIException {
		Map<String, Object> requestData = (Map<String, Object>) request
				.getData();
		Map<String, Object> updateData = (Map<String, Object>) requestData
				.get("updateData");
		Map<String, Object> currentData = (Map<String, Object>) requestData
				.get("currentData");
		checkData(updateData);
		checkData(currentData);
		CommonMPIOperation.validateDic(updateData, "mpi.schema.MPI_ContactWay");
		CommonMPIOperation
				.validateDic(currentData, "mpi.schema.MPI_ContactWay");
		// The lookup below uses currentData, but the merge copies updateData's mpiId into the row,
		// so this check keeps the update from moving the contact way to another person.
		if (!updateData.get("mpiId").equals(currentData.get("mpiId"))) {
			throw new RequestHandleException(4004, "mpiId must the same");
		}
		MPIBaseModel mbm = new MPIBaseModel(ctx);
		try {
			// The fields of currentData are the lookup criteria here.
			List<Map<String, Object>> list = mbm.getDataByField(currentData,
					"mpi.schema.MPI_ContactWay");
			// A request whose currentData matches nothing is rejected with 4000; no new row is
			// created.
			if (list.size() == 0) {
				throw new RequestHandleException(4000,
						"not find contactWay date");
			}
			Map<String, Object> queryData = list.get(0);
			// Keys in updateData replace the stored values, and keys it lacks keep their stored
			// values. contactWayId is restored after the merge so a contactWayId in updateData
			// cannot redirect the update to another row.
			Object contactWayId = queryData.get("contactWayId");
			queryData.putAll(updateData);
			queryData.put("contactWayId", contactWayId);
			// The merged row goes to saveOtherTempInfo before updateData writes it, so both calls
			// see the same values.
			mbm.saveOtherTempInfo(queryData, "mpi.schema.MPI_ContactWay", "1");
			mbm.updateData(queryData, "mpi.schema.MPI_ContactWay");
		} catch (ModelDataOperationException e) {
			throw new RequestHandleException(7000, "query info failed.", e);
		}
	}

	/**
	 * Each of the three keys must hold a non-empty String. The whole map goes into the message so
	 * the caller can see which side failed. A non-String value in any key ends in
	 * ClassCastException from the cast, not in this exception.
	 */
	private void checkData(Map<String, Object> data)
			throws RequestHandleException {
		String mpiId = (String) data.get("mpiId");
		String contactNo = (String) data.get("contactNo");
		String contactType = (String) data.get("contactTypeCode");
		if (StringUtils.isEmpty(mpiId) || StringUtils.isEmpty(contactNo)
				|| StringUtils.isEmpty(contactType)) {
			throw new RequestHandleException(4000,
					"Missing mpiId or contactNo or contactTypeCode of contactWay: "
							+ data);
		}
	}
}
