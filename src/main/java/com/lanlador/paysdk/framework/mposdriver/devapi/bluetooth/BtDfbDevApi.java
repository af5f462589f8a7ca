/*
 * Narrows the Bluetooth base by making showPinDialog, enterPin, printBill and audioAdjust final
 * methods that each log an error and throw a RuntimeException. Opening, key download, the
 * connection check, cancel, KSN reading, disconnect, card search, release and setScanName stay
 * abstract for a concrete subclass.
 */
package com.lanlador.paysdk.framework.mposdriver.devapi.bluetooth;

import android.util.Log;

import com.lanlador.paysdk.framework.mposdriver.vo.PrintBillVO;

public abstract class BtDfbDevApi extends BtDevApi{

    private final static String TAG = "BtDfbDevApi";
    
    /**
     * Both PIN methods throw unconditionally, so a flow driving this driver must not call the PIN
     * dialog or enterPin step.
     */
    @Override
    public final void showPinDialog() {
    	Log.e(TAG, "this api not support -> showPinDialog");
        throw new RuntimeException("this api not support -> showPinDialog");
    }

    @Override
    public final void enterPin(int type) {
    	Log.e(TAG, "this api not support -> enterPin");
        throw new RuntimeException("this api not support -> enterPin");
    }

    @Override
    public final void printBill(PrintBillVO printBillVO) {
    	Log.e(TAG, "this api not support -> printBill");
        throw new RuntimeException("this api not support -> printBill");
    }

    @Override
    public final void audioAdjust() {
    	Log.e(TAG, "this api not support -> audioAdjust");
        throw new RuntimeException("this api not support -> audioAdjust");
    }

    @Override
    public abstract void openDev();

    @Override
    public abstract void signTpk(String trackKey, String trackCheck, String pinKey, String pinCheck, String macKey, String macCheck);

    @Override
    public abstract boolean isConnected();

    @Override
    public abstract void cancel();

    @Override
    public abstract void readKsn();

    @Override
    public abstract void disconnectDev();

    @Override
    public abstract void searchCard();

    @Override
    public abstract void release();

}
