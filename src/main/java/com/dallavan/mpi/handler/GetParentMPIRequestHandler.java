/*
 * Finds a person's records across the hierarchy. When HierarchyHolder has a parent node, the ids
 * and details from the parent provider are resolved against this domain and then local matches not
 * already present are appended; without a parent, only the local search is used. getFromLocal,
 * setParentMPIData and buildLocalInfo are protected, and GetParentMPIDetailRequestHandler reuses
 * them. The results carry dictionary text from the MPI_DemographicInfo schema.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.core.HierarchyHolder;
import com.dallavan.mpi.core.MPIException;
import com.dallavan.mpi.dic.MultiFields;
import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.solr.DataNormalizeException;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.QueryOperation;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;
import com.dallavan.mpi.util.SchemaUtil;

import ctd.spring.AppDomainContext;
import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GetParentMPIRequestHandler extends MPIRequestHandlerBase
		implements DBSupportable {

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
		if (hh.hasParentNode()) {
			try {
				// set local.
				if (person.get("mpiId") != null) {
					// The caller's mpiId is treated as this domain's local id and sent to the
					// parent as a one-entry localInfos list.
					List<Map<String, Object>> localList = buildLocalInfo(person
							.get("mpiId"));
					person.put("localInfos", localList);
				}
				List<String> mpiIdList = hh
						.getProvider().getParentMPIID(person);
				List<Map<String, Object>> remoteRecList = new ArrayList<Map<String, Object>>();
				if (mpiIdList != null && mpiIdList.size() > 0) {
					for (String id : mpiIdList) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("mpiId", id);
						List<Map<String, Object>> list = hh
								.getProvider().getMPIDetail(map);
						if (list != null && list.size() > 0) {
							List<Map<String, Object>> reList = setParentMPIData(
									list, mbm, hh, solrOperater);
							remoteRecList.addAll(reList);
						}
					}
				}
				// The ids already returned through the parent are collected so that a local record
				// with the same mpiId is not added twice.
				List<Object> idList = new ArrayList<Object>();
				for (Map<String, Object> map : remoteRecList) {
					idList.add(map.get("mpiId"));
				}
				List<Map<String, Object>> localRecList = getFromLocal(
						solrOperater, person, mbm);
				for (Map<String, Object> map : localRecList) {
					// For example, if the parent path yields mpiIds A and B and the local search
					// finds B and C, the body holds A and B from the parent followed by the local
					// C.
					if (!idList.contains(map.get("mpiId"))) {
						remoteRecList.add(map);
					}
				}
				response.setBody(SchemaUtil.setDictionaryMassageForList(
						remoteRecList, "mpi.schema.MPI_DemographicInfo"));
			} catch (Exception e) {
				throw new RequestHandleException(4500,
						"query parent mpi failed.", e);
			}
			return;
		}
		// Without a parent node the local search result is returned directly, even when it is
		// empty.
		response.setBody(SchemaUtil.setDictionaryMassageForList(
				getFromLocal(solrOperater, person, mbm),
				"mpi.schema.MPI_DemographicInfo"));
	}

	/**
	 * Runs the weighted local lookup for person through CommonMPIOperation.getMPIInfo and strips
	 * multi-value fields from each result, returning that list, which may be empty. Unlike the
	 * handle methods that build their own query, it does not copy strictness or the query
	 * operation into the query.
	 */
	protected List<Map<String, Object>> getFromLocal(
			MPISolrOperation solrOperater, Map<String, Object> person,
			MPIBaseModel mbm) throws RequestHandleException {
		MPIRequest qp = new MPIRequest();
		qp.setWeight(getHandlerContext().getWeight());
		try {
			qp.setData(person);
		} catch (DataNormalizeException e) {
			throw new RequestHandleException(e.getMessage(), e);
		}
		List<Map<String, Object>> res = CommonMPIOperation
				.getMPIInfo(solrOperater, qp, mbm);
		if (res.size() > 0) {
			for (Map<String, Object> m : res) {
				for (String index : MultiFields.multiFieldsList) {
					m.remove(index);
				}
			}
		} else {
			return res;
		}
		return res;
	}

	/**
	 * Sorts parent records into three groups. A record with a localInfos entry for this domain
	 * takes that entry's localId as its mpiId, a record found by a local one-stage match on core1
	 * is updated through updateHierarchyData, and the rest are saved as hierarchy data. Mapped
	 * records come first in the result, then unmatched ones. Matched records are removed from
	 * mpiList through the iterator, so the caller's list ends up holding only the unmatched ones.
	 * Any exception becomes a RequestHandleException.
	 */
	protected List<Map<String, Object>> setParentMPIData(
			List<Map<String, Object>> mpiList, MPIBaseModel mbm,
			HierarchyHolder hh, MPISolrOperation solrOperater) throws RequestHandleException {
		String sourceID = AppDomainContext
				.getName();
		List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
		try {
			for (Iterator<Map<String, Object>> it = mpiList.iterator(); it
					.hasNext();) {
				Map<String, Object> d = it.next();
				boolean mapped = false;
				List<Map<String, Object>> localInfos = (List<Map<String, Object>>) d
						.get("localInfos");
				if (localInfos != null && localInfos.size() > 0) {
					for (Map<String, Object> local : localInfos) {
						String sId = (String) local.get("sourceId");
						if (sourceID.equals(sId)) {
							it.remove();
							String localId = (String) local.get("localId");
							// A domain-mapped record only has its mpiId replaced; unlike the
							// local-match branch, nothing is written back.
							d.put("mpiId", localId);
							dataList.add(d);
							mapped = true;
							break;
						}
					}
				}
				// A record mapped to this domain is done; the scan goes on with the next record.
				if (mapped) {
					continue;
				}
				MPIRequest qp2 = new MPIRequest();
				qp2.setWeight(getHandlerContext().getWeight());
				qp2.setData(d);
				Map<String, Object> localMatch = solrOperater.oneMatch(qp2, "core1");
				if (localMatch != null) {
					it.remove();
					String localMpiId = (String) localMatch.get("mpiId");
					CommonMPIOperation.updateHierarchyData(d, localMpiId, mbm, hh);
					dataList.add(d);
				}
			}
			// The save is skipped when every record was matched.
			if (mpiList.size() > 0) {
				CommonMPIOperation.saveHierarchyData(mpiList, mbm, hh);
			}
			dataList.addAll(mpiList);
			return dataList;
		} catch (Exception e) {
			throw new RequestHandleException(e.getMessage(), e);
		}
	}

	/**
	 * Builds a one-element localInfos list that pairs this application's domain name as sourceId
	 * with the given id as localId, the shape that setParentMPIData reads from parent records.
	 */
	protected List<Map<String, Object>> buildLocalInfo(Object mpiId) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("sourceId", AppDomainContext.getName());
		map.put("localId", mpiId);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(1);
		list.add(map);
		return list;
	}
}
