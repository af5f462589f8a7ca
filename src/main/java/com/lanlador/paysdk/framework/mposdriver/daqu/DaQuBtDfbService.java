/*
 * Drives a Bluetooth card reader through scanning, connecting, reading the terminal serial,
 * signing in with working keys and reading a card, and reports each outcome to flowHandler.
 * openDev must run first, because it sets swiperController, attaches swiperListener and installs
 * the scan hook that scanViewHolder uses to scan and connect. Most requests only start work on the
 * reader; their results arrive later in swiperListener callbacks. Those callbacks share state with
 * the outer class: device (set by connect), ksn (set from device info and used at sign-in and in
 * card data), and bankCardInfo (cleared by searchCard, filled by the listener and read by
 * release).
 */
package com.lanlador.paysdk.framework.mposdriver.daqu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.util.Log;

import com.lanlador.paysdk.framework.mposdriver.devapi.DevApi;
import com.lanlador.paysdk.framework.mposdriver.devapi.DevApiEnum;
import com.lanlador.paysdk.framework.mposdriver.devapi.bluetooth.BtDfbDevApi;
import com.lanlador.paysdk.framework.mposdriver.devapi.bluetooth.controller.IBtDevScanController;
import com.lanlador.paysdk.framework.mposdriver.posflow.FlowEnum;
import com.lanlador.paysdk.framework.mposdriver.vo.BankCardInfoVO;
import com.lanlador.paysdk.framework.mposdriver.vo.CommonVO;
import com.lanlador.paysdk.framework.mposdriver.vo.GetKsnVO;
import com.trendit.common.LogUtils;
import com.trendit.kayou.DQBleDevice;
import com.trendit.kayou.DQSwiperController;
import com.trendit.kayou.DQSwiperControllerListener;
import com.trendit.kayou.DQTransType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Bluetooth driver for DQ readers built on DQSwiperController. Requests go out through
 * swiperController, and their results come back later through swiperListener, which forwards them
 * to flowHandler.
 */
public class DaQuBtDfbService extends BtDfbDevApi {
    private final static String LOG_TAG = "DaQuBtDfbService";
    /**
     * Used by scan() whenever setScanName was never called or was given null.
     */
    private final static String[] DEVICE_NAME_FILTERS = new String[]{"DQ"};
    /**
     * Null until openDev succeeds and null again after release; isConnected dereferences it
     * without a check, so it needs openDev to have run.
     */
    private DQSwiperController swiperController = null;
    /**
     * Set only by release(). It ends the Bluetooth-enable wait in openDev early.
     */
    private boolean stopped = false;
    /**
     * Custom name filters for scanning; null means scan() falls back to DEVICE_NAME_FILTERS.
     */
    private String[] filters;
    /**
     * The device most recently passed to connect(); the connect callbacks read its name, so they
     * depend on connect() having set it.
     */
    private BluetoothDevice device;
    /**
     * Re-entry guards for readKsn, signTpk and searchCard. Each is cleared in finally as soon as
     * the request has been sent, so a second call is only turned away while the first is still
     * inside its method, not until the reader answers.
     */
    private boolean deviceInfoBusy = false;
    private boolean signBusy = false;
    private boolean readBusy = false;

    /**
     * Sets the inherited signTpkType to SINGLE when the driver is built, before any other call can
     * read it.
     */
    public DaQuBtDfbService() {
        super();
        signTpkType = DevApiEnum.TYPE_SIGNTPK.SINGLE;
    }

    @Override
    public void setScanName(String[] deviceScanFilter) {
        this.filters = deviceScanFilter;
    }

    @Override
    public void openDev() {
        // getDefaultAdapter returns null when the phone has no Bluetooth hardware, which is
        // reported as a failed open.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            flowHandler.openDev(CommonVO.obtainFailed("\u672c\u673a\u6ca1\u6709\u627e\u5230\u84dd\u7259\u786c\u4ef6\u6216\u9a71\u52a8"));
            return;
        }

        // Tries to enable Bluetooth at most three times, sleeping one second after each try. If
        // the adapter reports enabled at the second check, the loop ends with cnt at 1. A
        // release() during the wait sets stopped and ends the loop early.
        int cnt = 0;
        while (!bluetoothAdapter.isEnabled() && cnt < 3 && !stopped) {
            uiHandler.showTip("\u6b63\u5728\u6253\u5f00\u84dd\u7259\u8bbe\u5907,\u8bf7\u7a0d\u5019...");
            Log.d(LOG_TAG, "wait enable bluetooth device," + cnt);
            bluetoothAdapter.enable();
            cnt++;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // When release() ended the wait, openDev returns without reporting any result to
        // flowHandler.
        if (stopped) {
            return;
        }

        // Still disabled after three tries, so the open fails and no controller is set up.
        if (!bluetoothAdapter.isEnabled()) {
            flowHandler.openDev(CommonVO.obtainFailed("\u6253\u5f00\u84dd\u7259\u8bbe\u5907\u5931\u8d25"));
            return;
        }

        // The controller is obtained with the application context rather than the activity.
        swiperController = DQSwiperController.getInstance(this.activity.getApplicationContext());
        LogUtils.setDebug(false);
        // The listener must be attached before any scan or connect, or their callbacks would not
        // reach swiperListener.
        swiperController.setDCSwiperControllerListener(swiperListener);

        // Stores the hook in the inherited scanController and gives it to scanViewHolder, which
        // calls scan() and connect() on it.
        scanViewHolder.setBtDevScanController(scanController = new IBtDevScanController() {
            @Override
            public void stopScan() {
                swiperController.stopScan();
            }

            @Override
            public void scan() {
                uiHandler.showText("\u6b63\u5728\u641c\u7d22\u84dd\u7259...");
                uiHandler.showAnim(FlowEnum.EnumAnim.PlsPlugOrOnDev);

                // Custom filters from setScanName replace the default ones rather than being added
                // to them.
                String[] filters = DEVICE_NAME_FILTERS;
                if (DaQuBtDfbService.this.filters != null) {
                    filters = DaQuBtDfbService.this.filters;
                }
                swiperController.startScan(filters, 120);
            }

            @Override
            public void connect(BluetoothDevice device) {
                try {
                    Log.d(LOG_TAG, "onBluetoothIng,\u8fde\u63a5\u4e2d");
                    uiHandler.showTip(device.getName() + "\u8fde\u63a5\u4e2d,\u8bf7\u7a0d\u5019...");
                    // Stored before connecting because onDeviceConnected and
                    // onDeviceConnectedFailed read this device's name.
                    DaQuBtDfbService.this.device = device;
                    // Any exception here is only logged; a failed connection otherwise reaches
                    // flowHandler only through onDeviceConnectedFailed.
                    swiperController.connectDevice(device.getAddress(), 10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void interrupt() {
                // The scan hook reports an interrupt as a successful result to the flow.
                flowHandler.interrupt(CommonVO.obtainSuccessed());
            }

            @Override
            public void destory() {
            }

            @Override
            public void init() {
            }
        });

        // init() is empty in this hook. Open is then reported as successful before any reader is
        // found, and the connection result arrives later through connectDev from the listener.
        scanController.init();
        flowHandler.openDev(CommonVO.obtainSuccessed());
    }

    @Override
    public boolean isConnected() {
        return swiperController.isConnected();
    }

    /**
     * Shows the scan view again so a reader can be picked; the request methods call this when no
     * reader is connected.
     */
    @Override
    public void cancel() {
        if (scanViewHolder != null) {
            scanViewHolder.show();
        }
    }

    @Override
    public void disconnectDev() {
        if (swiperController != null) {
            swiperController.disconnectDevice();
        }
    }

    /**
     * Asks the reader for battery state and device info. The serial comes back through
     * onReturnDeviceInfo, which reports getKsn. When no reader is connected, nothing is reported
     * to getKsn and the scan view is shown instead.
     */
    @Override
    public void readKsn() {
        try {
            if (deviceInfoBusy) {
                return;
            }

            deviceInfoBusy = true;
            if (isConnected()) {
                swiperController.getBatteryState();
                swiperController.getDeviceInfo();
                deviceInfoBusy = false;
            } else {
                cancel();
            }
        } catch (Exception e) {
            deviceInfoBusy = false;
            e.printStackTrace();
            flowHandler.getKsn(GetKsnVO.obtainFailed("\u83b7\u53d6\u5e8f\u5217\u53f7\u5f02\u5e38,\u8bf7\u91cd\u65b0\u6253\u5f00\u9875\u9762\u518d\u8bd5"));
        } finally {
            deviceInfoBusy = false;
        }
    }

    /**
     * Only the card-number, balance and pay flows may read a card; any other flow type fails at
     * once without touching the reader.
     */
    @Override
    public void searchCard() {
        if (flowType != FlowEnum.EnumFlowType.SwiperGetCardNo && flowType != FlowEnum.EnumFlowType.SwiperBalance && flowType != FlowEnum.EnumFlowType.SwiperPay) {
            flowHandler.searchCard(BankCardInfoVO.obtainFailed("\u5185\u90e8\u903b\u8f91\u9519\u8bef,\u8bf7\u91cd\u65b0\u6253\u5f00\u9875\u9762\u518d\u8bd5"));
        } else {
            // Cleared so that a card from an earlier read is not seen by release() or the listener
            // as part of this one.
            bankCardInfo = null;
            try {
                if (readBusy) {
                    return;
                }

                readBusy = true;
                if (isConnected()) {
                    // Card-number reads use QUERY_CARDNUM with amount "0", pay uses TRANS_AMOUNT
                    // with the inherited price, and balance uses QUERY_AMOUNT with "0". Card data
                    // then comes back through onReturnCardInfo.
                    if (flowType == FlowEnum.EnumFlowType.SwiperGetCardNo) {
                        uiHandler.showText("\u8bf7\u5237\u78c1\u6761\u5361\u6216\u63d2\u5165\u82af\u7247\u5361...");
                        uiHandler.showAnim(FlowEnum.EnumAnim.PlsSwiper);
                        swiperController.startSwiper(DQTransType.QUERY_CARDNUM, "0", 60);
                    } else if (flowType == FlowEnum.EnumFlowType.SwiperPay) {
                        uiHandler.showText("\u8bf7\u5237\u78c1\u6761\u5361\u6216\u63d2\u5165\u82af\u7247\u5361\u5e76\u8f93\u5165\u5bc6\u7801...");
                        uiHandler.showAnim(FlowEnum.EnumAnim.PlsSwiperPwd);
                        swiperController.startSwiper(DQTransType.TRANS_AMOUNT, price, 60);
                    } else if (flowType == FlowEnum.EnumFlowType.SwiperBalance) {
                        uiHandler.showText("\u8bf7\u5237\u78c1\u6761\u5361\u6216\u63d2\u5165\u82af\u7247\u5361\u5e76\u8f93\u5165\u5bc6\u7801...");
                        uiHandler.showAnim(FlowEnum.EnumAnim.PlsSwiperPwd);
                        swiperController.startSwiper(DQTransType.QUERY_AMOUNT, "0", 60);
                    }

                    readBusy = false;
                } else {
                    cancel();
                }
            } catch (Exception e) {
                readBusy = false;
                e.printStackTrace();
                flowHandler.searchCard(BankCardInfoVO.obtainFailed("\u8bfb\u5361\u5f02\u5e38,\u8bf7\u91cd\u65b0\u6253\u5f00\u9875\u9762\u518d\u8bd5"));
            } finally {
                readBusy = false;
            }
        }
    }

    /**
     * Loads the three working keys, each joined with its check value, in the pin, mac, track order
     * the controller call takes. The result arrives through onUpdateWorkingKey; with no reader
     * connected, nothing is reported and the scan view is shown.
     */
    @Override
    public void signTpk(String trackKey, String trackCheck, String pinKey, String pinCheck, String macKey, String macCheck) {
        try {
            if (signBusy) {
                return;
            }

            signBusy = true;
            if (isConnected()) {
                uiHandler.showText("\u8bbe\u5907\u7b7e\u5230\u4e2d,\u8bf7\u7a0d\u5019...");
                uiHandler.showTip("\u8bbe\u5907\u7b7e\u5230\u4e2d,\u8bf7\u7a0d\u5019...");
                uiHandler.showAnim(FlowEnum.EnumAnim.DevSigning);
                // each key goes with its check value
                swiperController.updateWorkingKey(pinKey + pinCheck, macKey + macCheck, trackKey + trackCheck);
                signBusy = false;
            } else {
                cancel();
            }
        } catch (Exception e) {
            signBusy = false;
            e.printStackTrace();
            flowHandler.signTpk(CommonVO.obtainFailed("\u8bbe\u5907\u7b7e\u5230\u5f02\u5e38,\u8bf7\u91cd\u65b0\u6253\u5f00\u9875\u9762\u518d\u8bd5"));
        } finally {
            signBusy = false;
        }
    }

    private DQSwiperControllerListener swiperListener = new DQSwiperControllerListener() {
        // Card data kept from onReturnCardInfo in the balance and pay flows until the PIN arrives;
        // onEncryptPin reads it without a null check, so it must have been set first.
        private Map<String, String> cardInfo;

        @Override
        public void onPinMac(String pinMacData) {
        }

        @Override
        public void onDeviceConnected() {
            Log.d(LOG_TAG, "onBluetoothConected,\u8fde\u63a5\u6210\u529f");
            if (scanViewHolder != null) {
                scanViewHolder.setConnectedDevice(DaQuBtDfbService.this.device);
            }

            uiHandler.showTip(DaQuBtDfbService.this.device.getName() + "\u8fde\u63a5\u6210\u529f");
            flowHandler.connectDev(CommonVO.obtainSuccessed());
        }

        @Override
        public void onDeviceConnectedFailed() {
            Log.d(LOG_TAG, "onBluetoothConectedFail,\u8fde\u63a5\u5931\u8d25");
            uiHandler.showTip(DaQuBtDfbService.this.device.getName() + "\u8fde\u63a5\u5931\u8d25");
            if (scanViewHolder != null) {
                scanViewHolder.connectFailed();
            }
            flowHandler.connectDev(CommonVO.obtainFailed());
        }

        @Override
        public void onDeviceDisconnected() {
            Log.d(LOG_TAG, "\u8fde\u63a5\u65ad\u5f00,onBluetoothDisconnected");
        }

        @Override
        public void onUpdateWorkingKey(boolean success) {
            if (success) {
                Log.d(LOG_TAG, "\u66f4\u65b0\u5de5\u4f5c\u5bc6\u94a5\u6210\u529f\uff01");
                // ksn holds the serial read in readKsn, so that call must come before
                // sign-in.
                DevApi.setSession(true, ksn);
                flowHandler.signTpk(CommonVO.obtainSuccessed());
            } else {
                Log.d(LOG_TAG, "\u66f4\u65b0\u5de5\u4f5c\u5bc6\u94a5\u5931\u8d25\uff01");
                flowHandler.signTpk(CommonVO.obtainFailed("\u66f4\u65b0\u5de5\u4f5c\u5bc6\u94a5\u5931\u8d25\uff01"));
            }
        }

        @Override
        public void onDeviceScanning() {
        }

        @Override
        public void onReturnCardInfo(Map<String, String> cardInfo) {
            if (flowType == FlowEnum.EnumFlowType.SwiperGetCardNo) {
                String cardNo = cardInfo.get("CARDNUMBER");
                if (cardInfo.get("ICCARDFLAG").endsWith("01")) {
                    bankCardInfo = BankCardInfoVO.obtainCardNo(cardNo, BankCardInfoVO.CardType.Ic);
                } else {
                    bankCardInfo = BankCardInfoVO.obtainCardNo(cardNo, BankCardInfoVO.CardType.Mcr);
                }
                flowHandler.searchCard(bankCardInfo);
            } else if (flowType == FlowEnum.EnumFlowType.SwiperBalance || flowType == FlowEnum.EnumFlowType.SwiperPay) {
                this.cardInfo = cardInfo;
                swiperController.getPinBlock(60);
            }
        }

        @Override
        public void onReturnDeviceInfo(Map<String, String> deviceInfo) {
            if (swiperController != null) {
                // The terminal serial number is the ksn.
                ksn = deviceInfo.get("TERMINALSN");
                // A missing TERMINALSN entry fails the serial read, and ksn stays null.
                if (ksn != null) {
                    Log.d(LOG_TAG, "ksn  = " + ksn);
                    flowHandler.getKsn(GetKsnVO.obtain(ksn));
                } else {
                    flowHandler.getKsn(GetKsnVO.obtainFailed("\u83b7\u53d6\u5e8f\u5217\u53f7\u5931\u8d25,\u8bf7\u91cd\u65b0\u6253\u5f00\u9875\u9762\u518d\u8bd5"));
                }
            }
        }

        @Override
        public void onDetectedCard() {
        }

        @Override
        public void onTimeout() {
            flowHandler.interrupt(CommonVO.obtainFailed("\u8d85\u65f6"));
        }

        @Override
        public void onWaitingForCardSwipe() {
        }

        @Override
        public void onError(int errorCode) {
            Log.d(LOG_TAG, "onError-errorCode:" + errorCode);
            String errorMsg;
            if (errorCode == 102) {
                errorMsg = "\u8bbe\u7f6e\u4f20\u8f93\u5bc6\u94a5\u5931\u8d25";
            } else if (errorCode == 104) {
                errorMsg = "\u8bbe\u7f6e\u4e3b\u5bc6\u94a5\u5931\u8d25";
            } else if (errorCode == 105) {
                errorMsg = "PBOC\u4ea4\u6613\u7ec8\u6b62";
            } else if (errorCode == 106) {
                errorMsg = "PBOC\u7b2c\u4e8c\u6b21GAC\u8bf7\u6c42\u6210\u529f,\u4f46\u662f\u5361\u62d2\u7edd";
            } else if (errorCode == 107) {
                errorMsg = "PBOC\u4ea4\u6613\u62d2\u7edd";
            } else if (errorCode == 2000) {
                errorMsg = "\u4ea4\u6613\u53d6\u6d88";
            } else if (errorCode == 2004) {
                errorMsg = "\u5bc6\u7801\u8f93\u5165\u4e3a\u7a7a";
            } else if (errorCode == 1008) {
                errorMsg = "\u8bfb\u5361\u5931\u8d25";
            } else {
                errorMsg = "\u9519\u8bef\u7801\uff1a" + errorCode;
            }
            flowHandler.interrupt(CommonVO.obtainFailed(errorMsg));
        }

        @Override
        public void onNeedInsertICCard() {
            flowHandler.interrupt(CommonVO.obtainFailed("\u82af\u7247\u5361\u9700\u63d2\u5361\u4ea4\u6613"));
        }

        @Override
        public void onEncryptionData(String s, String s1, String s2, String s3, String s4) {
        }

        @Override
        public void onEncryptPin(String pin) {
            String cardNo = cardInfo.get("CARDNUMBER");
            String track2 = cardInfo.get("TRACK2");
            String track2Length = cardInfo.get("TRACK2LENGTH");
            String track3 = cardInfo.get("TRACK3");
            String track3Length = cardInfo.get("TRACK3LENGTH");
            String expired = cardInfo.get("EXPIRED");
            String needPin = cardInfo.get("NEEDPIN");
            String random = cardInfo.get("RANDOM");
            String icFlag = cardInfo.get("ICCARDFLAG");
            String cardtype = cardInfo.get("CARDTYPE");

            // Same IC test as in onReturnCardInfo. A missing CRDSQN becomes an empty string, and
            // track 3 is always cleared for IC cards.
            if (icFlag.endsWith("01")) {
                String icData = cardInfo.get("ICDATA");
                String icDataMingLength = cardInfo.get("ICDATAMINGLENGTH");
                String crdSqn = cardInfo.get("CRDSQN");
                bankCardInfo = BankCardInfoVO.obtainIc(ksn, cardNo, "", "0", track2, expired, crdSqn == null ? "" : crdSqn, icData, pin);
                // The track 2 length is the character count of the encTrack2 value the VO holds,
                // so a 48-character value gives "48"; without one the length is "0".
                if (bankCardInfo.getEncTrack2() != null) {
                    bankCardInfo.setTrack2Length(String.valueOf(bankCardInfo.getEncTrack2().length()));

                } else {
                    bankCardInfo.setTrack2Length("0");
                }

                bankCardInfo.setEncTrack3("");
                bankCardInfo.setTrack3Length("0");
            } else {
                // For stripe cards both track lengths are taken from the VO's encrypted tracks in
                // the same way, and each becomes "0" when its value is null.
                bankCardInfo = BankCardInfoVO.obtainMcr(ksn, cardNo, "", "0", track2, "0", track3, expired, pin);
                if (bankCardInfo.getEncTrack2() != null) {
                    bankCardInfo.setTrack2Length(String.valueOf(bankCardInfo.getEncTrack2().length()));
                } else {
                    bankCardInfo.setTrack2Length("0");
                }

                if (bankCardInfo.getEncTrack3() != null) {
                    bankCardInfo.setTrack3Length(String.valueOf(bankCardInfo.getEncTrack3().length()));
                } else {
                    bankCardInfo.setTrack3Length("0");
                }
            }

            flowHandler.searchCard(bankCardInfo);
        }

        @Override
        public void onBatteryElectricity(String batteryLevel) {
            // batteryLevel must be a decimal integer, or this throws. For example, "9" shows the
            // low-battery tip and "10" does not.
            int leftPower = Integer.valueOf(batteryLevel);
            if (leftPower < 10) {
                uiHandler.showTip("\u7535\u91cf\u6781\u4f4e,\u8bf7\u5145\u7535");
            }
        }

        @Override
        public void onSetPinpadID(boolean b) {
        }

        @Override
        public void onSetBleName(boolean b) {
        }

        @Override
        public void onSetSN(boolean b) {
        }

        @Override
        public void onPressCancelKey() {
            flowHandler.interrupt(CommonVO.obtainFailed("\u53d6\u6d88"));
        }

        @Override
        public void onDeviceListRefresh(List<DQBleDevice> bleDevices) {
            Log.d(LOG_TAG, "onReturnScanResults,size:" + bleDevices.size());
            if (scanViewHolder != null) {
                List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
                for (DQBleDevice bleDevice : bleDevices) {
                    BluetoothDevice bd = bleDevice.getBluetoothDevice();
                    devices.add(bd);
                    Log.d(LOG_TAG, "\u6dfb\u52a0\u8bbe\u5907 : " + bd.getName() + "," + bd.getAddress());
                }

                if (scanViewHolder != null) {
                    // The connect animation is shown only when at least one reader was found, but
                    // the list, even an empty one, is still passed to setDevices and refreshed.
                    if (devices != null && devices.size() > 0) {
                        uiHandler.showAnim(FlowEnum.EnumAnim.PlsConnectDev);
                    }

                    scanViewHolder.setDevices(devices);
                    scanViewHolder.refresh();
                }
            }
        }

        @Override
        public void onOTAProgress(double v) {
        }
    };

    @Override
    public void release() {
        // Stops the enable wait in openDev if it is still running.
        stopped = true;

        if (swiperController != null) {
            // Decides whether a card read already finished; only an unfinished one is cancelled on
            // the reader. Identify and print flows never cancel. A card-number flow with a masked
            // PAN, or any flow whose card has an encrypted PIN, counts as finished. For example,
            // SwiperPay with bankCardInfo still null cancels the swipe.
            boolean isReadEvent = flowType == FlowEnum.EnumFlowType.IdentifyDev || flowType == FlowEnum.EnumFlowType.PrintBill;
            if (!isReadEvent && bankCardInfo != null) {
                if (flowType == FlowEnum.EnumFlowType.SwiperGetCardNo && !TextUtils.isEmpty(bankCardInfo.getMaskedPAN())) {
                    isReadEvent = true;
                }

                if (!TextUtils.isEmpty(bankCardInfo.getEncPin())) {
                    isReadEvent = true;
                }
            }

            if (!isReadEvent) {
                swiperController.cancelSwiper();
            }

            // Scanning is stopped in every case, and the controller is then dropped, so openDev
            // must run again before any further request.
            swiperController.stopScan();
            swiperController = null;
        }

        if (scanController != null) {
            // destory() is empty in the hook set by openDev; this only drops the reference.
            scanController.destory();
            scanController = null;
        }
    }
}
