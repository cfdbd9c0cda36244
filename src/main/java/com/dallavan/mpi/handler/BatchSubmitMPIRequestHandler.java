/*
 * Registers a batch of person records in one request. Each map is initialised, checked and turned
 * into a query, then matched against the database and, failing that, the search index. The record
 * and any match go to CommonMPIOperation.submitMPI. A single MPIBaseModel built from ctx serves
 * every record, and an exception on any record ends the loop, so records after it are not
 * processed.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.core.MPIException;
import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.solr.DataNormalizeException;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;

import ctd.util.context.Context;

import java.util.List;
import java.util.Map;

/**
 * 批量登记MPI数据
 */
public class BatchSubmitMPIRequestHandler extends MPIRequestHandlerBase
        implements TransactionSupportable {

    @Override
    public void handle(MPIRequest request, MPIResponse response,
            MPISolrOperation solrOperater, Context ctx)
            throws RequestHandleException, MPIException {

        // Unchecked cast: the request data must be a list of maps, or a ClassCastException is
        // thrown here.
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) request
                .getData();

        MPIBaseModel model = new MPIBaseModel(ctx);
        for (Map<String, Object> data : dataList) {
            CommonMPIOperation.initSubmitMpi(data);

            // 参数合法性检查
            getHandlerContext().getDataCheck().execute(data);

            MPIRequest qp = new MPIRequest();
            try {
                qp.setData(data);
            } catch (DataNormalizeException e) {
                // A normalisation failure becomes error code 3002, ahead of any lookup for this
                // record.
                throw new RequestHandleException(3002,
                        e.getMessage(), e);
            }
            qp.setWeight(getHandlerContext().getWeight());
            // The database match comes first, using the same weight as the query; null means no
            // stored record matched.
            Map<String, Object> oldData = model
                    .oneMatch(qp.getQueryArgs(), getHandlerContext().getWeight());
            if (oldData == null) {
                // 数据库未匹配时再查询索引库
                try {
                    oldData = solrOperater.oneMatch(qp, "core1");
                } catch (MPIException e) {
                    throw new RequestHandleException("Submit request failed.",
                            e);
                }
            } else {
                // as in getOneMpiData: a copy in list form, so that merging leaves the session's row as loaded
                oldData = CommonMPIOperation.setMpiStringToList(oldData);
            }

            CommonMPIOperation.submitMPI(data, oldData, model,
                    request.getClient());
        }

    }
}
