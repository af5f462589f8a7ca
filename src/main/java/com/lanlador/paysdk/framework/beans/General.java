/*
 * Base of the response beans: an int code, a message and a success flag. code and msg are also
 * public, so callers can read them directly. success is a separate field and is not derived from
 * code here.
 */
package com.lanlador.paysdk.framework.beans;

import java.io.Serializable;

/**
 * 网关返回的公共部分: code 为 0 时成功, -1 表示没有或无法解析的应答, 29 表示 token 无效.
 */
public class General implements Serializable {
    public int code;
    public String msg;
    private boolean success;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
