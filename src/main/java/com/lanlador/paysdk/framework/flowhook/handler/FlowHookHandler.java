/*
 * Android Handler that turns one wait-for-answer hook into a single callback. confirm and cancel
 * move the status from WAIT to HANDLE and post message 1 or 2. timeout sets INVALID and posts 3,
 * and invalid only sets INVALID. dispatchMessage then calls onConfirm, onCancel or onTimeout on
 * the handler's looper thread, unless the context is gone. Because confirm and cancel act only in
 * WAIT, the first of them wins and later calls just return the current status.
 */
package com.lanlador.paysdk.framework.flowhook.handler;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.lanlador.paysdk.framework.flowhook.FlowHookEnum;

public abstract class FlowHookHandler extends Handler implements IFlowHookHandler {
    private static final String TAG = "FlowHookHandler";
    private Context context;


    public FlowHookHandler(Context context) {
        this.context = context;
    }

    /**
     * 消费耗时
     */
    private long consumeTime;

    /**
     * 超时时间
     */
    private long timeout;

    /**
     * 超时任务
     */
    public Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Calls timeout only while the status is still WAIT, so a confirm or cancel that came
            // first stops a timeout being reported as well.
            if (status == FlowHookEnum.TYPE_FLOW_HOOK_HANDLER_STATUS.WAIT) {
                timeout(null);
            }
        }
    };

    /**
     * 状态
     */
    private FlowHookEnum.TYPE_FLOW_HOOK_HANDLER_STATUS status = FlowHookEnum.TYPE_FLOW_HOOK_HANDLER_STATUS.WAIT;


    @Override
    public long getConsumeTime() {
        return consumeTime;
    }


    @Override
    public void setConsumeTime(long consumeTime) {
        this.consumeTime = consumeTime;
    }


    @Override
    public long getTimeout() {
        return timeout;
    }

    @Override
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    @Override
    public Runnable getTimeoutRunnable() {
        return timeoutRunnable;
    }


    @Override
    public FlowHookEnum.TYPE_FLOW_HOOK_HANDLER_STATUS getStatus() {
        return status;
    }

    public abstract void onConfirm(String data);

    public abstract void onCancel(String data);

    public abstract void onTimeout(String data);


    @Override
    public FlowHookEnum.TYPE_FLOW_HOOK_HANDLER_STATUS confirm(String data) {
        Log.d(TAG, getTAG() + " confirm");
        // Only the first confirm or cancel is acted on; once the status is HANDLE or INVALID, this
        // posts nothing and returns the status unchanged.
        if (status == FlowHookEnum.TYPE_FLOW_HOOK_HANDLER_STATUS.WAIT) {
            status = FlowHookEnum.TYPE_FLOW_HOOK_HANDLER_STATUS.HANDLE;
            // Empty data is posted without an object, so onConfirm receives null rather than an
            // empty string.
            if (TextUtils.isEmpty(data)) {
                sendEmptyMessage(1);
            } else {
                sendMessage(obtainMessage(1, data));
            }
        }
        Log.d(TAG, getTAG() + " is " + status.name());
        return status;
    }

    @Override
    public FlowHookEnum.TYPE_FLOW_HOOK_HANDLER_STATUS cancel(String data) {
        Log.d(TAG, getTAG() + " cancel");
        if (status == FlowHookEnum.TYPE_FLOW_HOOK_HANDLER_STATUS.WAIT) {
            status = FlowHookEnum.TYPE_FLOW_HOOK_HANDLER_STATUS.HANDLE;
            if (TextUtils.isEmpty(data)) {
                sendEmptyMessage(2);
            } else {
                sendMessage(obtainMessage(2, data));
            }
        }
        Log.d(TAG, getTAG() + " is " + status.name());
        return status;
    }

    @Override
    public FlowHookEnum.TYPE_FLOW_HOOK_HANDLER_STATUS timeout(String data) {
        Log.d(TAG, getTAG() + " timeout");
        // Unlike confirm and cancel, this sets INVALID and posts message 3 in any status, so
        // calling it directly after a confirm still leads to onTimeout.
        status = FlowHookEnum.TYPE_FLOW_HOOK_HANDLER_STATUS.INVALID;
        if (TextUtils.isEmpty(data)) {
            sendEmptyMessage(3);
        } else {
            sendMessage(obtainMessage(3, data));
        }
        Log.d(TAG, getTAG() + " is " + status.name());
        return status;
    }

    @Override
    public FlowHookEnum.TYPE_FLOW_HOOK_HANDLER_STATUS invalid(String data) {
        Log.d(TAG, getTAG() + " invalid");
        // Marks the hook dead without posting any message, so no callback follows.
        status = FlowHookEnum.TYPE_FLOW_HOOK_HANDLER_STATUS.INVALID;
        Log.d(TAG, getTAG() + " is " + status.name());

        return status;
    }


    @Override
    public void dispatchMessage(Message msg) {
        Log.d(TAG, "dispatchMessage,"+msg);
        // Skipped when the context is null or an Activity is finishing, so callbacks never reach a
        // closing screen; the status becomes INVALID instead.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            status = FlowHookEnum.TYPE_FLOW_HOOK_HANDLER_STATUS.INVALID;
            Log.d(TAG, getTAG() + " is " + status.name());
            return;
        }
        // Codes 1, 2 and 3 match the what values posted by confirm, cancel and timeout; any other
        // what value is ignored.
        switch (msg.what) {
            case 1:
                onConfirm((String) msg.obj);
                break;
            case 2:
                onCancel((String) msg.obj);
                break;
            case 3:
                onTimeout((String) msg.obj);
                break;
        }
    }
}
