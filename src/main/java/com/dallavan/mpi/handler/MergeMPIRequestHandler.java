/*
 * Merges several patient index records into the first mpiId of the request's mpiId list. handle
 * resolves localInfo maps to mpiIds through getMPIIDsBylocal and snapshots each id's local info as
 * temp info. For every later id it checks the id exists in Solr core1, links it to the kept id,
 * moves its local info over and clears its multi-field rows with removeOtherMergeInfo. Request
 * multi-field lists then replace the kept id's rows through mergeOtherInfo, mergePhotos may copy a
 * chosen photo, and the base record is saved and reindexed while the merged ids leave core1. All
 * database work shares the base class's transaction.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.MPIEntryName;
import com.dallavan.mpi.core.HierarchyHolder;
import com.dallavan.mpi.dic.MultiFields;
import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.model.ModelDataOperationException;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.QueryParamBuild;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;
import com.dallavan.mpi.thread.ChangeLogThread;

import ctd.schema.SchemaController;
import ctd.spring.AppDomainContext;
import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

/**
 * 合并患者信息的请求处理器。
 * 
 */
public class MergeMPIRequestHandler extends MPIRequestHandlerBase implements MPIEntryName,TransactionSupportable{

	@SuppressWarnings("unchecked")
	@Override
	public void handle(MPIRequest request, MPIResponse response, MPISolrOperation solrOperater,Context ctx) throws RequestHandleException  {
		Map<String,Object> person = (Map<String,Object>)request.getData();
		// Entries may be mpiId strings or localInfo maps; which kind is decided from the first
		// entry only, and maps are replaced in place by strings.
		List<?> l = (List<?>) person.get("mpiId");
		if(l == null || l.size() == 0){
			throw new RequestHandleException(4000,"Missing mpiIds.");
		}
		if(l.get(0) instanceof Map){
			getMPIIDsBylocal(person, solrOperater);
		}
		MPIBaseModel model = new MPIBaseModel(ctx);
		List<String> ids = (List<String>) person.get("mpiId");
		if(ids.size() == 0){
			throw new RequestHandleException(3002,"Messing mpiIds");
		}
		// The first id is the surviving record; every later id is merged into it.
		String mpiId = ids.get(0);
		//保存合并记录
		try {
			// The snapshot copies the request and adds each id's current local info under that id
			// as key, so the pre-merge state is stored tagged "3".
			Map<String,Object> updateData = new HashMap<String,Object>();
			updateData.putAll(person);
			updateData.put("localInfo",ids);
			updateData.put("mpiId", mpiId);
			for(String id:ids){
				updateData.put(id, model.getMPILocalInfo(id));
			}	
			model.saveOtherTempInfo(updateData,"mpi.schema.MPI_TempInfo","3");
		} catch (Exception e) {
			throw new RequestHandleException(e.getMessage(), e);
		}					
		person.put("mpiId", mpiId);
		//获取所有发生合并的mpiid，以便做索引删除操作
		List<String> mergedMpiIds = new ArrayList<String>();
		//1.修改基本人口信息
		MPIRequest qp = new MPIRequest();
		// Weight comes from the handler context held by the base class, so that context must be
		// set before handleRequest runs.
		qp.setWeight(this.getHandlerContext().getWeight());
		qp.addQueryArg("mpiId", mpiId);
		List<Map<String,Object>> resList = CommonMPIOperation.getMPIInfo(solrOperater, qp, model);
		if(resList.size()==0)
			throw new RequestHandleException(4000, "Mpi info not find.");
		try {
			Map<String,Object> mpiData = resList.get(0);
			//2.添加localInfo记录
			for(int i=1;i<ids.size();i++)
			{
				//2.2 确认被合并的mpiId存在
				String id = ids.get(i);				
				qp.addQueryArg("mpiId", id);
				List<Map<String,Object>> list = solrOperater.match(qp, "core1");
				// A missing merged id aborts the whole merge: the outer catch turns it into a 7000
				// error and the base class rolls back database work done so far.
				if(list.size()==0)
					throw new RequestHandleException(4000, "Mpi info not find.");
				mergedMpiIds.add(id);
				//合并MIPID变化
				Map<String,Object> data = new HashMap<String,Object>();
				data.put("mpiId", mpiId);
				data.put("localId", id);
				data.put("sourceId", AppDomainContext.getName());
				// Records that the merged id now lives under the kept id, with this application's
				// name as sourceId.
				model.saveMPILocalInfo(data);
				//将被合并mpiId的localInfo转到保留的mpiId下
				List<Map<String,Object>> mpiLocalInfos = model.getMPILocalInfo(id);
				//2.3 删除被合并mpiId在多值字段表中的记录，其localInfo才能存到保留的mpiId下
				this.removeOtherMergeInfo(id,model);
				// These local infos were read before removeOtherMergeInfo cleared the merged id's
				// multi-field rows, so the list survives to be saved under the kept id.
				for(Map<String,Object> localInfo:mpiLocalInfos){
					localInfo.remove("localInfoId");
					localInfo.put("mpiId", mpiId);
					//查询合并回来的数据是否存在
					Map<String,Object> query = new HashMap<String,Object>();
					query.put("sourceId", localInfo.get("sourceId"));
					query.put("sourceType", "1");
					// A local info is saved only when no row with its sourceId and sourceType "1"
					// exists, so repeated merges do not duplicate it.
					if(model.getDataByField(query,"mpi.schema.MPI_LocalInfo").size() == 0){
						model.saveMPILocalInfo(localInfo);
					}
				}
			}
			//3 保存多值字段信息(除localInfos外)
			for(String field:MultiFields.multiFieldsList){
				// localInfos are skipped here because step 2 already moved them.
				if(field.equals("localInfos")){
					continue;
				}
				List<Map<String,Object>> list = (List<Map<String, Object>>) person.get(field);
				if(list == null){
					continue;
				}
				this.mergeOtherInfo(mpiId, list, MultiFields.multiFieldsTable.get(field),model);
				// Removed so the putAll into the base record below does not copy these lists.
				person.remove(field);
			}
			//4.保存照片，追加照片或合并照片
			String photo = (String) person.get("photo");
			if(photo != null){
				// photo is a 1-based index into ids: "2" copies the photo of ids.get(1) to the
				// kept id, while "0" or a negative value means no photo; a non-numeric value
				// throws and fails the merge.
				int i = Integer.parseInt(photo);
				if(i > 0){
					//非同步信息时合并所选mpiId的照片
					if(person.get("sourceId") == null)
						this.mergePhotos(mpiId, ids.get(i-1),ctx);
					person.put("photo", "1");
				}else{
					person.put("photo", "0");
				}
			}else{
				person.put("photo", "0");
			}
			//5.更新基本信息索引
			mpiData.putAll(person);
			mpiData.put("lastModifyTime", new Date());
			CommonMPIOperation.setMpiListToString(mpiData);
			mpiData.remove("cardNo");
			// The index update comes before the database save; both sit in the try, so a failure
			// in either becomes a 7000 error and a rollback.
			CommonMPIOperation.updateMpiInfoIndex(mpiData, mpiData, ctx, true);
			model.saveMPIBase(mpiData);
			//6.删除合并的MPIId索引
			
			solrOperater.remove(mergedMpiIds, "core1");
			//提交索引
			solrOperater.commit();
			mpiData.put("ids", ids);
			// The change log runs on its own thread, started before the base class commits the
			// database transaction.
			new Thread(new ChangeLogThread(mpiData,"3",request.getClient())).start();
		}
		catch(Exception e){
			throw new RequestHandleException(7000,"Update request failed.", e);
		}
	}
	/**
	 * Replaces every row of one multi-field table for mpiId: existing rows are deleted, then each
	 * record is saved with its primary key removed and mpiId set, so no record keeps its old key.
	 */
	private void mergeOtherInfo(String mpiId,List<Map<String,Object>> records,String schemaName,MPIBaseModel model) throws Exception {
		String pkey = SchemaController.instance().get(schemaName).getKey();
		model.removeByFieldValue(schemaName,"mpiId", mpiId);
		for(Map<String,Object> record:records){
			record.remove(pkey);
			record.put("mpiId",mpiId);
			model.saveSchemaData(record,schemaName);
		}
	}
	/**
	 * Clears the merged id's rows from each multi-field table so none stay attached to an id that
	 * leaves the index.
	 */
	public void removeOtherMergeInfo(String mergedMpiId,MPIBaseModel model) throws ModelDataOperationException{
		for(String field:MultiFields.multiFieldsList){
			model.removeByFieldValue(MultiFields.multiFieldsTable.get(field), "mpiId", mergedMpiId);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void mergePhotos(String mpiId,String photoMpiId,Context ctx) throws RequestHandleException {
		// Selecting the kept id's own photo needs no copy.
		if(mpiId.equals(photoMpiId)){
			return ;
		}
		try{
			Session session = (Session) ctx.get("$dbSession");
			Map<String, Object> oldPhoto = (Map<String, Object>) session.get("MPI_Photos", photoMpiId);
			// no stored photo: the merge goes on without one
			if(oldPhoto == null){
				return ;
			}
			Map<String, Object> newPhoto = new HashMap<String, Object>();
			newPhoto.put("mpiId",mpiId);
			newPhoto.put("photo",oldPhoto.get("photo"));
			//有子节点的发送和更新标记需要由子节点设置，有上级的上传标记由上级设置。
			HierarchyHolder hh = HierarchyHolder.instance();
			// newPhoto holds only mpiId and photo at this point, so uploadSign becomes "1"
			// whenever a parent node exists.
			if(hh.hasParentNode() && newPhoto.get("uploadSign") == null){//需要上传到上级
				newPhoto.put("uploadSign", "1");
			}else{
				newPhoto.put("uploadSign", "0");
			}
			if(hh.hasChildNode()){
				newPhoto.put("sendSign", "1");
			}else{
				newPhoto.put("sendSign", "0");
			}
			// Keyed by the kept mpiId, so any photo that id already had is overwritten.
			session.saveOrUpdate("MPI_Photos", newPhoto);
		}catch(Exception e){
			throw new RequestHandleException("Update mpi photo failed.",e);
		}
	}
	@SuppressWarnings("unchecked")
	private Map<String, Object> getMPIIDsBylocal(Map<String, Object> person,MPISolrOperation solrOperater) throws RequestHandleException {
		List<Map<String,Object>> localInfos = (List<Map<String, Object>>) person.get("mpiId");
		List<String> ids = new ArrayList<String>();
		for(Map<String,Object> local:localInfos){
			// A null entry stops the whole merge with 4004.
			if(local == null)
				throw new RequestHandleException(4004,"Not mpiId or localInfos of card.");
			List<Map<String,Object>> list = new ArrayList<Map<String,Object>>(1);
			list.add(local);
			MPIRequest qp1 = new MPIRequest();
			qp1.setWeight(this.getHandlerContext().getWeight());
			qp1.addQueryArg("localInfos", QueryParamBuild.normalizeParams("localInfos",list));
			List<Map<String,Object>> matches = null;
			try{
				matches = solrOperater.match(qp1, "core1");
			}catch(Exception e){
				throw new RequestHandleException(4500, "query mpi information failed",e);
			}	
			if(matches.size() == 0){
				throw new RequestHandleException(4004,"mpi info not find.");
			}
			String mpiId = (String) matches.get(0).get("mpiId");
			ids.add(mpiId);
			String localId = (String) local.get("localId");
			for(String fieldName:MultiFields.multiFieldsList){
				List<Map<String,Object>> field = (List<Map<String, Object>>) person.get(fieldName);
				if(field == null)
					continue;
				for(Map<String,Object> m:field){
					String id = (String) m.get("mpiId");
					if(id.equals(localId)){
						m.put("mpiId", mpiId);
					}
				}
			}
		}
		person.put("mpiId", ids);
		return person;
	}
}
