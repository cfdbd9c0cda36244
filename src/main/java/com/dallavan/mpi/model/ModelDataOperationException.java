package com.dallavan.mpi.model;

/**
 * Failure of a model (database or file) operation, with a status code such as 3002, 5002, 5506,
 * 6000 or 7000. Without a code given, the code is 0.
 */
public class ModelDataOperationException extends Exception {
	private static final long serialVersionUID = -4170366468931652846L;

	private int code;

	public ModelDataOperationException(int code, String message) {
		super(message);
		this.code = code;
	}

	public ModelDataOperationException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public ModelDataOperationException(String message, Throwable cause) {
		super(message, cause);
	}

	public ModelDataOperationException(Throwable cause) {
		super(cause);
	}

	public int getCode() {
		return code;
	}
}
