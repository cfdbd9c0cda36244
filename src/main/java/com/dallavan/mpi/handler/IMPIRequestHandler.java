package com.dallavan.mpi.handler;

import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;

import ctd.util.context.Context;

/**
 * MPI请求处理接口.
 */
public interface IMPIRequestHandler {
    /**
     * Response header keys for result code and message. The base class sets 200 and "success" only
     * when a handler leaves the code unset.
     */
    String RES_CODE = "x-response-code";
    String RES_MESSAGE = "x-response-msg";


    /**
     * 当请求过来，交由该方法进行处理。
     *
     * @param request     请求入参对象
     * @param response    响应出参对象
     * @param ctx         调用者环境信息
     * @throws RequestHandleException 处理失败时抛出
     */
    void handleRequest(MPIRequest request, MPIResponse response, Context ctx) throws RequestHandleException;

    /**
     * 设置处理执行者上下文，由相关处理执行者调用
     *
     * @param context 处理上下文
     */
    void setHandlerContext(IHandlerContext context);
    /**
     * 获取处理上下文
     * @return 处理上下文
     */
    IHandlerContext getHandlerContext();
}
