/*
 * A checked exception for network failures, built from either a message or a cause.
 */
package com.lanlador.paysdk.netlibrary.exception;

/**
 * 网络请求异常.
 */
public class NetError extends Exception {

    public NetError(String message) {
        super(message);
    }

    public NetError(Throwable cause) {
        super(cause);
    }
}
