/*
 * Exposes the application as a static singleton, which the pay SDK init uses as its context, and
 * destroys the SDK on terminate.
 */
package com.lanlador.paysdk.demo.tuotuo;

import android.content.Context;

import com.lanlador.paysdk.PaySdkEnvionment;
import com.orhanobut.logger.Logger;

import io.dcloud.application.DCloudApplication;

public class MyApp extends DCloudApplication {

    public static final String TAG = "MyApp";
    public Context context;
    public static MyApp ins;

    public static MyApp self() {
        return ins;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // ins stays null until onCreate runs, so any earlier self() call returns null.
        ins = this;
        Logger.init();

    }

    @Override
    public void onTerminate() {
        PaySdkEnvionment.destorySdk();
        super.onTerminate();
    }

}
