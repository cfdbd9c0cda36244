package com.dallavan.mpi.handler;

/**
 * DB 操作支持接口
 */
public interface DBSupportable
{
    
}
