/*
 * Registers contact ways for existing patients without touching the base record. Each entry of the
 * request's contactWays list must carry mpiId, contactNo and contactTypeCode. checkContactExist
 * refuses the entry when the patient already has a contact way of that type. Accepted entries get
 * creation audit fields from the context and are saved as a temp record and a contact-way row.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.core.MPIException;
import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;

import ctd.util.context.Context;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wl.zs.utils.StringUtils;

/**
 * 登记联系方式信息
 * 
 */
public class RegisterContactWaysRequestHandler extends MPIRequestHandlerBase
		implements TransactionSupportable {

	@Override
	public void handle(MPIRequest request, MPIResponse response,
			MPISolrOperation solrOperater, Context ctx)
			throws RequestHandleException, MPIException {
		Map<String, Object> person = (Map<String, Object>) request.getData();
		List<Map<String, Object>> contactWays = (List<Map<String, Object>>) person
				.get("contactWays");

		CommonMPIOperation.validateDic(contactWays,
				"mpi.schema.MPI_ContactWay");

		MPIBaseModel model = new MPIBaseModel(ctx);
		for (Map<String, Object> contactWay : contactWays) {
			String mpiId = (String) contactWay.get("mpiId");
			String contactNo =(String) contactWay.get("contactNo");
			String contactType=(String) contactWay.get("contactTypeCode");
			if (StringUtils.isEmpty(mpiId) ||
				StringUtils.isEmpty(contactNo) ||
				StringUtils.isEmpty(contactType))
				throw new RequestHandleException(4000, "Missing mpiId or contactNo or contactTypeCode of contactWay: "
						+ contactWay);
			
			// A duplicate type fails here with 4500 before any audit field is written into the
			// entry.
			checkContactExist(contactWay, model);
			contactWay.put("createUser", ctx.value("user.userId"));
			contactWay.put("createUnit", ctx.value("user.manageUnit.id"));
			contactWay.put("createTime", new Date());
			// A failure from either save, including one after the temp record is written, becomes
			// a 4500 error.
			try {
				model.saveOtherTempInfo(contactWay, "mpi.schema.MPI_ContactWay", "0");
				model.saveMPIContactWay(contactWay);
			} catch (Exception e) {
				throw new RequestHandleException(4500,
						"Register contactWay failed.", e);
			}
		}
	}
	/**
	 * 校验联系方式类型是否存在
	 * 
	 * @param data
	 * @param model
	 * @throws RequestHandleException
	 */
	private void checkContactExist(Map<String, Object> data, MPIBaseModel model)
			throws RequestHandleException {
		String mpiId = (String) data.get("mpiId");
		String typeCode = (String) data.get("contactTypeCode");
		Map<String, Object> queryField = new HashMap<String, Object>();
		// Lookup uses mpiId and contactTypeCode together, so a patient may hold several contact
		// ways only if their types differ.
		queryField.put("mpiId", mpiId);
		queryField.put("contactTypeCode", typeCode);
		List<Map<String, Object>> list = null;
		try {
			list = model.getDataByField(queryField, "mpi.schema.MPI_ContactWay");
		} catch (Exception e) {
			throw new RequestHandleException(4500,
					"Register contactWay failed.", e);
		}
		// A null result counts as no match.
		if (list != null && list.size() > 0)
			throw new RequestHandleException(4500,
					"contactWay type has been register." + data);
	}

}
