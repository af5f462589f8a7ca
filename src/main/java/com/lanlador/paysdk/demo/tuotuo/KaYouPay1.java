/*
 * Bridges a webview plugin call into a card-reader payment. requestPay parses the JSON options
 * into instance fields and validates them. It then resets and re-initialises the pay SDK with
 * three Bluetooth reader models and logs the user in on a background task. After login it checks
 * that a device is bound, then either opens the device list or starts the payment. Validation,
 * login and SDK finish or cancel results all return to the same webview callback ID, so each new
 * requestPay call redirects every later result.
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
import android.widget.Toast;

import com.CreditCar2.ccm.R;
import com.google.gson.Gson;
import com.lanlador.paysdk.NetInterface;
import com.lanlador.paysdk.PaySdkEnvionment;
import com.lanlador.paysdk.PaySdkListener;
import com.lanlador.paysdk.core.SelectDeviceTypeData;
import com.lanlador.paysdk.core.UiEnvService;
import com.lanlador.paysdk.framework.BusiInfo;
import com.lanlador.paysdk.framework.EnumClass;
import com.lanlador.paysdk.framework.IndustryInfo;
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
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class KaYouPay1 extends StandardFeature {

    public static final int RET_CODE_SUCCESS = 0;
    public static final int RET_CODE_FAIL = 1;
    public static final String TAG = "KaYouPay";

    /**
     * Message codes passed to hCallback; handleMessage does not read msg.what, so both codes are
     * delivered the same way.
     */
    public static final int HCODE_CALLBACK = 0x00;
    public static final int HCODE_PAY_END = 0x01;

    /**
     * Only PRODUCT is ever compared against, in initPaySdk, where it turns SDK logging off.
     */
    public enum TYPE_ENVIRONMENT {
        DEVELOP,
        PRODUCT,
    }

    /**
     * Both are set by each requestPay and read by every later callback, so a new request redirects
     * the results of one still in progress.
     */
    String CallBackID;
    IWebview pWebview;

    Gson gson = new Gson();

    /**
     * Overwritten by each requestPay and read later by the login task and startPay, so they always
     * hold the latest request's options.
     */
    String mobile = "";
    String pwd = "";
    String price = "";
    String payremark = "";
    String serial_no = "";
    String payRetNotifyUrl = "";
    String environment = "DEVELOP";
    /**
     * These defaults are kept unless a request carries a non-blank appkey. An override then
     * persists into later requests that omit it.
     */
    String appkey = "YOUR_APP_KEY";
    String appsecret = "YOUR_APP_SECRET";
    String appflag = "ttzfsdk";
    String attachParams = "";

    /**
     * One instance is reused across requests; each requestPay overwrites its three codes before
     * startPay receives it.
     */
    IndustryInfo indInfo = new IndustryInfo();


    @Override
    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
        Log.e(TAG, "KaYouPay onStart");

    }

    /* 注意：
     * 1.按插件参数传递规则，必须增加前两个(pWebview,array)的参数定义
     * 2.第一个参数一般为IWebview，第二个参数类型为JSONArray
     */
    public void test(IWebview pWebview, JSONArray array) {
        // Index 0 is the callback ID. A JSON error is ignored and the fixed code 0 reply is sent
        // anyway.
        String callBackID = array.optString(0);
        JSONObject returnJs = new JSONObject();
        try {
            returnJs.putOpt("code", "0");
            returnJs.putOpt("msg", "ok");
        } catch (Exception e) {

        }
        JSUtil.execCallback(pWebview, callBackID, returnJs, JSUtil.OK, false);
    }

    private String token;

    /**
     * memberId and token are both filled from a successful login; token is passed on to the device
     * list or to startPay.
     */
    String memberId = "";
    /**
     * array[0] is the callback ID and array[1] a JSON string of payment options. Each early return
     * reports RET_CODE_FAIL directly through callback, not through the handler.
     */
    public void requestPay(final IWebview pWebview, JSONArray array) {
        this.pWebview = pWebview;
        // Kept only for the log line at the end of the method.
        String previousSerialNo = serial_no;
        Log.e(TAG, "serial_no=" + serial_no);
        CallBackID = array.optString(0);
        Log.i(TAG,"CallBackID="+CallBackID);
        JSONObject jsonObject = null;
        String json = array.optString(1);
        try {
            jsonObject = new JSONObject(json.trim());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
            callback(false, RET_CODE_FAIL, "json数据解析异常错误");
            return;
        }

        try {
            // optString yields an empty string for missing keys, so absent options reach the blank
            // check below rather than failing here.
            mobile = jsonObject.optString("mobile");
            pwd = jsonObject.optString("pwd");
            price = jsonObject.optString("price");
            payremark = jsonObject.optString("payremark");
            // Overwritten on every call, so an omitted serial_no becomes empty and a new one is
            // generated further down.
            serial_no = jsonObject.optString("serial_no");
            payRetNotifyUrl = jsonObject.optString("payRetNotifyUrl");
            environment = jsonObject.optString("environment");

            // A missing attachParams or mcc object makes these calls throw, and the catch turns
            // that into a failure callback.
            attachParams = jsonObject.optJSONObject("attachParams").toString();

            indInfo.setBizCode(jsonObject.optJSONObject("mcc").optString("bizCode"));
            indInfo.setIndustryCode(jsonObject.optJSONObject("mcc").optString("industryCode"));
            indInfo.setIndustryName(jsonObject.optJSONObject("mcc").optString("industryName"));

            // optString never returns null, so the trim test is what decides. appsecret and
            // appflag are only taken along with a non-blank appkey.
            if(jsonObject.optString("appkey") != null && jsonObject.optString("appkey").trim().length()>0) {
                appkey = jsonObject.optString("appkey");
                appsecret = jsonObject.optString("appsecret");
                appflag = jsonObject.optString("appflag");
            }

            Log.i(TAG, CallBackID);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
            callback(false, RET_CODE_FAIL, "参数传递有误" + e.toString());
            return;
        }

        //检查参数
        if (StringUtils.isBlank(mobile)
                || StringUtils.isBlank(pwd)
                || StringUtils.isBlank(price)
                || StringUtils.isBlank(payremark)
                || StringUtils.isBlank(environment)
        ) {
            // serial_no and payRetNotifyUrl may be blank; each of the other five must contain a
            // non-whitespace character.
            callback(false, RET_CODE_FAIL, "参数不能为空");
            return;
        }

        //检查价格
        BigDecimal amount;
        try {
            // For example "12.50" passes, "abc" throws here, and "0" or "-3" fail the sign test
            // below.
            amount = new BigDecimal(price);
        } catch (NumberFormatException e) {
            callback(false, RET_CODE_FAIL, "请输入正确的金额");
            return;
        }
        if (amount.compareTo(BigDecimal.ZERO) <= 0) {
            callback(false, RET_CODE_FAIL, "请输入正确的金额");
            return;
        }

        //开始初始化平台
        try {
            // The SDK is torn down first so each request re-initialises it with the current
            // environment, keys and notify URL.
            PaySdkEnvionment.destorySdk();
            initPaySdk(environment, appkey, appsecret, appflag);

            //未传入订单号时才生成，否则沿用传入的订单号
            if(StringUtils.isBlank(serial_no)) {
                //生成该次订单号
                serial_no = UUID.randomUUID().toString().replace("-", "");
            }

            // Login runs off the calling thread with trimmed credentials; the rest of the flow
            // continues in onPostExecute.
            new LoginUserTask().execute(mobile.trim(), pwd.trim());
        } catch (Exception e) {
            callback(false, RET_CODE_FAIL, "异常");
        }

        Log.e(TAG, "&serial_no=" + previousSerialNo + "&serial_no2=" + serial_no);

    }


    /**
     * Wraps the result in a Message so delivery runs on the looper the handler was bound to when
     * this plugin object was created, whichever thread calls hCallback.
     */
    public void hCallback(int hCode, boolean isok, int code, String msg, BusiInfo busiInfo) {//回调给HBuilder平台的方法

        Message message = new Message();
        message.what = hCode;
        message.obj = new KaYouMsg(isok, code, msg, busiInfo);

        mHandler.sendMessage(message);
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {


            // mHandler is private and only hCallback posts to it, so obj is always a KaYouMsg.
            KaYouMsg kayouMsg = (KaYouMsg) msg.obj;

            callback(kayouMsg);

            super.handleMessage(msg);
        }

    };


    private void callback(KaYouMsg kayouMsg) {
        Log.e(TAG, "CallBackID=" + CallBackID);
        try {
            // Gson serialises the message fields, which are reparsed into the JSONObject that
            // execCallback expects. A failure is only printed, and the webview then receives
            // nothing.
            JSONObject jsonObject = new JSONObject(gson.toJson(kayouMsg));
            Log.e(TAG, jsonObject.toString());
            // isok is only part of the JSON payload. execCallback itself is always called
            // with false.
            JSUtil.execCallback(pWebview, CallBackID, jsonObject, JSUtil.OK, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void callback(boolean isok, int code, String msg) {//回调给HBuilder平台的方法
        // busiInfo is null for these validation and setup errors.
        KaYouMsg kayouMsg = new KaYouMsg(isok, code, msg, null);
        callback(kayouMsg);
    }

    public void initPaySdk(final String environment, String appKey, String appSecret, String appFlag) {
        // Logging stays on for any value other than exactly PRODUCT, for example DEVELOP or
        // lowercase product.
        boolean needLog = !TYPE_ENVIRONMENT.PRODUCT.name().equals(environment);
        // A blank appKey reports failure through the handler and skips initSdk. requestPay still
        // goes on to start the login task afterwards.
        if (TextUtils.isEmpty(appKey)) {
            hCallback(HCODE_CALLBACK, false, RET_CODE_FAIL, "未找到接入平台", null);
            return;
        }
        MposDriverService mposDriverService = initMposDriverService();

        // The notify URL comes from the current request. The listener below turns SDK finish and
        // cancel events into the final HCODE_PAY_END callback.
        PaySdkEnvionment.initSdk(MyApp.self(), appKey, appSecret, appFlag,
                -1, -1, payRetNotifyUrl, mposDriverService, new PaySdkListener() {
                    @Override
                    public void initedSdkListener() {
                        Log.d(TAG, "initedSdkListener");
                    }

                    @Override
                    public void bindDeviceListener(boolean success, String msg, String termId, String posId) {
                        Log.d(TAG, "bindDeviceListener,success:" + success + ",msg:" + msg + ",termId:" + termId + ",posId:" + posId);
                    }

                    @Override
                    public void startFlowListener(BusiInfo busiInfo) {
                        Log.d(TAG, "startPayListener,busiInfo:" + busiInfo);
                    }

                    @Override
                    public void interruptFlowListener(BusiInfo busiInfo) {
                        Log.d(TAG, "interruptFlowListener,busiInfo:" + busiInfo);
                        // A cancelled flow reports RET_CODE_FAIL and a finished one
                        // RET_CODE_SUCCESS. Both set isok to true.
                        hCallback(HCODE_PAY_END, true, RET_CODE_FAIL, "支付取消", busiInfo);
                    }

                    @Override
                    public void finishPayListener(BusiInfo busiInfo) {
                        Log.d(TAG, "finishPayListener,busiInfo:" + busiInfo.toString());
                        // The SDK's busiInfo is serialised with the message so the page receives
                        // the completed transaction details.
                        hCallback(HCODE_PAY_END, true, RET_CODE_SUCCESS, "支付完成", busiInfo);

                    }

                    @Override
                    public void destoryedSdkListener() {
                        Log.d(TAG, "destoryedSdkListener");

                    }
                }, needLog);

    }

    /**
     * Builds three Bluetooth reader models. Each has its device type, driver service class,
     * display name, icon, a string list and animations for each flow step.
     */
    private static MposDriverService initMposDriverService() {

        List<DeviceModel> deviceModelList = new ArrayList<>();

        //蓝牙手刷-A80配置
        BtDeviceModel jinhonglinBlueEmvModel = new BtDeviceModel(
                new DeviceEnum.EnumDeviceType[]{DeviceEnum.EnumDeviceType.DeviceType_Jinhonglin_SwiperBluetoothIC_GENWK},
                JinhonglinBlueEmvService.class, "蓝牙手刷-A80",
                new ModelDrawable(R.drawable.jinhonglin_a80, false), new String[]{"A80", "XFTLY"}
        );
        Map<FlowEnum.EnumAnim, ModelDrawable> jinhonglinBlueEmvDevAnim = new HashMap<>();
        // Keys are flow steps; this model reuses one plug-in animation for three waiting steps and
        // has no PlsSwiperPwd entry.
        jinhonglinBlueEmvDevAnim.put(FlowEnum.EnumAnim.PlsPlugOrOnDev, new ModelDrawable(R.drawable.anim_plugdev_jinhonglin_btic_a80, true));
        jinhonglinBlueEmvDevAnim.put(FlowEnum.EnumAnim.PlsConnectDev, new ModelDrawable(R.drawable.anim_plugdev_jinhonglin_btic_a80, true));
        jinhonglinBlueEmvDevAnim.put(FlowEnum.EnumAnim.DevSigning, new ModelDrawable(R.drawable.anim_plugdev_jinhonglin_btic_a80, true));
        jinhonglinBlueEmvDevAnim.put(FlowEnum.EnumAnim.PlsSwiper, new ModelDrawable(R.drawable.anim_swiper_jinhonglin_btic_a80, true));
        jinhonglinBlueEmvModel.setDevAnim(jinhonglinBlueEmvDevAnim);

        deviceModelList.add(jinhonglinBlueEmvModel);

        //蓝牙点付宝-M60配置
        BtDeviceModel jinhonglinDfbModel = new BtDeviceModel(new DeviceEnum.EnumDeviceType[]{DeviceEnum.EnumDeviceType.DeviceType_Jinhonglin_DfbBluetooth_GENWK},
                JinhonglinBtDfbService.class, "蓝牙点付宝-M60",
                new ModelDrawable(R.drawable.jinhonglin_m60, false), new String[]{"JHL", "M60"});
        Map<FlowEnum.EnumAnim, ModelDrawable> jinhonglinDfbDevAnim = new HashMap<>();
        jinhonglinDfbDevAnim.put(FlowEnum.EnumAnim.PlsPlugOrOnDev, new ModelDrawable(R.drawable.anim_plugdev_jinhonglin_dfb_m60, true));
        jinhonglinDfbDevAnim.put(FlowEnum.EnumAnim.PlsConnectDev, new ModelDrawable(R.drawable.anim_plugdev_jinhonglin_dfb_m60, true));
        jinhonglinDfbDevAnim.put(FlowEnum.EnumAnim.DevSigning, new ModelDrawable(R.drawable.anim_plugdev_jinhonglin_dfb_m60, true));
        jinhonglinDfbDevAnim.put(FlowEnum.EnumAnim.PlsSwiper, new ModelDrawable(R.drawable.anim_swiper_jinhonglin_dfb_m60, true));
        jinhonglinDfbDevAnim.put(FlowEnum.EnumAnim.PlsSwiperPwd, new ModelDrawable(R.drawable.anim_swiperpwd_jinhonglin_dfb_m60, true));
        jinhonglinDfbModel.setDevAnim(jinhonglinDfbDevAnim);
        deviceModelList.add(jinhonglinDfbModel);

        //蓝牙点付宝-M2配置
        BtDeviceModel daquDfbModel = new BtDeviceModel(new DeviceEnum.EnumDeviceType[]{DeviceEnum.EnumDeviceType.DeviceType_Daqu_DfbBluetooth_GENWK},
                DaQuBtDfbService.class, "蓝牙点付宝-M2",
                new ModelDrawable(R.drawable.jinhonglin_m60, false), new String[]{"DQM2"});
        // The third model reuses the second model's icon and animations under its own device type
        // and driver class.
        Map<FlowEnum.EnumAnim, ModelDrawable> daquDfbDevAnim = new HashMap<>();
        daquDfbDevAnim.put(FlowEnum.EnumAnim.PlsPlugOrOnDev, new ModelDrawable(R.drawable.anim_plugdev_jinhonglin_dfb_m60, true));
        daquDfbDevAnim.put(FlowEnum.EnumAnim.PlsConnectDev, new ModelDrawable(R.drawable.anim_plugdev_jinhonglin_dfb_m60, true));
        daquDfbDevAnim.put(FlowEnum.EnumAnim.DevSigning, new ModelDrawable(R.drawable.anim_plugdev_jinhonglin_dfb_m60, true));
        daquDfbDevAnim.put(FlowEnum.EnumAnim.PlsSwiper, new ModelDrawable(R.drawable.anim_swiper_jinhonglin_dfb_m60, true));
        daquDfbDevAnim.put(FlowEnum.EnumAnim.PlsSwiperPwd, new ModelDrawable(R.drawable.anim_swiperpwd_jinhonglin_dfb_m60, true));
        daquDfbModel.setDevAnim(daquDfbDevAnim);
        deviceModelList.add(daquDfbModel);

        MposDriverService mposDriverService = new MposDriverService(deviceModelList);

        // The same list goes into the static selection data, so device picking and driving see
        // identical models; every init overwrites it.
        UiEnvService.SelectDeviceTypeData = new SelectDeviceTypeData(deviceModelList);//选择支持的设备类型

        return mposDriverService;

    }

    /**
     * Takes mobile and password as its two string params and returns the SDK's User.
     */
    private class LoginUserTask extends AsyncTask<String, Void, User> {

        @Override
        public User doInBackground(String... strings) {
            NetInterface netInterfaceController = PaySdkEnvionment.getNetInterfaceController();
            // Code -3 marks a missing network controller; onPostExecute reports it through its
            // generic error branch with that code appended.
            if (netInterfaceController == null) {
                User userFail = new User();
                userFail.setSuccess(false);
                userFail.setCode(-3);
                userFail.setMsg("PaySdk未初始化.");
                return userFail;
            }
            return netInterfaceController.login(strings[0], strings[1]);
        }

        @Override
        public void onPostExecute(User user) {
            // Null or code -1 gives a fixed retry message and code 0 continues. Any other code,
            // including the -3 above, reports the server message with the code in brackets.
            if (user == null || user.code == -1) {
                hCallback(HCODE_CALLBACK, false, RET_CODE_FAIL, "登录异常，请重新尝试", null);
                return;
            }
            if (user.code == 0) {
                token = user.getToken();
                memberId = String.valueOf(user.getMemberId());
                boolean binded;
                try {
                    // Binding is checked against the member ID just stored; an exception fails the
                    // request.
                    binded = PaySdkEnvionment.checkIsBindDevice(user.getMemberId() + "");
                } catch (Exception e) {
                    e.printStackTrace();
                    hCallback(HCODE_CALLBACK, false, RET_CODE_FAIL, "绑定设备查询异常", null);
                    return;
                }
                // When no device is bound the page gets no callback. A toast shows and the device
                // list opens with the token, so requestPay must be called again after binding.
                if (!binded) {
                    Toast.makeText(KaYouPay1.this.pWebview.getContext(), "未绑定设备,请先绑定后重试。", Toast.LENGTH_SHORT).show();
                    PaySdkEnvionment.pushToDeviceList(KaYouPay1.this.pWebview.getActivity(), token);
                    return;
                }
                // Uses the fields from the latest requestPay; the outcome arrives later through
                // finishPayListener or interruptFlowListener.
                PaySdkEnvionment.startPay(KaYouPay1.this.pWebview.getActivity(),
                        serial_no, price, EnumClass.TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_CHOICE_INDUSTRY_D0,
                        indInfo, null, payremark, attachParams, token);

            } else {
                hCallback(HCODE_CALLBACK, false, RET_CODE_FAIL, user.getMsg() + "（" + user.getCode() + "）", null);
                return;
            }
        }
    }
}
