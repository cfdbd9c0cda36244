/*
 * Registers cards and then refreshes the base record of every patient they touch. Each card is
 * passed through MPIUtil.toUpperCase and takes its mpiId from the request or, failing that, from
 * the first match of its localInfos against core1. It must carry cardNo and cardTypeCode, and is
 * saved as a card row and a temp record. A second pass reloads each distinct patient, merges the
 * request data through updateMpiInfoIndex and saves the base record. The cards, now holding their
 * resolved mpiIds, are returned as the response body.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.QueryParamBuild;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;
import com.dallavan.mpi.util.MPIUtil;

import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import wl.zs.utils.StringUtils;

/**
 * 登记卡号
 * 
 */
public class RegisterCardsRequestHandler extends MPIRequestHandlerBase
		implements TransactionSupportable {

	@SuppressWarnings("unchecked")
	@Override
	public void handle(MPIRequest request, MPIResponse response,
			MPISolrOperation solrOperater, Context ctx)
			throws RequestHandleException {
		Map<String, Object> person = (Map<String, Object>) request.getData();
		List<Map<String, Object>> cards = (List<Map<String, Object>>) person
				.get("cards");
		CommonMPIOperation.validateDic(cards, "mpi.schema.MPI_Card");

		MPIBaseModel model = new MPIBaseModel(ctx);
		List<String> mpiIds = new ArrayList<String>(cards.size());

		for (Map<String, Object> card : cards) {
			MPIUtil.toUpperCase(card);

			String mpiId = (String) card.get("mpiId");
			if(mpiId == null){
				List<Map<String, Object>> localInfo = (List<Map<String, Object>>) card.get("localInfos");
				if(localInfo == null)
					throw new RequestHandleException(4004, "Not mpiId or localInfos of card.");
				
				MPIRequest qp1 = new MPIRequest();
				qp1.setWeight(this.getHandlerContext().getWeight());
				qp1.addQueryArg("localInfos", QueryParamBuild.normalizeParams("localInfos", localInfo));
				List<Map<String, Object>> matches = null;
				try {
					// Only the first match is used; when several records match, whichever core1
					// returns first supplies the patient.
					matches = solrOperater.match(qp1, "core1");
				} catch (Exception e) {
					throw new RequestHandleException(4500, "query mpi information failed",e);
				}
				if (matches.size() == 0)
					throw new RequestHandleException(4004, "mpi info not find.");
				mpiId = (String) matches.get(0).get("mpiId");
				// Writing the resolved id back lets the second pass and the response body see it.
				card.put("mpiId", mpiId);
			}
			
			String cardNo = (String) card.get("cardNo");
			String cardType = (String) card.get("cardTypeCode");
			if (StringUtils.isEmpty(cardNo) ||
				StringUtils.isEmpty(cardType))
				throw new RequestHandleException(4000, "Missing mpiId or cardNo or cardTypeCode of card: "
						+ card);

			try {
				model.saveMPICard(card);
				model.saveOtherTempInfo(card, "mpi.schema.MPI_Card", "0");
			} catch (Exception e) {
				throw new RequestHandleException(7000,
						"Failed to register card.", e);
			}
			// Collects each patient once, e.g. cards for A, A, B give [A, B], so each base record
			// is rebuilt a single time.
			if (!mpiIds.contains(mpiId))
				mpiIds.add(mpiId);
		}
		// 重新获得mpi信息
		for (String mpiId : mpiIds) {
			MPIRequest qp = new MPIRequest();
			qp.setWeight(this.getHandlerContext().getWeight());
			qp.addQueryArg("mpiId", mpiId);
			List<Map<String, Object>> res = CommonMPIOperation.getMPIInfo(solrOperater, qp,
					model);
			if (res.size() == 0)
				throw new RequestHandleException(4004, "Not find mpi info.");
			
			Map<String, Object> mpiData=CommonMPIOperation.setMpiListToString(res.get(0));
			// Merges the whole request map, not just this card, into the reloaded record before it
			// is saved.
			CommonMPIOperation.updateMpiInfoIndex(person, mpiData, ctx, false);
			try {
				model.saveMPIBase(mpiData);
			} catch (Exception e) {
				throw new RequestHandleException(7000, e.getMessage(), e);
			}
		}
		response.setBody(cards);
	}

}
