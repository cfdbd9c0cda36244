/*
 * Checked exception for failed requests that carries an integer error code alongside the message
 * and cause.
 */
package com.dallavan.mpi.server;

/**
 * 异构系统请求异常，包含错误代码信息
 *
 */
public class MPIServiceException extends Exception {

	private static final long serialVersionUID = -8680382585106464340L;

	/**
	 * Stays 0 unless set by a code-taking constructor or setCode.
	 */
	private int code = 0;

	public MPIServiceException() {
		super();
	}

	public MPIServiceException(String message) {
		super(message);
	}

	public MPIServiceException(Throwable t) {
		super(t);
	}

	public MPIServiceException(String message, Throwable t) {
		super(message, t);
	}

	public MPIServiceException(int code, String message) {
		// Delegates to the message constructor first, because this(...) must come first, then
		// assigns the code.
		this(message);
		this.code = code;
	}

	public MPIServiceException(int code, String message, Throwable t) {
		this(message, t);
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}

	public void setCode(int code) {
		this.code = code;
	}

}
