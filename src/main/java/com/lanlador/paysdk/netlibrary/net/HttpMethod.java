/*
 * Names the four HTTP methods, and each constant carries its upper-case method name as a string.
 */
package com.lanlador.paysdk.netlibrary.net;

/**
 * 请求方式, getValue() 为 HTTP 方法名.
 */
public enum HttpMethod {
    GET("GET"), POST("POST"), PUT("PUT"), DELETE("DELETE");

    private final String value;

    HttpMethod(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
