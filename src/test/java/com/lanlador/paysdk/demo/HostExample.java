package com.lanlador.paysdk.demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.lanlador.paysdk.demo.tuotuo.KaYouPay;
import com.lanlador.paysdk.demo.tuotuo.KaYouPay1;
import com.lanlador.paysdk.demo.tuotuo.MyApp;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import gateway.GatewayServer;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * The hybrid host's part, run under Robolectric: the app (MyApp), a page and the plug-ins; the page
 * calls plug-in methods by name with [callbackId, json], read from a call file (-Dcalls=..., one call
 * a line: "Plugin method {json}"). Android starts the screens the SDK opens; each started Activity
 * and each callback the page receives is printed. The SDK talks to the gateway stand-in on this
 * machine. Run: mvn -q test -Dtest=HostExample -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    static final String DEFAULT_CALLS = "example/calls.txt";

    /** What the page receives for the default call file: callback id, code, msg. */
    static final List<String> EXPECTED = Arrays.asList(
            "KaYouPay.test#1 0 ok",
            "KaYouPay.initSdk#2 0 初始化成功",
            "KaYouPay.login#3 1 请输入账号密码",
            "KaYouPay.login#4 1 用户名或密码错误（10）",
            "KaYouPay.login#5 0 登录成功",
            "KaYouPay.checkIsBindDevice#6 1 未绑定",
            "KaYouPay.startPay#7 1 请输入正确的金额",
            // the pay flow started by #8 is still open, so the SDK refuses a second flow
            "KaYouPay.pushToDeviceList#9 1 支付取消",
            "KaYouPay.destorySdk#10 0 操作完成",
            "KaYouPay.destorySdk#10 0 释放SDK",
            "KaYouPay1.test#11 0 ok");

    /** The screens Android starts for it: #8's pay flow, then #12's device list (no device bound yet). */
    static final List<String> EXPECTED_SCREENS = Arrays.asList(
            "com.lanlador.paysdk.ui.home.RootActivity", "com.lanlador.paysdk.ui.home.HomeActivity",
            "com.lanlador.paysdk.ui.home.RootActivity", "com.lanlador.paysdk.ui.device.SelectDeviceNoActivity");

    final List<String> screens = new ArrayList<>();
    final AtomicInteger busy = new AtomicInteger();
    final ExecutorService pool = Executors.newCachedThreadPool();

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls", DEFAULT_CALLS);
        GatewayServer gateway = GatewayServer.start(0);
        System.setProperty("paysdk.gateway", "http://127.0.0.1:" + gateway.getPort() + "/");
        JSUtil.SENT.clear();
        // AsyncTask work runs on real threads, counted so that settle() knows when it has answered
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(final Runnable task) {
                busy.incrementAndGet();
                pool.execute(new Runnable() {
                    public void run() {
                        try {
                            task.run();
                        } finally {
                            busy.decrementAndGet();
                        }
                    }
                });
            }
        });
        // the phone's IMEI, as a phone has one
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("867530912345678");
        try {
            assertSame(RuntimeEnvironment.getApplication(), MyApp.self());
            System.out.println("app " + MyApp.self().getClass().getName() + ", gateway " + System.getProperty("paysdk.gateway"));
            final Activity page = Robolectric.buildActivity(Activity.class).setup().get();
            IWebview webview = new IWebview() {
                public Activity getActivity() {
                    return page;
                }

                public Context getContext() {
                    return page;
                }
            };
            Map<String, StandardFeature> plugins = new LinkedHashMap<>();
            plugins.put("KaYouPay", new KaYouPay());
            plugins.put("KaYouPay1", new KaYouPay1());
            for (StandardFeature plugin : plugins.values()) {
                plugin.onStart(page, null, new String[0]);
            }
            int n = 0;
            for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] call = line.split("\\s+", 3);
                String callbackId = call[0] + "." + call[1] + "#" + (++n);
                System.out.println("page -> " + callbackId + " " + (call.length > 2 ? call[2] : ""));
                StandardFeature plugin = plugins.get(call[0]);
                plugin.getClass().getMethod(call[1], IWebview.class, JSONArray.class)
                        .invoke(plugin, webview, new JSONArray().put(callbackId).put(call.length > 2 ? call[2] : "{}"));
                settle();
            }
        } finally {
            pool.shutdownNow();
            gateway.stop();
            System.clearProperty("paysdk.gateway");
        }
        if (DEFAULT_CALLS.equals(calls)) {
            List<String> got = new ArrayList<>();
            for (JSUtil.Sent sent : JSUtil.SENT) {
                got.add(sent.callbackId + " " + sent.message.opt("code") + " " + sent.message.opt("msg"));
            }
            assertEquals(EXPECTED, got);
            assertEquals(EXPECTED_SCREENS, screens);
        }
    }

    /**
     * Runs the main thread until the app is quiet: background tasks have answered, posted work and
     * short delays (up to 1 s, such as the splash page's wait) have run, started screens are
     * created (at most 20 s). Long timers (reader and SMS timeouts) are not run ahead.
     */
    void settle() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long quiet = System.currentTimeMillis();
        int seen = JSUtil.SENT.size();
        long end = quiet + 20000;
        while (System.currentTimeMillis() - quiet < 300 && System.currentTimeMillis() < end) {
            main.idle();
            Duration next = main.getNextScheduledTaskTime();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                start(intent);
            } else if (busy.get() == 0 && !next.isZero() && next.toMillis() - SystemClock.uptimeMillis() <= 1000) {
                main.idleFor(Duration.ofMillis(Math.max(next.toMillis() - SystemClock.uptimeMillis(), 0)));
            } else if (busy.get() == 0 && JSUtil.SENT.size() == seen) {
                Thread.sleep(10);
                continue;
            } else {
                seen = JSUtil.SENT.size();
                Thread.sleep(10);
            }
            quiet = System.currentTimeMillis();
        }
    }

    /** Android's part: create and show the Activity an Intent names (other intents are only printed). */
    void start(Intent intent) throws Exception {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : intent.toString();
        System.out.println("  started " + name);
        screens.add(name);
        if (intent.getComponent() != null) {
            Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
        }
    }
}
