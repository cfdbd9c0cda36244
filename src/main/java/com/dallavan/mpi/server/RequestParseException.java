/*
 * Checked exception declared by request parsing when parameters cannot be turned into a map; it
 * carries only a message and optional cause.
 */
package com.dallavan.mpi.server;

public class RequestParseException extends Exception {

    private static final long serialVersionUID = 3972027803643941016L;
    
    public RequestParseException() {
		super();
	}

	public RequestParseException(String message) {
		super(message);
	}

	public RequestParseException(Throwable t) {
		super(t);
	}

	public RequestParseException(String message, Throwable t) {
		super(message, t);
	}

}
