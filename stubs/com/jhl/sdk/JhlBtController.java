/*
 * Stand-in of a Jinhonglin Bluetooth reader SDK for this project (plain invented API, no vendor
 * code): the A80 swiper (PIN typed on the phone, encrypted by the reader), the M60 (PIN typed on
 * the reader's keypad), played from devicesim.PresentedReader.
 * Keys loaded are checked against their check values; tracks are encrypted under the track key and
 * PINs under the PIN key.
 */
package com.jhl.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import devicesim.PresentedReader;

public class JhlBtController {

	public static final int ERR_TIMEOUT = 1, ERR_NO_KEY = 2, ERR_PIN_EMPTY = 3, ERR_NOT_CONNECTED = 4;

	private static JhlBtController instance;
	private JhlBtListener listener;
	private Runnable pending;

	public static synchronized JhlBtController getInstance(Context context) {
		if (instance == null) {
			instance = new JhlBtController();
		}
		return instance;
	}

	public void setListener(JhlBtListener listener) {
		this.listener = listener;
	}

	private void later(Runnable r, long ms) {
		pending = r;
		PresentedReader.postDelayed(r, ms);
	}

	public void startScan(final String[] names, int timeoutSeconds) {
		PresentedReader.post(new Runnable() {
			public void run() {
				List<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
				for (PresentedReader.Reader r : PresentedReader.find(names)) {
					list.add(PresentedReader.device(r));
				}
				listener.onScanResult(list);
			}
		});
		later(new Runnable() {
			public void run() {
				listener.onScanTimeout();
			}
		}, timeoutSeconds * 1000L);
	}

	public void stopScan() {
		cancel();
	}

	public void connect(final BluetoothDevice device) {
		PresentedReader.post(new Runnable() {
			public void run() {
				if (PresentedReader.connect(JhlBtController.this, device.getAddress()) != null) {
					listener.onConnected(device);
				} else {
					listener.onConnectFailed(device);
				}
			}
		});
	}

	public void disconnect() {
		PresentedReader.disconnect(this);
	}

	public boolean isConnected() {
		return PresentedReader.connected(this) != null;
	}

	public void getSerialNumber() {
		final PresentedReader.Reader r = PresentedReader.connected(this);
		PresentedReader.post(new Runnable() {
			public void run() {
				if (r == null) {
					listener.onError(ERR_NOT_CONNECTED, "not connected");
				} else {
					listener.onSerialNumber(r.serial);
				}
			}
		});
	}

	/** Each key: 32 hex key + 8 hex check value. */
	public void loadWorkKeys(String pinKey, String trackKey, String macKey) {
		final PresentedReader.Reader r = PresentedReader.connected(this);
		String pin = PresentedReader.acceptKey(pinKey), track = PresentedReader.acceptKey(trackKey), mac = PresentedReader.acceptKey(macKey);
		final boolean ok = r != null && pin != null && track != null && mac != null;
		if (ok) {
			r.pinKey = pin;
			r.trackKey = track;
			r.macKey = mac;
		}
		PresentedReader.post(new Runnable() {
			public void run() {
				listener.onLoadWorkKeys(ok);
			}
		});
	}

	/**
	 * Reads the presented card; amount in cents. cardNoOnly gives just the PAN; pinOnReader takes
	 * the PIN from the reader's keypad into PINBLOCK.
	 */
	public void readCard(final String amountCents, int timeoutSeconds, final boolean cardNoOnly, final boolean pinOnReader) {
		final PresentedReader.Reader r = PresentedReader.connected(this);
		if (!PresentedReader.hasCard()) {
			later(new Runnable() {
				public void run() {
					listener.onError(ERR_TIMEOUT, "timeout");
				}
			}, timeoutSeconds * 1000L);
			return;
		}
		PresentedReader.post(new Runnable() {
			public void run() {
				boolean ic = PresentedReader.icData != null;
				Map<String, String> card = new HashMap<String, String>();
				card.put("PAN", PresentedReader.cardNo);
				card.put("ICFLAG", ic ? "1" : "0");
				if (!cardNoOnly) {
					if (r.trackKey == null) {
						listener.onError(ERR_NO_KEY, "no working key");
						return;
					}
					String pin = PresentedReader.keypadPin;
					if (pinOnReader && (pin == null || pin.length() == 0)) {
						listener.onError(ERR_PIN_EMPTY, "pin empty");
						return;
					}
					String t2 = PresentedReader.track2, t3 = PresentedReader.track3;
					card.put("EXPIRY", PresentedReader.expiry);
					card.put("TRACK2", PresentedReader.encryptTrack(t2, r.trackKey));
					card.put("TRACK2LEN", String.valueOf(t2.length()));
					card.put("TRACK3", t3 == null ? "" : PresentedReader.encryptTrack(t3, r.trackKey));
					card.put("TRACK3LEN", String.valueOf(t3 == null ? 0 : t3.length()));
					if (ic) {
						card.put("ICDATA", PresentedReader.icData + "9F0206" + String.format("%012d", Long.parseLong(amountCents)));
						card.put("CARDSEQ", PresentedReader.cardSeq);
					}
					if (pinOnReader) {
						card.put("PINBLOCK", PresentedReader.encryptPin(PresentedReader.cardNo, pin, r.pinKey));
					}
				}
				listener.onCardRead(card);
			}
		});
	}

	/** Encrypts a PIN typed on the phone under the loaded PIN key. */
	public void encryptPin(final String pin, final String pan) {
		final PresentedReader.Reader r = PresentedReader.connected(this);
		PresentedReader.post(new Runnable() {
			public void run() {
				if (r == null || r.pinKey == null) {
					listener.onError(ERR_NO_KEY, "no pin key");
				} else {
					listener.onPinBlock(PresentedReader.encryptPin(pan, pin, r.pinKey));
				}
			}
		});
	}

	public void cancel() {
		if (pending != null) {
			PresentedReader.cancel(pending);
			pending = null;
		}
	}
}
