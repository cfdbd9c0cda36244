/*
 * Locks one registered card: the first entry of the request's cards list is validated against the
 * card dictionary, upper-cased and looked up in the card schema. It must be in status "0", and is
 * saved as "1" with a new modify time. MPIRequestHandlerBase first strips cards whose numbers are
 * empty or stop-listed, and because this handler is TransactionSupportable it wraps the save in a
 * transaction that any thrown RequestHandleException rolls back.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.model.ModelDataOperationException;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;
import com.dallavan.mpi.util.MPIUtil;

import ctd.util.context.Context;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class LockCardRequestHandler extends MPIRequestHandlerBase implements TransactionSupportable{

	@SuppressWarnings("unchecked")
	@Override
	public void handle(MPIRequest request, MPIResponse response, MPISolrOperation solrOperater, Context ctx) throws RequestHandleException {
		Map<String, Object> person = (Map<String, Object>) request.getData();
		List<Map<String,Object>> cards = (List<Map<String, Object>>) person.get("cards");
		// Also reached when the base class's stop-card filter removed every card and with it the
		// cards key.
		if(cards == null || cards.size() == 0){
			throw new RequestHandleException(4000,"Must tell me the card type and card No., so i can lock the card for you.");	
		}
		CommonMPIOperation.validateDic(cards, "mpi.schema.MPI_Card");
		// Only the first card is looked up and locked; later entries are ignored from here on.
		Map<String,Object> card = cards.get(0);
		MPIUtil.toUpperCase(card);
		List<Map<String, Object>> l;
		MPIBaseModel model = new MPIBaseModel(ctx);
		try{
			l = model.getDataByField(card,"mpi.schema.MPI_Card");
		}catch(ModelDataOperationException e){
			throw new RequestHandleException(4500,"Failed to lock card.", e);
		}
		if(l == null || l.size() == 0){
			throw new RequestHandleException(4004,"Card: " + card + " has not registered yet.");
		}
		Map<String,Object> m = l.get(0);
		String status = (String) m.get("status");
		// A null status fails this test too, so a card already at "1" or with no status gets 5507.
		if(!"0".equals(status)){
			throw new RequestHandleException(5507,"Card is not in normal status.");
		}
		m.put("status", "1");
		m.put("lastModifyTime", new Date());
		try{
			model.saveOtherTempInfo(m,"mpi.schema.MPI_Card","0");
			model.saveMPICard(m);
		}catch(Exception e){
			throw new RequestHandleException(4500,"Failed to lock card.", e);
		}
	}
}
