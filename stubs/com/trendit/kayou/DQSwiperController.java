/*
 * Stand-in of the Trendit/DaQu (kayou) SDK's DQSwiperController for this project: a DQ M2 reader
 * (PIN typed on the reader) played from devicesim.PresentedReader. It finds the presented readers by
 * name, connects to one, reports its serial, loads working keys (checked against their check
 * values), reads the presented card with its tracks encrypted under the loaded track key and
 * encrypts the keypad PIN under the loaded PIN key.
 */
package com.trendit.kayou;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import devicesim.PresentedReader;

public class DQSwiperController {

	private static DQSwiperController instance;
	private DQSwiperControllerListener listener;
	private Runnable pendingTimeout;

	public static synchronized DQSwiperController getInstance(Context context) {
		if (instance == null) {
			instance = new DQSwiperController();
		}
		return instance;
	}

	public void setDCSwiperControllerListener(DQSwiperControllerListener listener) {
		this.listener = listener;
	}

	public void startScan(final String[] names, int timeoutSeconds) {
		listener.onDeviceScanning();
		PresentedReader.post(new Runnable() {
			public void run() {
				List<DQBleDevice> list = new ArrayList<DQBleDevice>();
				for (PresentedReader.Reader r : PresentedReader.find(names)) {
					list.add(new DQBleDevice(PresentedReader.device(r)));
				}
				listener.onDeviceListRefresh(list);
			}
		});
	}

	public void stopScan() {
	}

	public void connectDevice(final String mac, int timeoutSeconds) {
		PresentedReader.post(new Runnable() {
			public void run() {
				if (PresentedReader.connect(DQSwiperController.this, mac) != null) {
					listener.onDeviceConnected();
				} else {
					listener.onDeviceConnectedFailed();
				}
			}
		});
	}

	public void disconnectDevice() {
		if (PresentedReader.connected(this) != null) {
			PresentedReader.disconnect(this);
			listener.onDeviceDisconnected();
		}
	}

	public boolean isConnected() {
		return PresentedReader.connected(this) != null;
	}

	public void getBatteryState() {
		final PresentedReader.Reader r = PresentedReader.connected(this);
		PresentedReader.post(new Runnable() {
			public void run() {
				listener.onBatteryElectricity(String.valueOf(r.battery));
			}
		});
	}

	public void getDeviceInfo() {
		final PresentedReader.Reader r = PresentedReader.connected(this);
		PresentedReader.post(new Runnable() {
			public void run() {
				Map<String, String> info = new HashMap<String, String>();
				info.put("TERMINALSN", r.serial);
				info.put("DEVICENAME", r.name);
				listener.onReturnDeviceInfo(info);
			}
		});
	}

	public void updateWorkingKey(String pinKey, String macKey, String trackKey) {
		final PresentedReader.Reader r = PresentedReader.connected(this);
		final String pin = PresentedReader.acceptKey(pinKey), mac = PresentedReader.acceptKey(macKey), track = PresentedReader.acceptKey(trackKey);
		final boolean ok = pin != null && mac != null && track != null;
		if (ok) {
			r.pinKey = pin;
			r.macKey = mac;
			r.trackKey = track;
		}
		PresentedReader.post(new Runnable() {
			public void run() {
				listener.onUpdateWorkingKey(ok);
			}
		});
	}

	public void startSwiper(final DQTransType type, final String amount, int timeoutSeconds) {
		final PresentedReader.Reader r = PresentedReader.connected(this);
		listener.onWaitingForCardSwipe();
		if (!PresentedReader.hasCard()) {
			pendingTimeout = new Runnable() {
				public void run() {
					listener.onTimeout();
				}
			};
			PresentedReader.postDelayed(pendingTimeout, timeoutSeconds * 1000L);
			return;
		}
		PresentedReader.post(new Runnable() {
			public void run() {
				if (type != DQTransType.QUERY_CARDNUM && r.trackKey == null) {
					listener.onError(102);
					return;
				}
				listener.onDetectedCard();
				boolean ic = PresentedReader.icData != null;
				Map<String, String> card = new HashMap<String, String>();
				card.put("CARDNUMBER", PresentedReader.cardNo);
				card.put("ICCARDFLAG", ic ? "0001" : "0000");
				card.put("EXPIRED", PresentedReader.expiry);
				card.put("CARDTYPE", ic ? "IC" : "MAG");
				if (type != DQTransType.QUERY_CARDNUM) {
					card.put("TRACK2", PresentedReader.encryptTrack(PresentedReader.track2, r.trackKey));
					card.put("TRACK2LENGTH", String.valueOf(PresentedReader.track2.length()));
					String t3 = PresentedReader.track3;
					card.put("TRACK3", t3 == null ? "" : PresentedReader.encryptTrack(t3, r.trackKey));
					card.put("TRACK3LENGTH", String.valueOf(t3 == null ? 0 : t3.length()));
					card.put("NEEDPIN", "1");
					card.put("RANDOM", PresentedReader.randomHex(8));
					if (ic) {
						String icData = PresentedReader.icData + "9F0206" + String.format("%012d", Math.round(Double.parseDouble(amount) * 100));
						card.put("ICDATA", icData);
						card.put("ICDATAMINGLENGTH", String.valueOf(icData.length() / 2));
						card.put("CRDSQN", PresentedReader.cardSeq);
					}
				}
				listener.onReturnCardInfo(card);
			}
		});
	}

	public void getPinBlock(int timeoutSeconds) {
		final PresentedReader.Reader r = PresentedReader.connected(this);
		PresentedReader.post(new Runnable() {
			public void run() {
				String pin = PresentedReader.keypadPin;
				if (pin == null || pin.length() == 0) {
					listener.onError(2004);
				} else {
					listener.onEncryptPin(PresentedReader.encryptPin(PresentedReader.cardNo, pin, r.pinKey));
				}
			}
		});
	}

	public void cancelSwiper() {
		if (pendingTimeout != null) {
			PresentedReader.cancel(pendingTimeout);
			pendingTimeout = null;
		}
	}
}
