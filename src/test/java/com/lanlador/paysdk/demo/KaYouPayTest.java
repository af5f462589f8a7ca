/*
 * Drives the KaYouPay plug-in as a page would. Each call carries a callback id, and the answers
 * are read back from JSUtil.SENT, filtered by that id. This shows every answer goes to the call
 * that asked, even when calls overlap. ScreenTestSupport supplies the page, settles pending work
 * and finds started screens.
 */
package com.lanlador.paysdk.demo;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;

import com.lanlador.paysdk.demo.tuotuo.KaYouPay;
import com.lanlador.paysdk.demo.tuotuo.KaYouPay1;
import com.lanlador.paysdk.ui.ScreenTestSupport;
import com.lanlador.paysdk.ui.home.HomeActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * 页面对插件的调用: 每个应答回给发起它的调用
 */
@RunWith(RobolectricTestRunner.class)
public class KaYouPayTest {
    final ScreenTestSupport s = new ScreenTestSupport();
    final KaYouPay plugin = new KaYouPay();
    IWebview webview;

    @Before
    public void setUp() throws Exception {
        s.setUp();
        // SENT is static and shared across tests, so it is cleared to keep answers from earlier
        // tests out.
        JSUtil.SENT.clear();
        webview = new IWebview() {
            public Activity getActivity() {
                return s.page;
            }

            public Context getContext() {
                return s.page;
            }
        };
        // Every test starts with the SDK initialised. The answer to init#1 stays in SENT but is
        // not checked.
        plugin.initSdk(webview, args("init#1", "{\"appkey\":\"100204\",\"appsecret\":\"sk100204test\",\"appflag\":\"ttzfsdk\",\"environment\":\"DEVELOP\",\"payRetNotifyUrl\":\"http://127.0.0.1/notify\"}"));
    }

    @After
    public void tearDown() {
        s.tearDown();
    }

    static JSONArray args(String callbackId, String json) {
        return new JSONArray().put(callbackId).put(json);
    }

    /** 页面在该回调上收到的应答: isok code msg */
    static List<String> answers(String callbackId) {
        List<String> got = new ArrayList<String>();
        for (JSUtil.Sent sent : JSUtil.SENT) {
            if (callbackId.equals(sent.callbackId)) {
                got.add(sent.message.opt("isok") + " " + sent.message.opt("code") + " " + sent.message.opt("msg"));
            }
        }
        return got;
    }

    @Test
    public void loginAndPayAnswerTheirOwnCallWhileOthersArrive() throws Exception {
        // Logs are cleared so the password check below only looks at what this login wrote.
        ShadowLog.clear();
        plugin.login(webview, args("login#2", "{\"mobile\":\"13800000001\",\"pwd\":\"123456\"}"));
        // Sent before the login has settled, so the two calls overlap and login#2 must still get
        // only its own answer.
        plugin.checkIsBindDevice(webview, args("check#3", "{\"mobile\":\"13800000001\"}"));
        s.settle();
        assertEquals(Arrays.asList("true 0 登录成功"), answers("login#2"));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The plain password must not appear in any log line.
            assertFalse(item.msg, item.msg.contains("123456"));
        }

        plugin.startPay(webview, args("pay#4", "{\"price\":\"12.50\",\"serial_no\":\"ORDER-0002\",\"attachParams\":{},"
                + "\"mcc\":{\"bizCode\":\"5812\",\"industryCode\":\"5812\",\"industryName\":\"餐饮\"}}"));
        s.settle();
        // Arrives while the pay flow is open. The back key on the flow's HomeActivity then ends
        // it, and pay#4 gets the cancel answer.
        plugin.checkIsBindDevice(webview, args("check#5", "{\"mobile\":\"13800000001\"}"));
        s.last(HomeActivity.class).onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        s.settle();
        assertEquals(Arrays.asList("true 1 支付取消"), answers("pay#4"));
    }

    @Test
    public void badPageInputIsAnsweredAsAFailureAndGoesNoFurther() throws Exception {
        // Truncated JSON is answered on its own callback as a parse failure.
        plugin.initSdk(webview, args("init#2", "{\"appkey\":"));
        // A comma decimal separator is rejected as a bad amount.
        plugin.startPay(webview, args("pay#3", "{\"price\":\"12,50\"}"));
        new KaYouPay1().requestPay(webview, args("request#4", "not json"));
        s.settle();
        assertEquals(Arrays.asList("false 1 json数据解析异常错误"), answers("init#2"));
        assertEquals(Arrays.asList("false 1 请输入正确的金额"), answers("pay#3"));
        assertEquals(Arrays.asList("false 1 json数据解析异常错误"), answers("request#4"));
    }
}
