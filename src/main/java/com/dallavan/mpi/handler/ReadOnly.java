package com.dallavan.mpi.handler;

/**
 * <p>
 * 仅供查询时MPIRequestHandler的标识接口<br>
 * 实现该接口的MPIRequestHandler将不会执行任何的transactional处理
 * </p>
 */

public interface ReadOnly {

}
