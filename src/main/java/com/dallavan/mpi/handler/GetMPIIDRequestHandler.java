/*
 * Resolves a person's MPI id in stages: a weighted one-stage match through MPIBaseModel, then a
 * two-stage Solr match on core1, then, when HierarchyHolder has a parent node, the ids and details
 * held by the parent provider. A parent record is tied to this domain either by a localInfos entry
 * whose sourceId equals the application domain name or by a local one-stage match, and is updated
 * through CommonMPIOperation; records left over are saved as new hierarchy data. When nothing
 * matched locally and the request asks to create on null, the submitted person is checked and
 * saved in a finally block.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.core.HierarchyHolder;
import com.dallavan.mpi.core.MPIException;
import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.solr.DataNormalizeException;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;

import ctd.spring.AppDomainContext;
import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 获取MPIID(两阶段查询)
 */
public class GetMPIIDRequestHandler extends MPIRequestHandlerBase implements
		TransactionSupportable {

	@Override
	@SuppressWarnings("unchecked")
	public void handle(final MPIRequest request, MPIResponse response,
			MPISolrOperation solrOperater, Context ctx)
			throws RequestHandleException, MPIException {
		Map<String, Object> data = (Map<String, Object>) request.getData();
		// initSubmitMpi prepares the submitted map in place before it is normalized into the
		// query, so the query arguments see the prepared fields.
		CommonMPIOperation.initSubmitMpi(data);
		MPIRequest qp = new MPIRequest();
		qp.setQueryOperation(request.getQueryOperation());
		try {
			// setData normalizes the person into query arguments; a normalization failure is
			// rethrown as a RequestHandleException with the same message.
			qp.setData(data);
		} catch (DataNormalizeException e) {
			throw new RequestHandleException(e.getMessage(), e);
		}
		List<Map<String, Object>> res = new ArrayList<Map<String, Object>>();
		MPIBaseModel model = new MPIBaseModel(ctx);
		//一阶段查询
		Map<String, Object> mpiData = model.oneMatch(qp.getQueryArgs(),getHandlerContext().getWeight());
		// A non-null one-stage result is a single record, and only its mpiId is copied into the
		// response.
		if(mpiData != null){
			Map<String,Object> mpires = new HashMap<String,Object>();
			mpires.put("mpiId", mpiData.get("mpiId"));
			res.add(mpires);
		}else{
			//二阶段查询
			qp.setWeight(getHandlerContext().getWeight());
			// The two-stage match reuses qp with the weight and an mpiId field list added; an
			// MPIException there becomes error code 4500.
			qp.setFields("mpiId");
			try {
				List<Map<String, Object>> list = solrOperater.TwiceMatch(qp, "core1");
				if (list.size() > 0) {
					res.addAll(list);
				}
			} catch (MPIException e) {
				throw new RequestHandleException(4500, "Get mpiId failed.", e);
			}
		}
		if (res.size() > 0) {
			response.setBody(res);
		} else {
			// Nothing matched locally, so the parent node, if one is configured, is asked for ids
			// matching the raw request data.
			HierarchyHolder holder = HierarchyHolder.instance();
			try {
				if (holder.hasParentNode()) {
					List<String> mpiIdList = holder.getProvider().getMPIID(data);
					if (mpiIdList != null && !mpiIdList.isEmpty()) {
						List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
						for (String id : mpiIdList) {
							Map<String, Object> m = new HashMap<String, Object>();
							m.put("mpiId", id);
							// Each parent id is looked up on its own, and getMPIDetail may return
							// several records for it.
							List<Map<String, Object>> list = holder.getProvider().getMPIDetail(m);
							if (list != null && !list.isEmpty()) {
								// This application's domain name is compared with the sourceId of
								// every localInfos entry.
								String sourceID = AppDomainContext
										.getName();
								for(Iterator<Map<String, Object>> it = list.iterator();it.hasNext();){
									Map<String, Object> d = it.next();
									List<Map<String, Object>> localInfos = (List<Map<String, Object>>) d.get("localInfos");
									boolean mapped = false;
									if(localInfos!=null && !localInfos.isEmpty()){
										for(Map<String, Object> local : localInfos){
											String sId = (String) local.get("sourceId");
											if(sourceID.equals(sId)){
												// Removing the record through the iterator keeps the
												// later saveHierarchyData call from storing it again
												// as new data.
												it.remove();
												String localId = (String) local.get("localId");
												CommonMPIOperation.updateHierarchyData(d, localId, model, holder);
												dataList.add(d);
												mapped  = true;
												break;
											}	
										}
										// A mapped record ends the scan of this id's records, and
										// the records not yet visited stay in list to be saved and
										// returned unchanged.
										if(mapped){
											break;
										}
										// A record that has localInfos but no entry for this
										// domain is matched against the local core1 index, and a
										// hit links it to the local mpiId; a record without
										// localInfos skips this step and stays in list.
										MPIRequest qp2 = new MPIRequest();
										qp2.setWeight(getHandlerContext().getWeight());
										qp2.setData(d);
										Map<String, Object> localMatch = solrOperater.oneMatch(qp2,"core1");
										if(localMatch!=null){
											it.remove();
											String localMpiId = (String) localMatch.get("mpiId");
											CommonMPIOperation.updateHierarchyData(d, localMpiId, model, holder);
											dataList.add(d);
										}
										
                                    }
								}
								// Whatever is still in list matched nothing locally, so it is
								// stored as hierarchy data and returned after the mapped records.
								CommonMPIOperation.saveHierarchyData(list, model, holder);
								dataList.addAll(list);
							}
						}
						// If the parent gave no usable records, the body is left as it was.
						if(dataList.size()>0){
							response.setBody(dataList);
						}				
					}
				}
			} catch (Exception e) {
				throw new RequestHandleException(4500,
						"query hirearchy mpi failed.", e);
			} finally {
				// The finally block runs whether the parent lookup succeeded, found nothing or
				// threw, so with createWhenNull set the person is saved in each case where local
				// matching failed; an exception thrown here replaces one thrown by the catch.
				if (request.isCreateWhenNull()) {
					Map<String, Object> person = (Map<String, Object>) request
							.getData();
					//检测当元素是否符合规范
					getHandlerContext().getDataCheck().execute(person);
					// initSubmitMpi runs again on the raw request data, after the data check.
					CommonMPIOperation.initSubmitMpi(person);
					try {
						model.saveMPIInfo(person);
					} catch (Exception e) {
						// A failed save is reported with code 7000.
						throw new RequestHandleException(7000, "Submit MPI failed, may be index hasn't update, do it later.", e);
					}
				}
			}
		}

	}
}
