/*
 * Runs one request for a given action, returning a response or a coded service error.
 */
package com.dallavan.mpi.server;

import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;

/**
 * 患者索引服务类
 */
public interface IMPIService {

    public MPIResponse executeRequest(Action action, MPIRequest request) throws MPIServiceException;

}
