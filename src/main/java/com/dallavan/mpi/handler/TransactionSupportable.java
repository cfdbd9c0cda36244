package com.dallavan.mpi.handler;

/**
 * 标记需要数据库事务支持的处理器
 */
public interface TransactionSupportable {
}
