/*
 * Holds a string key and an untyped value in final fields.
 */
package com.lanlador.paysdk.netlibrary.net;

/**
 * 键值对(Cookie 名/值, 上传文件的媒体类型/文件).
 */
public class KeyValue {
    public final String key;
    public final Object value;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
