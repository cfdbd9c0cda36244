/*
 * Fetches a person's photo. The mpiId comes from the request or, when it is absent, from a core1
 * match on the submitted localInfos, and the photo is then read by that id from the MPI_Photos
 * entity through the Hibernate session stored in the context under $dbSession. A photo that is
 * found is returned as a one-element list, and a missing photo leaves the body unset.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.core.MPIException;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.QueryParamBuild;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;

import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

/**
 * 获取用户照片
 */
public class GetPhotoRequestHandler extends MPIRequestHandlerBase implements
		TransactionSupportable {

	@Override
	public void handle(MPIRequest request, MPIResponse response,
			MPISolrOperation solrOperater, Context ctx)
			throws RequestHandleException, MPIException {

		@SuppressWarnings("unchecked")
		Map<String, Object> person = (Map<String, Object>) request.getData();
		String mpiId = (String) person.get("mpiId");
		if (mpiId == null) {
			@SuppressWarnings("unchecked")
			List<Map<String,Object>> localInfo = (List<Map<String,Object>>) person.get("localInfos");
			if(localInfo==null){
				// Without an mpiId or localInfos there is nothing to look up, so the request is
				// rejected with 4004.
				throw new RequestHandleException(4004,"Not mpiId or localInfos of card.");
			}
			MPIRequest qp1 = new MPIRequest();
			qp1.setWeight(getHandlerContext().getWeight());
			// The normalized localInfos is the only query argument, so the match is made purely on
			// local identifiers.
			qp1.addQueryArg("localInfos", QueryParamBuild.normalizeParams("localInfos", localInfo));
			List<Map<String, Object>> matches = null;
			try {
				matches = solrOperater.match(qp1, "core1");
			} catch (Exception e) {
				throw new RequestHandleException(4500,"query mpi information failed",e);
			}
			if(matches.size()==0){
				throw new RequestHandleException(4004,"mpi info not find.");
			}
			// When several records match, the mpiId of the first one is used.
			mpiId = (String) matches.get(0).get("mpiId");
		}
		// The session comes from the context, and this handler neither opens nor closes it.
		Session session = (Session) ctx.get("$dbSession");
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> photo = (Map<String, Object>) session.get(
					"MPI_Photos", mpiId);
			if (photo != null) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(
						1);
				list.add(photo);
				response.setBody(list);
			}
		} catch (Exception e) {
			// Any failure while reading the photo is reported as code 7000.
			throw new RequestHandleException(7000,"Get photos failed.",e);
		}
	}

}
