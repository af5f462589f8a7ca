/*
 * Lazily creates one shared OkHttpClient with a 15 s connect timeout and 30 s read and write
 * timeouts. If nothing has initialized it, getHttpClient falls back to init with no cookie jar,
 * and after that a later init call with a real CookieJar has no effect.
 */
package com.lanlador.paysdk.netlibrary;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

/**
 * 全局唯一的 OkHttp 客户端. init 传入的 CookieJar 为 null 时不保存 Cookie.
 */
public class HTTP {
    private static HTTP instance;

    private OkHttpClient httpClient;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized HTTP getInstance() {
        if (instance == null) {
            instance = new HTTP();
        }
        return instance;
    }

    private HTTP() {
    }

    /**
     * 已建立客户端时再次调用不会替换它(保持同一个连接池与 Cookie); context 目前不需要.
     */
    public synchronized void init(Context context, CookieJar cookieJar) {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .cookieJar(cookieJar == null ? CookieJar.NO_COOKIES : cookieJar)
                    .build();
        }
    }

    public synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            init(null, null);
        }
        return httpClient;
    }
}
