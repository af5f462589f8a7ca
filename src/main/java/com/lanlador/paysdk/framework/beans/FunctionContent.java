/*
 * Maps business keys to their status entries; the getter returns the map itself, null when absent.
 */
package com.lanlador.paysdk.framework.beans;

import java.util.Map;

/**
 * 会员开通的业务, 以业务键为 key.
 */
public class FunctionContent extends General {
    private Map<String, FunctionBeans> functions;

    public Map<String, FunctionBeans> getFunctionBeans() {
        return functions;
    }
}
