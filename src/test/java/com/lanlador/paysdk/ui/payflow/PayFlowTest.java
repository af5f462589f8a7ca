/*
 * Exercises the payment flow under Robolectric: startPay, submit on the home screen, reader pick,
 * PIN where needed, signature, sale slip and result. Other tests end the flow by the back key or
 * by a flow-hook cancel, run a balance query, or watch the signed network calls. setUp logs in,
 * activates and saves a Daqu device for the member, registers the matching reader and presents a
 * stripe card with a keypad PIN. tearDown removes the BEFORE_CREATE_ORDER hook consumer before the
 * support teardown, so a consumer set by one test does not carry into the next. The helpers
 * submitAtHome and sign chain, so most tests start from the signature screen.
 */
package com.lanlador.paysdk.ui.payflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanlador.paysdk.PaySdkEnvionment;
import com.lanlador.paysdk.R;
import com.lanlador.paysdk.core.UiEnvService;
import com.lanlador.paysdk.framework.EnumClass;
import com.lanlador.paysdk.framework.beans.PosDevice;
import com.lanlador.paysdk.framework.core.AppEnvService;
import com.lanlador.paysdk.framework.flowhook.FlowHookEnum;
import com.lanlador.paysdk.framework.flowhook.consumer.impl.FlowHookNormalConsumer;
import com.lanlador.paysdk.framework.flowhook.handler.IFlowHookHandler;
import com.lanlador.paysdk.framework.mposdriver.bbpos.BbposBlueEmvSwiperService;
import com.lanlador.paysdk.framework.mposdriver.model.DeviceEnum;
import com.lanlador.paysdk.netlibrary.NetHelper;
import com.lanlador.paysdk.ui.ScreenTestSupport;
import com.lanlador.paysdk.ui.card.AddCardFirstActivity;
import com.lanlador.paysdk.ui.home.HomeActivity;
import com.lanlador.paysdk.widget.view.TouchCanvasView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import devicesim.PresentedReader;

@RunWith(RobolectricTestRunner.class)
public class PayFlowTest {
	/**
	 * Used both as the card number and as the start of the track 2 data the readers report.
	 */
	static final String CARD = "6225880012345678";
	final ScreenTestSupport s = new ScreenTestSupport();
	String token;
	/**
	 * Kept from bind so the network test can compare its term id and term mac with the logged
	 * requests.
	 */
	PosDevice device;

	@Before
	public void setUp() throws Exception {
		s.setUp();
		// 会员13800000001已绑定大趣M2(DQ20180001), 读卡器在旁, 刷卡人的卡已放上
		token = s.login("13800000001", "123456");
		// The device is activated and saved before the reader is registered; the reader's serial
		// matches the activated one, DQ20180001.
		bind("DQ20180001", DeviceEnum.EnumDeviceType.DeviceType_Daqu_DfbBluetooth_GENWK);
		PresentedReader.addReader("DQM2-0001", "00:11:22:33:44:01", "DQ20180001");
		PresentedReader.presentMagCard(CARD, CARD + "=30122011234567890", null, "3012");
		PresentedReader.keypadPin = "123456";
	}

	@After
	public void tearDown() {
		PaySdkEnvionment.cleanFlowHookConsumer(FlowHookEnum.TYPE_FLOW_HOOK.BEFORE_CREATE_ORDER);
		s.tearDown();
	}

	void bind(String serial, DeviceEnum.EnumDeviceType type) {
		// The token is put on AppEnvService before activateDevice is called directly, bypassing
		// the login screens.
		AppEnvService.getInstance().token = token;
		device = AppEnvService.getInstance().apiService.activateDevice(serial, null, "13800000001");
		// Device and type are saved under the same mobile number that logged in.
		AppEnvService.getInstance().dataService.savePosDevice("13800000001", device);
		AppEnvService.getInstance().dataService.saveDeviceType("13800000001", type.getCode());
	}

	/** 发起支付, 在首页提交, 在选择框中点选读卡器 */
	void submitAtHome(String serial, String price, String remark, String reader) throws Exception {
		// The serial argument, for example SN-0001, is the one the flow-hook test later finds in
		// the data it is asked with; the token goes in last.
		PaySdkEnvionment.startPay(s.page, serial, price, EnumClass.TYPE_GETFUND.TYPE_GETFUND_DEFAULT_D0, null, null, remark, null, token);
		s.settle();
		s.last(HomeActivity.class).findViewById(R.id.btnSubmit).performClick();
		s.settle();
		// The reader picker only comes up after submit, so pickReader must follow the settle.
		s.pickReader(reader);
	}

	/** 在签名页签名并提交(提交即支付) */
	HandSignActivity sign() throws Exception {
		HandSignActivity sign = s.last(HandSignActivity.class);
		TouchCanvasView canvas = (TouchCanvasView) sign.findViewById(R.id.myView);
		// A down, move and up sequence at 0, 10 and 20 ms draws one stroke, so the canvas is not
		// blank when tv_ok submits.
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 50, 0));
		sign.findViewById(R.id.tv_ok).performClick();
		s.settle();
		return sign;
	}

	@Test
	public void payRunsFromHomeThroughSignatureAndSlipToFinishPayListener() throws Exception {
		submitAtHome("SN-0001", "12.34", "测试", "DQM2-0001");

		// The signature screen shows the price string unchanged with a ￥ prefix; the slip below
		// shows it without one.
		assertEquals("￥12.34", ((TextView) sign().findViewById(R.id.tv_price)).getText().toString());

		SaleSlipActivity slip = s.last(SaleSlipActivity.class);
		assertEquals("12.34", ((TextView) slip.findViewById(R.id.tv_trade_num_new)).getText().toString());
		slip.findViewById(R.id.btnGo).performClick();
		s.settle();
		s.last(PayResultActivity.class).findViewById(R.id.tvSubmit).performClick();
		s.settle();

		String tradeNo = AppEnvService.getInstance().order.getTradeNo();
		// The trade number must be exactly 20 digits; the same value is expected inside the
		// finishPay event.
		assertTrue(tradeNo.matches("\\d{20}"));
		// 流程已结束, 无可中断
		PaySdkEnvionment.interruptFlow();
		s.settle();
		// Only the finishPay event is present, so the interrupt after completion added nothing.
		assertEquals(Arrays.asList("finishPay RET_CODE_PAY_SUCCESS " + tradeNo), s.events);
		assertFalse(PaySdkEnvionment.isPaySdkLocked());
	}

	@Test
	public void signSubmitThatFailsOnTheNetworkCanBeSentAgain() throws Exception {
		submitAtHome("SN-0005", "1.00", null, "DQM2-0001");
		// The gateway is stopped after the reader pick and before signing, so only the signature
		// submit meets the dead network.
		s.gateway.stop();

		TextView submit = (TextView) sign().findViewById(R.id.tv_ok);
		// After the failure the button is enabled again and shows its normal label, which lets the
		// member send again.
		assertTrue(submit.isEnabled());
		assertEquals("确定", submit.getText().toString());
	}

	@Test
	public void bbposChipCardPaysWithThePinBlockInItsChipData() throws Exception {
		// Switches to a single model driven by BbposBlueEmvSwiperService, so position 0 at the
		// home flow uses the WisePad controller.
		s.initSdk(ScreenTestSupport.model(DeviceEnum.EnumDeviceType.DeviceType_Jinhonglin_SwiperBluetoothIC_GENWK, BbposBlueEmvSwiperService.class, "WisePad", "WisePad"));
		bind("FFFF000000000042", DeviceEnum.EnumDeviceType.DeviceType_Jinhonglin_SwiperBluetoothIC_GENWK);
		// The reader's serial is 20 characters, and the serial bound above is its first 16.
		PresentedReader.addReader("WisePad-42", "00:11:22:33:44:04", "FFFF0000000000420000");
		// Presenting chip data makes the reader report a chip card, so the flow goes through EMV
		// and asks for the PIN on the phone.
		PresentedReader.presentIcCard(CARD, CARD + "=30122011234567890", "3012", "001", "9F2608A1B2C3D4E5F60718");
		submitAtHome("SN-0004", "12.34", null, "WisePad-42");
		// The PIN is typed on the phone here; for chip cards the reader asks the phone for it
		// instead of using keypadPin.
		s.typePin("123456");
		sign();

		// 网关受理: 出签购单
		s.last(SaleSlipActivity.class);
	}

	@Test
	public void backKeyInHomeEndsThePayFlowAndReportsInterrupt() throws Exception {
		PaySdkEnvionment.startPay(s.page, "SN-0003", "1.00", EnumClass.TYPE_GETFUND.TYPE_GETFUND_DEFAULT_D0, null, null, null, null, token);
		s.settle();
		HomeActivity home = s.last(HomeActivity.class);
		// onKeyDown must return true, meaning home consumed the back key rather than passing it
		// on.
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		s.settle();

		assertTrue(home.isFinishing());
		assertEquals(Arrays.asList("interrupt RET_CODE_INTERRUPT"), s.events);
		assertFalse(PaySdkEnvionment.isPaySdkLocked());
	}

	@Test
	public void flowHookIsAskedOnSubmitAndCancelEndsTheFlow() throws Exception {
		final List<String> asked = new ArrayList<String>();
		PaySdkEnvionment.setFlowHookConsumer(new FlowHookNormalConsumer(5000) {
			@Override
			public void consume(IFlowHookHandler handler, String data) {
				asked.add(data);
				// Cancelling right away with no data is what ends the flow before any order is
				// created.
				handler.cancel(null);
			}
		}, FlowHookEnum.TYPE_FLOW_HOOK.BEFORE_CREATE_ORDER);
		PaySdkEnvionment.startPay(s.page, "SN-0004", "1.00", EnumClass.TYPE_GETFUND.TYPE_GETFUND_DEFAULT_D0, null, null, null, null, token);
		s.settle();
		HomeActivity home = s.last(HomeActivity.class);
		home.findViewById(R.id.btnSubmit).performClick();
		s.settle();

		// The hook was asked exactly once, and its data carries the serial given to startPay.
		assertEquals(1, asked.size());
		assertTrue(asked.get(0).contains("SN-0004"));
		assertTrue(home.isFinishing());
		assertEquals(Arrays.asList("interrupt RET_CODE_INTERRUPT"), s.events);
		assertFalse(PaySdkEnvionment.isPaySdkLocked());
	}

	@Test
	public void backKeyInCardIdentityDuringPayEndsThePayFlowOnce() throws Exception {
		PaySdkEnvionment.startPay(s.page, "SN-0004", "1.00", EnumClass.TYPE_GETFUND.TYPE_GETFUND_DEFAULT_D0, null, null, null, null, token);
		s.settle();
		HomeActivity home = s.last(HomeActivity.class);
		// 如交易卡认证页(84)所开
		Bundle bundle = new Bundle();
		bundle.putInt("zhenxin_sign", 0);
		// Page 83 is opened straight through UiEnvService on top of home, with zhenxin_sign set to
		// 0.
		UiEnvService.getInstance().startPage(83, bundle);
		s.settle();
		s.last(AddCardFirstActivity.class).onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		s.settle();

		assertTrue(home.isFinishing());
		// Backing out of the card page closes home as well, yet exactly one interrupt event is
		// reported.
		assertEquals(Arrays.asList("interrupt RET_CODE_INTERRUPT"), s.events);
		assertFalse(PaySdkEnvionment.isPaySdkLocked());
	}

	@Test
	public void signedCallsInThePayFlowCarryTheMembersTerminal() throws Exception {
		final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
		NetHelper.NetHelperObserver observer = new NetHelper.NetHelperObserver() {
			public void debugLog(String tag, String message) {
				requests.add(message);
			}
		};
		NetHelper.EnableDebugLog = true;
		// The observer collects every debug log message while the flow starts.
		NetHelper.addNetHelperObserver(observer);
		try {
			PaySdkEnvionment.startPay(s.page, "SN-0005", "1.00", EnumClass.TYPE_GETFUND.TYPE_GETFUND_DEFAULT_D0, null, null, null, null, token);
			s.settle();
		} finally {
			// Removal and resetting the flag happen in finally, so a failure in startPay cannot
			// leave logging on for later tests.
			NetHelper.removeNetHelperObserver(observer);
			NetHelper.EnableDebugLog = false;
		}
		// term_id and term_mac must appear on consecutive lines with the activated device's
		// values; the whole log is the failure message.
		assertTrue(requests.toString(), requests.toString().contains("term_id=" + device.getTermId() + "\nterm_mac=" + device.getTermMac()));
	}

	@Test
	public void balanceQueryStartsFromHomeMenuAndShowsTheBalance() throws Exception {
		PaySdkEnvionment.startPay(s.page, "SN-0002", "1.00", EnumClass.TYPE_GETFUND.TYPE_GETFUND_DEFAULT_D0, null, null, null, null, token);
		s.settle();
		s.last(HomeActivity.class).findViewById(R.id.img_dial).performClick();
		// img_dial opens a popup, and the item is found by its text inside the latest popup
		// window's content.
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ScreenTestSupport.click(menu, "余额查询");
		s.settle();
		// The balance query needs the reader as well, so the picker appears again.
		s.pickReader("DQM2-0001");

		BalanceQueryResultActivity result = s.last(BalanceQueryResultActivity.class);
		assertEquals("5000.00元", ((TextView) result.findViewById(R.id.tv_balance)).getText().toString());
		// No events are expected, so the balance query reports nothing to the pay listener.
		assertTrue(s.events.isEmpty());
	}
}
