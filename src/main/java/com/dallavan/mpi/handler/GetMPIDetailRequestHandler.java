/*
 * Returns one person's full record. It first looks locally through
 * CommonMPIOperation.getOneMpiData, then adds the other tables with getMPIOtherInfor, optional
 * life-cycle data and dictionary translation. If nothing is found and HierarchyHolder has a parent
 * node, the parent provider is queried. Returned records already linked to this node, or similar
 * to a local record, are updated. The others are saved locally, and all of them are returned.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.core.HierarchyHolder;
import com.dallavan.mpi.core.MPIException;
import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.QueryOperation;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;
import com.dallavan.mpi.util.MPILifeCycleUtil;
import com.dallavan.mpi.util.MPIUtil;
import com.dallavan.mpi.util.SchemaUtil;

import ctd.spring.AppDomainContext;
import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 对模型执行获取mpi基础信息操作
 */
public class GetMPIDetailRequestHandler extends MPIRequestHandlerBase implements
		TransactionSupportable {

	@Override
	public void handle(MPIRequest request, MPIResponse response,
			MPISolrOperation solrOperater, Context ctx)
			throws RequestHandleException, MPIException {
		// The incoming request and each MPIRequest built below take their weight from the handler
		// context.
		request.setWeight( getHandlerContext().getWeight());

        Map<String, Object> person = (Map<String, Object>) request
                .getData();
		String mpiId = (String) person.get("mpiId");
		// An mpiId given without an AND operation lets setDefalutLocal adjust the request first.
		if(mpiId!=null){
			if(request.getQueryOperation()!=QueryOperation.AND){
				CommonMPIOperation.setDefalutLocal(mpiId, request);
			}
		}
		MPIBaseModel mbm = new MPIBaseModel(ctx);

        List<Map<String,Object>> infos = new ArrayList<Map<String, Object>>();
        try {
			// initSubmitMpi changes person before it becomes the query, and the same map is later
			// used for life-cycle loading and the parent query.
			CommonMPIOperation.initSubmitMpi(person);
        	MPIRequest qp = new MPIRequest();
        	qp.setWeight(getHandlerContext().getWeight());
        	qp.setQueryOperation(request.getQueryOperation());
        	qp.setData(person);
	     	Map<String, Object> params = qp.getQueryArgs();
			Map<String, Object> mpiData = CommonMPIOperation.getOneMpiData(qp, mbm, params, solrOperater);
        	if(mpiData!=null){
				mpiId = (String) mpiData.get("mpiId");
				Map<String, Object> otherData = mbm.getMPIOtherInfor(mpiId);
				mpiData.putAll(otherData);
				infos.add(mpiData);
        	}
        } catch (Exception e) {
            // Any failure in the local lookup, including the other-info load, is reported as code
            // 7000.
            throw new RequestHandleException(7000,"Get MPI Detail failed.",e);
        }
        if (infos.size() > 0) {
			if (request.needLifeCycle()) {
				// 载入生命周期信息
				MPILifeCycleUtil.loadLifeCycle(person, infos);
			}
			response.setBody(SchemaUtil.setDictionaryMassageForList(MPIUtil.filterNulForList(infos),"mpi.schema.MPI_DemographicInfo"));
		}else if(infos.size()==0){
			// 本地未找到时向上级节点查询
			HierarchyHolder holder = HierarchyHolder.instance();
			if(holder.hasParentNode()){
				try {
					// The parent is asked with the AND variant only when the request uses
					// QueryOperation.AND.
					List<Map<String,Object>> list = request.getQueryOperation() == QueryOperation.AND
							? holder.getProvider().getMPIDetailWithAND(person) : holder.getProvider().getMPIDetail(person);
					if(list!=null&&list.size()>0){
						List<Map<String,Object>> dataList = new ArrayList<Map<String,Object>>();
						// This application's domain name is compared with each localInfo sourceId
						// to find parent records already linked to this node.
						String sourceID = AppDomainContext.getName();
								
						Iterator<Map<String, Object>> it = list.iterator();
						while(it.hasNext()){
							Map<String,Object> d= it.next();
							List<Map<String, Object>> localInfos = (List<Map<String, Object>>) d.get("localInfos");
							boolean mapped = false;
							if(localInfos!=null&&localInfos.size()>0){
								for(Map<String,Object> local: localInfos){
									String  sId = (String)local.get("sourceId");
									if(sourceID.equals(sId)){
										// 上级数据中含有本院的局部信息
										it.remove();
										String localId = (String)local.get("localId");
										CommonMPIOperation.updateHierarchyData(d, localId, mbm,holder);
										dataList.add(d);
										mapped=true;
										break;
									}
								}
							}
							// The loop stops at the first record linked by sourceId, so records
							// after it get no similarity check and stay in list.
							if(mapped){
								break;
							}else{
								MPIRequest qp2 = new MPIRequest();
								qp2.setWeight(getHandlerContext().getWeight());
								qp2.setData(d);
								// If there is no sourceId link, a similarity match in core1 links
								// the record to the local mpiId and takes it out of list.
								Map<String, Object> localMatch = solrOperater.oneMatch(qp2, "core1");
								if(localMatch!=null){
									//本院局部找不到，但有相似mpi
									it.remove();
									String localMpiId = (String)localMatch.get("mpiId");
									CommonMPIOperation.updateHierarchyData(d, localMpiId, mbm,holder);
									dataList.add(d);
								}
							}
						}

						// Records still in list, neither linked nor matched, are saved locally and
						// added after the linked ones, so linked records come first in the body.
						CommonMPIOperation.saveHierarchyData(list,mbm,holder);
						dataList.addAll(list);
						if (request.needLifeCycle()) {
							// 载入生命周期信息
							MPILifeCycleUtil.loadLifeCycle(person, dataList);
						}
						// Parent results go through dictionary translation but not
						// filterNulForList, unlike the local path.
						response.setBody(SchemaUtil.setDictionaryMassageForList(dataList,"mpi.schema.MPI_DemographicInfo"));
					}
				} catch (Exception e) {
					// Any failure while querying, linking or saving parent data becomes code 4500.
					throw new RequestHandleException(4500,"query hirearchy mpi failed.",e);
				}
				
			}
			
		}
	}
}
