package com.dallavan.mpi.server;

import java.util.Map;

/**
 * 请求参数解析器
 */
public interface IRequestParser {
    
    /**
     * 解析异构参数，获取map对象
     */
    public Map<String,Object> parse(Object request) throws RequestParseException;

}
