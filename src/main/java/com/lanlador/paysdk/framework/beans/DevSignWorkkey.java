package com.lanlador.paysdk.framework.beans;

/**
 * 不需要签到时的签到结果.
 */
public class DevSignWorkkey extends General {
}
