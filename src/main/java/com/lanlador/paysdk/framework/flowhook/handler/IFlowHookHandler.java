/*
 * Answer side of a hook: the consumer calls confirm or cancel, the timeout task calls timeout, and
 * each call returns the resulting status. It also holds the timeout and the measured consume time.
 */
package com.lanlador.paysdk.framework.flowhook.handler;

import com.lanlador.paysdk.framework.flowhook.FlowHookEnum;

/**
 * 流程钩子应答: 确认继续、取消流程
 */
public interface IFlowHookHandler {

    long getConsumeTime();

    void setConsumeTime(long consumeTime);

    long getTimeout();

    void setTimeout(long timeout);

    /**
     * FlowHookManager posts this runnable with the consumer's timeout as the delay.
     */
    Runnable getTimeoutRunnable();

    FlowHookEnum.TYPE_FLOW_HOOK_HANDLER_STATUS getStatus();

    FlowHookEnum.TYPE_FLOW_HOOK_HANDLER_STATUS confirm(String data);

    FlowHookEnum.TYPE_FLOW_HOOK_HANDLER_STATUS cancel(String data);

    FlowHookEnum.TYPE_FLOW_HOOK_HANDLER_STATUS timeout(String data);

    FlowHookEnum.TYPE_FLOW_HOOK_HANDLER_STATUS invalid(String data);

    String getTAG();
}
