/*
 * Submits a whole patient record. The posted person map is first prepared by initSubmitMpi and
 * then run through the configured data checks. Any existing record for that person is looked up,
 * and submitMPI saves the new data against it. The reply is a one-element list with mpiId and
 * versionNumber, read back from the person map after submitMPI has run.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.core.MPIException;
import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;

import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 患者档案提交请求。
 */
public class SubmitMPIRequestHandler extends MPIRequestHandlerBase implements TransactionSupportable {
	@SuppressWarnings("unchecked")
	@Override
	public void handle(MPIRequest request, MPIResponse response, MPISolrOperation solrOperater, Context ctx)
			throws RequestHandleException, MPIException {
		Map<String, Object> person = (Map<String, Object>) request.getData();
		// An empty body is rejected with 3008 before any processing.
		if (request == null || person == null) {
			throw new RequestHandleException(3008, "Request is empty.");
		}
		
		// 初始化提交数据
		CommonMPIOperation.initSubmitMpi(person);
		
		// 数据校验与规则处理
		getHandlerContext().getDataCheck().execute(person);
		// The weight must be set before the lookup below, which uses this request.
		request.setWeight(getHandlerContext().getWeight());
		MPIBaseModel model = new MPIBaseModel(ctx);
		Map<String, Object> oldMpiData = null;
		try {
			// The prepared and checked map is put back on the request so the existing-record
			// lookup works from the same data that will be saved.
			request.setData(person);
			Map<String, Object> params = request.getQueryArgs();
			// 获取老的档案信息
			oldMpiData = CommonMPIOperation.getOneMpiData(request, model, params, solrOperater);
		} catch (Exception e) {
			// Lookup failures are wrapped without a code. submitMPI is never reached in that case.
			throw new RequestHandleException("query mpi data failed.", e);
		} 
		
		// 档案保存
		CommonMPIOperation.submitMPI(person, oldMpiData, model, request.getClient());
		
		//返回Id
		List<Map<String, Object>> body = new ArrayList<Map<String, Object>>(1);
		Map<String, Object> res = new HashMap<String, Object>();
		// mpiId and versionNumber are read after submitMPI, so they hold whatever the save left on
		// the person map.
		res.put("mpiId", person.get("mpiId"));
		res.put("versionNumber", person.get("versionNumber"));
		body.add(res);
		response.setBody(body);
	}

	
}
