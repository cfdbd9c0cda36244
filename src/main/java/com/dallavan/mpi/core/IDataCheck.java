/*
 * Contract for a check run over a record map that reports failure as MPIException.
 */
package com.dallavan.mpi.core;

import java.util.Map;

public interface IDataCheck {

	void execute(Map<String, Object> map) throws MPIException;
}
