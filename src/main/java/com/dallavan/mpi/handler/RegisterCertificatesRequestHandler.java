/*
 * Registers identity certificates and then rebuilds the certificate list held on each patient's
 * base record. In the first pass each certificate resolves its mpiId directly or by matching its
 * localInfos against core1, and must have a type and a number. When the type is the default idCard
 * type, the number is also checked with MPIUtil.validateIDCard. checkExist rejects the entry if
 * that patient already holds that type; otherwise it is saved as a temp record and a certificate
 * row. The second pass reloads the patient for each certificate and replaces its certificates
 * field with the normalized list of all stored certificates. getUpdateUserInfo copies last-modify
 * audit fields between two maps.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.core.MPIException;
import com.dallavan.mpi.model.MPIBaseModel;
import com.dallavan.mpi.model.ModelDataOperationException;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.QueryParamBuild;
import com.dallavan.mpi.solr.embadded.MPISolrOperation;
import com.dallavan.mpi.util.DataValidateException;
import com.dallavan.mpi.util.MPIUtil;

import ctd.util.context.Context;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wl.zs.utils.StringUtils;

/**
 * 登记证件信息
 * 
 */
public class RegisterCertificatesRequestHandler extends MPIRequestHandlerBase
		implements TransactionSupportable {

	@SuppressWarnings("unchecked")
	@Override
	public void handle(MPIRequest request, MPIResponse response,
			MPISolrOperation solrOperater, Context ctx)
			throws RequestHandleException, MPIException {
		Map<String, Object> data = (Map<String, Object>) request.getData();
		List<Map<String, Object>> certificates = (List<Map<String, Object>>) data
				.get("certificates");

		// 字典校验
		CommonMPIOperation.validateDic(certificates,
				"mpi.schema.MPI_Certificate");

		// certificates校验
		MPIBaseModel model = new MPIBaseModel(ctx);
		for (Map<String, Object> certificateData : certificates) {
			String mpiId = (String) certificateData.get("mpiId");
			// Without an mpiId the patient is found through its local identifiers; a missing
			// localInfos list ends the request with 4004.
			if(mpiId == null){
				List<Map<String, Object>> localInfo = (List<Map<String, Object>>) certificateData.get("localInfos");
				if(localInfo == null)
					throw new RequestHandleException(4004, "Not mpiId or localInfos of card.");
				
				MPIRequest qp1 = new MPIRequest();
				qp1.setWeight(this.getHandlerContext().getWeight());
				qp1.addQueryArg("localInfos", QueryParamBuild.normalizeParams("localInfos", localInfo));
				List<Map<String, Object>> matches = null;
				try {
					matches = solrOperater.match(qp1, "core1");
				} catch (Exception e) {
					throw new RequestHandleException(4500, "query mpi information failed",e);
				}
				if (matches.size() == 0)
					throw new RequestHandleException(4004, "mpi info not find.");
				// Takes the first core1 match and stores its id in the map so the rebuild pass can
				// read it.
				mpiId = (String) matches.get(0).get("mpiId");
				certificateData.put("mpiId", mpiId);
			}
			String certificateTypeCode = (String) certificateData
					.get("certificateTypeCode");
			String certificateNo = (String) certificateData.get("certificateNo");
			if (StringUtils.isEmpty(certificateTypeCode) ||
					StringUtils.isEmpty(certificateNo)) {
				throw new RequestHandleException(3008,
						"CertificateTypeCode and CertificateNo can't be null");
			}
			// Only certificates of the default idCard type get number validation; any other type
			// is stored as given.
			if(MPIUtil.getDefaultTypeCode("idCard").equals(certificateTypeCode)){
				try {
					MPIUtil.validateIDCard(certificateNo);
				} catch (DataValidateException e) {
					throw new RequestHandleException(3008,
							"IdCard validate failed.", e);
				}
			}
			//防重
			checkExist(certificateData, model);
			try {
				certificateData.put("createUser", ctx.value("user.userId"));
				certificateData.put("createUnit",ctx.value("user.manageUnit.id"));
				certificateData.put("createTime", new Date());
				certificateData.put("query", true);
				model.saveOtherTempInfo(certificateData, "mpi.schema.MPI_Certificate", "0");
				model.saveMPICertificate(certificateData);
			} catch (ModelDataOperationException e) {
				// Model failures keep their own error code instead of a fixed one.
				throw new RequestHandleException(e.getCode(), e.getMessage(), e);
			}
		}
		// 重新获得mpi信息
		for (Map<String, Object> certificateData : certificates) {
			String mpiId = (String) certificateData.get("mpiId");
			MPIRequest qp = new MPIRequest();
			qp.setWeight(this.getHandlerContext().getWeight());
			qp.addQueryArg("mpiId", mpiId);
			try {

				List<Map<String, Object>> list = CommonMPIOperation.getMPIInfo(solrOperater, qp,
						model);
				// A patient that cannot be reloaded is skipped without failing the request.
				if (list.size() > 0) {
					Map<String, Object> mpiData = list.get(0);
					List<Map<String, Object>> storedCertificates = model
							.getMPICertificate(mpiId);
					// Built from every stored certificate of the patient, not only this request's,
					// so the base record ends up with the full set.
					List<String> certificateList = QueryParamBuild
							.normalizeParams("certificates", storedCertificates);
					mpiData.put("certificates", certificateList);
					Map<String, Object> saveData = CommonMPIOperation.setMpiListToString(mpiData);
					model.saveMPIBase(saveData);
				}
			} catch (Exception e) {
				throw new RequestHandleException("register certificate failed.",e);
			}
		}
	}

	/**
	 * 更新记录的更新操作的用户信息
	 * 
	 * @param resData
	 * @param reqData
	 */
	protected void getUpdateUserInfo(Map<String, Object> resData,
			Map<String, Object> reqData) {
		// The three last-modify fields are always overwritten from reqData, even with null; mpiId
		// is copied only when resData lacks one.
		resData.put("lastModifyTime", reqData.get("lastModifyTime"));
		resData.put("lastModifyUnit", reqData.get("lastModifyUnit"));
		resData.put("lastModifyUser", reqData.get("lastModifyUser"));
		if (resData.get("mpiId") == null)
			resData.put("mpiId", reqData.get("mpiId"));
	}

	/**
	 * 校验证件类型是否存在
	 * 
	 * @param data
	 * @param model
	 * @throws RequestHandleException
	 */
	private void checkExist(Map<String, Object> data, MPIBaseModel model)
			throws RequestHandleException {
		List<Map<String, Object>> list = null;

		Map<String, Object> queryField = new HashMap<String, Object>();

		String mpiId = (String) data.get("mpiId");
		String typeCode = (String) data.get("certificateTypeCode");
		// One certificate per type per patient: any stored row matching mpiId and
		// certificateTypeCode rejects the entry with 4500.
		queryField.put("mpiId", mpiId);
		queryField.put("certificateTypeCode", typeCode);
		try {
			list = model.getDataByField(queryField,"mpi.schema.MPI_Certificate");
		} catch (ModelDataOperationException e) {
			throw new RequestHandleException(4500,
					"Register certificate failed.", e);
		}
		if (list != null && list.size() > 0)
			throw new RequestHandleException(4500,
					"Certificate type has been register." + data);
	}
}
