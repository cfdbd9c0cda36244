/*
 * Unchecked exception for ID generation failures, so callers need not declare it; each of its four
 * constructors passes message and cause straight to RuntimeException.
 */
package com.dallavan.mpi.id;

/**
 * ID生成时异常 
 */
public class IDGenerateException extends RuntimeException {

	private static final long serialVersionUID = -6532075772497084733L;
	
	public IDGenerateException(){
		super();
	}
	
	public IDGenerateException(String msg){
		super(msg);
	}
	
	public IDGenerateException(String msg, Throwable t){
		super(msg,t);
	}
	
	public IDGenerateException(Throwable t){
		super(t);
	}

}
