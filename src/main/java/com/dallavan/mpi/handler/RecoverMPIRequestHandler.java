/*
 * Restores a patient record from Solr core3 back into core1 with status "0". handle takes the
 * mpiId from the request or resolves it from localInfos in core3, loads that record, and refuses
 * when core1 already holds an active record matching its fields. With doCheck set it stops after
 * that check; otherwise it recreates cards not yet registered, moves the document between cores,
 * commits the index and saves a temp-info snapshot, all inside the base class's transaction.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.core.MPIException;
import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.QueryParamBuild;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;

import ctd.util.context.Context;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 恢复被修改的记录。
 * 
 */
public class RecoverMPIRequestHandler extends MPIRequestHandlerBase implements TransactionSupportable {
	@SuppressWarnings("unchecked")
	@Override
	public void handle(MPIRequest request, MPIResponse response, MPISolrOperation solrOperater, Context ctx)
	throws RequestHandleException  {
		Map<String,Object> person = (Map<String,Object>)request.getData();
		String mpiId = (String) person.get("mpiId");		
		//根据localInfo查找需要恢复的mpiId
		if(mpiId == null){
			List<Map<String,Object>> localInfo = (List<Map<String, Object>>)person.get("localInfos");
			if(localInfo == null){
				throw new RequestHandleException(4004,"Not mpiId or localInfos of card.");
			}
			MPIRequest qp1 = new MPIRequest();
			qp1.setWeight(this.getHandlerContext().getWeight());
			qp1.addQueryArg("localInfos", QueryParamBuild.normalizeParams("localInfos",localInfo));
			List<Map<String,Object>> matches = null;
			try{
				// Local infos are searched in core3, where the record to restore is kept.
				matches = solrOperater.match(qp1, "core3");
			}catch(Exception e){
				throw new RequestHandleException(4500, "query mpi information failed",e);
			}	
			if(matches.size() == 0){
				throw new RequestHandleException(4004,"mpi info not find.");
			}
			mpiId = (String) matches.get(0).get("mpiId");
		}
		if(mpiId == null){
			throw new RequestHandleException(3001,"Must tell me the mpiId, so i can recover the information for you.");
		}
		// The record is looked up in core3 by the mpiId resolved above alone, limited to one row.
		request.setWeight(this.getHandlerContext().getWeight());
		request.setQueryArgs(new HashMap<String,Object>());
		request.addQueryArg("mpiId", mpiId);
		request.setRows(1);
		Map<String,Object> data;
		try{
			// Zero rows raises 6000 inside the try; only MPIException is caught, so that error
			// propagates with its own code.
			List<Map<String, Object>> res = solrOperater.match(request, "core3");
			if(res.size() == 0){
				throw new RequestHandleException(6000,"Not find MPI Info.");
			}
			data = res.get(0);
		}catch(MPIException e){
			throw new RequestHandleException(6000,"Recover request failed.", e);
		}
		//检查需要恢复的数据是否已重新注册
		MPIRequest qp1 = new MPIRequest();
		// Every field of the stored record becomes a query arg, so any core1 match in status "0"
		// means the patient registered again and the restore is refused with 3003.
		qp1.setQueryArgs(data);
		qp1.addFilterStr("status", "0");
		qp1.setRows(1);
		qp1.setWeight(this.getHandlerContext().getWeight());
		List<Map<String,Object>> list ;
		try{
			list = solrOperater.match(qp1, "core1");
		}catch(MPIException e){
			throw new RequestHandleException(6000,"Recover request failed.", e);
		}
		if(list.size() > 0){
			throw new RequestHandleException(3003,"Mpi information was register again.");
		}
		// 仅检查时不执行恢复
		if (person.get("doCheck") != null)
			return;
		try{
			MPIBaseModel model = new MPIBaseModel(ctx);
			//创建card
			List<String> cards = (List<String>) data.get("cards");
			if(cards != null ){
				for(String card:cards){
					Map<String,Object> m = new HashMap<String,Object>();
					// Cards are stored in the index as "type_number" strings and split at the
					// first underscore: "01_A123" becomes type "01" and number "A123". A card
					// already in the card table is skipped.
					m.put("cardTypeCode", card.substring(0, card.indexOf("_")));
					m.put("cardNo", card.substring(card.indexOf("_")+1,card.length()));
					List<Map<String, Object>> registered = model.getDataByField(m, "mpi.schema.MPI_Card");
					if(registered.size() > 0){
						continue;
					}
					m.put("mpiId", mpiId);
					m.put("createUser", ctx.value("user.userId"));
					m.put("createUnit", ctx.value("user.manageUnit.id"));
					m.put("createTime", new Date());
					m.put("lastModifyUser", ctx.value("user.userId"));
					m.put("lastModifyUnit", ctx.value("user.manageUnit.id"));
					m.put("lastModifyTime", new Date());
					model.saveMPICard(m);
				}
			}
			data.put("status", "0");
			data.put("lastModifyTime", new Date());
			// Dropped because Solr treats a _version_ in an added document as an
			// optimistic-concurrency check, which a value copied from core3 would not pass in
			// core1.
			data.remove("_version_");
			// Indexed into core1 before removal from core3; both changes become visible in the one
			// commit.
			solrOperater.index(data,"core1");
			solrOperater.remove(mpiId,"core3");
			solrOperater.commit();
			//如果是其他机构的上送，那么恢复数据之后，需要修改标志位
			if(person.get("sourceId")!=null){
				// Copied after indexing, so these flags reach only the temp-info snapshot, not
				// core1.
				data.put("sourceId", person.get("sourceId"));
			}
			if(person.get("uploadSign")!=null){
				data.put("uploadSign", person.get("uploadSign"));
			}
			model.saveOtherTempInfo(data,"mpi.schema.MPI_DemographicInfo","3");
		}catch(Exception e){
			throw new RequestHandleException(7000,"Recover MPI failed.", e);
		}
	}
}
