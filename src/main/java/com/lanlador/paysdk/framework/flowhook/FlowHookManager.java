/*
 * Lets integrating code pause a flow at a hook point and answer before it goes on. A consumer is
 * registered for each hook type. hook looks that consumer up and builds a FlowHookHandler: confirm
 * runs the proceed task, while cancel and timeout finish the flow as interrupted. It then arms a
 * timeout task and passes the handler to the consumer. Registration and lookup share this object's
 * lock.
 */
package com.lanlador.paysdk.framework.flowhook;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;

import com.lanlador.paysdk.core.FlowResultHandler;
import com.lanlador.paysdk.framework.EnumClass;
import com.lanlador.paysdk.framework.flowhook.consumer.IFlowHookConsumer;
import com.lanlador.paysdk.framework.flowhook.consumer.impl.FlowHookOneConsumer;
import com.lanlador.paysdk.framework.flowhook.handler.FlowHookHandler;

import java.util.EnumMap;
import java.util.Map;

/**
 * 流程钩子管理: 每个钩子位置一个消费者
 */
public class FlowHookManager {

    private static FlowHookManager instance;

    /**
     * The EnumMap holds at most one consumer per hook type, and setConsumer replaces any earlier
     * one.
     */
    private final Map<FlowHookEnum.TYPE_FLOW_HOOK, IFlowHookConsumer> consumers = new EnumMap<FlowHookEnum.TYPE_FLOW_HOOK, IFlowHookConsumer>(FlowHookEnum.TYPE_FLOW_HOOK.class);

    public static synchronized FlowHookManager getInstance() {
        if (instance == null) {
            instance = new FlowHookManager();
        }
        return instance;
    }

    public synchronized void setConsumer(IFlowHookConsumer consumer, FlowHookEnum.TYPE_FLOW_HOOK type) {
        consumers.put(type, consumer);
    }

    public synchronized void cleanConsumer(FlowHookEnum.TYPE_FLOW_HOOK type) {
        consumers.remove(type);
    }

    /**
     * 流程到达钩子位置: 无消费者时直接继续; 否则询问消费者, 确认则继续, 取消或超时未应答则中断流程.
     * 一次性消费者用后即清除. 须在主线程调用.
     */
    public void hook(Activity activity, final FlowHookEnum.TYPE_FLOW_HOOK type, String data, final Runnable proceed) {
        IFlowHookConsumer consumer;
        // Lookup and one-shot removal share one lock, so a FlowHookOneConsumer is handed to at
        // most one hook call.
        synchronized (this) {
            consumer = consumers.get(type);
            if (consumer instanceof FlowHookOneConsumer) {
                consumers.remove(type);
            }
        }
        if (consumer == null) {
            proceed.run();
            return;
        }
        // The start time for the consume time that each callback records.
        final long start = SystemClock.elapsedRealtime();
        FlowHookHandler handler = new FlowHookHandler(activity) {
            @Override
            public void onConfirm(String data) {
                setConsumeTime(SystemClock.elapsedRealtime() - start);
                proceed.run();
            }

            @Override
            public void onCancel(String data) {
                setConsumeTime(SystemClock.elapsedRealtime() - start);
                FlowResultHandler.finishFlow(EnumClass.RET_CODE.RET_CODE_INTERRUPT);
            }

            @Override
            public void onTimeout(String data) {
                setConsumeTime(SystemClock.elapsedRealtime() - start);
                FlowResultHandler.finishFlow(EnumClass.RET_CODE.RET_CODE_INTERRUPT);
            }

            @Override
            public String getTAG() {
                return type.name();
            }
        };
        // The same consumer timeout feeds the handler and the delayed timeout task below;
        // postDelayed reads it as milliseconds.
        handler.setTimeout(consumer.getHandlerTimeout());
        // FlowHookHandler只分发确认/取消/超时消息, 超时任务由同一线程的另一个Handler计时
        new Handler(handler.getLooper()).postDelayed(handler.getTimeoutRunnable(), consumer.getHandlerTimeout());
        // The consumer is called only after the timeout task is posted, so the timer runs whether
        // the consumer answers at once or later.
        consumer.consume(handler, data);
    }
}
