/*
 * Base for the index RPC services: it holds the injected IMPIService that runs every request, and
 * it builds the caller tag that subclasses stamp on a request before it is run.
 */
package com.dallavan.mpi.server.rpc;

import com.dallavan.mpi.server.Action;
import com.dallavan.mpi.server.IMPIService;
import com.dallavan.mpi.server.MPIServiceException;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;

import ctd.util.context.ContextUtils;

/**
 * 机构主索引服务基类
 *
 */
public abstract class AbstractMPIService {

	protected IMPIService mpiService;

	/*
	 * 获取患者信息
	 */
	MPIResponse getMPI(MPIRequest request) throws MPIServiceException {
		request.setClient(getClient());
		return mpiService.executeRequest(Action.getMPI, request);
	}

	/**
	 * Joins two request-context values as domain:ip; an absent entry shows as the text null, for
	 * example null:null.
	 */
	protected String getClient() {
		String ip = (String) ContextUtils.get("$ClientIpAddress");
		String domain = (String) ContextUtils.get("$fromDomain");
		return domain + ":" + ip;
	}

	public IMPIService getMpiService() {
		return mpiService;
	}

	public void setMpiService(IMPIService mpiService) {
		this.mpiService = mpiService;
	}
}
