/*
 * Registers contact persons for patients and refreshes each affected base record. Every entry of
 * contacts must carry mpiId, contactNo, contactName, certificateNo and certificateTypeCode, and no
 * check is made for an existing entry. Entries are stamped with creation audit fields and saved as
 * a temp record and a contact row. A second pass then reloads each distinct patient, merges the
 * request through updateMpiInfoIndex and saves the base record. No response body is set.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.core.MPIException;
import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;

import ctd.util.context.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import wl.zs.utils.StringUtils;

/**
 * 登记联系人信息
 * 
 */
public class RegisterContactsRequestHandler extends MPIRequestHandlerBase
		implements TransactionSupportable {

	@Override
	public void handle(MPIRequest request, MPIResponse response,
			MPISolrOperation solrOperater, Context ctx)
			throws RequestHandleException,MPIException {
		Map<String, Object> person = (Map<String, Object>) request.getData();
		List<Map<String, Object>> contacts = (List<Map<String, Object>>) person
				.get("contacts");
		CommonMPIOperation.validateDic(contacts, "mpi.schema.MPI_Contact");
		
		MPIBaseModel model = new MPIBaseModel(ctx);
		List<String> mpiIds = new ArrayList<String>(contacts.size());
		for (Map<String, Object> contact : contacts) {
			String mpiId = (String) contact.get("mpiId");
			String contactNo = (String) contact.get("contactNo");
			String contactName = (String) contact.get("contactName");
			String certificateNo = (String) contact.get("certificateNo");
			String certificateTypeCode = (String) contact
					.get("certificateTypeCode");
			
			// All five fields are required; an empty string fails the same way as a missing one.
			if (StringUtils.isEmpty(mpiId) ||
					StringUtils.isEmpty(contactNo) ||
					StringUtils.isEmpty(contactName) ||
					StringUtils.isEmpty(certificateNo) ||
					StringUtils.isEmpty(certificateTypeCode))
						throw new RequestHandleException(4000, "Missing mpiId or " +
								"contactNo " +
								"or contactName " +
								"or certificateNo " +
								"or certificateTypeCode " +
								"of contacts: "+ contact);
			
			try {
				contact.put("createUser", ctx.value("user.userId"));
				contact.put("createUnit", ctx.value("user.manageUnit.id"));
				contact.put("createTime", new Date());
				model.saveOtherTempInfo(contact, "mpi.schema.MPI_Contact", "0");

					model.saveMPIContact(contact);
			} catch (Exception e) {
				throw new RequestHandleException(7000,
						"Failed to register contact.", e);
			}
			// Deduplicates patients, e.g. contacts for A, B, A leave [A, B], so the second loop
			// rebuilds each record once.
			if (!mpiIds.contains(mpiId))
				mpiIds.add(mpiId);
		}
		// 更新mpi信息
		for (String mpiId : mpiIds) {
			MPIRequest qp = new MPIRequest();
			qp.setWeight(this.getHandlerContext().getWeight());
			qp.addQueryArg("mpiId", mpiId);
			List<Map<String, Object>> res = CommonMPIOperation.getMPIInfo(solrOperater, qp,
					model);
			// A patient that cannot be reloaded aborts the whole request with 4004.
			if (res.size() == 0)
				throw new RequestHandleException(4004, "Not find mpi info.");
			
			Map<String, Object> mpiData=CommonMPIOperation.setMpiListToString(res.get(0));
			// The full request map, not one contact, is merged into the reloaded record.
			CommonMPIOperation.updateMpiInfoIndex(person, mpiData, ctx, false);
			try {
				model.saveMPIBase(mpiData);
			} catch (Exception e) {
				throw new RequestHandleException(7000, "query mpi info failed.", e);
			}
		}

	}
}
