/*
 * Removes contacts listed under "contacts" and then refreshes the MPI base record of every person
 * touched. The first loop validates and deletes each contact while collecting distinct mpiIds. The
 * second loop reloads each base record, flattens its lists with setMpiListToString, passes it with
 * the whole request data to updateMpiInfoIndex, and saves it. A base record that cannot be found
 * fails the request after all deletes have run.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.core.MPIException;
import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;

import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import wl.zs.utils.StringUtils;

public class RemoveContactsRequestHandler extends MPIRequestHandlerBase implements
		TransactionSupportable {

	@Override
	public void handle(MPIRequest request, MPIResponse response, MPISolrOperation solrOperater, Context ctx)
			throws RequestHandleException,MPIException {
		Map<String,Object> person = (Map<String,Object>)request.getData() ;
		List<Map<String,Object>> contacts = (List<Map<String,Object>>)person.get("contacts");
		CommonMPIOperation.validateDic(contacts, "mpi.schema.MPI_Contact");
		MPIBaseModel model = new MPIBaseModel(ctx);
		// This list keeps distinct owners in insertion order. Contacts for mpiIds A, A, B give [A,
		// B], so each base record is saved once.
		List<String> mpiIds = new ArrayList<String>(contacts.size());
		for(Map<String,Object> contact:contacts){
			String mpiId = (String)contact.get("mpiId");
			String contactNo =(String)contact.get("contactNo");
			String contactName = (String)contact.get("contactName");
			String certificateNo = (String)contact.get("certificateNo");
			String certificateTypeCode = (String)contact.get("certificateTypeCode");
			// All five keys must be non-empty; otherwise the request fails with code 4000 and the
			// offending contact in the message.
			if(StringUtils.isEmpty(mpiId) || StringUtils.isEmpty(contactNo) 
					|| StringUtils.isEmpty(contactName) || StringUtils.isEmpty(certificateNo)
					|| StringUtils.isEmpty(certificateTypeCode)){
				throw new RequestHandleException(4000,
						new StringBuilder("Missing mpiId or contactNo or contactName or certificateNo or certificateTypeCode of contacts: ")
						        .append(contact).toString());
			}
			try{
				model.saveOtherTempInfo(contact,"mpi.schema.MPI_Contact","2");
				model.removeByFields("MPI_Contact", contact) ;
			}catch(Exception e){
				throw new RequestHandleException(7000,"Failed to remove contact.",e);
			}
			if(!mpiIds.contains(mpiId)){
				mpiIds.add(mpiId);
			}
		}
		
		// This loop runs only after every contact in the request has been removed.
		for (String mpiId : mpiIds) {
			MPIRequest qp = new MPIRequest();
			qp.setWeight(getHandlerContext().getWeight());
			qp.addQueryArg("mpiId",mpiId);
			List<Map<String,Object>> res = CommonMPIOperation.getMPIInfo(solrOperater,qp,model);
			if(res.size() == 0){
				throw new RequestHandleException(4004,"Not find mpi info.");
			}
			
			Map<String, Object> mpiData = CommonMPIOperation.setMpiListToString(res.get(0));
			// The full request map, not a single contact, is passed here, with false as the last
			// argument.
			CommonMPIOperation.updateMpiInfoIndex(person,mpiData,ctx,false);
			try{
				model.saveMPIBase(mpiData) ;
			}catch(Exception e){
				throw new RequestHandleException(7000,"Failed to remove contact.",e);
			}
			
		}
		
	}

}
