/*
 * Exception for failed backend queries or database operations, optionally carrying an integer code
 * alongside the message and cause.
 */
package com.dallavan.mpi.handler;

/**
 * 因请求构造错误或其它业务错误导致的后端查询或数据库操作失败时抛出
 */
public class RequestHandleException extends Exception {
    private static final long serialVersionUID = 2665719747984168454L;
    /**
     * Stays 0 unless a code constructor or setCode supplies one.
     */
    private int code = 0;

    public RequestHandleException() {
        super();
    }

    public RequestHandleException(String message) {
        super(message);
    }

    public RequestHandleException(Throwable t) {
        super(t);
    }

    public RequestHandleException(String message, Throwable t) {
        super(message, t);
    }

    /**
     * Delegates to the message constructor, then sets the code.
     */
    public RequestHandleException(int code, String message) {
        this(message);
        this.code = code;
    }

    public RequestHandleException(int code, String message, Throwable t) {
        this(message, t);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
