/*
 * Turns an MPIResponse into whatever object the calling client expects to receive.
 */
package com.dallavan.mpi.server;

import com.dallavan.mpi.solr.MPIResponse;

/**
 * 服务接口返回构造
 * 构造成一个客户端能够识别的格式
 */
public interface IResponseBuilder {

    public Object build(MPIResponse response);
    
}
