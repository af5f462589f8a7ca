/*
 * Narrows the Bluetooth base by making showPinDialog, enterPin and audioAdjust final methods that
 * log an error and throw a RuntimeException. Every other device operation, printing included,
 * stays abstract.
 */
package com.lanlador.paysdk.framework.mposdriver.devapi.bluetooth;

import android.util.Log;

import com.lanlador.paysdk.framework.mposdriver.vo.PrintBillVO;

public abstract class BtSkbDevApi extends BtDevApi {

	private final static String TAG = "BtSkbDevApi";
	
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
	
	/**
	 * Unlike the audio, BtDfbDevApi and BtSwiperDevApi bases, this base leaves printing abstract,
	 * so a concrete subclass must implement it.
	 */
	@Override
	public abstract void printBill(PrintBillVO printBillVO);

	@Override
	public abstract void release();
}
