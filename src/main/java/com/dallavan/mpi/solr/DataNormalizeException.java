package com.dallavan.mpi.solr;

public class DataNormalizeException extends Exception {
	private static final long serialVersionUID = 5364368682101813989L;

	/**
	 * Constructs a new exception with the specified detail message.
	 * 
	 * @param message
	 */
	public DataNormalizeException(String message) {
		super(message);
	}

	/**
	 * Constructs a new exception with the specified detail message and cause.
	 * 
	 * @param message
	 * @param t
	 */
	public DataNormalizeException(String message, Throwable t) {
		super(message, t);
	}

	/**
	 * Constructs a new exception with the specified cause and a detail message
	 * of <tt>(cause==null ? null : cause.toString())</tt>
	 * (which typically contains the class and detail message of <tt>cause</tt>).
	 * 
	 * @param t
	 */
	public DataNormalizeException(Throwable t) {
		super(t);
	}
}
