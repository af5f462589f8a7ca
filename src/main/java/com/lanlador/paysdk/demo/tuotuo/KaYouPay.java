/*
 * Bridges JavaScript calls from a DCloud web page to the PaySdkEnvionment payment SDK and sends
 * each result back as a JSON callback. Each public entry point except test first parses its
 * arguments with getParam into the one shared param object. It then checks its inputs and either
 * answers at once or hands the work to the SDK or to a background login task. Asynchronous results
 * pass through hCallback and mHandler before callback serializes a KaYouMsg and runs it against
 * pWebview. pushToDeviceList needs the token that a successful login stores, and flowCallBackID
 * ties SDK flow events back to the call that started the flow.
 */
package com.lanlador.paysdk.demo.tuotuo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.CreditCar2.ccm.R;
import com.google.gson.Gson;
import com.lanlador.paysdk.NetInterface;
import com.lanlador.paysdk.PaySdkEnvionment;
import com.lanlador.paysdk.PaySdkListener;
import com.lanlador.paysdk.core.SelectDeviceTypeData;
import com.lanlador.paysdk.core.UiEnvService;
import com.lanlador.paysdk.framework.BusiInfo;
import com.lanlador.paysdk.framework.EnumClass;
import com.lanlador.paysdk.framework.MerchantInfo;
import com.lanlador.paysdk.framework.beans.User;
import com.lanlador.paysdk.framework.mposdriver.MposDriverService;
import com.lanlador.paysdk.framework.mposdriver.daqu.DaQuBtDfbService;
import com.lanlador.paysdk.framework.mposdriver.jinhonglin.JinhonglinBlueEmvService;
import com.lanlador.paysdk.framework.mposdriver.jinhonglin.JinhonglinBtDfbService;
import com.lanlador.paysdk.framework.mposdriver.model.BtDeviceModel;
import com.lanlador.paysdk.framework.mposdriver.model.DeviceEnum;
import com.lanlador.paysdk.framework.mposdriver.model.DeviceModel;
import com.lanlador.paysdk.framework.mposdriver.model.ModelDrawable;
import com.lanlador.paysdk.framework.mposdriver.posflow.FlowEnum;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class KaYouPay extends StandardFeature {
    public static final String TAG = "KaYouPay";
    /**
     * Values of the code field in every reply. isok is carried separately, so a reply can be isok
     * true with RET_CODE_FAIL, as the bind check and the cancel listener both do.
     */
    public static final int RET_CODE_SUCCESS = 0;
    public static final int RET_CODE_FAIL = 1;

    /**
     * Message.what values for hCallback. handleMessage does not read what, so both codes are
     * delivered the same way.
     */
    public static final int HCODE_CALLBACK = 0;
    public static final int HCODE_PAY_END = 1;

    /**
     * Turns a KaYouMsg into JSON text for callback.
     */
    Gson gson = new Gson();
    /**
     * The webview that callback answers into. Every entry point except test overwrites it, so
     * replies go to the webview of the most recent call.
     */
    IWebview pWebview;
    /**
     * Shared by all calls and refilled by getParam. Listeners and callback(boolean, ...) read its
     * CallBackID at the moment they run, which belongs to the most recently parsed call.
     */
    KaYouParam param = new KaYouParam();
    /**
     * SDK中的各种唯一标识
     */
    private String token;
    /**
     * token and memberId are set only by a successful login. pushToDeviceList refuses to run while
     * token is blank, and startPay passes it to the SDK as it is.
     */
    String memberId = "";
    /**
     * CallBackID of the call that started the running SDK flow (startPay, pushToDeviceList): the
     * flow's results answer that call.
     */
    String flowCallBackID;
    /**
     * 商户信息
     */
    MerchantInfo minfo = new MerchantInfo();

    @Override
    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
        Log.e("KaYouPay", "KaYouPay onStart");
    }

    /**
     * 测试
     */
    public void test(final IWebview webview, JSONArray array) {
        // Answers the first argument with a fixed code "0" and msg "ok", both as strings. It uses
        // the given webview directly rather than pWebview and reads no JSON.
        String callbackId = array.optString(0);
        JSONObject ret = new JSONObject();
        try {
            ret.putOpt("code", "0");
            ret.putOpt("msg", "ok");
        } catch (Exception e) {
        }
        JSUtil.execCallback(webview, callbackId, ret, JSUtil.OK, false);
    }

    /**
     * This method fills the shared param field and returns that same object. A key absent from the
     * new JSON keeps its value from an earlier call, so price, serial_no or mcc can carry over
     * between calls. When the JSON can't be read, the error is answered and null is returned, so
     * the caller stops.
     */
    public KaYouParam getParam(IWebview webview, JSONArray array) {
        // The callback ID is stored before the JSON is read, so a parse failure below answers this
        // call. A missing second element gives "" from optString, which the JSONObject constructor
        // rejects.
        param.CallBackID = array.optString(0);
        Log.i(TAG, "CallBackID=" + param.CallBackID);
        String json = array.optString(1);
        JSONObject injson = null;
        try {
            injson = new JSONObject(json.trim());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
            callback(false, RET_CODE_FAIL, "json数据解析异常错误");
            return null;
        }

        param.root = injson;
        try {
            // The credentials change only together. A non-blank appkey also replaces appsecret and
            // appflag, with "" for either of them that is absent, while a call without appkey
            // keeps all three from before.
            if (injson.has("appkey") && injson.optString("appkey") != null && injson.optString("appkey").trim().length() > 0) {
                param.appkey = injson.optString("appkey");
                param.appsecret = injson.optString("appsecret");
                param.appflag = injson.optString("appflag");
            }

            if (injson.has("environment")) {
                param.environment = injson.optString("environment");
            }
            if (injson.has("payRetNotifyUrl")) {
                param.payRetNotifyUrl = injson.optString("payRetNotifyUrl");
            }
            if (injson.has("mobile")) {
                param.mobile = injson.optString("mobile");
            }
            if (injson.has("pwd")) {
                param.pwd = injson.optString("pwd");
            }
            if (injson.has("token")) {
                param.token = injson.optString("token");
            }
            if (injson.has("memberId")) {
                param.memberId = injson.optString("memberId");
            }
            if (injson.has("price")) {
                param.price = injson.optString("price");
            }
            if (injson.has("payremark")) {
                param.payremark = injson.optString("payremark");
            }
            if (injson.has("serial_no")) {
                param.serial_no = injson.optString("serial_no");
            }
            if (injson.has("attachParams")) {
                // If attachParams is not a JSON object, optJSONObject yields null and toString
                // throws; the catch below turns that into the 参数传递有误 reply. A non-object mcc takes
                // the same path, and missing keys inside mcc become "".
                param.attachParams = injson.optJSONObject("attachParams").toString();
            }

            if (injson.has("mcc")) {
                param.indInfo.setBizCode(injson.optJSONObject("mcc").optString("bizCode"));
                param.indInfo.setIndustryCode(injson.optJSONObject("mcc").optString("industryCode"));
                param.indInfo.setIndustryName(injson.optJSONObject("mcc").optString("industryName"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
            callback(false, RET_CODE_FAIL, "参数传递有误" + e.toString());
            return null;
        }
        return param;
    }

    public void initSdk(IWebview webview, JSONArray array) {
        pWebview = webview;
        if (getParam(webview, array) == null) {
            return;
        }
        // destorySdk is called on every initSdk call, including the first. The init result arrives
        // later through initedSdkListener, or through the empty-appkey reply, not from this
        // method.
        PaySdkEnvionment.destorySdk();
        initPaySdk(param.environment, param.appkey, param.appsecret, param.appflag);
    }

    public void destorySdk(IWebview webview, JSONArray array) {
        pWebview = webview;
        if (getParam(webview, array) == null) {
            return;
        }
        PaySdkEnvionment.destorySdk();
        callback(true, RET_CODE_SUCCESS, "操作完成");
    }

    public void login(IWebview webview, JSONArray array) {
        pWebview = webview;
        if (getParam(webview, array) == null) {
            return;
        }
        // isBlank also rejects whitespace-only input, and both values are trimmed before they are
        // sent.
        if (StringUtils.isBlank(param.mobile)
                || StringUtils.isBlank(param.pwd)) {
            callback(false, RET_CODE_FAIL, "请输入账号密码");
            return;
        }
        // The task copies param.CallBackID when it is built, so a later call that refills param
        // does not redirect the login answer.
        new LoginUserTask().execute(
                new String[] {
                        param.mobile.trim(),
                        param.pwd.trim() });
    }

    public void checkIsBindDevice(IWebview webview, JSONArray array) {
        pWebview = webview;
        if (getParam(webview, array) == null) {
            return;
        }
        if (StringUtils.isBlank(param.mobile)) {
            callback(false, RET_CODE_FAIL, "会员号不能为空");
            return;
        }
        try {
            // The bind check is keyed by mobile, which is the member number that the error
            // message above names.
            boolean isBindDevice = PaySdkEnvionment.checkIsBindDevice("" + param.mobile);
            // isok is true whether or not a device is bound: code is 0 when bound and 1 when not.
            // isok false comes only from the exception path.
            callback(param.CallBackID, new KaYouMsg(true, isBindDevice ? RET_CODE_SUCCESS : RET_CODE_FAIL, isBindDevice ? "已绑定" : "未绑定", null));
        } catch (Exception e) {
            e.printStackTrace();
            callback(false, RET_CODE_FAIL, "绑定设备查询异常");
        }
    }

    public void pushToDeviceList(IWebview webview, JSONArray array) {
        pWebview = webview;
        if (getParam(webview, array) == null) {
            return;
        }
        if (StringUtils.isBlank(token)) {
            callback(false, RET_CODE_FAIL, "请先登录");
            return;
        }
        // While a flow holds the SDK lock, flowCallBackID keeps pointing at the call that started
        // it, so that flow's bind and finish results still reach their own caller.
        if (!PaySdkEnvionment.isPaySdkLocked()) {
            flowCallBackID = param.CallBackID;
        }
        PaySdkEnvionment.pushToDeviceList(webview.getActivity(), token);
    }

    public void startPay(IWebview webview, JSONArray array) {
        pWebview = webview;
        if (getParam(webview, array) == null) {
            return;
        }
        if (StringUtils.isBlank(param.price)) {
            callback(false, RET_CODE_FAIL, "请输入正确的金额");
            return;
        }else{
            // A price that is not a number, "0" and "-1" are rejected, "0.01" passes, and the
            // original string is what goes to startPay.
            try {
                if(new BigDecimal(param.price).compareTo(BigDecimal.ZERO)<=0){
                    callback(false, RET_CODE_FAIL, "请输入正确的金额");
                    return;
                }
            } catch (NumberFormatException e) {
                callback(false, RET_CODE_FAIL, "请输入正确的金额");
                return;
            }
        }

        try {
            if (!PaySdkEnvionment.isPaySdkLocked()) {
                flowCallBackID = param.CallBackID;
            }
            // The fund type is fixed to TYPE_GETFUND_CUSTOM_MERCHANT_D0. The SDK reports the
            // outcome later through the listeners; this method answers only a synchronous
            // exception.
            PaySdkEnvionment.startPay(webview.getActivity(), param.serial_no, param.price, EnumClass.TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_D0, param.indInfo, minfo, param.payremark, param.attachParams, token);
        }catch (Exception exception){
            callback(false, RET_CODE_FAIL, "异常");
        }

    }

    /**
     * A Handler built without arguments binds to the looper of the thread that creates this
     * object. Every hCallback reply therefore runs on that thread, whichever thread the SDK
     * listener or the task called from.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj is always a KaYouMsg here, because both hCallback overloads, the only
            // senders to mHandler, put one there.
            KaYouMsg kaYouMsg = (KaYouMsg) msg.obj;
            callback(msg.getData().getString("CallBackID"), kaYouMsg);
            super.handleMessage(msg);
        }
    };

    public void hCallback(String callBackID, int hCode, KaYouMsg kaYouMsg) {
        // Each call builds a new Message. The CallBackID travels in the data Bundle because obj
        // already holds the reply.
        Message msg = new Message();
        msg.what = hCode;
        msg.obj = kaYouMsg;
        msg.getData().putString("CallBackID", callBackID);
        mHandler.sendMessage(msg);
    }

    /**
     * Same as the overload above, but builds the KaYouMsg from its parts; busiInfo may be null.
     */
    public void hCallback(String callBackID, int hCode, boolean isok, int code, String msg, BusiInfo busiInfo) {
        Message message = new Message();
        message.what = hCode;
        message.obj = new KaYouMsg(isok, code, msg, busiInfo);
        message.getData().putString("CallBackID", callBackID);
        mHandler.sendMessage(message);
    }

    /**
     * Answers the given CallBackID: the call being handled for direct replies, the call that
     * started it for the results of login and of the SDK listeners.
     */
    private void callback(String callBackID, KaYouMsg kaYouMsg) {
        Log.e(TAG, "CallBackID=" + callBackID);
        try {
            // The Gson text is parsed back into an org.json object because execCallback takes a
            // JSONObject. Any failure in either step or in execCallback is only printed, and the
            // caller then gets no reply.
            JSONObject jsonObject = new JSONObject(gson.toJson(kaYouMsg));
            Log.e(TAG, jsonObject.toString());
            // keepCallback is passed as false on every reply.
            JSUtil.execCallback(pWebview, callBackID, jsonObject, JSUtil.OK, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void callback(boolean isok, int code, String msg) {
        KaYouMsg kaYouMsg = new KaYouMsg(isok, code, msg, null);
        // Used for synchronous replies, so it answers the call that getParam parsed last.
        callback(param.CallBackID, kaYouMsg);
    }

    /**
     * initPaySdk compares only against PRODUCT; DEVELOP is never read.
     */
    public enum TYPE_ENVIRONMENT {
        /**
         * 开发
         */
        DEVELOP,
        /**
         * 生产
         */
                PRODUCT
    }

    private class LoginUserTask extends AsyncTask<String, Void, User> {
        /**
         * Copied when login creates the task, before any later call can refill param.
         */
        private final String callBackID = param.CallBackID;

        @Override
        public User doInBackground(String... params) {
            // Runs off the main thread. With no controller it returns a made-up failure with code
            // -3 instead of calling the network.
            NetInterface controller = PaySdkEnvionment.getNetInterfaceController();
            if (null == controller) {
                User user = new User();
                user.setSuccess(false);
                user.setCode(-3);
                user.setMsg("PaySdk未初始化.");
                return user;
            }
            return controller.login(params[0], params[1]);
        }

        @Override
        public void onPostExecute(User result) {
            // There are three outcomes. A null result or code -1 gives the generic retry message.
            // Code 0 stores token and memberId and returns them in data. Any other code returns
            // the SDK message with the code appended, so the -3 case above becomes
            // "PaySdk未初始化.（-3）".
            if (null != result && result.code != -1) {
                Log.i(TAG, gson.toJson(result));
                if (result.code == 0) {
                    token = result.getToken();
                    memberId = String.valueOf(result.getMemberId());

                    KaYouMsg kaYouMsg = new KaYouMsg(true, RET_CODE_SUCCESS, "登录成功", null);
                    kaYouMsg.dataPut("token", token);
                    kaYouMsg.dataPut("memberId", memberId);
                    hCallback(callBackID, HCODE_CALLBACK, kaYouMsg);
                } else {
                    hCallback(callBackID, HCODE_CALLBACK, false, RET_CODE_FAIL, result.getMsg() + "（" + result.getCode() + "）", null);
                }
            } else {
                hCallback(callBackID, HCODE_CALLBACK, false, RET_CODE_FAIL, "登录异常，请重新尝试", null);
            }
        }
    }

    /**
     * 初始化PaySdk
     */
    public void initPaySdk(String environment, String appkey, String appsecret, String appflag) {
        // Any environment other than exactly "PRODUCT" selects development: "DEVELOP", "product",
        // "" and null all give true, since equals on null returns false.
        boolean isDevelop = !(TYPE_ENVIRONMENT.PRODUCT.name().equals(environment));
        // 开发者必须传的参数
        if (TextUtils.isEmpty(appkey)) {
            // An empty or null appkey is answered at once and the SDK is not initialised, although
            // initSdk has already called destorySdk by this point.
            KaYouMsg kaYouMsg = new KaYouMsg(false, RET_CODE_FAIL, "未找到接入平台", null);
            hCallback(param.CallBackID, HCODE_CALLBACK, kaYouMsg);
            return;
        }
        // Besides building the driver service, this also replaces the static
        // UiEnvService.SelectDeviceTypeData on each init that gets past the appkey check.
        MposDriverService mposDriverService = initMposDriverService();
        // Each listener below turns an SDK event into a KaYouMsg with an action key and posts it
        // through hCallback.
        PaySdkEnvionment.initSdk(MyApp.self(), appkey,
                appsecret, appflag, -1, -1, param.payRetNotifyUrl, mposDriverService,
                new PaySdkListener() {

                    @Override
                    public void initedSdkListener() {
                        Log.d(TAG, "initedSdkListener");
                        KaYouMsg kaYouMsg = new KaYouMsg(true, RET_CODE_SUCCESS, "初始化成功", null);
                        kaYouMsg.dataPut("action", "initedSdk");
                        // Answers param.CallBackID as it reads when the event fires, which is the
                        // initSdk call only if no other call was parsed in between.
                        hCallback(param.CallBackID, HCODE_CALLBACK, kaYouMsg);
                    }

                    @Override
                    public void bindDeviceListener(boolean isOk, String msg, String termId, String posId) {
                        Log.d(TAG, "bindDeviceListener,success:" + isOk + ",msg:" + msg + ",termId:" + termId + ",posId:" + posId);
                        KaYouMsg kaYouMsg = new KaYouMsg(isOk, isOk ? RET_CODE_SUCCESS : RET_CODE_FAIL, msg, null);
                        kaYouMsg.dataPut("action", "bindDevice");
                        kaYouMsg.dataPut("termId", termId);
                        kaYouMsg.dataPut("posId", posId);
                        // Bind results go to flowCallBackID, the call that opened the device list
                        // or started the payment.
                        hCallback(flowCallBackID, HCODE_CALLBACK, kaYouMsg);
                    }

                    @Override
                    public void startFlowListener(BusiInfo busiInfo) {
                        // Only logs, so starting a flow sends no reply.
                        Log.d(TAG, "startPayListener,busiInfo:" + busiInfo);
                    }

                    @Override
                    public void interruptFlowListener(BusiInfo busiInfo) {
                        Log.d(TAG, "interruptFlowListener,busiInfo:" + busiInfo);
                        // A cancelled flow reports isok true with RET_CODE_FAIL, so JS must look
                        // at the code or the action to tell it from a finished payment. A refusal
                        // because another flow runs answers the refused call.
                        KaYouMsg kaYouMsg = new KaYouMsg(true, RET_CODE_FAIL, "支付取消", busiInfo);
                        kaYouMsg.dataPut("action", "interruptFlow");
                        hCallback(busiInfo.getRetCode() == EnumClass.RET_CODE.RET_CODE_PAYSDK_LOCKED ? param.CallBackID : flowCallBackID, HCODE_CALLBACK, kaYouMsg);
                    }

                    @Override
                    public void finishPayListener(BusiInfo busiInfo) {
                        Log.d(TAG, "finishPayListener,busiInfo:" + busiInfo.toString());
                        KaYouMsg kaYouMsg = new KaYouMsg(true, RET_CODE_SUCCESS, "支付完成", busiInfo);
                        kaYouMsg.dataPut("action", "finishPay");
                        // A finished payment carries busiInfo back to JS in the reply body.
                        hCallback(flowCallBackID, HCODE_CALLBACK, kaYouMsg);
                    }

                    @Override
                    public void destoryedSdkListener() {
                        Log.d(TAG, "destoryedSdkListener");
                        KaYouMsg kaYouMsg = new KaYouMsg(true, RET_CODE_SUCCESS, "释放SDK", null);
                        kaYouMsg.dataPut("action", "destoryedSdk");
                        // Like initedSdkListener, this answers whichever call was parsed last.
                        hCallback(param.CallBackID, HCODE_CALLBACK, kaYouMsg);
                    }
                }, isDevelop);
    }

    private static MposDriverService initMposDriverService() {
        // Each model pairs one device type with its driver service class, a display name, an image
        // and a string array, and then maps flow animation steps to drawables.
        List<DeviceModel> deviceModelList = new ArrayList<>();
        BtDeviceModel jinhonglinBlueEmvModel = new BtDeviceModel(new DeviceEnum.EnumDeviceType[]{
                DeviceEnum.EnumDeviceType.DeviceType_Jinhonglin_SwiperBluetoothIC_GENWK,
        }, JinhonglinBlueEmvService.class, "蓝牙手刷-A80",
                new ModelDrawable(R.drawable.jinhonglin_a80, false), new String[]{"A80", "XFTLY"}
        );
        // Double-brace initialisation fills an anonymous HashMap subclass in its initializer. The
        // A80 map has no PlsSwiperPwd entry, while the two 点付宝 models below add one.
        jinhonglinBlueEmvModel.setDevAnim(new HashMap<FlowEnum.EnumAnim, ModelDrawable>() {
            {
                put(FlowEnum.EnumAnim.PlsPlugOrOnDev, new ModelDrawable(R.drawable.anim_plugdev_jinhonglin_btic_a80, true));
                put(FlowEnum.EnumAnim.PlsConnectDev, new ModelDrawable(R.drawable.anim_plugdev_jinhonglin_btic_a80, true));
                put(FlowEnum.EnumAnim.DevSigning, new ModelDrawable(R.drawable.anim_plugdev_jinhonglin_btic_a80, true));
                put(FlowEnum.EnumAnim.PlsSwiper, new ModelDrawable(R.drawable.anim_swiper_jinhonglin_btic_a80, true));
            }
        });
        deviceModelList.add(jinhonglinBlueEmvModel);

        BtDeviceModel jinhonglinDfbModel = new BtDeviceModel(new DeviceEnum.EnumDeviceType[]{
                DeviceEnum.EnumDeviceType.DeviceType_Jinhonglin_DfbBluetooth_GENWK
        }, JinhonglinBtDfbService.class, "蓝牙点付宝-M60",
                new ModelDrawable(R.drawable.jinhonglin_m60, false), new String[]{"JHL", "M60"}
        );
        jinhonglinDfbModel.setDevAnim(new HashMap<FlowEnum.EnumAnim, ModelDrawable>() {
            {
                put(FlowEnum.EnumAnim.PlsPlugOrOnDev, new ModelDrawable(R.drawable.anim_plugdev_jinhonglin_dfb_m60, true));
                put(FlowEnum.EnumAnim.PlsConnectDev, new ModelDrawable(R.drawable.anim_plugdev_jinhonglin_dfb_m60, true));
                put(FlowEnum.EnumAnim.DevSigning, new ModelDrawable(R.drawable.anim_plugdev_jinhonglin_dfb_m60, true));
                put(FlowEnum.EnumAnim.PlsSwiper, new ModelDrawable(R.drawable.anim_swiper_jinhonglin_dfb_m60, true));
                put(FlowEnum.EnumAnim.PlsSwiperPwd, new ModelDrawable(R.drawable.anim_swiperpwd_jinhonglin_dfb_m60, true));
            }
        });
        deviceModelList.add(jinhonglinDfbModel);

        //大趣M2点付宝
        BtDeviceModel daquDfbModel = new BtDeviceModel(new DeviceEnum.EnumDeviceType[]{
                DeviceEnum.EnumDeviceType.DeviceType_Daqu_DfbBluetooth_GENWK
        }, DaQuBtDfbService.class, "蓝牙点付宝-M2",
                new ModelDrawable(R.drawable.jinhonglin_m60, false), new String[]{"DQM2"}
        );
        // The M2 model reuses the M60 image and all of the M60 animations.
        daquDfbModel.setDevAnim(new HashMap<FlowEnum.EnumAnim, ModelDrawable>() {
            {
                put(FlowEnum.EnumAnim.PlsPlugOrOnDev, new ModelDrawable(R.drawable.anim_plugdev_jinhonglin_dfb_m60, true));
                put(FlowEnum.EnumAnim.PlsConnectDev, new ModelDrawable(R.drawable.anim_plugdev_jinhonglin_dfb_m60, true));
                put(FlowEnum.EnumAnim.DevSigning, new ModelDrawable(R.drawable.anim_plugdev_jinhonglin_dfb_m60, true));
                put(FlowEnum.EnumAnim.PlsSwiper, new ModelDrawable(R.drawable.anim_swiper_jinhonglin_dfb_m60, true));
                put(FlowEnum.EnumAnim.PlsSwiperPwd, new ModelDrawable(R.drawable.anim_swiperpwd_jinhonglin_dfb_m60, true));
            }
        });
        deviceModelList.add(daquDfbModel);

        // The same list instance goes to the driver service and to the static selection data, so
        // both hold the models in the same order: A80, M60, M2.
        MposDriverService mposDriverService = new MposDriverService(deviceModelList);

        UiEnvService.SelectDeviceTypeData = new SelectDeviceTypeData(deviceModelList);
        return mposDriverService;
    }

}
