/*
 * Registers addresses for existing patient records. handle takes the "addresses" list from the
 * request data and checks its dictionary codes. Each entry must then carry mpiId, address and
 * addressTypeCode, and checkAddressExist rejects it when that mpiId already has an address of the
 * same type. Accepted entries are stored as a temp record and an address row. An entry whose type
 * equals the configured default address type also rewrites the address field of the base record,
 * which is reloaded with getMPIInfo and flattened before saving.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.core.MPIException;
import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;
import com.dallavan.mpi.util.MPIUtil;

import ctd.util.context.Context;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wl.zs.utils.StringUtils;

/**
 * 登记地址信息
 */
public class RegisterAddressRequestHandler extends MPIRequestHandlerBase
		implements TransactionSupportable {

	@Override
	public void handle(MPIRequest request, MPIResponse response,
			MPISolrOperation solrOperater, Context ctx)
			throws RequestHandleException, MPIException {
		Map<String, Object> person = (Map<String, Object>) request.getData();
		List<Map<String, Object>> addresses = (List<Map<String, Object>>) person
				.get("addresses");

		CommonMPIOperation.validateDic(addresses,
				"mpi.schema.MPI_Address");

		// Looked up once per request and compared with each entry's type to decide whether the
		// base record's address is replaced.
		String defaultTypeCode=MPIUtil.getDefaultTypeCode("address");
		MPIBaseModel model = new MPIBaseModel(ctx);
		for (Map<String, Object> address : addresses) {
			String mpiId = (String) address.get("mpiId");
			String addressType=(String) address.get("addressTypeCode");
			String addressStr=(String) address.get("address");
			if (StringUtils.isEmpty(mpiId) ||
				StringUtils.isEmpty(addressStr) ||
				StringUtils.isEmpty(addressType))
				throw new RequestHandleException(4000, "Missing mpiId or address or addressTypeCode of address: "
						+ address);
			
			// Runs before the try block, so a duplicate type surfaces as its own 4500 error rather
			// than the generic failure below.
			checkAddressExist(address, model);
			try {
				if(defaultTypeCode.equals(addressType)){
					//默认类型才更新
					MPIRequest qp = new MPIRequest();
					qp.setWeight(this.getHandlerContext().getWeight());
					qp.addQueryArg("mpiId", mpiId);
					List<Map<String, Object>> list = CommonMPIOperation.getMPIInfo(solrOperater, qp, model);
					// This 4004 is thrown inside the try, so the catch below rewraps it as 4500
					// "Register address failed.".
					if (list.size() == 0)
						throw new RequestHandleException(4004, "mpi information not find.");
					Map<String, Object> mpiData = list.get(0);
					// The request's address becomes the base record's address.
					mpiData.put("address", addressStr);
					model.saveMPIBase(CommonMPIOperation.setMpiListToString(mpiData));
				}
				
				// Creation audit fields come from the caller's context and are written into the
				// request map itself, so both saves below receive them.
				address.put("createUser", ctx.value("user.userId"));
				address.put("createUnit", ctx.value("user.manageUnit.id"));
				address.put("createTime", new Date());
				model.saveOtherTempInfo(address, "mpi.schema.MPI_Address", "0");
				model.saveMPIAddress(address);
			} catch (Exception e) {
				throw new RequestHandleException(4500,
						"Register address failed.", e);
			}
		}
	}

	/**
	 * 校验地址类型是否存在
	 * 
	 * @param data
	 * @param model
	 * @throws RequestHandleException
	 */
	private void checkAddressExist(Map<String, Object> data, MPIBaseModel model)
			throws RequestHandleException {
		// Duplicate check keyed on mpiId plus addressTypeCode, allowing one address per type per
		// patient; any stored row with that pair rejects the entry with 4500.
		String mpiId = (String) data.get("mpiId");
		String typeCode = (String) data.get("addressTypeCode");
		Map<String, Object> queryField = new HashMap<String, Object>();
		queryField.put("mpiId", mpiId);
		queryField.put("addressTypeCode", typeCode);
		List<Map<String, Object>> list = null;
		try {
			list = model.getDataByField(queryField, "mpi.schema.MPI_Address");
		} catch (Exception e) {
			throw new RequestHandleException(4500,
					"Register address failed.", e);
		}
		if (list != null && list.size() > 0)
			throw new RequestHandleException(4500,
					"address type has been register." + data);
	}

}
