package com.dallavan.mpi.id;

/**
 * MPI主键Id生成策略接口
 */
public interface MPIIDGenerator {
	
	/**
	 * ID生成接口
	 */
	public String generate() throws IDGenerateException;
}
