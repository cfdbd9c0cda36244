/*
 * Answers the same parent-MPI query as its superclass, but without a parent node it returns only
 * local matches, each enriched with extra info looked up by mpiId through
 * MPIBaseModel.getMPIOtherInfor. With a parent node it returns only parent-derived records and
 * merges no local ones. The local search goes through the inherited getFromLocal and the parent
 * records through setParentMPIData, and all output gets dictionary text from the
 * MPI_DemographicInfo schema.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.core.HierarchyHolder;
import com.dallavan.mpi.core.MPIException;
import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.model.ModelDataOperationException;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.QueryOperation;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;
import com.dallavan.mpi.util.SchemaUtil;

import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetParentMPIDetailRequestHandler extends
		GetParentMPIRequestHandler implements TransactionSupportable {

	@Override
	@SuppressWarnings("unchecked")
	public void handle(MPIRequest request, MPIResponse response,
			MPISolrOperation solrOperater, Context ctx)
			throws RequestHandleException, MPIException {
		Map<String, Object> person = (Map<String, Object>) request.getData();
		String mpiId = (String) person.get("mpiId");
		if (person != null && mpiId != null&&request.getQueryOperation()!=QueryOperation.AND) {
			CommonMPIOperation.setDefalutLocal(mpiId, request);
		}
		CommonMPIOperation.initSubmitMpi(person);
		MPIBaseModel mbm = new MPIBaseModel(ctx);
		HierarchyHolder hh = HierarchyHolder.instance();
		if (!hh.hasParentNode()) {
			List<Map<String, Object>> dataList = getFromLocal(solrOperater,
					person, mbm);
			try {
				// Each local record is merged with the other info found for its mpiId, and a model
				// failure is rethrown with the same message.
				for (Map<String, Object> data : dataList) {
					String id = (String) data.get("mpiId");
					data.putAll(mbm.getMPIOtherInfor(id));
				}
				response.setBody(SchemaUtil.setDictionaryMassageForList(
						dataList, "mpi.schema.MPI_DemographicInfo"));
			} catch (ModelDataOperationException e) {
				throw new RequestHandleException(e.getMessage(), e);
			}
			return;
		}
		try {
			// set local.
			if (person.get("mpiId") != null) {
				// The caller's mpiId is sent as a localInfos entry for this domain, so the parent
				// can find the person by this system's id.
				List<Map<String, Object>> localList = buildLocalInfo(person
						.get("mpiId"));
				person.put("localInfos", localList);
			}
			List<String> mpiIdList = hh.getProvider().getParentMPIID(
					person);
			if (mpiIdList != null && mpiIdList.size() > 0) {
				List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
				for (String id : mpiIdList) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("mpiId", id);
					List<Map<String, Object>> list = hh
							.getProvider().getMPIDetail(map);
					if (list != null && list.size() > 0) {
						List<Map<String, Object>> reList = setParentMPIData(
								list, mbm, hh, solrOperater);
						dataList.addAll(reList);
					}
				}
				// The body is set only when the parent returned at least one id; otherwise the
				// response is left as it was.
				response.setBody(SchemaUtil.setDictionaryMassageForList(
						dataList, "mpi.schema.MPI_DemographicInfo"));
			}
		} catch (Exception e) {
			// Any failure on the parent path, including in setParentMPIData, becomes code 4500.
			throw new RequestHandleException(4500,
					"query parent mpi failed.", e);
		}
	}
}
