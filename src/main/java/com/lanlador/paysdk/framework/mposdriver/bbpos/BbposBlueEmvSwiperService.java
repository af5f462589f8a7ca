/*
 * Drives a Bluetooth card reader through WisePadController for three swiper flows: reading a card
 * number, a balance inquiry and a payment. openDev must run first, because it turns Bluetooth on,
 * creates the controller and its listener, hands a scan controller to the scan view and, for
 * balance and payment, builds the PIN dialog. Later calls such as readKsn, searchCard and enterPin
 * start device work whose results arrive in listener callbacks, which report to flowHandler. The
 * callbacks and methods share bankCardInfo, resultCode (1 for a chip card, 0 for a stripe), ksn
 * and preprocessCardInfoType, so a card must be detected before its PIN is processed. release
 * stops everything, and the callbacks that check controller then do nothing.
 */
package com.lanlador.paysdk.framework.mposdriver.bbpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.bbpos.wisepad.CAPK;
import com.bbpos.wisepad.WisePadController;
import com.lanlador.paysdk.framework.mposdriver.amount.DateFormatter;
import com.lanlador.paysdk.framework.mposdriver.crypto.PinBlockEncryptor;
import com.lanlador.paysdk.framework.mposdriver.devapi.DevApiEnum;
import com.lanlador.paysdk.framework.mposdriver.devapi.bluetooth.BtSwiperDevApi;
import com.lanlador.paysdk.framework.mposdriver.devapi.bluetooth.controller.IBtDevScanController;
import com.lanlador.paysdk.framework.mposdriver.posflow.FlowEnum;
import com.lanlador.paysdk.framework.mposdriver.vo.BankCardInfoVO;
import com.lanlador.paysdk.framework.mposdriver.vo.CommonVO;
import com.lanlador.paysdk.framework.mposdriver.vo.GetKsnVO;
import com.lanlador.paysdk.framework.mposdriver.widget.keyboard.PayKeyboradDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Bluetooth swiper driver whose public calls mostly start asynchronous device work. The inner
 * listener finishes that work and reports each outcome to flowHandler.
 */
public class BbposBlueEmvSwiperService extends BtSwiperDevApi {

    private static final String TAG = "BbposBlueEmvSwiperService";

    /**
     * Created in openDev and set to null in release. Most listener callbacks check it for null, so
     * they are ignored once release has run.
     */
    private WisePadController controller;
    private WisePadControllerListener listener;
    /**
     * Filled once in the constructor and passed unchanged to both checkCard and startEmv.
     */
    private Hashtable<String, Object> checkCardParams = new Hashtable<>();
    /**
     * Re-entry guard for readKsn. It is only true while getDeviceInfo is being called, not while
     * its answer is pending.
     */
    public boolean isReadingDeviceInfo = false;
    /**
     * Re-entry guard for searchCard, with the same short lifetime as isReadingDeviceInfo.
     */
    public boolean isCheckingCard      = false;

    /**
     * Name list passed to startScan whenever setScanName has not supplied a filter.
     */
    private static final String[] SUPPORTED_DEVICE_NAMES = { "BBPOS", "WisePad", "WP", "W+", "MPOS", "M360", "M368", "M188", "M198" };
    private String[] deviceNameFilter;

    /**
     * Set by release and read by the Bluetooth enable loop in openDev, so a release during that
     * wait ends openDev early.
     */
    private boolean stopped = false;

    /**
     * Built only for the balance and payment flows. It stays null in the card-number flow, which
     * is why onRequestPinEntry checks it.
     */
    private PayKeyboradDialog pinDialog;

    /**
     * The same parameters serve both checkCard in searchCard and startEmv for chip cards. Swipe and
     * insert are both accepted.
     */
    public BbposBlueEmvSwiperService() {
        checkCardParams.put("emvOption", WisePadController.EmvOption.START);
        checkCardParams.put("checkCardMode", WisePadController.CheckCardMode.SWIPE_OR_INSERT);
    }

    @Override
    public void setScanName(String[] deviceNameFilter) {
        this.deviceNameFilter = deviceNameFilter;
    }

    @Override
    public void openDev() {
        // A null default adapter means the device has no Bluetooth, and openDev reports failure at
        // once.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            flowHandler.openDev(CommonVO.obtainFailed("本机没有找到蓝牙硬件或驱动"));
            return;
        }

        // Up to three enable attempts, each followed by a one-second sleep. A radio that never
        // turns on therefore costs about three seconds before the failure is reported. The loop
        // also exits early if release sets stopped.
        int tryTimes = 0;
        while (!bluetoothAdapter.isEnabled() && tryTimes < 3 && !stopped) {
            uiHandler.showTip("正在打开蓝牙设备,请稍候...");
            Log.d(TAG, "wait enable bluetooth device," + tryTimes);
            bluetoothAdapter.enable();
            tryTimes++;

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // After a release, openDev returns without reporting anything to flowHandler.
        if (stopped) {
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            flowHandler.openDev(CommonVO.obtainFailed("打开蓝牙设备失败"));
            return;
        }

        // The listener must exist before getInstance, which receives it and later calls it for
        // every device event.
        listener = new WisePadControllerListener();
        controller = WisePadController.getInstance(activity.getApplicationContext(), listener);
        // The scan view drives scanning and connecting through this object. init and destory have
        // nothing to do here, because the controller owns the scan.
        scanController = new IBtDevScanController() {
            @Override
            public void init() {
            }

            @Override
            public void destory() {
            }

            @Override
            public void scan() {
                uiHandler.showText("正在搜索蓝牙...");
                uiHandler.showAnim(FlowEnum.EnumAnim.PlsPlugOrOnDev);
                String[] names = SUPPORTED_DEVICE_NAMES;
                // A filter given to setScanName replaces the default name list entirely. The two
                // lists are not merged.
                if (deviceNameFilter != null) {
                    names = deviceNameFilter;
                }
                // Scan results come back in onReturnScanResults, and the end of a scan comes back
                // in onScanTimeout.
                controller.startScan(names, 120);
            }

            @Override
            public void stopScan() {
                controller.stopScan();
            }

            @Override
            public void connect(BluetoothDevice device) {
                uiHandler.showTip(device.getName() + "连接中,请稍候...");
                // Success arrives in onConnected. A failed Bluetooth start arrives in onError with
                // FAIL_TO_START_BTV2 or FAIL_TO_START_BTV4.
                controller.connect(device);
            }

            @Override
            public void interrupt() {
                // A user interruption is reported as a successful result to flowHandler.interrupt.
                flowHandler.interrupt(CommonVO.obtainSuccessed());
            }
        };
        scanViewHolder.setBtDevScanController(scanController);
        scanController.init();

        // Only the balance and payment flows ask for a PIN, so only they get a keyboard dialog.
        if(FlowEnum.EnumFlowType.SwiperBalance == flowType || FlowEnum.EnumFlowType.SwiperPay == flowType) {
            pinDialog = new PayKeyboradDialog(this.activity) {
                @Override
                public void onInputComplete(String inputedPwd) {
                    // The typed password passed in is not used. enterPin(99) reads it back from
                    // pinDialog itself.
                    BbposBlueEmvSwiperService.this.enterPin(99);
                }

                @Override
                public void onCancel() {
                    // Cancelling the keyboard ends the flow through the same interrupt path as the
                    // scan view.
                    flowHandler.interrupt(CommonVO.obtainSuccessed());
                }

                @Override
                public void onDismiss() {
                }
            }.create();
        }

        // 操作完成
        flowHandler.openDev(CommonVO.obtainSuccessed());
    }

    @Override
    public void signTpk(String trackKey, String trackCheck, String pinKey, String pinCheck, String macKey, String macCheck) {

    }

    @Override
    public boolean isConnected() {
        // Requires the controller built in openDev. Before openDev, or after release has set it to
        // null, there is nothing to query.
        return controller.isDevicePresent();
    }

    @Override
    public void cancel() {
        // Cancelling only shows the scan view again so that another device can be picked. Nothing
        // is stopped on the controller.
        if(scanViewHolder != null) {
            scanViewHolder.show();
        }
    }

    @Override
    public void disconnectDev() {
        controller.disconnect();
    }

    @Override
    public void readKsn() {
        try {
            // As in searchCard, the flag is cleared again right after getDeviceInfo returns. The
            // result arrives later in onReturnDeviceInfo.
            if (isReadingDeviceInfo == false) {
                isReadingDeviceInfo = true;
                uiHandler.showText("读取中，请稍候...");
                controller.getDeviceInfo();
                isReadingDeviceInfo = false;
            }
        } catch (Exception e) {
            isReadingDeviceInfo = false;
            e.printStackTrace();
            flowHandler.getKsn(GetKsnVO.obtainFailed("获取序列号异常,请重新打开页面再试"));
        } finally {
            isReadingDeviceInfo = false;
        }
    }

    @Override
    public void searchCard() {
        // searchCard is only valid in the three swiper flows that read a card. It clears any earlier
        // card and starts card detection with checkCardParams.
        if(flowType != FlowEnum.EnumFlowType.SwiperGetCardNo &&
           flowType != FlowEnum.EnumFlowType.SwiperBalance &&
           flowType != FlowEnum.EnumFlowType.SwiperPay) {
            flowHandler.searchCard(BankCardInfoVO.obtainFailed("内部逻辑错误,请重新打开页面再试"));
            return;
        }

        // Clearing the previous card keeps a stale card from being reported or encrypted if
        // detection fails or restarts.
        bankCardInfo = null;


        try {
            if (isCheckingCard == false) {
                isCheckingCard = true;
                // The outcome arrives in onReturnCheckCardResult, which may call searchCard again.
                controller.checkCard(checkCardParams);
                isCheckingCard = false;
            }
        } catch (Exception e) {
            isCheckingCard = false;

            e.printStackTrace();
            flowHandler.searchCard(BankCardInfoVO.obtainFailed("读卡异常,请重新打开页面再试"));
        } finally {
            isCheckingCard = false;
        }
    }

    @Override
    public void showPinDialog() {
        // Calls the listener directly, as if the device had asked for PIN entry on the phone, so
        // the same dialog path is used.
        listener.onRequestPinEntry(WisePadController.PinEntrySource.PHONE);
    }

    @Override
    public void enterPin(int type) {
        // 99 is the value the PIN dialog passes. Any other type is ignored.
        if(type == 99) {
            // Exactly six characters are required. For example, a five-character entry shows a
            // tip, clears the dialog and waits for new input.
            if ("".equals(pinDialog.getPassword()) || pinDialog.getPassword().length() != 6) {
                // 密码不合法
                uiHandler.showTip("请正确输入密码");
                pinDialog.clearPassword();
                return;
            }
            uiHandler.showText("正在处理,请稍候...");
            // The dialog is closed before the PIN is used. On the error branches it is not shown
            // again.
            pinDialog.dismiss();
            // resultCode is set in onReturnCheckCardResult. With 1 (chip) the plain PIN goes to
            // the device. With 0 (stripe) a PIN block is built from the masked PAN, the PIN and
            // the first 16 characters of encWorkingKey.
            if(resultCode == 1) { // 发送IC卡密码
                controller.sendPinEntryResult(pinDialog.getPassword());
            }else if(resultCode == 0) { // 发送磁条卡密码
                // 加密密码
                bankCardInfo.setEncPin(PinBlockEncryptor.encryptPin(bankCardInfo.getMaskedPAN(), pinDialog.getPassword(), bankCardInfo.getEncWorkingKey().substring(0, 16)));
                bankCardInfo.setEncWorkingKey(bankCardInfo.getEncWorkingKey());

                // The password is cleared only after the PIN block has been built from it.
                pinDialog.clearPassword();
                // The stripe card now carries the encrypted PIN and goes back to the flow.
                flowHandler.enterPin(bankCardInfo);
            }else {
                Log.w(TAG, "invaild logic");
                pinDialog.clearPassword();
                // Reached when no card type was recorded as chip or stripe.
                flowHandler.enterPin(BankCardInfoVO.obtainFailed("错误的银行卡类型"));
            }
        }
    }


    @Override
    public void release() {
        
        // stopped is set first so an openDev loop that is still waiting for Bluetooth exits
        // without going on. Setting controller to null turns the listener callbacks that guard on
        // controller into no-ops.
        this.stopped = true;

        // The dialog is dismissed before the reference is dropped so it does not stay on screen
        // after release.
        if (pinDialog != null) {
            pinDialog.dismiss();
            pinDialog = null;
        }

        if(controller != null) {
            // Card detection and scanning are stopped before the controller is dropped. After that
            // the callbacks that check controller are skipped.
            controller.cancelCheckCard();
            controller.stopScan();
            controller = null;
        }
        // destory is empty in the scan controller built by openDev. Nulling the field detaches it.
        if(scanController != null) {
            scanController.destory();
            scanController = null;
        }
    }

    /**
     * Receives every device event. Most events are only logged or ignored, and the card, PIN,
     * amount, time, scan and connection events carry the flow forward.
     */
    class WisePadControllerListener implements WisePadController.WisePadControllerListener {
        @Override
        public void onAudioDeviceNotFound() {
            Log.d(TAG, "onAudioDeviceNotFound");
        }
        @Override
        public void onBatteryLow(WisePadController.BatteryStatus batteryStatus) {
            Log.d(TAG, "onBatteryLow,batteryStatus:" + batteryStatus.name());
            // Only LOW and CRITICALLY_LOW show a tip. Any other status is only logged.
            if(batteryStatus == WisePadController.BatteryStatus.LOW) {
                uiHandler.showTip("电量不足,请充电");
            }else if(batteryStatus == WisePadController.BatteryStatus.CRITICALLY_LOW){
                uiHandler.showTip("电量严重不足,无法使用,请充电");
            }
        }
        @Override
        public void onDevicePlugged() {
            Log.d(TAG, "onDevicePlugged");
        }
        @Override
        public void onDeviceUnplugged() {
            Log.d(TAG, "onDeviceUnplugged");
        }
        @Override
        public void onError(WisePadController.Error errorState, String errorMessage) {
            // Most errors only show a tip. The two Bluetooth start failures are the only ones that
            // reach flowHandler, as a failed connection.
            Log.d(TAG, "onError-errorState:" + errorState.name() + ",errorMessage:" + errorMessage);
            if(errorState == WisePadController.Error.CMD_NOT_AVAILABLE) {
                uiHandler.showTip("命令不可用");
            }else if(errorState == WisePadController.Error.TIMEOUT) {
                uiHandler.showTip("装置没有回覆");
            }else if(errorState == WisePadController.Error.DEVICE_RESET) {
                uiHandler.showTip("装置已重置");
            }else if(errorState == WisePadController.Error.UNKNOWN) {
                uiHandler.showTip("未知的错误");
            }else if(errorState == WisePadController.Error.DEVICE_BUSY) {
                // device busy: no tip shown
            }else if(errorState == WisePadController.Error.INPUT_OUT_OF_RANGE) {
                uiHandler.showTip("超出范围的输入");
            }else if(errorState == WisePadController.Error.INPUT_INVALID_FORMAT) {
                uiHandler.showTip("输入格式无效");
            }else if(errorState == WisePadController.Error.INPUT_ZERO_VALUES) {
                uiHandler.showTip("输入是零值");
            }else if(errorState == WisePadController.Error.INPUT_INVALID) {
                uiHandler.showTip("输入无效");
            }else if(errorState == WisePadController.Error.CASHBACK_NOT_SUPPORTED) {
                uiHandler.showTip("不支持提款");
            }else if(errorState == WisePadController.Error.CRC_ERROR) {
                uiHandler.showTip("CRC错误");
            }else if(errorState == WisePadController.Error.COMM_ERROR) {
                uiHandler.showTip("通讯错误");
            }else if(errorState == WisePadController.Error.FAIL_TO_START_BTV2 || errorState == WisePadController.Error.FAIL_TO_START_BTV4) {
                uiHandler.showTip("连接失败");
                if(scanViewHolder != null) {
                    scanViewHolder.connectFailed();
                }
                flowHandler.connectDev(CommonVO.obtainFailed());
            }
        }
        @Override
        public void onRequestCheckServerConnectivity() {
            Log.d(TAG, "onRequestCheckServerConnectivity");
        }
        @Override
        public void onRequestClearDisplay() {
            Log.d(TAG, "onRequestClearDisplay");
        }
        @Override
        public void onRequestDisplayText(WisePadController.DisplayText msg) {
            Log.d(TAG, "onRequestClearDisplay,msg:" + msg.name());
        }
        @Override
        public void onRequestFinalConfirm() {
            Log.d(TAG, "onRequestFinalConfirm");
            // The final confirmation is always answered with true, with no user prompt.
            if(controller != null) {
                controller.sendFinalConfirmResult(true);
            }
        }
        @Override
        public void onRequestOnlineProcess(String tlvData) {
            Log.d(TAG, "onRequestOnlineProcess");
            // Null TLV data, or a released controller, skips both the reply and the card report.
            if(controller != null && tlvData != null) {
                // A fixed result string is sent back to the device before the TLV data is parsed
                // here.
                controller.sendOnlineProcessResult("8A023030");

                Hashtable<String, String> decodeData = WisePadController.decodeTlv(tlvData);

                String encryptedKey;
                // A non-empty encWorkingKey is used when present. Otherwise
                // encTrack2EqRandomNumber serves as the key, the same choice the stripe path makes
                // with randomNumber.
                if(decodeData.containsKey("encWorkingKey") && !"".equals(decodeData.get("encWorkingKey"))) {
                    encryptedKey = decodeData.get("encWorkingKey");
                }
                else {
                    encryptedKey = decodeData.get("encTrack2EqRandomNumber");
                }

                // The chip card is built from the decoded TLV tags. Tag 5F34 gets a leading zero,
                // so "01" becomes "001", and a missing 5F34 becomes an empty string.
                bankCardInfo = BankCardInfoVO.obtainIc(ksn
                        , decodeData.get("maskedPAN")
                        , encryptedKey
                        , "0"
                        , decodeData.get("encTrack2Eq")
                        , decodeData.get("5F24")
                        , decodeData.get("5F34") == null ? "": "0" + decodeData.get("5F34")
                        , decodeData.get("encOnlineMessage")
                        ,"");
                // The track 2 length is the length of the encrypted string, so a 48-character
                // value gives "48". With no track 2 the length is "0".
                if(bankCardInfo.getEncTrack2() != null) {
                    bankCardInfo.setTrack2Length(String.valueOf(bankCardInfo.getEncTrack2().length()));
                }
                else {
                    bankCardInfo.setTrack2Length("0");
                }

                // Chip card data is reported through the searchCard callback, as the stripe card
                // is.
                flowHandler.searchCard(bankCardInfo);
            }
        }

        @Override
        public void onRequestSelectApplication(ArrayList<String> applicationLabelList) {
            Log.d(TAG, "onRequestSelectApplication");
        }

        @Override
        public void onRequestSetAmount() {
            Log.d(TAG, "onRequestSetAmount,amount:" + price);
            if(controller != null) {
                // The card-number and balance flows with no price, or with the text "null", use
                // amount "0.01" as an inquiry. Every other case, including payment, sends price as
                // a goods amount.
                if((flowType == FlowEnum.EnumFlowType.SwiperGetCardNo
                        || flowType == FlowEnum.EnumFlowType.SwiperBalance) // 查询余额设置0.01
                    && ("null".equals(price) || price == null)
                  ) {
                    controller.setAmount("0.01", "", "840", WisePadController.TransactionType.INQUIRY, new WisePadController.CurrencyCharacter[] { WisePadController.CurrencyCharacter.Y });
                }
                else {
                    controller.setAmount(price, "", "840", WisePadController.TransactionType.GOODS, new WisePadController.CurrencyCharacter[] { WisePadController.CurrencyCharacter.Y });
                }
            }
        }

        @Override
        public void onRequestTerminalTime() {
            Log.d(TAG, "onRequestTerminalTime");
            if(controller != null) {
                // The device's request for the time is answered with the phone's current time,
                // formatted by DateFormatter.
                controller.sendTerminalTime(DateFormatter.formatDateTime(new Date()));
            }
        }

        @Override
        public void onRequestVerifyID(String data) {
            Log.d(TAG, "onRequestVerifyID");
        }

        @Override
        public void onReturnCAPKDetail(CAPK capk) {

        }

        @Override
        public void onReturnCAPKList(List<CAPK> capkList) {

        }

        @Override
        public void onReturnCAPKLocation(String location) {

        }

        @Override
        public void onReturnCancelCheckCardResult(boolean isSuccess) {

        }

        @Override
        public void onReturnCheckCardResult(WisePadController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
            Log.d(TAG, "onReturnCheckCardResult-checkCardResult:" + checkCardResult.name());
            if(controller != null) {
                // NONE, NOT_ICC and BAD_SWIPE each call searchCard again, and searchCard re-issues
                // checkCard. The device therefore keeps waiting for a card until a chip card or a
                // stripe with a PAN is read.
                if(checkCardResult == WisePadController.CheckCardResult.NONE) {
                    searchCard();
                }
                else if(checkCardResult == WisePadController.CheckCardResult.ICC) {
                    uiHandler.showTip("感应到芯片卡");
                    uiHandler.showText("感应到芯片卡,正在处理中...");
                    // Later read by enterPin and onReturnPinEntryResult to pick the chip path.
                    resultCode = 1;
                    // The card-number flow only needs the PAN, which comes back in
                    // onReturnEmvCardNumber. The other flows start a full EMV transaction, and the
                    // chip card is then built in onRequestOnlineProcess.
                    if (flowType == FlowEnum.EnumFlowType.SwiperGetCardNo) {
                        controller.getEmvCardNumber();
                    } else {
                        controller.startEmv(checkCardParams);
                    }
                }
                else if(checkCardResult == WisePadController.CheckCardResult.NOT_ICC) {
                    searchCard();
                }
                else if(checkCardResult == WisePadController.CheckCardResult.BAD_SWIPE) {
                    uiHandler.showTip("刷卡不良好,请重刷");
                    uiHandler.showText("刷卡不良好,请重刷");
                    searchCard();
                }
                else if(checkCardResult == WisePadController.CheckCardResult.MCR) {
                    uiHandler.showTip("感应到磁条卡");
                    // Marks a stripe card for enterPin and onReturnPinEntryResult.
                    resultCode = 0;
                    if (flowType == FlowEnum.EnumFlowType.SwiperGetCardNo) {
                        // A swipe without a PAN is treated like a bad swipe, and card detection
                        // restarts without reporting.
                        if(decodeData.get("PAN") == null) {
                            searchCard();
                            return;
                        }

                        bankCardInfo = BankCardInfoVO.obtainCardNo(decodeData.get("PAN"), BankCardInfoVO.CardType.Mcr);
                    } else {

                        String encryptedKey;
                        // Same key choice as the chip path: encWorkingKey when present and
                        // non-empty, otherwise randomNumber.
                        if (decodeData.containsKey("encWorkingKey") && !"".equals(decodeData.get("encWorkingKey"))) {
                            encryptedKey = decodeData.get("encWorkingKey");
                        } else {
                            encryptedKey = decodeData.get("randomNumber");
                        }

                        bankCardInfo = BankCardInfoVO.obtainMcr(ksn,
                                decodeData.get("PAN"),
                                encryptedKey,
                                decodeData.get("track2Length"),
                                decodeData.get("encTrack2"),
                                decodeData.get("track3Length"),
                                decodeData.get("encTrack3"),
                                decodeData.get("expiryDate"),
                                "");
                        // Stripe cards in the balance and payment flows always ask for a PIN. The
                        // card-number branch never sets this.
                        bankCardInfo.setNeedInputPin(true);
                        // A working key supplied by the device means no preprocessing is needed.
                        // Without one, the random number stands in as the key, and the mode is
                        // chosen by whether ksn (kept by onReturnDeviceInfo) contains
                        // E0 or e0.
                        if(decodeData.containsKey("encWorkingKey") && !"".equals(decodeData.get("encWorkingKey"))) {
                            preprocessCardInfoType = DevApiEnum.TYPE_PREPROCESS_CARDINFO.NONE;
                        }
                        else {
                            if(ksn.indexOf("E0") != -1 || ksn.indexOf("e0") != -1) {
                                preprocessCardInfoType = DevApiEnum.TYPE_PREPROCESS_CARDINFO.BBPOS64;
                            }
                            else {
                                preprocessCardInfoType = DevApiEnum.TYPE_PREPROCESS_CARDINFO.BBPOS64MAC;
                            }
                        }
                    }
                    // Both stripe branches report through searchCard. The PIN follows later
                    // through enterPin.
                    flowHandler.searchCard(bankCardInfo);
                }
            }
        }

        @Override
        public void onReturnDeviceInfo(Hashtable<String, String> map) {
            Log.d(TAG, "onReturnDeviceInfo,map:" + map.keySet().size());
            if(controller != null) {
                try {
                    // The first 16 characters of pinKsn are kept in ksn and reused later. For
                    // example, a 20-character pinKsn keeps characters 0 to 15. A null
                    // pinKsn, or one shorter than 16, throws here and is reported through the
                    // catch as an invalid serial.
                    ksn = map.get("pinKsn").substring(0, 16);
                    Log.d(TAG, "ksn  = " + ksn);
                    // bbpos密钥不一样
                    if(map.get("pinKsn").indexOf("E0") == -1 && map.get("pinKsn").indexOf("e0") == -1) {
                        // A pinKsn without E0 or e0 is reported with all 16 kept characters. One
                        // with E0 is reported with only the first 14, while the ksn field still
                        // keeps 16 for the stripe key check.
                        flowHandler.getKsn(GetKsnVO.obtain(ksn));
                    }
                    else {
                        // E0类型密钥
                        flowHandler.getKsn(GetKsnVO.obtain(ksn.substring(0, 14)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A missing or short pinKsn lands here and reports an invalid serial to the
                    // flow.
                    flowHandler.getKsn(GetKsnVO.obtainFailed("无效设备串号"));
                }
            }
        }

        @Override
        public void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {

        }

        @Override
        public void onReturnEmvCardNumber(String cardNumber) {
            Log.d(TAG, "onReturnEmvCardNumber-cardNumber:" + cardNumber);
            // Only reached in the card-number flow, which asks for getEmvCardNumber. The number is
            // reported as an IC card.
            flowHandler.searchCard(BankCardInfoVO.obtainCardNo(cardNumber, BankCardInfoVO.CardType.Ic));
        }

        @Override
        public void onReturnEmvLoadLog(String[] logs) {

        }

        @Override
        public void onReturnEncryptPinResult(Hashtable<String, String> data) {

        }

        @Override
        public void onReturnPinEntryResult(WisePadController.PinEntryResult pinEntryResult, Hashtable<String, String> decodeData) {
            Log.d(TAG, "onReturnPinEntryResult,pinEntryResult:" + pinEntryResult.name());
            // ENTERED carries an encrypted PIN block only for stripe cards. For chip cards
            // (resultCode 1) nothing is reported here.
            if(pinEntryResult == WisePadController.PinEntryResult.ENTERED) {
                if(resultCode == 1) { // IC卡
                    return;
                }


                // epb is passed to the encryptor in place of the plain PIN. The ksn from the
                // device is only logged.
                String epb = decodeData.get("epb");
                String pinKsn = decodeData.get("ksn");

                Log.d(TAG, ">pinEntryResult:" + pinEntryResult.name() + ",ksn:" + pinKsn);

                bankCardInfo.setEncPin(PinBlockEncryptor.encryptPin(bankCardInfo.getMaskedPAN()
                        , epb
                        , bankCardInfo.getEncWorkingKey().substring(0, 16)));
                bankCardInfo.setEncWorkingKey(bankCardInfo.getEncWorkingKey());
                // The stripe card with its PIN block is reported through enterPin.
                flowHandler.enterPin(bankCardInfo);
            }
            else if(pinEntryResult == WisePadController.PinEntryResult.BYPASS
                    || pinEntryResult == WisePadController.PinEntryResult.CANCEL
                    || pinEntryResult == WisePadController.PinEntryResult.TIMEOUT
                    || pinEntryResult == WisePadController.PinEntryResult.KEY_ERROR
                    || pinEntryResult == WisePadController.PinEntryResult.NO_PIN) {
                Log.d(TAG, "onReturnPinEntryResult,pinEntryResult:" + pinEntryResult.name());
                // Every non-entered result, named or not, gives the same failure message.
                flowHandler.enterPin(BankCardInfoVO.obtainFailed("无效密码"));
            }
            else {
                flowHandler.enterPin(BankCardInfoVO.obtainFailed("无效密码"));
            }
        }

        @Override
        public void onReturnPowerOffIccResult(boolean isSuccess) {

        }

        @Override
        public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {

        }

        @Override
        public void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> settings) {

        }

        @Override
        public void onReturnReversalData(String tlv) {

        }

        @Override
        public void onReturnTransactionResult(WisePadController.TransactionResult transactionResult, Hashtable<String, String> decodeData) {

        }

        @Override
        public void onReturnUpdateCAPKResult(boolean isSuccess) {

        }

        @Override
        public void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, WisePadController.TerminalSettingStatus> statuses) {

        }

        @Override
        public void onScanStopped() {

        }

        @Override
        public void onWaitingForCard(WisePadController.CheckCardMode checkCardMode) {
            Log.d(TAG, "onWaitingForCardSwipe,checkCardMode:" + checkCardMode.name());
            // The same prompt is shown for every mode, because checkCardParams always asks for
            // swipe or insert.
            uiHandler.showText("请刷磁条卡或插入芯片卡...");
            uiHandler.showAnim(FlowEnum.EnumAnim.PlsSwiper);
        }

        @Override
        public void onReturnScanResults(List<BluetoothDevice> list) {
            Log.d(TAG, "onReturnScanResults,size:" + list.size());
            if (scanViewHolder != null) {
                // The connect animation only appears when at least one device was found. The list
                // is handed to the view even when it is empty.
                if (list != null && list.size() > 0) {
                    uiHandler.showAnim(FlowEnum.EnumAnim.PlsConnectDev);
                }
                scanViewHolder.setDevices(list);
                scanViewHolder.refresh();
            }
        }

        @Override
        public void onScanTimeout() {
            Log.d(TAG, "onScanTimeout");
            if (scanViewHolder != null) {
                // The view decides what to show when the scan times out.
                scanViewHolder.onScanTimeout();
            }
        }

        @Override
        public void onConnected(BluetoothDevice bluetoothDevice) {
            Log.d(TAG, "onConnected,name:" + bluetoothDevice.getName());
            if (scanViewHolder != null) {
                scanViewHolder.setConnectedDevice(bluetoothDevice);
            }
            uiHandler.showTip(bluetoothDevice.getName() + "连接成功");
            // Reports the successful connect. Failures reach flowHandler.connectDev through
            // onError.
            flowHandler.connectDev(CommonVO.obtainSuccessed());
        }

        @Override
        public void onDisconnected() {

        }

        @Override
        public void onReturnAmount(Hashtable<String, String> data) {

        }

        @Override
        public void onReturnAmountConfirmResult(boolean confirmed) {

        }

        @Override
        public void onPrintDataCancelled() {

        }

        @Override
        public void onPrintDataEnd() {

        }

        @Override
        public void onRequestPanConfirm() {

        }

        @Override
        public void onRequestPrintData(int index, boolean isReprint) {

        }

        @Override
        public void onReturnApduResult(boolean isSuccess, String apdu, int apduLength) {

        }

        @Override
        public void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apdu) {

        }

        @Override
        public void onReturnBatchData(String tlv) {

        }

        @Override
        public void onReturnDisableInputAmountResult(boolean isSuccess) {

        }

        @Override
        public void onReturnEnableInputAmountResult(boolean isSuccess) {

        }

        @Override
        public void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> data) {

        }

        @Override
        public void onReturnMagStripeCardNumber(WisePadController.CheckCardResult result, String cardNumber) {

        }

        @Override
        public void onReturnPanConfirmResult(boolean confirmed) {

        }

        @Override
        public void onReturnPhoneNumber(WisePadController.PhoneEntryResult result, String phoneNumber) {

        }

        @Override
        public void onReturnPrintResult(WisePadController.PrintResult result) {

        }

        @Override
        public void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> settings) {

        }

        @Override
        public void onReturnReadTerminalSettingResult(WisePadController.TerminalSettingStatus status, String value) {

        }

        @Override
        public void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, WisePadController.TerminalSettingStatus> statuses) {

        }

        @Override
        public void onReturnUpdateTerminalSettingResult(WisePadController.TerminalSettingStatus status) {

        }

        @Override
        public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> data) {

        }

        @Override
        public void onReturnViposExchangeApduResult(String apdu) {

        }

        @Override
        public void onRequestPinEntry(WisePadController.PinEntrySource pinEntrySource) {
            Log.d(TAG, "onRequestPinEntry,arg0:" + pinEntrySource.name());
            uiHandler.showTip("请输入密码");
            uiHandler.showText("请输入密码");
            // No dialog exists in the card-number flow, so only the tips are shown there.
            if(pinDialog != null) {
                pinDialog.clearPassword();
                pinDialog.show();
            }
        }

        @Override
        public void onReturnEmvCardBalance(boolean isSuccess, String balance) {
            Log.d(TAG, "onReturnEmvCardBalance,isSuccess:" + isSuccess);
        }

        @Override
        public void onReturnEmvReport(String report) {

        }

        @Override
        public void onReturnEmvReportList(Hashtable<String, String> reports) {

        }

        @Override
        public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data) {
            Log.d(TAG, "onReturnEncryptDataResult,arg0:" + isSuccess + ",arg1:" + data);
        }

        @Override
        public void onSessionError(WisePadController.SessionError error, String errorMessage) {

        }

        @Override
        public void onSessionInitialized() {

        }

        @Override
        public void onWaitingReprintOrPrintNext() {

        }

        @Override
        public void onReturnEmvTransactionLog(String[] transactionLogs) {
            // Only logged. The transaction log is not used further.
            Log.d(TAG, "onReturnEmvTransactionLog,transactionLogs:" + transactionLogs.length);
        }

    }
}
