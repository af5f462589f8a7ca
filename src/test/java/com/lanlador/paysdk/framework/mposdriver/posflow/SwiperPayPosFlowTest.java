/*
 * Runs SwiperPayPosFlow end to end against the reader that PresentedReader presents, once for each
 * driver class. driver() builds a one-model MposDriverService and its DevApi. startPay() wires the
 * flow to a listener that accepts only the serial in posId and hands out fixed keys. drive() idles
 * the main looper and acts on whatever dialog is showing. Outcomes land in finished, interrupted
 * and steps, which assertPaid and the tests read. Reader data and the sign-in session are static,
 * so setUp resets them before every test.
 */
package com.lanlador.paysdk.framework.mposdriver.posflow;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;

import com.lanlador.paysdk.R;
import com.lanlador.paysdk.framework.mposdriver.MposDriverService;
import com.lanlador.paysdk.framework.mposdriver.bbpos.BbposBlueEmvSwiperService;
import com.lanlador.paysdk.framework.mposdriver.crypto.PinBlockEncryptor;
import com.lanlador.paysdk.framework.mposdriver.daqu.DaQuBtDfbService;
import com.lanlador.paysdk.framework.mposdriver.devapi.DevApi;
import com.lanlador.paysdk.framework.mposdriver.devapi.DevApiEnum;
import com.lanlador.paysdk.framework.mposdriver.devapi.bluetooth.BtDevApi;
import com.lanlador.paysdk.framework.mposdriver.handler.DevApiUiHandler;
import com.lanlador.paysdk.framework.mposdriver.jinhonglin.JinhonglinBlueEmvService;
import com.lanlador.paysdk.framework.mposdriver.jinhonglin.JinhonglinBtDfbService;
import com.lanlador.paysdk.framework.mposdriver.model.BtDeviceModel;
import com.lanlador.paysdk.framework.mposdriver.model.DeviceEnum;
import com.lanlador.paysdk.framework.mposdriver.model.DeviceModel;
import com.lanlador.paysdk.framework.mposdriver.model.ModelDrawable;
import com.lanlador.paysdk.framework.mposdriver.posflow.callback.CheckDevCallback;
import com.lanlador.paysdk.framework.mposdriver.posflow.callback.PreProcessCardInfoCallback;
import com.lanlador.paysdk.framework.mposdriver.posflow.callback.SignTpkCallback;
import com.lanlador.paysdk.framework.mposdriver.posflow.impl.SwiperPayPosFlow;
import com.lanlador.paysdk.framework.mposdriver.vo.BankCardInfoVO;
import com.lanlador.paysdk.framework.mposdriver.vo.CommonVO;
import com.lanlador.paysdk.framework.mposdriver.vo.SignTpkVO;
import com.lanlador.paysdk.framework.mposdriver.widget.btscandialog.BtDevScanDialog;
import com.lanlador.paysdk.ui.ScreenTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import devicesim.PresentedReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A payment read through SwiperPayPosFlow on each reader driver, with a stand-in reader presented:
 * pick the reader in the scan dialog, serial, device check, key sign-in, card, PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class SwiperPayPosFlowTest {

	/**
	 * Double-length keys of 32 hex digits handed out at sign-in. TRACK_KEY also serves as the PIN
	 * key, except when the driver signs in with DOUBLE, which gets PIN_KEY.
	 */
	static final String TRACK_KEY = "0123456789ABCDEFFEDCBA9876543210";
	static final String PIN_KEY = "1122334455667788AABBCCDDEEFF0011";
	/**
	 * The same 19-digit PAN as in PinBlockEncryptorTest; every presented card and every expected
	 * track uses it.
	 */
	static final String CARD = "6228480402564890018";
	static final String PIN = "123456";

	Activity activity;
	/**
	 * The serial the checkDev listener accepts; any other reported serial fails the device check.
	 */
	String posId;
	/**
	 * When set, sign-in answers with check value 00000000 for the track key instead of its real
	 * one.
	 */
	boolean signKcvWrong;
	/**
	 * startPay does not clear this list, so it counts sign-ins across several payments in one
	 * test.
	 */
	final List<DevApiEnum.TYPE_SIGNTPK> signTypes = new ArrayList<>();
	final List<FlowEnum.EnumFlowStep> steps = new ArrayList<>();
	BankCardInfoVO finished;
	CommonVO interrupted;
	boolean done;
	SwiperPayPosFlow flow;

	@Before
	public void setUp() {
		// Without this reset, a session left by an earlier test would skip the sign-in that the
		// tests count.
		PresentedReader.reset();
		DevApi.setSession(false, null);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	static String kcv(String key) {
		return PresentedReader.kcv(key);
	}

	/**
	 * Builds the model for one device type with the given driver class and scan-name prefixes, and
	 * gives every animation step the same placeholder picture. It then asks a single-model
	 * MposDriverService's factory for the DevApi that matches the type code. drive() clicks in the
	 * scan dialog attached at the end, and the cast requires a Bluetooth driver.
	 */
	DevApi driver(DeviceEnum.EnumDeviceType type, Class<?> driverClass, String... scanNames) {
		BtDeviceModel model = new BtDeviceModel(new DeviceEnum.EnumDeviceType[]{type}, driverClass, "reader",
				new ModelDrawable(android.R.drawable.ic_menu_info_details, false), scanNames);
		Map<FlowEnum.EnumAnim, ModelDrawable> anim = new HashMap<>();
		for (FlowEnum.EnumAnim a : FlowEnum.EnumAnim.values()) {
			anim.put(a, new ModelDrawable(android.R.drawable.ic_menu_info_details, false));
		}
		model.setDevAnim(anim);
		MposDriverService service = new MposDriverService(Arrays.<DeviceModel>asList(model));
		DevApi devApi = service.getDevApiFactory().createDevApi(service.getDeviceModel(type.getCode()));
		((BtDevApi) devApi).setBtDevScanViewHolder(new BtDevScanDialog(activity, model));
		return devApi;
	}

	/**
	 * UI handler that drops tip, text and animation messages, so the flow runs with no screen
	 * output.
	 */
	DevApiUiHandler ui() {
		return new DevApiUiHandler(activity) {
			public void handlerShowTip(Message msg) {
			}

			public void handlerShowText(Message msg) {
			}

			public void handlerShowAnimation(Message msg) {
			}
		};
	}

	/**
	 * Resets the outcome fields and the step list, then starts a 12.34 payment. The listener
	 * passes the device check only for posId, records each sign-in type and returns keys with
	 * their check values. Card data comes back from preprocessing unchanged.
	 */
	void startPay(DevApi devApi) {
		finished = null;
		interrupted = null;
		done = false;
		steps.clear();
		AttachParam param = new AttachParam();
		param.setPrice("12.34");
		flow = new SwiperPayPosFlow(devApi, activity, ui(), param, new SwiperPayPosFlow.SwiperPayPosFlowRequstDataListener() {
			public void checkDev(String ksn, CheckDevCallback callback) {
				callback.callback(ksn.equals(posId) ? CommonVO.obtainSuccessed() : CommonVO.obtainFailed("此设备与当前启用设备不一致,请更换设备"));
			}

			public void signTpk(String ksn, DevApiEnum.TYPE_SIGNTPK type, SignTpkCallback callback) {
				signTypes.add(type);
				// A DOUBLE sign-in gets a separate PIN key and SINGLE reuses the track key, which
				// is why assertPaid takes the PIN key as a parameter.
				String pinKey = type == DevApiEnum.TYPE_SIGNTPK.DOUBLE ? PIN_KEY : TRACK_KEY;
				callback.callback(SignTpkVO.obtain(TRACK_KEY, signKcvWrong ? "00000000" : kcv(TRACK_KEY), pinKey, kcv(pinKey), TRACK_KEY, kcv(TRACK_KEY)));
			}

			public void preProcessCardInfo(BankCardInfoVO vo, DevApiEnum.TYPE_PREPROCESS_CARDINFO type, PreProcessCardInfoCallback callback) {
				callback.callback(vo);
			}
		}) {
			public void flowFinished(BankCardInfoVO vo) {
				finished = vo;
				done = true;
			}

			public void flowInterrupted(CommonVO vo) {
				interrupted = vo;
				done = true;
			}

			public void flowStep(FlowEnum.EnumFlowStep step) {
				steps.add(step);
			}
		};
		assertTrue(flow.valid());
		flow.start();
	}

	/** Runs the main looper like a user: picks the named reader in the scan dialog, types the PIN on the phone pad. */
	void drive(String readerName, String phonePin) {
		// Runs up to 40 rounds, fewer once an outcome arrives; each round idles the main looper,
		// then acts on the latest showing dialog. Every list row whose text starts with readerName
		// is clicked. If the PIN keypad is in the dialog, each digit of phonePin is clicked by its
		// button text. A null name or PIN leaves that part alone, so drive(null, null) only runs
		// the flow.
		for (int i = 0; i < 40 && !done; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog d = ShadowDialog.getLatestDialog();
			if (d == null || !d.isShowing()) {
				continue;
			}
			ListView list = (ListView) d.findViewById(R.id.lv_btscan_devices_paysdk);
			for (int p = 0; list != null && readerName != null && p < list.getCount(); p++) {
				if (String.valueOf(list.getItemAtPosition(p)).startsWith(readerName)) {
					list.performItemClick(null, p, p);
				}
			}
			if (d.findViewById(R.id.grid_keyboard_keys_paysdk) != null && phonePin != null) {
				for (char c : phonePin.toCharArray()) {
					ScreenTestSupport.click(d.getWindow().getDecorView(), String.valueOf(c));
				}
			}
		}
	}

	/**
	 * Checks a completed read: there is no interruption, and its message shows if the check fails.
	 * The PAN and serial must match. PIN and track 2 must equal the PresentedReader encryption
	 * under the given PIN key and TRACK_KEY. The operation must be Pay. The flow is then stopped.
	 */
	void assertPaid(String serial, String pinKey) {
		assertNull(interrupted == null ? null : interrupted.getMsg(), interrupted);
		assertNotNull(finished);
		assertEquals(CARD, finished.getMaskedPAN());
		assertEquals(serial, finished.getKsn());
		assertEquals(PresentedReader.encryptPin(CARD, PIN, pinKey), finished.getEncPin());
		assertEquals(PresentedReader.encryptTrack("6228480402564890018=30122011234567890", TRACK_KEY), finished.getEncTrack2());
		assertEquals(BankCardInfoVO.OpeType.Pay, finished.getOpeType());
		flow.stop();
	}

	@Test
	public void daquM2PaysAndSkipsSignInWhileSessionHolds() {
		posId = "DQ20180001";
		PresentedReader.addReader("DQM2-0001", "00:11:22:33:44:01", posId);
		PresentedReader.presentMagCard(CARD, "6228480402564890018=30122011234567890", null, "3012");
		// The M2 takes the PIN on its own keypad, so drive gets no phone PIN.
		PresentedReader.keypadPin = PIN;
		DevApi devApi = driver(DeviceEnum.EnumDeviceType.DeviceType_Daqu_DfbBluetooth_GENWK, DaQuBtDfbService.class, "DQM2");
		startPay(devApi);
		drive("DQM2-0001", null);
		// The first payment signs in once, with SINGLE, so the PIN is encrypted under TRACK_KEY.
		assertEquals(Arrays.asList(DevApiEnum.TYPE_SIGNTPK.SINGLE), signTypes);
		assertTrue(steps.contains(FlowEnum.EnumFlowStep.CheckDev));
		assertPaid(posId, TRACK_KEY);

		// the reader stays connected and signed in: the next read neither scans nor signs in again
		startPay(driver(DeviceEnum.EnumDeviceType.DeviceType_Daqu_DfbBluetooth_GENWK, DaQuBtDfbService.class, "DQM2"));
		// No reader name is given: the second flow must reuse the connected reader without a scan
		// pick, and signTypes still holds only the first entry.
		drive(null, null);
		assertEquals(1, signTypes.size());
		assertFalse(steps.contains(FlowEnum.EnumFlowStep.SignTpk));
		assertPaid(posId, TRACK_KEY);
	}

	@Test
	public void jinhonglinA80PaysWithChipCardAndPhonePin() {
		posId = "A80000000017";
		// A second reader, DQM2-0009, is also present; drive picks the A80 only by its name
		// prefix.
		PresentedReader.addReader("DQM2-0009", "00:11:22:33:44:09", "DQ9");
		PresentedReader.addReader("A80-7F21", "00:11:22:33:44:02", posId);
		PresentedReader.presentIcCard(CARD, "6228480402564890018=30122011234567890", "3012", "001", "9F2608A1B2C3D4E5F60718");
		startPay(driver(DeviceEnum.EnumDeviceType.DeviceType_Jinhonglin_SwiperBluetoothIC_GENWK, JinhonglinBlueEmvService.class, "A80", "XFTLY"));
		drive("A80-7F21", PIN);
		assertEquals(Arrays.asList(DevApiEnum.TYPE_SIGNTPK.DOUBLE), signTypes);
		// The expected data is the card's presented data plus a suffix whose last twelve digits,
		// 000000001234, match the 12.34 price as padded cents.
		assertEquals("9F2608A1B2C3D4E5F607189F0206000000001234", finished.getA55());
		assertEquals(BankCardInfoVO.CardType.Ic, finished.getCardType());
		// DOUBLE sign-in, so the PIN is under PIN_KEY.
		assertPaid(posId, PIN_KEY);
	}

	@Test
	public void jinhonglinM60PaysWithReaderPin() {
		posId = "M60000000033";
		PresentedReader.addReader("M60-0033", "00:11:22:33:44:03", posId);
		PresentedReader.presentMagCard(CARD, "6228480402564890018=30122011234567890", null, "3012");
		PresentedReader.keypadPin = PIN;
		startPay(driver(DeviceEnum.EnumDeviceType.DeviceType_Jinhonglin_DfbBluetooth_GENWK, JinhonglinBtDfbService.class, "JHL", "M60"));
		drive("M60-0033", null);
		assertEquals(Arrays.asList(DevApiEnum.TYPE_SIGNTPK.SINGLE), signTypes);
		assertPaid(posId, TRACK_KEY);
	}

	@Test
	public void bbposPaysWithStripeCardAndPhonePin() {
		posId = "FFFF000000000042";
		// The reader reports a 20-character serial, yet the flow must pass on the 16-character
		// posId. checkDev accepts only an exact match, and the result's KSN is compared with
		// posId.
		PresentedReader.addReader("WisePad-42", "00:11:22:33:44:04", posId + "0000");
		PresentedReader.presentMagCard(CARD, "6228480402564890018=30122011234567890", null, "3012");
		startPay(driver(DeviceEnum.EnumDeviceType.DeviceType_Jinhonglin_SwiperBluetoothIC_GENWK, BbposBlueEmvSwiperService.class, "WisePad"));
		drive("WisePad-42", PIN);
		assertNull(interrupted == null ? null : interrupted.getMsg(), interrupted);
		// This driver never calls signTpk; the keys are read back from getEncWorkingKey.
		assertTrue(signTypes.isEmpty());
		assertEquals(CARD, finished.getMaskedPAN());
		assertEquals(posId, finished.getKsn());
		String sessionKey = finished.getEncWorkingKey();
		// The PIN block is under the first 16 hex digits (one DES key) of that session key, while
		// track 2 uses the whole key.
		assertEquals(PinBlockEncryptor.encryptPin(CARD, PIN, sessionKey.substring(0, 16)), finished.getEncPin());
		assertEquals(PresentedReader.encryptTrack("6228480402564890018=30122011234567890", sessionKey), finished.getEncTrack2());
		flow.stop();
	}

	@Test
	public void bbposChipCardCarriesPhonePinInOnlineData() {
		posId = "FFFF000000000042";
		PresentedReader.addReader("WisePad-42", "00:11:22:33:44:04", posId + "0000");
		PresentedReader.presentIcCard(CARD, "6228480402564890018=30122011234567890", "3012", "001", "9F2608A1B2C3D4E5F60718");
		startPay(driver(DeviceEnum.EnumDeviceType.DeviceType_Jinhonglin_SwiperBluetoothIC_GENWK, BbposBlueEmvSwiperService.class, "WisePad"));
		drive("WisePad-42", PIN);
		assertNull(interrupted == null ? null : interrupted.getMsg(), interrupted);
		assertEquals(BankCardInfoVO.CardType.Ic, finished.getCardType());
		assertEquals("0001", finished.getA23());
		String sessionKey = finished.getEncWorkingKey();
		// For a chip card the phone PIN travels inside A55: the card data, the padded 12.34, then
		// the literal 9908 and the PIN block under the whole session key.
		assertEquals("9F2608A1B2C3D4E5F607189F0206000000001234" + "9908" + PresentedReader.encryptPin(CARD, PIN, sessionKey), finished.getA55());
		flow.stop();
	}

	@Test
	public void refusedDeviceInterruptsBeforeSignIn() {
		// The listener's posId differs from the reader's serial DQ20180001, so checkDev fails.
		posId = "SOME-OTHER-POS";
		PresentedReader.addReader("DQM2-0001", "00:11:22:33:44:01", "DQ20180001");
		PresentedReader.presentMagCard(CARD, "6228480402564890018=30122011234567890", null, "3012");
		startPay(driver(DeviceEnum.EnumDeviceType.DeviceType_Daqu_DfbBluetooth_GENWK, DaQuBtDfbService.class, "DQM2"));
		drive("DQM2-0001", null);
		assertNull(finished);
		// The flow stops with checkDev's own message, before any sign-in or card search.
		assertEquals("此设备与当前启用设备不一致,请更换设备", interrupted.getMsg());
		assertTrue(signTypes.isEmpty());
		assertFalse(steps.contains(FlowEnum.EnumFlowStep.SearchCard));
		flow.stop();
	}

	@Test
	public void wrongKeyCheckValueFailsSignIn() {
		posId = "M60000000033";
		PresentedReader.addReader("M60-0033", "00:11:22:33:44:03", posId);
		PresentedReader.presentMagCard(CARD, "6228480402564890018=30122011234567890", null, "3012");
		signKcvWrong = true;
		startPay(driver(DeviceEnum.EnumDeviceType.DeviceType_Jinhonglin_DfbBluetooth_GENWK, JinhonglinBtDfbService.class, "M60"));
		drive("M60-0033", null);
		assertNull(finished);
		// The flow rejects the keys with its own message and records no session for the reader's
		// serial.
		assertEquals("更新工作密钥失败！", interrupted.getMsg());
		assertFalse(DevApi.isSession(posId));
		flow.stop();
	}

	@Test
	public void cancelledScanInterrupts() {
		posId = "A80000000017";
		PresentedReader.addReader("A80-7F21", "00:11:22:33:44:02", posId);
		startPay(driver(DeviceEnum.EnumDeviceType.DeviceType_Jinhonglin_SwiperBluetoothIC_GENWK, JinhonglinBlueEmvService.class, "A80"));
		// Nothing is picked, so all 40 rounds run and the scan dialog stays open.
		drive(null, null);
		Dialog scan = ShadowDialog.getLatestDialog();
		assertEquals(1, ((ListView) scan.findViewById(R.id.lv_btscan_devices_paysdk)).getCount());
		// Cancelling the scan must interrupt the flow, leaving only the open and connect steps.
		scan.findViewById(R.id.btn_btscan_cancel_paysdk).performClick();
		drive(null, null);
		assertNull(finished);
		assertNotNull(interrupted);
		assertEquals(Arrays.asList(FlowEnum.EnumFlowStep.OpenDev, FlowEnum.EnumFlowStep.ConnectDev), steps);
		flow.stop();
	}
}
