/*
 * Writes off a single visit card and then refreshes the owner's index record. The request must
 * hold a non-empty "cards" list. The whole list goes through validateDic, but only the first card
 * is used, and it needs a card type code and a card number. Stored rows matching that card are
 * fetched, rows already at status "2" are dropped, and the first row left must be at status "0" or
 * "1". That row is set to "2", passed to saveOtherTempInfo and saved with saveMPICard. The owner's
 * record is then loaded by the row's mpiId, updated with the request data and saved with
 * saveMPIBase.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;
import com.dallavan.mpi.util.MPIUtil;

import ctd.util.context.Context;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 作废就诊卡请求handler
 */
public class WriteOffCardRequestHandler extends MPIRequestHandlerBase implements
        TransactionSupportable {

    @SuppressWarnings("unchecked")
    @Override
    public void handle(MPIRequest request, MPIResponse response,
            MPISolrOperation solrOperater, Context ctx)
            throws RequestHandleException {
        Map<String, Object> person = (Map<String, Object>)request.getData();
        //write off one card per time.
        List<Map<String,Object>> cards=(List<Map<String,Object>>)person.get("cards");
        if(cards==null || cards.size()==0){
            throw new RequestHandleException(4000,"Must tell me the card " 
        + "type and card No., so i can write off the card for you.");
        }
        CommonMPIOperation.validateDic(cards, "mpi.schema.MPI_Card");
        Map<String,Object> card=cards.get(0);
        // Both fields count as missing when null or an empty string; either case is rejected with
        // 3008.
        if(card.get("cardTypeCode")==null||"".equals(card.get("cardTypeCode"))
            ||card.get("cardNo")==null||"".equals(card.get("cardNo"))){
            throw new RequestHandleException(3008,"Must tell me the card " 
                    + "type and card No., so i can write off the card for you.");
        }
        MPIUtil.toUpperCase(card);
        MPIBaseModel model = new MPIBaseModel(ctx);
        List<Map<String, Object>> l;
        try {
            // The card map, after MPIUtil.toUpperCase, is the lookup criteria; a failing lookup
            // becomes 4500.
            l = model.getDataByField(card,
                    "mpi.schema.MPI_Card");
        } catch (Exception e) {
            throw new RequestHandleException(4500,"Failed to write of card.", e);
        }
        // Rows already at status "2" are removed first. For example, rows with statuses "2" and
        // "1" leave only the "1" row, which is then written off.
        Iterator<Map<String, Object>> it = l.iterator();
        while(it.hasNext()){
            Map<String, Object> map=it.next();
            if("2".equals(map.get("status"))){
                it.remove();
            }
        }
        // An empty list here means the card was never stored or every match was already written
        // off.
        if (l == null || l.size() == 0) {
            throw new RequestHandleException(4004,"Card: " + card
                    + " has not registered yet or was write off.");
        }else{
            Map<String, Object> m = l.get(0);
            String status=(String)m.get("status");
            // Any status other than "0" or "1", including null, stops the write-off with 5507.
            if(!("0".equals(status) || "1".equals(status))){
                throw new RequestHandleException(5507,"Card is not in valid status.");
            }
            try {
                m.put("status", "2");
                model.saveOtherTempInfo(m,"mpi.schema.MPI_Card","1");
                model.saveMPICard(m);
            } catch (Exception e) {
                throw new RequestHandleException(4500,"Failed to write of card.", e);
            }

        }
        // The owner is taken from the row that was just written off.
        String mpiId=(String)l.get(0).get("mpiId");
        MPIRequest qp = new MPIRequest();
        qp.setWeight(getHandlerContext().getWeight());
        qp.addQueryArg("mpiId",mpiId);
        List<Map<String, Object>> data=CommonMPIOperation.getMPIInfo(solrOperater, qp,model);
        // A missing index record is reported as 4004 after the card row has already been saved
        // with status "2".
        if(data.size()==0){
            throw new RequestHandleException(4004,"MPI data not find");
        }
        
        Map<String,Object> mpiData=CommonMPIOperation.setMpiListToString(data.get(0));
        // The request map is passed along with the converted record, and false is passed as the
        // flag.
        CommonMPIOperation.updateMpiInfoIndex(person,mpiData,ctx,false);
        try{
            model.saveMPIBase(mpiData);
        }catch(Exception e){
            throw new RequestHandleException(4500,"Failed to write of card.", e);
        }
        
    }

}
