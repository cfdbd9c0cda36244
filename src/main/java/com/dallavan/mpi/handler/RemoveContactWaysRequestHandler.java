/*
 * Removes each contact way listed under "contactWays" after checking the list against the
 * MPI_ContactWay dictionary. Every entry needs mpiId, contactNo and contactTypeCode, is recorded
 * via saveOtherTempInfo with marker "2", and is then deleted from MPI_ContactWay using its own
 * fields. No MPI base record is rebuilt afterwards.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.core.MPIException;
import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;

import ctd.util.context.Context;

import java.util.List;
import java.util.Map;

import wl.zs.utils.StringUtils;

public class RemoveContactWaysRequestHandler extends MPIRequestHandlerBase implements
		TransactionSupportable {

	@Override
	public void handle(MPIRequest request, MPIResponse response, MPISolrOperation solrOperater, Context ctx)
			throws RequestHandleException,MPIException {
		
		Map<String,Object> person = (Map<String,Object>)request.getData();
		List<Map<String,Object>> contactWays = (List<Map<String,Object>>)(person.get("contactWays"));
		CommonMPIOperation.validateDic(contactWays, "mpi.schema.MPI_ContactWay");
		MPIBaseModel model = new MPIBaseModel(ctx);
		for(Map<String, Object> contactWay:contactWays){
			String mpiId = (String)contactWay.get("mpiId");
			String contactNo = (String)contactWay.get("contactNo");
			String contactType = (String)contactWay.get("contactTypeCode");
			// A blank key aborts with code 4000 and shows the entry in the message; entries
			// earlier in the list were already removed.
			if(StringUtils.isEmpty(mpiId) || StringUtils.isEmpty(contactNo) 
					|| StringUtils.isEmpty(contactType)){
				throw new RequestHandleException(4000, 
						new StringBuilder("Missing mpiId or contactNo or contactTypeCode of contactWay: ")
						        .append(contactWay).toString());
			}
			try{
				// The record is written before the delete, and a failure in either step ends the
				// request with code 4500.
				model.saveOtherTempInfo(contactWay,"mpi.schema.MPI_ContactWay","2");
				model.removeByFields("MPI_ContactWay", contactWay) ;
			}catch(Exception e){
				throw new RequestHandleException(4500,"Remove contactWay failed.",e);
			}
		}
		
		
		
	}

}
