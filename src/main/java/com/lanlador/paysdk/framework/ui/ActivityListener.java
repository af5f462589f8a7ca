/*
 * A listener for resume, pause and touch events of an activity, and each call passes the activity
 * concerned.
 */
package com.lanlador.paysdk.framework.ui;

import android.app.Activity;
import android.view.MotionEvent;

/**
 * 全局Activity事件监听(由RouteConfig提供)
 */
public interface ActivityListener {

    void onActivityResume(Activity activity);

    void onActivityPause(Activity activity);

    /**
     * @return true 拦截此次触摸
     */
    boolean onActivityTouch(Activity activity, MotionEvent ev);
}
