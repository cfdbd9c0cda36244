/*
 * Unlocks a registered card. The first entry of the posted cards list is checked against the
 * MPI_Card dictionary and upper-cased. The stored card is then found using every field of that
 * entry. Only a card with status "1" is switched to "0", stamped with lastModifyTime, logged as an
 * update and saved.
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

/**
 * mpi表卡状态解锁
 */
public class UnlockCardRequestHandler extends MPIRequestHandlerBase implements TransactionSupportable {

	@SuppressWarnings("unchecked")
	@Override
	public void handle(MPIRequest request, MPIResponse response,
			MPISolrOperation solrOperater, Context ctx)
			throws RequestHandleException {
		Map<String, Object> person = (Map<String, Object>) request.getData();
		
		List<Map<String, Object>> cards = (List<Map<String, Object>>) person.get("cards");
		// A missing or empty cards list is rejected with 4000.
		if (cards == null || cards.size() == 0) {
			throw new RequestHandleException(4000,
					"Must tell me the card type and card No. so i can unlock the card for you.");
		}
		// 校验卡类型是否存在
		CommonMPIOperation.validateDic(cards, "mpi.schema.MPI_Card");
		// The whole list is dictionary-checked, but only the first card is unlocked; later entries
		// have no effect.
		Map<String, Object> card = cards.get(0);
		// The entry is upper-cased before it becomes the query, so every key/value in it must
		// match the stored card in that form.
		MPIUtil.toUpperCase(card);
		MPIBaseModel model = new MPIBaseModel(ctx);
		List<Map<String, Object>> l;
		try {
			l = model.getDataByField(card, "mpi.schema.MPI_Card");
		} catch (ModelDataOperationException e) {
			throw new RequestHandleException(4500, "Failed to unlock card.", e);
		}
		// No stored card gives 4004, with the queried card map quoted in the message.
		if (l == null || l.size() == 0) {
			// 未发卡
			throw new RequestHandleException(4004, new StringBuilder("Card: ").append(card)
					.append(" has not registered yet.").toString());
		}
		Map<String,Object> m = l.get(0);
		String status = (String) m.get("status");
		// Any status other than "1" is refused with 5507. For example, "0", null or "2" all fail
		// here.
		if (!"1".equals(status)) {
			throw new RequestHandleException(5507,
					"Card is not in normal status.");
		}
		try {
			m.put("status", "0");
			m.put("lastModifyTime", new Date());
			// The changed row is logged with "1" (update) before saveMPICard writes it. A failure
			// in either step gives 4500.
			model.saveOtherTempInfo(m, "mpi.schema.MPI_Card", "1");
			model.saveMPICard(m);
		} catch (Exception e) {
			throw new RequestHandleException(4500, "Failed to unlock card.", e);
		}
	}

}
