/*
 * Stand-in of the BBPOS WisePad SDK's WisePadController for this project: a WisePad reader played
 * from devicesim.PresentedReader. It finds the presented readers by name, connects, reports the PIN
 * KSN (the reader's serial), checks the presented card: a stripe card gives its PAN with the tracks
 * encrypted under a fresh session key (encWorkingKey); a chip card runs EMV (amount, terminal time,
 * PIN typed on the phone, online request whose data carries the PIN block encrypted under the
 * session key). Callbacks arrive on the main looper.
 */
package com.bbpos.wisepad;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import devicesim.PresentedReader;

public class WisePadController {

	public enum BatteryStatus {LOW, CRITICALLY_LOW}

	public enum CheckCardMode {SWIPE, INSERT, SWIPE_OR_INSERT}

	public enum CheckCardResult {NONE, ICC, NOT_ICC, BAD_SWIPE, MCR}

	public enum CurrencyCharacter {Y}

	public enum DisplayText {PLEASE_WAIT}

	public enum EmvOption {START}

	public enum Error {CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_RESET, UNKNOWN, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT, INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR, FAIL_TO_START_BTV2, FAIL_TO_START_BTV4}

	public enum PhoneEntryResult {ENTERED}

	public enum PinEntryResult {ENTERED, BYPASS, CANCEL, TIMEOUT, KEY_ERROR, NO_PIN}

	public enum PinEntrySource {PHONE, KEYPAD}

	public enum PrintResult {SUCCESS}

	public enum SessionError {FAIL}

	public enum TerminalSettingStatus {SUCCESS}

	public enum TransactionResult {APPROVED, DECLINED}

	public enum TransactionType {GOODS, INQUIRY}

	public interface WisePadControllerListener {
		void onAudioDeviceNotFound();
		void onBatteryLow(BatteryStatus batteryStatus);
		void onDevicePlugged();
		void onDeviceUnplugged();
		void onError(Error errorState, String errorMessage);
		void onRequestCheckServerConnectivity();
		void onRequestClearDisplay();
		void onRequestDisplayText(DisplayText msg);
		void onRequestFinalConfirm();
		void onRequestOnlineProcess(String tlvData);
		void onRequestSelectApplication(ArrayList<String> applicationLabelList);
		void onRequestSetAmount();
		void onRequestTerminalTime();
		void onRequestVerifyID(String data);
		void onReturnCAPKDetail(CAPK capk);
		void onReturnCAPKList(List<CAPK> capkList);
		void onReturnCAPKLocation(String location);
		void onReturnCancelCheckCardResult(boolean isSuccess);
		void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData);
		void onReturnDeviceInfo(Hashtable<String, String> map);
		void onReturnEmvCardDataResult(boolean isSuccess, String tlv);
		void onReturnEmvCardNumber(String cardNumber);
		void onReturnEmvLoadLog(String[] logs);
		void onReturnEncryptPinResult(Hashtable<String, String> data);
		void onReturnPinEntryResult(PinEntryResult r, Hashtable<String, String> decodeData);
		void onReturnPowerOffIccResult(boolean isSuccess);
		void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);
		void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> settings);
		void onReturnReversalData(String tlv);
		void onReturnTransactionResult(TransactionResult transactionResult, Hashtable<String, String> decodeData);
		void onReturnUpdateCAPKResult(boolean isSuccess);
		void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> statuses);
		void onScanStopped();
		void onWaitingForCard(CheckCardMode checkCardMode);
		void onReturnScanResults(List<BluetoothDevice> list);
		void onScanTimeout();
		void onConnected(BluetoothDevice bluetoothDevice);
		void onDisconnected();
		void onReturnAmount(Hashtable<String, String> data);
		void onReturnAmountConfirmResult(boolean confirmed);
		void onPrintDataCancelled();
		void onPrintDataEnd();
		void onRequestPanConfirm();
		void onRequestPrintData(int index, boolean isReprint);
		void onReturnApduResult(boolean isSuccess, String apdu, int apduLength);
		void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apdu);
		void onReturnBatchData(String tlv);
		void onReturnDisableInputAmountResult(boolean isSuccess);
		void onReturnEnableInputAmountResult(boolean isSuccess);
		void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> data);
		void onReturnMagStripeCardNumber(CheckCardResult result, String cardNumber);
		void onReturnPanConfirmResult(boolean confirmed);
		void onReturnPhoneNumber(PhoneEntryResult result, String phoneNumber);
		void onReturnPrintResult(PrintResult result);
		void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> settings);
		void onReturnReadTerminalSettingResult(TerminalSettingStatus status, String value);
		void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> statuses);
		void onReturnUpdateTerminalSettingResult(TerminalSettingStatus status);
		void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> data);
		void onReturnViposExchangeApduResult(String apdu);
		void onRequestPinEntry(PinEntrySource pinEntrySource);
		void onReturnEmvCardBalance(boolean isSuccess, String balance);
		void onReturnEmvReport(String report);
		void onReturnEmvReportList(Hashtable<String, String> reports);
		void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data);
		void onSessionError(SessionError error, String errorMessage);
		void onSessionInitialized();
		void onWaitingReprintOrPrintNext();
		void onReturnEmvTransactionLog(String[] transactionLogs);
	}

	private static WisePadController instance;
	private WisePadControllerListener listener;
	private Runnable scanTimeout;
	private String amount, sessionKey;

	public static synchronized WisePadController getInstance(Context context, WisePadControllerListener listener) {
		if (instance == null) {
			instance = new WisePadController();
		}
		instance.listener = listener;
		return instance;
	}

	/** Parses the online-request data this reader sends (tag=value pairs joined by ';'). */
	public static Hashtable<String, String> decodeTlv(String tlv) {
		Hashtable<String, String> map = new Hashtable<String, String>();
		for (String pair : tlv.split(";")) {
			int i = pair.indexOf('=');
			if (i > 0 && i < pair.length() - 1) {
				map.put(pair.substring(0, i), pair.substring(i + 1));
			}
		}
		return map;
	}

	private void post(Runnable r) {
		PresentedReader.post(r);
	}

	public void startScan(final String[] names, int timeoutSeconds) {
		post(new Runnable() {
			public void run() {
				List<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
				for (PresentedReader.Reader r : PresentedReader.find(names)) {
					list.add(PresentedReader.device(r));
				}
				listener.onReturnScanResults(list);
			}
		});
		scanTimeout = new Runnable() {
			public void run() {
				scanTimeout = null;
				listener.onScanTimeout();
			}
		};
		PresentedReader.postDelayed(scanTimeout, timeoutSeconds * 1000L);
	}

	public void stopScan() {
		if (scanTimeout != null) {
			PresentedReader.cancel(scanTimeout);
			scanTimeout = null;
			listener.onScanStopped();
		}
	}

	public void connect(final BluetoothDevice device) {
		post(new Runnable() {
			public void run() {
				if (PresentedReader.connect(WisePadController.this, device.getAddress()) != null) {
					listener.onConnected(device);
				} else {
					listener.onError(Error.FAIL_TO_START_BTV2, "connect failed");
				}
			}
		});
	}

	public void disconnect() {
		PresentedReader.disconnect(this);
		listener.onDisconnected();
	}

	public boolean isDevicePresent() {
		return PresentedReader.connected(this) != null;
	}

	public void getDeviceInfo() {
		final PresentedReader.Reader r = PresentedReader.connected(this);
		post(new Runnable() {
			public void run() {
				Hashtable<String, String> info = new Hashtable<String, String>();
				info.put("pinKsn", r.serial);
				info.put("batteryLevel", String.valueOf(r.battery));
				listener.onReturnDeviceInfo(info);
			}
		});
	}

	public void checkCard(final Hashtable<String, Object> params) {
		post(new Runnable() {
			public void run() {
				listener.onWaitingForCard((CheckCardMode) params.get("checkCardMode"));
				if (!PresentedReader.hasCard()) {
					return;
				}
				if (PresentedReader.icData != null) {
					listener.onReturnCheckCardResult(CheckCardResult.ICC, null);
					return;
				}
				sessionKey = PresentedReader.randomHex(16);
				String t2 = PresentedReader.track2, t3 = PresentedReader.track3;
				Hashtable<String, String> data = new Hashtable<String, String>();
				data.put("PAN", PresentedReader.cardNo);
				data.put("encWorkingKey", sessionKey);
				data.put("randomNumber", PresentedReader.randomHex(8));
				data.put("encTrack2", PresentedReader.encryptTrack(t2, sessionKey));
				data.put("track2Length", String.valueOf(t2.length()));
				data.put("encTrack3", t3 == null ? "" : PresentedReader.encryptTrack(t3, sessionKey));
				data.put("track3Length", String.valueOf(t3 == null ? 0 : t3.length()));
				data.put("expiryDate", PresentedReader.expiry);
				listener.onReturnCheckCardResult(CheckCardResult.MCR, data);
			}
		});
	}

	/**
	 * The real controller cancels the read on the reader and reports
	 * onReturnCancelCheckCardResult; here only the session key is cleared and no callback follows.
	 */
	public void cancelCheckCard() {
		sessionKey = null;
	}

	public void getEmvCardNumber() {
		post(new Runnable() {
			public void run() {
				listener.onReturnEmvCardNumber(PresentedReader.cardNo);
			}
		});
	}

	public void startEmv(Hashtable<String, Object> params) {
		post(new Runnable() {
			public void run() {
				listener.onRequestSetAmount();
			}
		});
	}

	/**
	 * Only the amount is used here; the cashback, currency code, transaction type and currency
	 * characters are ignored, while the real controller sends them to the reader.
	 */
	public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType type, CurrencyCharacter[] characters) {
		this.amount = String.format("%012d", Math.round(Double.parseDouble(amount) * 100));
		post(new Runnable() {
			public void run() {
				listener.onRequestTerminalTime();
			}
		});
	}

	/**
	 * The time argument is ignored here, while the real controller passes it to the reader.
	 */
	public void sendTerminalTime(String time) {
		post(new Runnable() {
			public void run() {
				listener.onRequestPinEntry(PinEntrySource.PHONE);
			}
		});
	}

	public void sendPinEntryResult(final String pin) {
		post(new Runnable() {
			public void run() {
				sessionKey = PresentedReader.randomHex(16);
				String online = PresentedReader.icData + "9F0206" + amount + "9908" + PresentedReader.encryptPin(PresentedReader.cardNo, pin, sessionKey);
				listener.onRequestOnlineProcess("maskedPAN=" + PresentedReader.cardNo + ";encWorkingKey=" + sessionKey
						+ ";encTrack2Eq=" + PresentedReader.encryptTrack(PresentedReader.track2, sessionKey) + ";5F24=" + PresentedReader.expiry
						+ ";5F34=" + PresentedReader.cardSeq + ";encOnlineMessage=" + online);
			}
		});
	}

	public void sendOnlineProcessResult(final String tlv) {
		post(new Runnable() {
			public void run() {
				listener.onReturnTransactionResult(tlv.contains("8A023030") ? TransactionResult.APPROVED : TransactionResult.DECLINED, new Hashtable<String, String>());
			}
		});
	}

	/**
	 * Empty in this stub, so no callback follows, while the real controller sends the final
	 * confirmation to the reader.
	 */
	public void sendFinalConfirmResult(boolean confirmed) {
	}
}
