/* Stand-in of the Trendit/DaQu (kayou) SDK's listener for this project: the callbacks the driver implements. */
package com.trendit.kayou;

import java.util.List;
import java.util.Map;

public interface DQSwiperControllerListener {
	void onPinMac(String pinMacData);

	void onDeviceConnected();

	void onDeviceConnectedFailed();

	void onDeviceDisconnected();

	void onUpdateWorkingKey(boolean success);

	void onDeviceScanning();

	void onReturnCardInfo(Map<String, String> cardInfo);

	void onReturnDeviceInfo(Map<String, String> deviceInfo);

	void onDetectedCard();

	void onTimeout();

	void onWaitingForCardSwipe();

	void onError(int errorCode);

	void onNeedInsertICCard();

	void onEncryptionData(String s, String s1, String s2, String s3, String s4);

	void onEncryptPin(String pin);

	void onBatteryElectricity(String s);

	void onSetPinpadID(boolean b);

	void onSetBleName(boolean b);

	void onSetSN(boolean b);

	void onPressCancelKey();

	void onDeviceListRefresh(List<DQBleDevice> lists);

	void onOTAProgress(double v);
}
