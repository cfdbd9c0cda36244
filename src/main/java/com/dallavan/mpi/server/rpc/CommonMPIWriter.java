/*
 * Exposes index write operations as RPC methods, each turning its arguments into an MPIRequest and
 * passing it to the inherited mpiService under a matching Action. Most methods follow one order:
 * wrap or pass the input to setData, convert a DataNormalizeException to MPIServiceException (code
 * 3002 in most cases), set the caller tag from getClient and an action string, then execute. Only
 * submitMPI, updateMPI, batchSubmitMPI and savePhotos read the response. The others discard it, so
 * an exception from executeRequest is their only failure signal. The two sequence methods skip
 * mpiService and call SequenceManager instead.
 */
package com.dallavan.mpi.server.rpc;

import com.dallavan.mpi.server.Action;
import com.dallavan.mpi.server.MPIServiceException;
import com.dallavan.mpi.solr.DataNormalizeException;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.util.SequenceManager;

import ctd.util.annotation.RpcService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 主索引写接口
 */
public class CommonMPIWriter extends AbstractMPIService implements IMPIWriter {
	private static final Logger logger = LoggerFactory.getLogger(CommonMPIWriter.class);

	/**
	 * Registers one person and returns the first row of the response body as the stored record.
	 */
	@Override
	@RpcService
	@SuppressWarnings("unchecked")
	public Map<String, Object> submitMPI(Map<String, Object> info) throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		// setData can reject the map during normalization; that failure is logged and rethrown
		// with code 3002, so nothing reaches mpiService.
		try {
			request.setData(info);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002, e.getMessage(), e);
		}
		// The caller tag and action string are set only after the data has been accepted, and just
		// before execution.
		request.setClient(getClient());
		request.setAction("submitMPI");
		MPIResponse res = mpiService.executeRequest(Action.submitMPI, request);
		List<Map<String, Object>> body = res.getBody();
		// A null or empty body is treated as a failed submit with code 4500, and the response head
		// is logged for diagnosis. Otherwise only element 0 is returned and any further rows are
		// ignored.
		if (body == null || body.size() == 0) {
			logger.error("Failed to submit person information, response: {}.", res.getHead());
			throw new MPIServiceException(4500, "Failed to submit person information.");
		}
		return res.getBody().get(0);
	}

	/**
	 * Same flow as submitMPI but under Action.updateMPI. Its empty-body log line omits the
	 * response head.
	 */
	@Override
	@RpcService
	@SuppressWarnings("unchecked")
	public Map<String, Object> updateMPI(Map<String, Object> info) throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		try {
			request.setData(info);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002, e.getMessage(), e);
		}
		request.setClient(getClient());
		request.setAction("updateMPI");
		MPIResponse res = mpiService.executeRequest(Action.updateMPI, request);
		List<Map<String, Object>> body = res.getBody();
		if (body == null || body.size() == 0) {
			logger.error("Failed to update person information.");
			throw new MPIServiceException(4500, "Failed to update person information.");
		}
		return res.getBody().get(0);
	}

    /**
     * 批量登记患者信息
     *
     * @param data
     * @param batch
     *            是否批量提交
     * @return
     * @throws MPIServiceException
     */
    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @RpcService
    public Map<String, Object> batchSubmitMPI(List<Map<String, Object>> data, boolean batch) throws MPIServiceException {

        // Batch mode sends the whole list in one request and returns the response head, not
        // per-person results, so the caller gets no list of failures.
        if (batch) {
            MPIRequest request = new MPIRequest();
            try {
                request.setData(data);
            } catch (DataNormalizeException e) {
                logger.error("Failed to set request data", e);
                throw new MPIServiceException(3002, e.getMessage(), e);
            }
            request.setClient(getClient());
            request.setAction("batchSubmitMPI");
            MPIResponse res = mpiService.executeRequest(Action.batchSubmitMPI, request);
            return res.getHead();
        } else {
            // 循环提交
            Map<String, Object> res = new HashMap<String, Object>();
            // Collects the input maps that could not be submitted; each one goes back to the
            // caller unchanged.
            List<Map<String, Object>> body = new ArrayList<Map<String, Object>>();
            // Loop mode submits each person separately. An empty list makes no calls and returns
            // {body: []}. A null list throws NullPointerException from the for-each before any
            // request is sent.
            for (Map<String, Object> person : data) {
                MPIRequest request = new MPIRequest();
                try {
                    request.setData(person);
                } catch (DataNormalizeException e) {
                    // A person whose data fails normalization is recorded as failed and skipped
                    // without calling the service.
                    body.add(person); // 记录失败的患者
                    continue;
                }
                request.setClient(getClient());
                request.setAction("submitMPI");
                try {
                    // The response is discarded, and any exception marks this person failed while
                    // the loop goes on. For example, with three persons where only the second
                    // throws, body ends up holding just the second map.
                    mpiService.executeRequest(Action.submitMPI, request);
                } catch (Exception e) {
                    body.add(person);
                }
            }
            // The failures are returned under the key body, so an empty list there means every
            // person was submitted.
            res.put("body", body);
            return res;
        }
    }

	/**
	 * Sends the id as a query argument instead of request data, so there is no normalization step
	 * and no 3002 path.
	 */
	@Override
	@RpcService
	public void deathMPI(String mpiId) throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		request.addQueryArg("mpiId", mpiId);
		request.setClient(getClient());
		request.setAction("deathMPI");
		mpiService.executeRequest(Action.deathMPI, request);
	}

	/**
	 * Mirror of deathMPI, differing only in the action string and Action value.
	 */
	@Override
	@RpcService
	public void undeathMPI(String mpiId) throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		request.addQueryArg("mpiId", mpiId);
		request.setClient(getClient());
		request.setAction("undeathMPI");
		mpiService.executeRequest(Action.undeathMPI, request);
	}

	/**
	 * Wraps the id in a one-entry map under mpiId so it goes through setData like a full record. A
	 * normalization failure is rethrown without a numeric code and without logging.
	 */
	@Override
	@RpcService
	public void writeOffMPI(String mpiId) throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		Map<String, Object> person = new HashMap<String, Object>();
		person.put("mpiId", mpiId);
		try {
			request.setData(person);
		} catch (DataNormalizeException e) {
			throw new MPIServiceException(e.getMessage(), e);
		}
		request.setClient(getClient());
		request.setAction("writeOffMPI");
		mpiService.executeRequest(Action.writeOffMPI, request);
	}

	/**
	 * Overload that passes the caller's map straight to setData, letting the caller add fields
	 * beyond mpiId. Errors are handled the same way as in the id overload.
	 */
	@Override
	@RpcService
	public void writeOffMPI(Map<String, Object> data) throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		try {
			request.setData(data);
		} catch (DataNormalizeException e) {
			throw new MPIServiceException(e.getMessage(), e);
		}
		request.setClient(getClient());
		request.setAction("writeOffMPI");
		mpiService.executeRequest(Action.writeOffMPI, request);
	}

	/**
	 * Same shape as writeOffMPI(String), sent under Action.recoverMPI.
	 */
	@Override
	@RpcService
	public void recoverMPI(String mpiId) throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		Map<String, Object> person = new HashMap<String, Object>();
		person.put("mpiId", mpiId);
		try {
			request.setData(person);
		} catch (DataNormalizeException e) {
			throw new MPIServiceException(e.getMessage(), e);
		}
		request.setClient(getClient());
		request.setAction("recoverMPI");
		mpiService.executeRequest(Action.recoverMPI, request);
	}

	/**
	 * Map overload of recoverMPI; the caller's map is sent as the request data.
	 */
	@Override
	@RpcService
	public void recoverMPI(Map<String, Object> data) throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		try {
			request.setData(data);
		} catch (DataNormalizeException e) {
			throw new MPIServiceException(e.getMessage(), e);
		}
		request.setClient(getClient());
		request.setAction("recoverMPI");
		mpiService.executeRequest(Action.recoverMPI, request);
	}

	/**
	 * The card list is nested under the key cards inside a person map, because setData is given a
	 * map here rather than the list itself.
	 */
	@Override
	@RpcService
	public void registerCards(List<Map<String, Object>> cards) throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		Map<String, Object> person = new HashMap<String, Object>();
		person.put("cards", cards);
		try {
			request.setData(person);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002, e.getMessage(), e);
		}
		request.setClient(getClient());
		request.setAction("registerCards");
		mpiService.executeRequest(Action.registerCards, request);
	}

	/**
	 * Builds a person map holding a one-card list, so the single card has the same cards structure
	 * that registerCards sends. The initial capacities of 2 and 1 match the two card fields and
	 * the single card.
	 */
	@Override
	@SuppressWarnings("unchecked")
	@RpcService
	public void writeOffCard(String cardTypeCode, String cardNo) throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		Map<String, Object> person = new HashMap<String, Object>();
		Map<String, Object> card = new HashMap<String, Object>(2);
		card.put("cardTypeCode", cardTypeCode);
		card.put("cardNo", cardNo);
		List<Map<String, Object>> cards = new ArrayList<Map<String, Object>>(1);
		cards.add(card);
		person.put("cards", cards);

		try {
			request.setData(person);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002, e.getMessage(), e);
		}
		request.setClient(getClient());
		request.setAction("writeOffCard");
		mpiService.executeRequest(Action.writeOffCard, request);
	}

	/**
	 * Builds the same one-card person map as writeOffCard; only the action string and Action value
	 * differ.
	 */
	@Override
	@SuppressWarnings("unchecked")
	@RpcService
	public void lockCard(String cardTypeCode, String cardNo) throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		Map<String, Object> person = new HashMap<String, Object>();
		Map<String, Object> card = new HashMap<String, Object>(2);
		card.put("cardTypeCode", cardTypeCode);
		card.put("cardNo", cardNo);
		List<Map<String, Object>> cards = new ArrayList<Map<String, Object>>(1);
		cards.add(card);
		person.put("cards", cards);
		try {
			request.setData(person);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002, e.getMessage(), e);
		}
		request.setClient(getClient());
		request.setAction("lockCard");
		mpiService.executeRequest(Action.lockCard, request);
	}

	/**
	 * Same single-card payload again, sent under Action.unlockCard.
	 */
	@Override
	@SuppressWarnings("unchecked")
	@RpcService
	public void unlockCard(String cardTypeCode, String cardNo) throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		Map<String, Object> person = new HashMap<String, Object>();
		Map<String, Object> card = new HashMap<String, Object>(2);
		card.put("cardTypeCode", cardTypeCode);
		card.put("cardNo", cardNo);
		List<Map<String, Object>> cards = new ArrayList<Map<String, Object>>(1);
		cards.add(card);
		person.put("cards", cards);
		try {
			request.setData(person);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002, e.getMessage(), e);
		}
		request.setClient(getClient());
		request.setAction("unlockCard");
		mpiService.executeRequest(Action.unlockCard, request);
	}

	/**
	 * Stores a photo for one person and checks the response code header instead of the body.
	 */
	@Override
	@RpcService
	public void savePhotos(String mpiId, byte[] photo) throws MPIServiceException {
		// Both arguments are required; a null for either throws code 4000 before any request is
		// built.
		if (mpiId == null || photo == null) {
			throw new MPIServiceException(4000, "MpiId and photo Can't be null");
		}
		// 5 << 20 is 5 × 1,048,576 = 5,242,880 bytes. A photo of exactly that length is accepted,
		// and one byte more is rejected with code 4000.
		long maxSize = 5 << 20;// 5M
		if (photo.length > maxSize) {
			logger.error("Large files,file max size is 5M.");
			throw new MPIServiceException(4000, "Large files,file max size is 5M.");
		} else {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("mpiId", mpiId);
			map.put("photo", photo);
			MPIRequest request = new MPIRequest();
			try {
				request.setData(map);
			} catch (DataNormalizeException e) {
				logger.error("Failed to set request data", e);
				throw new MPIServiceException(3002, e.getMessage(), e);
			}
			// This request is sent without a caller tag or action string.
			MPIResponse res = mpiService.executeRequest(Action.saveMPIPhotos, request);
			// The x-response-code header is unboxed from Integer. Any value other than 200 throws
			// MPIServiceException carrying that same code and the x-response-msg header text.
			int code = (Integer) res.getHeader("x-response-code");
			if (code != 200) {
				String message = (String) res.getHeader("x-response-msg");
				logger.error("Failed to save photo, caused by:{}, {}", code, message);
				throw new MPIServiceException(code, message);
			}
		}
	}

	/**
	 * Sends the whole list as request data without wrapping it. The action string is uploadPhotos,
	 * while the Action is the same saveMPIPhotos used by savePhotos.
	 */
	@Override
	@RpcService
	public void uploadPhotos(List<Map<String, Object>> data) throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		try {
			request.setData(data);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002, e.getMessage(), e);
		}
		request.setAction("uploadPhotos");
		mpiService.executeRequest(Action.saveMPIPhotos, request);
	}

	/**
	 * Wraps the list under localInfos. The register and remove methods for certificates,
	 * contactWays, contacts and addresses follow the same wrap-then-send pattern, each with its
	 * own key.
	 */
	@Override
	@SuppressWarnings("unchecked")
	@RpcService
	public void registerLocalId(List<Map<String, Object>> data) throws MPIServiceException {
		Map<String, Object> requestData = new HashMap<String, Object>();
		requestData.put("localInfos", data);
		MPIRequest request = new MPIRequest();
		try {
			request.setData(requestData);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002, e.getMessage(), e);
		}
		request.setClient(getClient());
		request.setAction("registerLocalId");
		mpiService.executeRequest(Action.registerLocalId, request);
	}

	/**
	 * The list goes under certificates, the same key that removeCertificates uses; the two are
	 * told apart only by the action.
	 */
	@Override
	@SuppressWarnings("unchecked")
	@RpcService
	public void registerCertificates(List<Map<String, Object>> data) throws MPIServiceException {
		Map<String, Object> requestData = new HashMap<String, Object>();
		requestData.put("certificates", data);
		MPIRequest request = new MPIRequest();
		try {
			request.setData(requestData);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002, e.getMessage(), e);
		}
		request.setClient(getClient());
		request.setAction("registerCertificates");
		mpiService.executeRequest(Action.registerCertificates, request);
	}

	/**
	 * The list goes under contactWays, which removeContactWays also uses.
	 */
	@Override
	@SuppressWarnings("unchecked")
	@RpcService
	public void registerContactWays(List<Map<String, Object>> data) throws MPIServiceException {
		Map<String, Object> requestData = new HashMap<String, Object>();
		requestData.put("contactWays", data);
		MPIRequest request = new MPIRequest();
		try {
			request.setData(requestData);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002, e.getMessage(), e);
		}
		request.setClient(getClient());
		request.setAction("registerContactWays");
		mpiService.executeRequest(Action.registerContactWays, request);
	}

	/**
	 * The list goes under contacts, which removeContacts also uses.
	 */
	@Override
	@SuppressWarnings("unchecked")
	@RpcService
	public void registerContacts(List<Map<String, Object>> data) throws MPIServiceException {
		Map<String, Object> requestData = new HashMap<String, Object>();
		requestData.put("contacts", data);
		MPIRequest request = new MPIRequest();
		try {
			request.setData(requestData);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002, e.getMessage(), e);
		}
		request.setClient(getClient());
		request.setAction("registerContacts");
		mpiService.executeRequest(Action.registerContacts, request);
	}

	/**
	 * The list goes under addresses, which removeAddresses also uses.
	 */
	@Override
	@SuppressWarnings("unchecked")
	@RpcService
	public void registerAddresses(List<Map<String, Object>> data) throws MPIServiceException {
		Map<String, Object> requestData = new HashMap<String, Object>();
		requestData.put("addresses", data);
		MPIRequest request = new MPIRequest();
		try {
			request.setData(requestData);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002, e.getMessage(), e);
		}
		request.setClient(getClient());
		request.setAction("registerAddresses");
		mpiService.executeRequest(Action.registerAddresses, request);
	}

	/**
	 * Uses one MPIRequest for every entry and resets its data and action before each execute.
	 * Entries are sent in list order, and a normalization failure stops the loop after the earlier
	 * entries have already been sent. An empty list sends nothing.
	 */
	@Override
	@RpcService
	public void mergeMPI(List<Map<String, Object>> data) throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		for (Map<String, Object> m : data) {
			try {
				request.setData(m);
			} catch (DataNormalizeException e) {
				logger.error("Failed to set request data", e);
				throw new MPIServiceException(3002, e.getMessage(), e);
			}
			request.setAction("mergeMPI");
			mpiService.executeRequest(Action.mergeMPI, request);
		}
	}

	/**
	 * Sends the list unwrapped. The action string is uploadOtherInfo while the Action is
	 * saveOtherInfo.
	 */
	@Override
	@RpcService
	public void uploadOtherInfo(List<Map<String, Object>> data) throws MPIServiceException {
		MPIRequest request = new MPIRequest();
		try {
			request.setData(data);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002, e.getMessage(), e);
		}
		request.setAction("uploadOtherInfo");
		mpiService.executeRequest(Action.saveOtherInfo, request);
	}
	
	/**
     * 删除证件
     */
	@Override
	@SuppressWarnings("unchecked")
	@RpcService
	public void removeCertificates(List<Map<String, Object>> data) throws MPIServiceException {
		// Builds the same certificates wrapper as registerCertificates, so the action alone
		// decides whether entries are added or removed.
		Map<String, Object> requestData = new HashMap<String, Object>();
		requestData.put("certificates", data);
		MPIRequest request = new MPIRequest();
		try {
			request.setData(requestData);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002, e.getMessage(), e);
		}
		request.setClient(getClient());
		request.setAction("removeCertificates");
		mpiService.executeRequest(Action.removeCertificates, request);
	}
	
    /**
     * 删除住址
     */
	@Override
	@SuppressWarnings("unchecked")
	@RpcService
	public void removeAddresses(List<Map<String, Object>> data) throws MPIServiceException {
		// Same addresses wrapper as registerAddresses, sent under Action.removeAddresses.
		Map<String, Object> requestData = new HashMap<String, Object>();
		requestData.put("addresses", data);
		MPIRequest request = new MPIRequest();
		try {
			request.setData(requestData);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002, e.getMessage(), e);
		}
		request.setClient(getClient());
		request.setAction("removeAddresses");
		mpiService.executeRequest(Action.removeAddresses, request);
	}

	
    /**
     * 删除联系方式
     */
	@Override
	@SuppressWarnings("unchecked")
	@RpcService
	public void removeContactWays(List<Map<String, Object>> data) throws MPIServiceException {
		// Same contactWays wrapper as registerContactWays, sent under Action.removeContactWays.
		Map<String, Object> requestData = new HashMap<String, Object>();
		requestData.put("contactWays", data);
		MPIRequest request = new MPIRequest();
		try {
			request.setData(requestData);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002, e.getMessage(), e);
		}
		request.setClient(getClient());
		request.setAction("removeContactWays");
		mpiService.executeRequest(Action.removeContactWays, request);
	}

    /**
     * 删除联系信息
     */
	@Override
	@SuppressWarnings("unchecked")
	@RpcService
	public void removeContacts(List<Map<String, Object>> data) throws MPIServiceException {
		// Same contacts wrapper as registerContacts, sent under Action.removeContacts.
		Map<String, Object> requestData = new HashMap<String, Object>();
		requestData.put("contacts", data);
		MPIRequest request = new MPIRequest();
		try {
			request.setData(requestData);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002, e.getMessage(), e);
		}
		request.setClient(getClient());
		request.setAction("removeContacts");
		mpiService.executeRequest(Action.removeContacts, request);
	}

    /**
     * 删除各机构Id
     */
	@Override
	@SuppressWarnings("unchecked")
	@RpcService
	public void removeLocalId(List<Map<String, Object>> data) throws MPIServiceException {
		// Same localInfos wrapper as registerLocalId, sent under Action.removeLocalId.
		Map<String, Object> requestData = new HashMap<String, Object>();
		requestData.put("localInfos", data);
		MPIRequest request = new MPIRequest();
		try {
			request.setData(requestData);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002, e.getMessage(), e);
		}
		request.setClient(getClient());
		request.setAction("removeLocalId");
		mpiService.executeRequest(Action.removeLocalId, request);
	}
	
    /**
     * 更新地址信息
     * @param updateData 要修改的内容
     * @param currentData 要修改的数据
     */
	@Override
	@SuppressWarnings("unchecked")
	@RpcService
	public void updateAddresses(Map<String, Object> updateData, Map<String, Object> currentData) throws MPIServiceException {
		// Sends both maps side by side under updateData and currentData in one request. Neither
		// map is checked here, so a null value is passed on as it is.
		Map<String, Object> requestData = new HashMap<String, Object>();
		requestData.put("updateData", updateData);
		requestData.put("currentData", currentData);
		MPIRequest request = new MPIRequest();
		try {
			request.setData(requestData);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002, e.getMessage(), e);
		}
		request.setClient(getClient());
		request.setAction("updateAddresses");
		mpiService.executeRequest(Action.updateAddresses, request);
	}
	
    /**
     * 更新证件
     *
     * @param updateData  要修改的内容
     * @param currentData 要修改的数据
     * @throws MPIServiceException
     */
	@Override
	@SuppressWarnings("unchecked")
	@RpcService
	public void updateCertificates(Map<String, Object> updateData, Map<String, Object> currentData) throws MPIServiceException {
		// Same updateData/currentData pair as updateAddresses; only the action differs.
		Map<String, Object> requestData = new HashMap<String, Object>();
		requestData.put("updateData", updateData);
		requestData.put("currentData", currentData);
		MPIRequest request = new MPIRequest();
		try {
			request.setData(requestData);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002, e.getMessage(), e);
		}
		request.setClient(getClient());
		request.setAction("updateCertificates");
		mpiService.executeRequest(Action.updateCertificates, request);
	}

    /**
     * 更新联系方式
     *
     * @param updateData  要修改的内容
     * @param currentData 要修改的数据
     * @throws MPIServiceException
     */
	@Override
	@SuppressWarnings("unchecked")
	@RpcService
	public void updateContactWays(Map<String, Object> updateData, Map<String, Object> currentData) throws MPIServiceException {
		// Same updateData/currentData pair, sent under Action.updateContactWays.
		Map<String, Object> requestData = new HashMap<String, Object>();
		requestData.put("updateData", updateData);
		requestData.put("currentData", currentData);
		MPIRequest request = new MPIRequest();
		try {
			request.setData(requestData);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002, e.getMessage(), e);
		}
		request.setClient(getClient());
		request.setAction("updateContactWays");
		mpiService.executeRequest(Action.updateContactWays, request);
	}

    /**
     * 更新联系信息
     *
     * @param updateData  要修改的内容
     * @param currentData 要修改的数据
     * @throws MPIServiceException
     */
	@Override
	@SuppressWarnings("unchecked")
	@RpcService
	public void updateContacts(Map<String, Object> updateData, Map<String, Object> currentData) throws MPIServiceException {
		// Same updateData/currentData pair, sent under Action.updateContacts.
		Map<String, Object> requestData = new HashMap<String, Object>();
		requestData.put("updateData", updateData);
		requestData.put("currentData", currentData);
		MPIRequest request = new MPIRequest();
		try {
			request.setData(requestData);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002, e.getMessage(), e);
		}
		request.setClient(getClient());
		request.setAction("updateContacts");
		mpiService.executeRequest(Action.updateContacts, request);
	}

    /**
     * 修改各机构Id
     * @param updateData 要修改的数据
     * @param currentData 要修改的主体
     */
	@Override
	@SuppressWarnings("unchecked")
	@RpcService
	public void updateLocalId(Map<String, Object> updateData, Map<String, Object> currentData) throws MPIServiceException {
		// Same updateData/currentData pair, sent under Action.updateLocalId.
		Map<String, Object> requestData = new HashMap<String, Object>();
		requestData.put("updateData", updateData);
		requestData.put("currentData", currentData);
		MPIRequest request = new MPIRequest();
		try {
			request.setData(requestData);
		} catch (DataNormalizeException e) {
			logger.error("Failed to set request data", e);
			throw new MPIServiceException(3002, e.getMessage(), e);
		}
		request.setClient(getClient());
		request.setAction("updateLocalId");
		mpiService.executeRequest(Action.updateLocalId, request);
	}

	/**
	 * Hands the map directly to the shared SequenceManager instance. No MPIRequest or caller tag
	 * is built, and mpiService is not involved.
	 */
	@Override
	@SuppressWarnings("unchecked")
	@RpcService
	public void insertSequence(Map<String, Object> data) throws MPIServiceException {
		SequenceManager.instance().inSequence(data);
	}

	/**
	 * Counterpart of insertSequence, also delegating directly to the SequenceManager instance.
	 */
	@Override
	@SuppressWarnings("unchecked")
	@RpcService
	public void removeSequence(Map<String, Object> data) throws MPIServiceException {
		SequenceManager.instance().removeSequence(data);
	}

}
