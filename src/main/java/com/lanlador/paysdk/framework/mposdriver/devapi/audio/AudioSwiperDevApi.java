/*
 * Narrows DevApi so that printBill always fails: it logs an error and throws a RuntimeException,
 * and because it is final no subclass can restore it. All other device operations are redeclared
 * abstract, so a concrete subclass implements each of them, audioAdjust included.
 */
package com.lanlador.paysdk.framework.mposdriver.devapi.audio;

import android.util.Log;

import com.lanlador.paysdk.framework.mposdriver.devapi.DevApi;
import com.lanlador.paysdk.framework.mposdriver.vo.PrintBillVO;

public abstract class AudioSwiperDevApi extends DevApi{

    private final static String TAG = "AudioSwiperDevApi";

    /**
     * The exception is unchecked, so a flow that reaches printing on this driver fails at run
     * time.
     */
    @Override
    public final void printBill(PrintBillVO printBillVO) {
        Log.e(TAG, "this api not support -> printBill");
        throw new RuntimeException("this api not support -> printBill");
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

    @Override
    public abstract void showPinDialog();

    @Override
    public abstract void enterPin(int type);

    @Override
    public abstract void audioAdjust();
}
