/*
 * Checked exception that carries only a message and optional cause, unlike MPIServiceException
 * with its error code.
 */
package com.dallavan.mpi.server;

public class ResponseBuildException extends Exception {

    private static final long serialVersionUID = 3972027803643941016L;
    
    public ResponseBuildException() {
		super();
	}

	public ResponseBuildException(String message) {
		super(message);
	}

	public ResponseBuildException(Throwable t) {
		super(t);
	}

	public ResponseBuildException(String message, Throwable t) {
		super(message, t);
	}

}
