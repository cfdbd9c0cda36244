/*
 * Checked exception for MPI operations that can carry an integer code next to its message and
 * cause.
 */
package com.dallavan.mpi.core;

/**
 * 
 * 异常
 * 
 */
public class MPIException extends Exception {
	private static final long serialVersionUID = 8932492980529230116L;

	/**
	 * <code>code</code>
	 */
	private int code = 0;

	public MPIException() {
		super();
	}

	public MPIException(String msg) {
		super(msg);
	}

	public MPIException(Throwable t) {
		super(t);
	}

	public MPIException(String msg, Throwable t) {
		super(msg, t);
	}

	/**
	 * Delegates message handling to the other constructors, then sets the code; constructors
	 * without a code leave it at 0.
	 */
	public MPIException(int code, String msg) {
		this(msg);
		this.code = code;
	}

	public MPIException(int code, String msg, Throwable t) {
		this(msg, t);
		this.code = code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

}
