/*
 * Abstract base for flow-hook consumers that only stores a handler timeout and reports its own log
 * tag through getTAG.
 */
package com.lanlador.paysdk.framework.flowhook.consumer.impl;

import com.lanlador.paysdk.framework.flowhook.consumer.IFlowHookConsumer;

/**
 * 普通挂钩消费抽象类
 */
public abstract class FlowHookNormalConsumer implements IFlowHookConsumer {
    private static final String TAG = "FlowHookNormalConsumer";
    /**
     * Set by the constructor and replaceable later through setHandlerTimeout; its value is never
     * checked.
     */
    private long handlerTimeout;

    public FlowHookNormalConsumer(long handlerTimeout) {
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
