/*
 * Exposes master patient index lookups as RPC services. Most public methods build a fresh
 * MPIRequest from their arguments, send it either through mpiService.executeRequest with an Action
 * and the caller's client or through the getMPI(MPIRequest) overload, and then reshape the
 * response body. Single-record lookups return null when nothing matches, throw MPIServiceException
 * when more than one record matches, and otherwise return that record or its mpiId. Map arguments
 * go through MPIRequest.setData, and its DataNormalizeException is rethrown as
 * MPIServiceException, mostly with code 3002. getMPIList alone bypasses the service and queries
 * the Solr core core1 directly, so setHandlerContext must have been called before it.
 */
package com.dallavan.mpi.server.rpc;

import com.dallavan.mpi.dic.MultiFields;
import com.dallavan.mpi.handler.IHandlerContext;
import com.dallavan.mpi.server.Action;
import com.dallavan.mpi.server.MPILogger;
import com.dallavan.mpi.server.MPIServiceException;
import com.dallavan.mpi.solr.DataNormalizeException;
import com.dallavan.mpi.solr.MPIIndexSchema;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.solr.QueryOperation;
import com.dallavan.mpi.solr.session.Session;
import com.dallavan.mpi.solr.session.SolrSessionFactory;
import com.dallavan.mpi.util.MPIUtil;
import com.dallavan.mpi.util.SchemaUtil;

import ctd.spring.AppDomainContext;
import ctd.util.annotation.RpcService;

import java.sql.Blob;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocumentList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every lookup creates its own MPIRequest, so the only instance state shared between calls is
 * handlerContext plus mpiService and getClient, which are used but not declared here.
 */
public class CommonMPIProvider extends AbstractMPIService implements
		IMPIProvider {
	private static final Logger logger = LoggerFactory
			.getLogger(CommonMPIProvider.class);

	/**
	 * Set through setHandlerContext and read only by getMPIList, which takes the query weight from
	 * it; if it was never set, getMPIList throws NullPointerException before any query is sent.
	 */
	private IHandlerContext handlerContext;

	public void setHandlerContext(IHandlerContext handlerContext) {
		this.handlerContext = handlerContext;
	}

	/**
	 * Runs the getMPIID action on the caller's data and collects each record's mpiId in response
	 * order. The result is never null: a null or empty body gives an empty list, and a record
	 * without mpiId adds a null entry.
	 */
	@Override
	@RpcService
	public List<String> getMPIID(Map<String, Object> data)
			throws MPIServiceException {

		MPIRequest request = new MPIRequest();
		try {
			// setData normalizes the map; a DataNormalizeException reaches RPC callers as
			// MPIServiceException with code 3002 and the original message.
			request.setData(data);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002,
					e.getMessage(), e);
		}
		// The client from getClient is attached only in the methods that call
		// mpiService.executeRequest directly; the lookups routed through getMPI(MPIRequest) never
		// set it.
		request.setClient(getClient());
		request.setAction("getMPIID");
		MPIResponse res = this.mpiService.executeRequest(Action.getMPIID,
				request);
		List<Map<String, Object>> list = res.getBody();
		List<String> mpiIDs;
		if ((list != null) && (list.size() != 0)) {
			mpiIDs = new ArrayList<String>();
			// The cast assumes mpiId is stored as a String; any other type throws
			// ClassCastException here.
			for (Map<String, Object> map : list)
				mpiIDs.add((String) map.get("mpiId"));
		} else {
			mpiIDs = new ArrayList<String>();
		}

		return mpiIDs;
	}

	/**
	 * Same lookup as getMPIDetail(String), but with setNeedLifeCycle(true) on the request.
	 */
	@Override
	@RpcService
	public Map<String, Object> getMPIDetailWithLifeCycle(String mpiId)
			throws MPIServiceException {

		MPIRequest request = new MPIRequest();
		request.addQueryArg("mpiId", mpiId);
		request.setNeedLifeCycle(true);
		request.setClient(getClient());
		request.setAction("getMPIDetailWithLifeCycle");
		MPIResponse res = this.mpiService.executeRequest(Action.getMPIDetail,
				request);
		List<Map<String, Object>> body = res.getBody();
		if ((body == null) || (body.size() == 0)) {
			logger.info("Person information with mpi id[{}] is not found.", mpiId);
			return null;
		}
		// Several records for one mpiId are treated as an error rather than resolved by picking
		// one.
		if (body.size() > 1) {
			throw new MPIServiceException("Too many person informations found.");
		}
		return body.get(0);
	}

	/**
	 * Differs from getMPIDetailWithLifeCycle only in routing: it goes through getMPI(MPIRequest)
	 * instead of Action.getMPIDetail, and it sets no client.
	 */
	@Override
	@RpcService
	public Map<String, Object> getMPIWithLifeCycle(String mpiId)
			throws MPIServiceException {

		MPIRequest request = new MPIRequest();
		request.setNeedLifeCycle(true);
		request.addQueryArg("mpiId", mpiId);
		request.setAction("getMPIWithLifeCycle");

		MPIResponse res = getMPI(request);

		List<Map<String, Object>> body = res.getBody();

		if ((body == null) || (body.size() == 0)) {
			logger.info("Person information with mpi id [{}] is not found.", mpiId);
			return null;
		}

		if (body.size() > 1) {
			throw new MPIServiceException("Too many person informations found.");
		}

		return body.get(0);
	}

	/**
	 * Looks up by idCard alone and requests only the mpiId field; AND is set even though there is
	 * a single query argument. A null idCard is not rejected here.
	 */
	@Override
	@RpcService
	public String getMPIID(String idCard) throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		request.addQueryArg("idCard", idCard);
		request.addField("mpiId");
		request.setQueryOperation(QueryOperation.AND);
		request.setAction("getMPIID");
		MPIResponse res = getMPI(request);
		List<Map<String, Object>> list = res.getBody();
		if ((list == null) || (list.size() == 0)) {
			logger.info("MPI with idCard[{}] is not found.", idCard);
			return null;
		}
		// Exactly one match returns its mpiId; two or more sharing the idCard fall through to the
		// exception below.
		if (list.size() == 1) {
			return (String) list.get(0).get("mpiId");
		}
		if (list.size() > 1) {
			throw new MPIServiceException("Too many mpi ids found.");
		}
		// Only reachable if none of the size checks above matched; sizes 0, 1 and above 1 are all
		// handled earlier.
		return null;
	}

	/**
	 * 根据就诊卡号获取MPI信息
	 * @param cardNo
	 * @return mpiId
	 * @throws MPIServiceException
	 */
	@Override
	@RpcService
	public String getMPIIDByCardNo(String cardNo) throws MPIServiceException {
		// cardNo is sent as a plain query argument, unlike getMPIIDByCard, which wraps number and
		// type in a cards list; null is not rejected here.
		MPIRequest request = new MPIRequest();
		request.addQueryArg("cardNo", cardNo);
		request.addField("mpiId");
		request.setQueryOperation(QueryOperation.AND);
		request.setAction("getMPIIDByCardNo");
		MPIResponse res = getMPI(request);
		List<Map<String, Object>> list = res.getBody();
		if ((list == null) || (list.size() == 0)) {
			logger.info("MPI with cardNo[{}] is not found.", cardNo);
			return null;
		}
		if (list.size() == 1) {
			return (String) list.get(0).get("mpiId");
		}
		if (list.size() > 1) {
			throw new MPIServiceException("Too many mpi ids found.");
		}
		return null;
	}

	@Override
	@RpcService
	public String getMPIID(String idCard, String personName)
			throws MPIServiceException {
		// Null checks only, so empty strings pass through to the query; both values are ANDed, so
		// a record has to match the idCard and the name.
		if ((idCard == null) || (personName == null)) {
			logger.error("IdCard and personName can't be null");
			throw new MPIServiceException(3008,
					"IdCard and personName can't be null");
		}
		MPIRequest request = new MPIRequest();
		request.addQueryArg("idCard", idCard);
		request.addQueryArg("personName", personName);
		request.addField("mpiId");
		request.setQueryOperation(QueryOperation.AND);
		request.setAction("getMPIID");
		MPIResponse res = getMPI(request);
		List<Map<String, Object>> list = res.getBody();
		if ((list == null) || (list.size() == 0)) {
			logger.info("MPI with idCard[{}] and personName[{}] is not found.",
					idCard, personName);
			return null;
		}
		if (list.size() == 1) {
			return (String) list.get(0).get("mpiId");
		}
		if (list.size() > 1) {
			throw new MPIServiceException("Too many mpi ids found.");
		}
		return null;
	}

	/**
	 * Detail lookup through Action.getMPIDetail with the caller's client and no life-cycle data.
	 */
	@Override
	@RpcService
	public Map<String, Object> getMPIDetail(String mpiId)
			throws MPIServiceException {

		MPIRequest request = new MPIRequest();
		request.addQueryArg("mpiId", mpiId);
		request.setClient(getClient());
		request.setAction("getMPIDetail");
		MPIResponse res = this.mpiService.executeRequest(Action.getMPIDetail,
				request);
		List<Map<String, Object>> body = res.getBody();
		if ((body == null) || (body.size() == 0)) {
			logger.info("Person information with mpi id[{}] is not found.", mpiId);
			return null;
		}
		if (body.size() > 1) {
			throw new MPIServiceException("Too many person informations found.");
		}
		return body.get(0);
	}

	/**
	 * Returns every matching record. An empty result becomes null, so callers must test for null
	 * rather than for an empty list.
	 */
	@Override
	@RpcService
	public List<Map<String, Object>> getMPIDetail(Map<String, Object> data)
			throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		try {
			request.setData(data);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002,
					e.getMessage(), e);
		}

		request.setClient(getClient());
		request.setAction("getMPIDetail");
		MPIResponse res = this.mpiService.executeRequest(Action.getMPIDetail,
				request);
		List<Map<String, Object>> body = res.getBody();
		if ((body == null) || (body.size() == 0)) {
			logger.info("Person information is not found.");
			return null;
		}
		return body;
	}

	@Override
	@RpcService
	public List<Map<String, Object>> getMPIDetailWithAND(
			Map<String, Object> data) throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		try {
			request.setData(data);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002,
					e.getMessage(), e);
		}
		request.setClient(getClient());
		// Non-strict matching combined with AND; getMPIDetail(Map) leaves both at the MPIRequest
		// defaults.
		request.setStrict(false);
		request.setQueryOperation(QueryOperation.AND);
		request.setAction("getMPIDetailWithAND");
		MPIResponse res = this.mpiService.executeRequest(Action.getMPIDetail,
				request);
		List<Map<String, Object>> body = res.getBody();
		if ((body == null) || (body.size() == 0)) {
			logger.info("Person information is not found.");
			return null;
		}
		return body;
	}

	@Override
	@RpcService
	public Map<String, Object> getMPI(String mpiId) throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		request.addQueryArg("mpiId", mpiId);
		request.setAction("getMPI");
		MPIResponse res = getMPI(request);
		List<Map<String, Object>> body = res.getBody();
		if ((body == null) || (body.size() == 0)) {
			logger.info("Person information with mpi id [{}] is not found.", mpiId);
			return null;
		}
		if (body.size() > 1) {
			throw new MPIServiceException("Too many person informations found.");
		}

		// This is the only single-record lookup that passes its record through
		// SchemaUtil.setDictionaryMassageForList with the MPI_DemographicInfo schema.
		// getMPIWithLifeCycle, getMPI(idCard, personName) and the card, certificate and local-info
		// variants return the raw record.
		Map<String, Object> record = body.get(0);
		return SchemaUtil.setDictionaryMassageForList(record,
				"mpi.schema.MPI_DemographicInfo");
	}

	/**
	 * Uses the default query operation and strictness; getMPIWithAND and getMPINonStrict each
	 * change one of them.
	 */
	@Override
	@RpcService
	public List<Map<String, Object>> getMPI(Map<String, Object> data)
			throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		try {
			request.setData(data);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002,
					e.getMessage(), e);
		}
		request.setAction("getMPI");
		MPIResponse res = getMPI(request);
		List<Map<String, Object>> body = res.getBody();
		if ((body == null) || (body.size() == 0)) {
			logger.info("MPI  information is not found.");
			return null;
		}
		return body;
	}

	@Override
	@RpcService
	public List<Map<String, Object>> getMPINonStrict(Map<String, Object> data)
			throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		try {
			request.setData(data);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002,
					e.getMessage(), e);
		}

		// Only strictness is relaxed; the query operation stays at its default.
		request.setStrict(false);
		request.setAction("getMPINonStrict");
		MPIResponse res = getMPI(request);
		List<Map<String, Object>> body = res.getBody();
		if ((body == null) || (body.size() == 0)) {
			logger.info("MPI  information is not found.");
			return null;
		}
		return body;
	}

	/**
	 * Pages through core1 with a caller-supplied Solr query string, field list and sort; start and
	 * rows are passed through unchanged. Returns a map holding totalCount and body when Solr
	 * reports status 0, and an empty map otherwise.
	 */
	@Override
	@RpcService
	public Map<String, Object> getMPIList(String fl, String q, String sort,
			int start, int rows) throws MPIServiceException {
		// These parameters are kept only for the MPILogger runs below, which receive them on
		// either failure path.
		Map<String, Object> loggerMap = new HashMap<String, Object>();
		loggerMap.put("fl", fl);
		loggerMap.put("q", q);
		loggerMap.put("sort", sort);
		loggerMap.put("start", start);
		loggerMap.put("rows", rows);

		MPIRequest request = new MPIRequest();
		request.setQueryStr(q);
		request.setFields(fl);
		request.setSort(sort);
		request.setStart(start);
		request.setStrict(false);
		request.setRows(rows);
		// The weight is read from handlerContext, which must have been set through
		// setHandlerContext.
		request.setWeight(this.handlerContext.getWeight());
		// The schema is taken for core1, the same core the session below opens; the two core names
		// must stay in step.
		request.setIndexSchema(MPIIndexSchema.getSchemaTypeMap("core1"));
		Map<String, Object> res = new HashMap<String, Object>();
		QueryResponse response = null;
		Session session = null;
		try {
			// The session is closed in finally whether the query succeeds or throws, and only if
			// openSession actually returned one.
			session = SolrSessionFactory.instance().openSession("core1");
			response = session.query(request.getSolrQuery());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// The failure is handed to an MPILogger run on a new thread, then rethrown as
			// MPIServiceException, so the caller never receives a partly filled map.
			new Thread(new MPILogger(loggerMap, "getMPIList", null, e
					.getMessage())).start();
			throw new MPIServiceException(e);
		} finally {
			if (session != null) {
				session.close();
			}
		}
		List<Map<String, Object>> list;
		// Status 0 is the success case. Each SolrDocument already is a Map<String, Object>, so it
		// is added to the list without conversion.
		if (response.getStatus() == 0) {
			list = new ArrayList<Map<String, Object>>();
			SolrDocumentList result = response.getResults();
			for (Map<String, Object> map : result) {
				list.add(map);
			}
			// totalCount is Solr's numFound for the whole query, not the page size. Example:
			// start=20, rows=10 and 57 matches give at most 10 records in body and a totalCount of
			// 57.
			res.put("totalCount", result.getNumFound());
			list = SchemaUtil.setDictionaryMassageForList(list,
					"mpi.schema.MPI_DemographicInfo");
			res.put("body", list);
		} else {
			// On a non-zero status, a synthetic MPIResponse with x-response-code 500 goes to
			// MPILogger on its own thread, and no exception is thrown.
			MPIResponse mpiRes = new MPIResponse();
			mpiRes.addHeader("x-response-code", 500);
			new Thread(new MPILogger(loggerMap, "getMPIList", mpiRes, null))
					.start();
		}
		return res;
	}

	@Override
	@RpcService
	public List<Map<String, Object>> getMPIWithAND(Map<String, Object> data)
			throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		try {
			request.setData(data);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002,
					e.getMessage(), e);
		}

		// AND is set here, whereas getMPI(Map) keeps the default query operation.
		request.setQueryOperation(QueryOperation.AND);
		request.setAction("getMPIWithAND");
		MPIResponse res = getMPI(request);
		List<Map<String, Object>> body = res.getBody();
		if ((body == null) || (body.size() == 0)) {
			logger.info("MPI  information is not found.");
			return null;
		}
		return body;
	}

	@Override
	@RpcService
	public Map<String, Object> getMPI(String idCard, String personName)
			throws MPIServiceException {
		// Same null-only validation and AND query as getMPIID(idCard, personName), but this
		// returns the whole record instead of its mpiId.
		if ((idCard == null) || (personName == null)) {
			logger.error("IdCard and personName can't be null");
			throw new MPIServiceException(3008,
					"IdCard and personName can't be null");
		}
		MPIRequest request = new MPIRequest();

		request.addQueryArg("idCard", idCard);
		request.addQueryArg("personName", personName);
		request.setQueryOperation(QueryOperation.AND);
		request.setAction("getMPI");
		MPIResponse res = getMPI(request);
		List<Map<String, Object>> body = res.getBody();
		if ((body == null) || (body.size() == 0)) {
			logger.info(
					"MPI with idcard[{}] and personName[{}] information is not found.",
					idCard, personName);
			return null;
		}
		if (body.size() > 1) {
			throw new MPIServiceException("Too many person informations found.");
		}
		return body.get(0);
	}

	@Override
	@RpcService
	public String getPhotosUrl(String mpiId) throws MPIServiceException {
		String workUrl = AppDomainContext.getRpcServerWorkUrl().replace("hessian", "http");
		// With no slash, lastIndexOf gives -1, the prefix is empty, and only the relative photos
		// path is returned. No request is made, and mpiId is appended exactly as given.
		String url = workUrl.substring(0, workUrl.lastIndexOf("/") + 1);
		return url + "photos?mpiId=" + mpiId;
	}

	@Override
	@RpcService
	public Map<String, Object> getPhotos(Map<String, Object> data)
			throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		try {
			request.setData(data);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			// Unlike the other data-driven lookups, this rethrows the normalization error without
			// code 3002.
			throw new MPIServiceException(e.getMessage(), e);
		}
		request.setAction("getPhotos");
		MPIResponse res = this.mpiService.executeRequest(Action.getPhoto, request);
		List<Map<String, Object>> body = res.getBody();
		if ((body == null) || (body.size() == 0)) {
			logger.info("photo not found.");
			return null;
		}
		// Only the first record is used, even if the body holds several.
		Map<String, Object> photo = body.get(0);
		// The photo value is cast to java.sql.Blob outside the try, so a non-Blob value throws.
		// Inside the try, the Blob is replaced in the same map by the bytes read from its stream;
		// a null photo, or any read failure, is logged at info level and yields null.
		Blob blob = (Blob) photo.get("photo");
		try {
			photo.put("photo", MPIUtil.input2byte(blob.getBinaryStream()));
		} catch (Exception e) {
			logger.info(e.getMessage(), e);
			return null;
		}
		return photo;
	}

	@Override
	@RpcService
	public List<Map<String, Object>> getAddresses(String mpiId)
			throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		request.addQueryArg("mpiId", mpiId);
		request.setAction("getAddresses");
		MPIResponse res = this.mpiService.executeRequest(Action.getAddresses,
				request);
		// The body is returned exactly as the service gives it, with no empty-to-null conversion
		// and no client attached. getCards, getCertificates, getContacts, getContactWays and
		// getLocalInfos follow the same pattern with their own Action.
		return res.getBody();
	}

	@Override
	@RpcService
	public List<Map<String, Object>> getCards(String mpiId)
			throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		request.addQueryArg("mpiId", mpiId);
		request.setAction("getCards");
		// Same shape as getAddresses, using Action.getCards.
		MPIResponse res = this.mpiService.executeRequest(Action.getCards,
				request);
		return res.getBody();
	}

	@Override
	@RpcService
	public List<Map<String, Object>> getCertificates(String mpiId)
			throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		request.addQueryArg("mpiId", mpiId);
		request.setAction("getCertificates");
		// Same shape as getAddresses, using Action.getCertificates.
		MPIResponse res = this.mpiService.executeRequest(Action.getCertificates,
				request);
		return res.getBody();
	}

	@Override
	@RpcService
	public List<Map<String, Object>> getContacts(String mpiId)
			throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		request.addQueryArg("mpiId", mpiId);
		request.setAction("getContacts");
		// Same shape as getAddresses, using Action.getContacts.
		MPIResponse res = this.mpiService.executeRequest(Action.getContacts,
				request);
		return res.getBody();
	}

	@Override
	@RpcService
	public List<Map<String, Object>> getContactWays(String mpiId)
			throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		request.addQueryArg("mpiId", mpiId);
		request.setAction("getContactWays");
		// Same shape as getAddresses, using Action.getContactWays.
		MPIResponse res = this.mpiService.executeRequest(Action.getContactWays,
				request);
		return res.getBody();
	}

	@Override
	@RpcService
	public List<Map<String, Object>> getLocalInfos(String mpiId)
			throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		request.addQueryArg("mpiId", mpiId);
		request.setAction("getLocalInfos");
		// Same shape as getAddresses, using Action.getLocalInfos.
		MPIResponse res = this.mpiService.executeRequest(Action.getLocalInfos,
				request);
		return res.getBody();
	}

	@Override
	@RpcService
	public List<Map<String, Object>> getParentMPI(Map<String, Object> data)
			throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		try {
			request.setData(data);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002,
					e.getMessage(), e);
		}
		request.setClient(getClient());
		request.setAction("getParentMPI");
		// The parent lookup runs through Action.getParentMPI with the caller's client.
		MPIResponse res = this.mpiService.executeRequest(Action.getParentMPI,
				request);
		List<Map<String, Object>> body = res.getBody();
		if ((body == null) || (body.size() == 0)) {
			logger.info("MPI  information is not found.");
			return null;
		}
		// strip multi-valued index fields from each record
		for (Map<String, Object> record : body) {
			for (String index : MultiFields.multiFieldsList) {
				// remove changes the record maps inside the response body itself, and keys a
				// record lacks are simply skipped.
				record.remove(index);
			}
		}
		return body;
	}

	@Override
	@RpcService
	public List<String> getParentMPIID(Map<String, Object> data)
			throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		try {
			request.setData(data);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002,
					e.getMessage(), e);
		}
		request.setClient(getClient());
		request.setAction("getParentMPIID");
		// Uses the same Action.getParentMPI as getParentMPI, but keeps only each record's mpiId
		// and does no multi-field stripping.
		MPIResponse res = this.mpiService.executeRequest(Action.getParentMPI,
				request);
		List<Map<String, Object>> list = res.getBody();
		List<String> mpiIDs;
		// Never null: a null or empty body gives an empty list.
		if ((list != null) && (list.size() != 0)) {
			mpiIDs = new ArrayList<String>();
			for (Map<String, Object> map : list)
				mpiIDs.add((String) map.get("mpiId"));
		} else {
			mpiIDs = new ArrayList<String>();
		}
		return mpiIDs;
	}

	@Override
	@RpcService
	public List<Map<String, Object>> getParentMPIDetail(Map<String, Object> data)
			throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		try {
			request.setData(data);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002,
					e.getMessage(), e);
		}
		request.setClient(getClient());
		request.setAction("getParentMPIDetail");
		// Uses Action.getParentMPIDetail; an empty result becomes null, as in getMPIDetail(Map).
		MPIResponse res = this.mpiService.executeRequest(
				Action.getParentMPIDetail, request);
		List<Map<String, Object>> body = res.getBody();
		if ((body == null) || (body.size() == 0)) {
			logger.info("Person information is not found.");
			return null;
		}
		return body;
	}

	@Override
	@RpcService
	public Map<String, Object> findMergeLog(Date startTime, Date endTime,
			int start, int rows) throws MPIServiceException {
		// Both bounds are required; a null on either side is rejected with code 3002 before any
		// request is built.
		if ((startTime == null) || (endTime == null)) {
			logger.error("StartTime and EndTime can't be null.");
			throw new MPIServiceException(3002,
					"StartTime and EndTime can't be null.");
		}
		MPIRequest request = new MPIRequest();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("startTime", startTime);
		map.put("endTime", endTime);
		// operate is the only value that differs from findUpdateLog, which sends 1 instead of 3.
		// Paging travels in the same map, as start and rows.
		map.put("operate", "3");
		map.put("start", start);
		map.put("rows", rows);
		try {
			request.setData(map);
		} catch (DataNormalizeException e) {
			// Here the normalization error is wrapped without a code and without a log entry,
			// whereas findUpdateLog logs it and uses 3002.
			throw new MPIServiceException(e);
		}
		MPIResponse res = this.mpiService.executeRequest(Action.getChangeLog,
				request);
		Map<String, Object> body = new HashMap<String, Object>();
		// totalCount is read from the response header rather than counted from the body, and the
		// body is stored as is, even when it is null.
		body.put("totalCount", res.getHeader("totalCount"));
		body.put("body", res.getBody());
		return body;
	}

	@Override
	@RpcService
	public Map<String, Object> findUpdateLog(Date startTime, Date endTime,
			int start, int rows) throws MPIServiceException {
		if ((startTime == null) || (endTime == null)) {
			logger.error("StartTime and EndTime can't be null.");
			throw new MPIServiceException(3002,
					"StartTime and EndTime can't be null.");
		}
		MPIRequest request = new MPIRequest();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("startTime", startTime);
		map.put("endTime", endTime);
		// Apart from this operate value and the handling of the normalization error, the request
		// matches findMergeLog.
		map.put("operate", "1");
		map.put("start", start);
		map.put("rows", rows);
		try {
			request.setData(map);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002,
					e.getMessage(), e);
		}
		MPIResponse res = this.mpiService.executeRequest(Action.getChangeLog,
				request);
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("totalCount", res.getHeader("totalCount"));
		body.put("body", res.getBody());
		return body;
	}

	/**
	 * 根据就诊卡号和就诊卡类型获取唯一的MPI号
	 *
	 * @param cardNo
	 *            就诊卡号
	 * @param cardTypeCode
	 *            就诊卡类型
	 * @return mpiId MPI号
	 */
	@Override
	@RpcService
	public String getMPIIDByCard(String cardNo, String cardTypeCode) throws MPIServiceException {
		// StringUtils.isEmpty rejects both null and empty strings, which is stricter than
		// getMPIByCard, where only null is rejected.
		if (StringUtils.isEmpty(cardNo) || StringUtils.isEmpty(cardTypeCode)) {
			logger.error("[cardNo] and [cardTypeCode] can't be null");
			throw new MPIServiceException(3008, "[cardNo] and [cardTypeCode] can't be null");
		}
		MPIRequest request = new MPIRequest();
		// The pair is sent as a one-element list of cardNo and cardTypeCode maps under the cards
		// argument, so both values travel together as one card entry.
		List<Map<String, Object>> cards = new ArrayList<>(1);
		Map<String, Object> card = new HashMap<>(2);
		card.put("cardNo", cardNo);
		card.put("cardTypeCode", cardTypeCode);
		cards.add(card);
		request.addQueryArg("cards", cards);
		// Only mpiId is requested, and no query operation is set, unlike the idCard lookups, which
		// set AND.
		request.addField("mpiId");
		request.setAction("getMPIID");
		MPIResponse res = getMPI(request);
		List<Map<String, Object>> list = res.getBody();
		if ((list == null) || (list.size() == 0)) {
			logger.info("MPI with cardNo[{}] and cardTypeCode[{}] is not found.", cardNo, cardTypeCode);
			return null;
		}
		if (list.size() == 1) {
			return (String) list.get(0).get("mpiId");
		}
		if (list.size() > 1) {
			throw new MPIServiceException("Too many mpi ids found.");
		}
		return null;
	}

	/**
	 * 根据证件号和证件类型获取唯一的MPI号
	 *
	 * @param certificateNo  证件号
	 * @param certificateTypeCode  证件类型
	 * @return mpiId MPI号
	 */
	@Override
	@RpcService
	public String getMPIIDByCertificate(String certificateNo, String certificateTypeCode) throws MPIServiceException {
		// Same shape as getMPIIDByCard, using the certificates argument; empty strings are
		// rejected as well as null.
		if (StringUtils.isEmpty(certificateNo) || StringUtils.isEmpty(certificateTypeCode)) {
			logger.error("[certificateNo] and [certificateTypeCode] can't be null");
			throw new MPIServiceException(3008, "[certificateNo] and [certificateTypeCode] can't be null");
		}
		MPIRequest request = new MPIRequest();
		List<Map<String, Object>> certificates = new ArrayList<>(1);
		Map<String, Object> certificate = new HashMap<>(2);
		certificate.put("certificateNo", certificateNo);
		certificate.put("certificateTypeCode", certificateTypeCode);
		certificates.add(certificate);
		request.addQueryArg("certificates", certificates);
		request.addField("mpiId");
		request.setAction("getMPIID");
		MPIResponse res = getMPI(request);
		List<Map<String, Object>> list = res.getBody();
		if ((list == null) || (list.size() == 0)) {
			logger.info("MPI with certificateNo[{}] and certificateTypeCode[{}] is not found.", certificateNo, certificateTypeCode);
			return null;
		}
		if (list.size() == 1) {
			return (String) list.get(0).get("mpiId");
		}
		if (list.size() > 1) {
			throw new MPIServiceException("Too many mpi ids found.");
		}
		return null;
	}

	/**
	 * 根据本地信息和本地信息区分码获取唯一的MPI号
	 *
	 * @param localId 本地信息
	 * @param sourceId 本地信息区分码
	 * @return mpiId MPI号
	 */
	@Override
	@RpcService
	public String getMPIIDByLocalInfo(String localId, String sourceId) throws MPIServiceException {
		// Same shape as getMPIIDByCard, using the localInfos argument; empty strings are rejected
		// as well as null.
		if (StringUtils.isEmpty(localId) || StringUtils.isEmpty(sourceId)) {
			logger.error("[localId] and [sourceId] can't be null");
			throw new MPIServiceException(3008, "[localId] and [sourceId] can't be null");
		}
		MPIRequest request = new MPIRequest();
		List<Map<String, Object>> localInfos = new ArrayList<>(1);
		Map<String, Object> localInfo = new HashMap<>(2);
		localInfo.put("localId", localId);
		localInfo.put("sourceId", sourceId);
		localInfos.add(localInfo);
		request.addQueryArg("localInfos", localInfos);
		request.addField("mpiId");
		request.setAction("getMPIID");
		MPIResponse res = getMPI(request);
		List<Map<String, Object>> list = res.getBody();
		if ((list == null) || (list.size() == 0)) {
			logger.info("MPI with localId[{}] and sourceId[{}] is not found.", localId, sourceId);
			return null;
		}
		if (list.size() == 1) {
			return (String) list.get(0).get("mpiId");
		}
		if (list.size() > 1) {
			throw new MPIServiceException("Too many mpi ids found.");
		}
		return null;
	}

	/**
	 * 根据就诊卡号和就诊卡类型获取病人信息
	 *
	 * @param cardNo
	 *            就诊卡号
	 * @param cardTypeCode
	 *            就诊卡类型
	 * @return Map<String, Object> MPI信息，包含mpiId
	 */
	@Override
	@RpcService
	public Map<String, Object> getMPIByCard(String cardNo, String cardTypeCode) throws MPIServiceException {
		// Null checks only, so an empty cardNo or cardTypeCode still reaches the query. The
		// matching record is returned without dictionary massaging.
		if ((cardNo == null) || (cardTypeCode == null)) {
			logger.error("[cardNo] and [cardTypeCode] can't be null");
			throw new MPIServiceException(3008, "[cardNo] and [cardTypeCode] can't be null");
		}
		MPIRequest request = new MPIRequest();
		List<Map<String, Object>> cards = new ArrayList<>(1);
		Map<String, Object> card = new HashMap<>(2);
		card.put("cardNo", cardNo);
		card.put("cardTypeCode", cardTypeCode);
		cards.add(card);
		request.addQueryArg("cards", cards);
		request.setAction("getMPI");
		MPIResponse res = getMPI(request);
		List<Map<String, Object>> body = res.getBody();
		if ((body == null) || (body.size() == 0)) {
			logger.info("MPI with cardNo[{}] and cardTypeCode[{}] information is not found.", cardNo, cardTypeCode);
			return null;
		}
		if (body.size() > 1) {
			throw new MPIServiceException("Too many person informations found.");
		}
		return body.get(0);
	}

	/**
	 * 根据证件号和证件类型获取病人信息
	 *
	 * @param certificateNo  证件号
	 * @param certificateTypeCode  证件类型
	 * @return Map<String, Object> MPI信息，包含mpiId
	 */
	@Override
	@RpcService
	public Map<String, Object> getMPIByCertificate(String certificateNo, String certificateTypeCode) throws MPIServiceException {
		// Null checks only, unlike getMPIIDByCertificate, which also rejects empty strings.
		if ((certificateNo == null) || (certificateTypeCode == null)) {
			logger.error("[certificateNo] and [certificateTypeCode] can't be null");
			throw new MPIServiceException(3008, "[certificateNo] and [certificateTypeCode] can't be null");
		}
		MPIRequest request = new MPIRequest();
		List<Map<String, Object>> certificates = new ArrayList<>(1);
		Map<String, Object> certificate = new HashMap<>(2);
		certificate.put("certificateNo", certificateNo);
		certificate.put("certificateTypeCode", certificateTypeCode);
		certificates.add(certificate);
		request.addQueryArg("certificates", certificates);
		// No action name is set before this call, unlike getMPIByCard, which sets getMPI.
		MPIResponse res = getMPI(request);
		List<Map<String, Object>> body = res.getBody();
		if ((body == null) || (body.size() == 0)) {
			logger.info("MPI with certificateNo[{}] and certificateTypeCode[{}] information is not found.", certificateNo, certificateTypeCode);
			return null;
		}
		if (body.size() > 1) {
			throw new MPIServiceException("Too many person informations found.");
		}
		return body.get(0);
	}

	/**
	 * 根据本地信息和本地信息区分码获取病人信息
	 *
	 * @param localId 本地信息
	 * @param sourceId 本地信息区分码
	 * @return Map<String, Object> MPI信息，包含mpiId
	 */
	@Override
	@RpcService
	public Map<String, Object> getMPIByLocalInfo(String localId, String sourceId) throws MPIServiceException {
		// Null checks only, unlike getMPIIDByLocalInfo, which also rejects empty strings.
		if ((localId == null) || (sourceId == null)) {
			logger.error("[localId] and [sourceId] can't be null");
			throw new MPIServiceException(3008, "[localId] and [sourceId] can't be null");
		}
		MPIRequest request = new MPIRequest();
		List<Map<String, Object>> localInfos = new ArrayList<>(1);
		Map<String, Object> localInfo = new HashMap<>(2);
		localInfo.put("localId", localId);
		localInfo.put("sourceId", sourceId);
		localInfos.add(localInfo);
		request.addQueryArg("localInfos", localInfos);
		// As in getMPIByCertificate, no action name is set on this request.
		MPIResponse res = getMPI(request);
		List<Map<String, Object>> body = res.getBody();
		if ((body == null) || (body.size() == 0)) {
			logger.info("MPI with localId[{}] and sourceId[{}] information is not found.", localId, sourceId);
			return null;
		}
		if (body.size() > 1) {
			throw new MPIServiceException("Too many person informations found.");
		}
		return body.get(0);
	}
}
