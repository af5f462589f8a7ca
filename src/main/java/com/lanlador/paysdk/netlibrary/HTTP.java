package com.lanlador.paysdk.netlibrary;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * 全局唯一的 OkHttp 客户端. init 传入的 CookieJar 为 null 时使用按域名保存在内存中的 Cookie.
 */
public class HTTP {
    private static HTTP instance;

    private OkHttpClient httpClient;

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
                    .cookieJar(cookieJar == null ? new MemoryCookieJar() : cookieJar)
                    .build();
        }
    }

    public synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            init(null, null);
        }
        return httpClient;
    }

    /**
     * 内存 Cookie: 按 host 保存, 同名 Cookie 覆盖, 过期的不再发送.
     */
    private static class MemoryCookieJar implements CookieJar {
        private final Map<String, List<Cookie>> store = new HashMap<>();

        @Override
        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            List<Cookie> list = store.get(url.host());
            if (list == null) {
                list = new ArrayList<>();
                store.put(url.host(), list);
            }
            for (Cookie cookie : cookies) {
                for (Iterator<Cookie> it = list.iterator(); it.hasNext(); ) {
                    if (it.next().name().equals(cookie.name())) {
                        it.remove();
                    }
                }
                list.add(cookie);
            }
        }

        @Override
        public synchronized List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> result = new ArrayList<>();
            List<Cookie> list = store.get(url.host());
            if (list != null) {
                long now = System.currentTimeMillis();
                for (Iterator<Cookie> it = list.iterator(); it.hasNext(); ) {
                    Cookie cookie = it.next();
                    if (cookie.expiresAt() < now) {
                        it.remove();
                    } else if (cookie.matches(url)) {
                        result.add(cookie);
                    }
                }
            }
            return result;
        }
    }
}
