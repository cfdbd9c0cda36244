/*
 * Removes each address listed under the request's "addresses" entry. The list is first checked
 * against the MPI_Address dictionary. Every entry must then carry mpiId, address and
 * addressTypeCode, is recorded through saveOtherTempInfo with marker "2", and is deleted from
 * MPI_Address by its own fields. The handler writes nothing to the response.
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

public class RemoveAddressRequestHandler extends MPIRequestHandlerBase implements
		TransactionSupportable {

	@Override
	public void handle(MPIRequest request, MPIResponse response, MPISolrOperation solrOperater, Context ctx)
			throws RequestHandleException,MPIException {
		Map<String,Object> person = (Map<String,Object>)request.getData();
		List<Map<String,Object>> addresses = (List<Map<String,Object>>)person.get("addresses");
		CommonMPIOperation.validateDic(addresses, "mpi.schema.MPI_Address");
		MPIBaseModel model = new MPIBaseModel(ctx);
		for(Map<String,Object> address:addresses){
			String mpiId = (String)address.get("mpiId") ;
			String addressType = (String)address.get("addressTypeCode");
			String addressStr = (String)address.get("address");
			// An empty value in any of the three keys stops the whole request with code 4000, and
			// the offending entry appears in the message. Entries earlier in the list have already
			// been removed by then.
			if(StringUtils.isEmpty(mpiId) || StringUtils.isEmpty(addressStr) || StringUtils.isEmpty(addressType)){
				throw new RequestHandleException(4000,
						new StringBuilder("Missing mpiId or address or addressTypeCode of address: ")
								.append(address).toString());
			}
			try{
				model.saveOtherTempInfo(address,"mpi.schema.MPI_Address","2");
				model.removeByFields("MPI_Address", address) ;
			}catch(Exception e){
				throw new RequestHandleException(4500,"Remove address failed.",e);
			}
			
		}
		

	}

}
