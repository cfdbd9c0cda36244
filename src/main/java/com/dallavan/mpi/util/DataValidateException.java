/*
 * A checked exception for failed data validation, which can carry a message, a cause, or both.
 */
package com.dallavan.mpi.util;

/**
 * 数据验证错误
 *
 */
public class DataValidateException extends Exception {
    private static final long serialVersionUID = -3274902738695533926L;

    public DataValidateException(String message) {
        super(message);
    }

    public DataValidateException(String message, Throwable t) {
        super(message, t);
    }

    public DataValidateException(Throwable t) {
        super(t);
    }
}
