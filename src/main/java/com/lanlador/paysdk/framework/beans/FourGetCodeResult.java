package com.lanlador.paysdk.framework.beans;

/**
 * 短信验证码发送结果.
 */
public class FourGetCodeResult extends General {
}
