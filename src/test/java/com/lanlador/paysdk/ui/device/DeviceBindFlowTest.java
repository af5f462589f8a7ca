/*
 * Drives the device-binding screens end to end under Robolectric. Each test registers simulated
 * readers with PresentedReader, logs a member in, pushes the device list and clicks through the
 * list, model choice, reader pick and activation confirm. Every test gets its own
 * ScreenTestSupport, bracketed by its setUp and tearDown. The assertions check the event strings
 * in s.events, the bound status the page receives through the KaYouPay plugin, the device type
 * stored per mobile number and whether the SDK lock is released.
 */
package com.lanlador.paysdk.ui.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlador.paysdk.PaySdkEnvionment;
import com.lanlador.paysdk.R;
import com.lanlador.paysdk.demo.tuotuo.KaYouPay;
import com.lanlador.paysdk.framework.core.AppEnvService;
import com.lanlador.paysdk.framework.mposdriver.jinhonglin.JinhonglinBlueEmvService;
import com.lanlador.paysdk.framework.mposdriver.jinhonglin.JinhonglinBtDfbService;
import com.lanlador.paysdk.framework.mposdriver.model.DeviceEnum;
import com.lanlador.paysdk.ui.ScreenTestSupport;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import devicesim.PresentedReader;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

@RunWith(RobolectricTestRunner.class)
public class DeviceBindFlowTest {
	final ScreenTestSupport s = new ScreenTestSupport();

	@Before
	public void setUp() throws Exception {
		s.setUp();
	}

	@After
	public void tearDown() {
		s.tearDown();
	}

	@Test
	public void bindingReaderReportsItAndKeepsItForTheMember() throws Exception {
		// The reader named DQM2-0001 carries serial DQ20180001, which is the serial the confirm
		// screen and the bind event must show later.
		PresentedReader.addReader("DQM2-0001", "00:11:22:33:44:01", "DQ20180001");
		// Asking before login sets the baseline, so the later bound answer can only come from the
		// activation in between.
		assertEquals("未绑定", pageAsksIsBound("13800000001"));
		PaySdkEnvionment.pushToDeviceList(s.page, s.login("13800000001", "123456"));
		s.settle();

		// 9: 还没有设备
		SelectDeviceNoActivity list = s.last(SelectDeviceNoActivity.class);
		// The visible empty view agrees with the not-bound answer: the member starts with no
		// device.
		assertEquals(View.VISIBLE, list.findViewById(R.id.tv_empty).getVisibility());
		list.findViewById(R.id.tv_bind_new).performClick();
		s.settle();
		// 8: 选型号
		ListView types = (ListView) s.last(SelectDeviceTypeActivity.class).findViewById(R.id.lv_device_type);
		// The assertion expects exactly one model here, so position 0 is the only choice; the
		// second test calls initSdk with two models and picks by position.
		assertEquals(1, types.getCount());
		types.performItemClick(null, 0, 0);
		// 4: 连接读卡器, 读序列号
		s.pickReader("DQM2-0001");
		// 5: 确认激活
		DeviceActiveConfirmActivity confirm = s.last(DeviceActiveConfirmActivity.class);
		// The serial shown is the one given to addReader for the picked reader.
		assertEquals("设备序列号：DQ20180001", ((TextView) confirm.findViewById(R.id.tv_pos_id)).getText().toString());
		confirm.findViewById(R.id.tv_activate).performClick();
		s.settle();

		// Each event has the form "bind", a success flag, an identifier and the serial; the second
		// test shows the identifier moving to T0000002 for a second activation.
		assertEquals(Arrays.asList("bind true T0000001 DQ20180001"), s.events);
		assertEquals("已绑定", pageAsksIsBound("13800000001"));
		// The device type is stored under the mobile number, and the chosen model row must map to
		// the Daqu enum code.
		assertEquals(DeviceEnum.EnumDeviceType.DeviceType_Daqu_DfbBluetooth_GENWK.getCode(), AppEnvService.getInstance().dataService.getDeviceType("13800000001"));
		assertFalse(PaySdkEnvionment.isPaySdkLocked());
		// Both the confirm screen and the device list must be finishing, so activation closes the
		// whole bind stack and not only the top screen.
		assertTrue(confirm.isFinishing() && list.isFinishing());
	}

	/** 页面以手机号(即会员号)调用插件的 checkIsBindDevice, 返回页面收到的消息 */
	String pageAsksIsBound(String mobile) throws Exception {
		// Only the activity and context are supplied, both as the host page that the plugin works
		// against.
		IWebview webview = new IWebview() {
			public Activity getActivity() {
				return s.page;
			}

			public Context getContext() {
				return s.page;
			}
		};
		// SENT is cleared first so that index 0 is this call's reply; the test asks twice, and the
		// first answer would otherwise still be at index 0.
		JSUtil.SENT.clear();
		// The second argument is a JSON string; for 13800000001 it reads {"mobile":"13800000001"}.
		new KaYouPay().checkIsBindDevice(webview, new JSONArray().put("page").put("{\"mobile\":\"" + mobile + "\"}"));
		return JSUtil.SENT.get(0).message.getString("msg");
	}

	@Test
	public void bindingASecondReaderOffersTheScanAgainAndKeepsItsOwnSerial() throws Exception {
		// initSdk replaces the model list with two Jinhonglin models, so positions 0 and 1 pick
		// the M60 and the A80 in that order.
		s.initSdk(ScreenTestSupport.model(DeviceEnum.EnumDeviceType.DeviceType_Jinhonglin_DfbBluetooth_GENWK, JinhonglinBtDfbService.class, "蓝牙点付宝-M60", "JHL", "M60"),
				ScreenTestSupport.model(DeviceEnum.EnumDeviceType.DeviceType_Jinhonglin_SwiperBluetoothIC_GENWK, JinhonglinBlueEmvService.class, "蓝牙手刷-A80", "A80", "XFTLY"));
		PresentedReader.addReader("JHL-M60-0905", "00:11:22:33:44:05", "M60J20250905");
		PresentedReader.addReader("A80-7F21", "00:11:22:33:44:02", "A80000000017");
		String token = s.login("13800000001", "123456");
		bind(token, 0, "JHL-M60-0905");
		// 读卡器M60仍连着: 绑A80时仍弹出选择框, 存的是A80自己的序列号
		bind(token, 1, "A80-7F21");

		// Each activation produces its own event, with the identifier going up by one and the
		// serial of the reader picked in that round.
		assertEquals(Arrays.asList("bind true T0000001 M60J20250905", "bind true T0000002 A80000000017"), s.events);
		// The stored type is the A80's, so the second bind overwrote the first under the same
		// mobile number.
		assertEquals(DeviceEnum.EnumDeviceType.DeviceType_Jinhonglin_SwiperBluetoothIC_GENWK.getCode(), AppEnvService.getInstance().dataService.getDeviceType("13800000001"));
	}

	/** 设备列表 → 绑定新设备 → 选型号 → 在选择框中点选读卡器 → 激活 */
	void bind(String token, int type, String reader) throws Exception {
		// Each call walks the whole path again from the device list; the type index is used as
		// both the list position and the row id.
		PaySdkEnvionment.pushToDeviceList(s.page, token);
		s.settle();
		s.last(SelectDeviceNoActivity.class).findViewById(R.id.tv_bind_new).performClick();
		s.settle();
		((ListView) s.last(SelectDeviceTypeActivity.class).findViewById(R.id.lv_device_type)).performItemClick(null, type, type);
		s.pickReader(reader);
		s.last(DeviceActiveConfirmActivity.class).findViewById(R.id.tv_activate).performClick();
		s.settle();
	}

	@Test
	public void leavingTheDeviceListEndsTheBindFlow() throws Exception {
		PaySdkEnvionment.pushToDeviceList(s.page, s.login("13800000001", "123456"));
		s.settle();
		s.last(SelectDeviceNoActivity.class).findViewById(R.id.img_back).performClick();
		s.settle();
		// Backing out of the device list produces only an interrupt event and no bind event.
		assertEquals(Arrays.asList("interrupt RET_CODE_INTERRUPT"), s.events);
		assertFalse(PaySdkEnvionment.isPaySdkLocked());
	}

	@Test
	public void eachDeviceScreenShowsItsMistake() throws Exception {
		s.login("13800000001", "123456");
		// The user is set straight from getMemberInfo, so DeviceActiveActivity can be built on its
		// own without going through the list screens.
		AppEnvService.getInstance().user = AppEnvService.getInstance().apiService.getMemberInfo();

		// 4 with no model chosen goes to 8 first
		AppEnvService.getInstance().deviceModel = null;
		// With no model chosen, the activity finishes during setup and shows the toast below;
		// after settling, the last lookup expects the model screen it started.
		assertTrue(Robolectric.buildActivity(DeviceActiveActivity.class).setup().get().isFinishing());
		assertEquals("请先选择设备类型", ShadowToast.getTextOfLatestToast());
		s.settle();
		s.last(SelectDeviceTypeActivity.class);
	}

}
