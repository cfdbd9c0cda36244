/*
 * Returns full demographic records for a person: a local lookup through
 * CommonMPIOperation.getMPIInfo comes first, then, when it finds nothing and a parent node exists,
 * the parent's records are merged with local data, and last comes an optional local save when
 * createWhenNull is set. Returned records lose every field listed in MultiFields.multiFieldsList
 * and get dictionary text from the mpi.schema.MPI_DemographicInfo schema. Lifecycle data is added
 * when the request asks for it.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.MPIEntryName;
import com.dallavan.mpi.core.HierarchyHolder;
import com.dallavan.mpi.core.MPIException;
import com.dallavan.mpi.dic.MultiFields;
import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.solr.DataNormalizeException;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.QueryOperation;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;
import com.dallavan.mpi.util.MPILifeCycleUtil;
import com.dallavan.mpi.util.SchemaUtil;

import ctd.spring.AppDomainContext;
import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 获取MPI
 */
public class GetMPIRequestHandler extends MPIRequestHandlerBase
		implements DBSupportable, MPIEntryName {

	@Override
	@SuppressWarnings("unchecked")
	public void handle(final MPIRequest request, MPIResponse response,
			MPISolrOperation solrOperater, Context ctx)
			throws RequestHandleException, MPIException {
		Map<String, Object> person = (Map<String, Object>) request.getData();
		String mpiId = (String) person.get("mpiId");
		// With an mpiId and a query operation other than AND, setDefalutLocal adjusts the request
		// from that id before the query is built.
		if (person != null && mpiId != null&&request.getQueryOperation()!=QueryOperation.AND) {
			CommonMPIOperation.setDefalutLocal(mpiId, request);
		}
		CommonMPIOperation.initSubmitMpi(person);
		MPIRequest qp = new MPIRequest();
		// Strictness and the query operation are carried from the caller's request into the internal query.
		qp.setStrict(request.isStrict());
		qp.setQueryOperation(request.getQueryOperation());
		qp.setWeight(getHandlerContext().getWeight());
		try {
			qp.setData(person);
		} catch (DataNormalizeException e) {
			throw new RequestHandleException(e.getMessage(), e);
		}
		MPIBaseModel model = new MPIBaseModel(ctx);
		// getMPIInfo runs the query through Solr and the model, and an empty result sends control
		// to the hierarchy fallback.
		List<Map<String, Object>> res = CommonMPIOperation
				.getMPIInfo(solrOperater, qp, model);
		if (res.size() > 0) {
			for (Map<String, Object> m : res) {
				// Multi-value fields are removed from each record before it is returned.
				for (String index : MultiFields.multiFieldsList) {
					m.remove(index);
				}
			}
			res = SchemaUtil.setDictionaryMassageForList(res,
					"mpi.schema.MPI_DemographicInfo");
			// When the request asks for lifecycle data, loadLifeCycle gets the submitted person
			// and the result list.
			if(request.needLifeCycle()){
				MPILifeCycleUtil.loadLifeCycle(person,res);
			}
			response.setBody(res);
			return;
		}
		if (res.size() == 0) {
			HierarchyHolder holder = HierarchyHolder.instance();
			// Without a parent node, control falls through to the create-when-null step.
			if (holder.hasParentNode()) {
				try {
					List<String> mpiIdList = holder.getProvider().getMPIID(person);
					if (mpiIdList != null && mpiIdList.size() > 0) {
						List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
						for (String id : mpiIdList) {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("mpiId", id);
							List<Map<String, Object>> list = holder.getProvider().getMPIDetail(map);
							if (list != null && list.size() > 0) {
								String sourceID = AppDomainContext
										.getName();
								for(Iterator<Map<String, Object>> it = list.iterator();it.hasNext();){
									Map<String, Object> d = it.next();
									List<Map<String, Object>> localInfos = (List<Map<String, Object>>) d.get("localInfos");
									boolean mapped = false;
									if(localInfos!=null && localInfos.size()>0){
										for(Map<String, Object> local : localInfos){
											String sId = (String) local.get("sourceId");
											// A localInfos entry whose sourceId is this domain's
											// name links the parent record to the local id it
											// carries.
											if(sourceID.equals(sId)){
												it.remove();
												String localId = (String) local.get("localId");
												CommonMPIOperation.updateHierarchyData(d, localId, model, holder);
												dataList.add(d);
												mapped  = true;
												break;
											}	
										}
									}
									// A mapped record stops the scan of this id's remaining
									// records, which are then saved as hierarchy data and returned
									// as they are.
									if(mapped){
										break;
									}
									// Unlike the id handler, a record with no localInfos at all
									// also reaches this local one-stage match.
									MPIRequest qp2 = new MPIRequest();
									qp2.setWeight(getHandlerContext().getWeight());
									qp2.setData(d);
									Map<String, Object> localMatch =  solrOperater.oneMatch(qp2,"core1");
									if(localMatch!=null){
										it.remove();
										String localMpiId = (String) localMatch.get("mpiId");
										CommonMPIOperation.updateHierarchyData(d, localMpiId, model, holder);
										dataList.add(d);
									}
								}
								// Unmatched records are saved as hierarchy data, stripped of
								// multi-value fields and given lifecycle data before they follow
								// the mapped ones.
								CommonMPIOperation.saveHierarchyData(list, model, holder);
								for (Map<String, Object> m : list) {
									for (String index : MultiFields.multiFieldsList) {
										m.remove(index);
									}
								}
								if(request.needLifeCycle()){
									MPILifeCycleUtil.loadLifeCycle(person,list);
								}
								dataList.addAll(list);
							}
						}
						// The method returns here even when dataList is empty, so a non-empty
						// parent id list always skips the create-when-null step.
						response.setBody(SchemaUtil
								.setDictionaryMassageForList(dataList,
										"mpi.schema.MPI_DemographicInfo"));
						return;
					}
				} catch (Exception e) {
					// Any exception from the parent provider, the matching or the saving becomes
					// code 4500.
					throw new RequestHandleException(4500,
							"query hirearchy mpi failed.", e);
				}
			}
		}
		// Reached when nothing matched locally and either there is no parent node or the parent
		// returned no ids.
		if (person != null && request.isCreateWhenNull()) {
			// MPI not find, create new record.
			// 检测当元素是否符合规范
			try {
				getHandlerContext().getDataCheck().execute(person);
				model.saveMPIInfo(person);
			} catch (Exception e) {
				throw new RequestHandleException(7000, "Submit MPI failed, may be index hasn't update, do it later.", e);
			}
			// The saved person's dictionary-labelled fields are merged into the first map of the
			// response body, so that body must hold at least one map after saveMPIInfo.
			List<Map<String, Object>> body = response.getBody();
			body.get(0).putAll(SchemaUtil.setDictionaryMassageForList(person,
					"mpi.schema.MPI_DemographicInfo"));
			if(request.needLifeCycle()){
				MPILifeCycleUtil.loadLifeCycle(person,body);
			}
		}
	}

}
