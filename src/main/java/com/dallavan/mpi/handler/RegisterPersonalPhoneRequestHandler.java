/*
 * Adds contact ways to a person who is already registered. It looks up the indexed record by
 * mpiId, saves each submitted contact way the record does not already hold, and refreshes the
 * index only when a new contact of the default type was saved. A missing mpiId or an unknown
 * record is reported through response headers, not exceptions. Lookup and save failures are
 * wrapped in RequestHandleException.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.core.MPIException;
import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.SolrWrapper;
import com.dallavan.mpi.util.MPIUtil;

import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import wl.zs.utils.StringUtils;

public class RegisterPersonalPhoneRequestHandler extends MPIRequestHandlerBase implements TransactionSupportable {
	@Override
	public void handle(MPIRequest request, MPIResponse response, SolrWrapper wrapper, Context ctx) throws RequestHandleException {
		Map<String, Object> person = (Map<String, Object>) request.getData();

		String mpiId = (String) person.get("mpiId");
		// An empty mpiId ends the request with code 4000 before any query runs.
		if (StringUtils.isEmpty(mpiId)) {
			response.addHeader("x-response-code", 4000);
			response.addHeader("x-response-msg", "Missing mpiId.");
			return;
		}

		MPIRequest qp = new MPIRequest();
		// Escaping keeps characters in the id, such as ':', from being read as query syntax.
		qp.setQueryStr("mpiId:" + escapeQueryChars(mpiId) + "^100");
		qp.setFields("contactWays");
		qp.setWeight(getHandlerContext().getWeight());

		List<Map<String, Object>> list;
		try {
			list = getHandlerContext().getMatcher().match(qp, wrapper);
		}catch (MPIException e1){
			throw new RequestHandleException("Failed to get mpi of mpiId: " + mpiId + ".", e1);
		}
		if (list == null || list.isEmpty()) {
			response.addHeader("x-response-code", 3001);
			response.addHeader("x-response-msg", "MPI not registered.");
			return;
		}

		List<Map<String, Object>> phones = (List<Map<String, Object>>) person.get("contactWays");
		// Only the first match is used; its stored contact ways are strings of the form
		// "typeCode_number".
		List<String> contactWays = (List<String>) list.get(0).get("contactWays");
		MPIBaseModel model = new MPIBaseModel(ctx);

		List<String> addedType = new ArrayList<String>();
		for (Map<String, Object> p : phones) {
			String phoneTypeCode = (String) p.get("contactTypeCode");
			String phoneNo = (String) p.get("contactNo");
			// Skips entries already stored; for example type "A" with number "5" is compared as
			// "A_5".
			if (contactWays != null && contactWays.contains(phoneTypeCode + "_" + phoneNo))
				continue;

			// Each entry is tagged with mpiId so the saved row is linked to the person.
			p.put("mpiId", mpiId);
			try {
				model.saveMPIContactWay(p);
			} catch (Exception e) {
				throw new RequestHandleException("Failed to save contact way: " + p + ".", e);
			}

			// Only types that were actually saved are recorded, so duplicates never trigger an
			// index update.
			addedType.add(phoneTypeCode);
		}

		// The index is refreshed only if some newly saved type equals the default contact type
		// code.
		String defaultCode = MPIUtil.getDefaultTypeCode("contactNo");
		//更新索引
		if(addedType.isEmpty() || !addedType.contains(defaultCode)){
			//索引中没有作为默认联系方式更新，不更新索引
			return;
		}
		CommonMPIOperation.updateEmpiIndex(mpiId,response,model,false);
	}

	/**
	 * Puts a backslash before each query special character and each whitespace character; for
	 * example "a-b c" becomes "a\-b\ c".
	 */
	private static String escapeQueryChars(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '+' || c == '-' || c == '!' || c == '(' || c == ')' || c == ':'
					|| c == '^' || c == '[' || c == ']' || c == '"' || c == '{' || c == '}' || c == '~'
					|| c == '*' || c == '?' || c == '|' || c == '&' || c == ';' || c == '/'
					|| Character.isWhitespace(c)) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
