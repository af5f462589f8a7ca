package com.lanlador.paysdk.framework.mposdriver.devapi.bluetooth;

import android.util.Log;

import com.lanlador.paysdk.framework.mposdriver.vo.PrintBillVO;

/**
 * PIN dialog, PIN entry, printing and audio adjustment are final here and always throw
 * RuntimeException. Callers must not invoke them on this family.
 */
public abstract class BtDfbDevApi extends BtDevApi{

    private final static String TAG4 = "BtDfbDevApi";
    
    /**
     * Final, so no subclass of this family can offer a PIN dialog.
     */
    @Override
    public final void showPinDialog() {
    	Log.e(TAG4, "this api not support -> showPinDialog");
        throw new RuntimeException("this api not support -> showPinDialog");
    }

    @Override
    public final void enterPin(int amount) {
    	Log.e(TAG4, "this api not support -> enterPin");
        throw new RuntimeException("this api not support -> enterPin");
    }

    @Override
    public final void printBill(PrintBillVO printBillVO) {
    	Log.e(TAG4, "this api not support -> printBill");
        throw new RuntimeException("this api not support -> printBill");
    }

    @Override
    public final void audioAdjust() {
    	Log.e(TAG4, "this api not support -> audioAdjust");
        throw new RuntimeException("this api not support -> audioAdjust");
    }

    @Override
    public abstract void connect2();

    @Override
    public abstract void startTransaction(String money, String orderCode, String keyIndex, String pin, String atm, String processCode);

    @Override
    public abstract boolean isConnected();

    @Override
    public abstract void cancel();

    @Override
    public abstract void startRead();

    @Override
    public abstract void disconnectDev();

    @Override
    public abstract void stopRead();

    @Override
    public abstract void release();

}
