/*
 * Abstract consumer base with the same timeout storage as the normal consumer; in this code it
 * differs only in the tag that getTAG returns.
 */
package com.lanlador.paysdk.framework.flowhook.consumer.impl;

import com.lanlador.paysdk.framework.flowhook.consumer.IFlowHookConsumer;

/**
 * 一次消耗抽象类
 */
public abstract class FlowHookOneConsumer implements IFlowHookConsumer {
    private static final String TAG = "FlowHookOneConsumer";

    /**
     * Held per instance and changeable after construction through setHandlerTimeout.
     */
    private long handlerTimeout;

    public FlowHookOneConsumer(long handlerTimeout) {
        this.handlerTimeout = handlerTimeout;
    }

    @Override
    public long getHandlerTimeout() {
        return handlerTimeout;
    }

    @Override
    public void setHandlerTimeout(long handlerTimeout) {
        this.handlerTimeout = handlerTimeout;
    }

    @Override
    public  String getTAG(){
        return TAG;
    }
}
