/*
 * Contract for integrating code at a hook point: FlowHookManager reads getHandlerTimeout to arm
 * the timeout, then calls consume with the handler and the hook data.
 */
package com.lanlador.paysdk.framework.flowhook.consumer;

import com.lanlador.paysdk.framework.flowhook.handler.IFlowHookHandler;

/**
 * 流程钩子消费者(接入方实现): 在getHandlerTimeout()毫秒内调用handler.confirm或handler.cancel
 */
public interface IFlowHookConsumer {

    /**
     * Milliseconds; used both as the handler's timeout and as the delay of the timeout task.
     */
    long getHandlerTimeout();

    void setHandlerTimeout(long handlerTimeout);

    String getTAG();

    /**
     * 流程到达钩子位置
     */
    void consume(IFlowHookHandler handler, String data);
}
