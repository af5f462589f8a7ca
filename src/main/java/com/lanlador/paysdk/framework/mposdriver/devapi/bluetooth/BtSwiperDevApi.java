/*
 * Narrows the Bluetooth base by making only printBill and audioAdjust final methods that log an
 * error and throw a RuntimeException. The PIN dialog, enterPin and the rest of the device
 * operations stay abstract.
 */
package com.lanlador.paysdk.framework.mposdriver.devapi.bluetooth;

import android.util.Log;

import com.lanlador.paysdk.framework.mposdriver.vo.PrintBillVO;

  public abstract class BtSwiperDevApi extends BtDevApi{

	private final static String TAG = "BtSwiperDevApi";
	  
	@Override
	public abstract void openDev();

	@Override
	public abstract void readKsn();

	@Override
	public abstract void disconnectDev();

	@Override
	public abstract void searchCard();

	@Override
	public abstract void showPinDialog();

	@Override
	public abstract void release();

	@Override
    public abstract void signTpk(String trackKey, String trackCheck, String pinKey, String pinCheck, String macKey, String macCheck);
    
    /**
     * PIN entry stays open to subclasses here, whereas BtDfbDevApi and BtSkbDevApi make it throw.
     */
    @Override
	public abstract void enterPin(int type);
    
    @Override
    public abstract boolean isConnected();
    
    @Override
    public abstract void cancel();
    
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
	
}
