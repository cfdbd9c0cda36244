/*
 * Produces MPI primary keys as random UUIDs with the hyphens removed, giving 32 hex characters.
 */
package com.dallavan.mpi.id;

import java.util.UUID;

/**
 * 默认的UUID生成算法
 */
public class DefaultMPIIDGenerator implements MPIIDGenerator {

	@Override
	public String generate() throws IDGenerateException {
		return UUID.randomUUID().toString().replace("-", "");
	}

}
