/*
 * Gives handlers the matching weight and the data check run before saving.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.core.IDataCheck;
import com.dallavan.mpi.core.IWeight;

public interface IHandlerContext {

	public IWeight getWeight();
	public IDataCheck getDataCheck();
}
