/*
 * Returns a page of change-log entries. checkData validates and normalises the request map in
 * place. The model then counts the matching entries and fetches a page only when the count is
 * positive. The count goes into the totalCount header even when it is zero, and in that case no
 * body is set.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.core.MPIException;
import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.model.ModelDataOperationException;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;

import ctd.util.context.Context;

import java.util.Date;
import java.util.List;
import java.util.Map;

import wl.zs.utils.DateUtils;

/**
 * 对模型执行查询变更履历操作
 */
public class GetChangeLogRequestHandler extends MPIRequestHandlerBase implements
		DBSupportable, ReadOnly {

	@Override
	public void handle(MPIRequest request, MPIResponse response,
			MPISolrOperation solrOperater, Context ctx)
			throws RequestHandleException, MPIException {

        @SuppressWarnings("unchecked")
        Map<String,Object> req = (Map<String, Object>)request.getData();
        
        // checkData changes req itself, so the model receives Date objects and integer paging
        // values.
        checkData(req );
        
        MPIBaseModel model = new MPIBaseModel(ctx);
        
        try {
			Long count = model.getChangeLogCount(req );
			if(count>0){
				List<Map<String,Object>> data = model.findChangeLog(req);
				response.setBody(data);
			}
			response.addHeader("totalCount", count);
			
		} catch (ModelDataOperationException e) {
	          // The model's own error code and message are kept.
	          throw new RequestHandleException(e.getCode(),e.getMessage(),e);

		}
        

	}
	
	private void checkData(Map<String,Object> data ) throws RequestHandleException{
		// operate is only checked for presence; the two time fields are also converted.
		String[] fields = {"startTime","endTime","operate"};
		for(String field:fields){
			Object value = data.get(field);
			if(value==null){
				throw new RequestHandleException(4000, field+" can't be null.");
			}
			// String times are parsed with DateUtils.toDate, and a null result means a bad format;
			// values that are not Strings pass through unchanged.
			if((field.equals("startTime")||field.equals("endTime"))&&value instanceof String){
				Date d = DateUtils.toDate((String)value);
				if(d==null){
					throw new RequestHandleException(4000, field+" format error.");
				}
				data.put(field, d);
			}
		}
		// Paging defaults to rows 20 and start 0, and numeric strings are parsed, e.g. "50"
		// becomes 50. A non-numeric string throws NumberFormatException, not
		// RequestHandleException.
		Object rows = data.get("rows");
		if(rows==null){
			data.put("rows", 20);
		}else if(rows instanceof String){
			data.put("rows", Integer.parseInt((String)rows));
		}
		Object start = data.get("start");
		if(start==null){
			data.put("start", 0);
		}else if(start instanceof String){
			data.put("start", Integer.parseInt((String)start));
		}
	}
}
