package com.lanlador.paysdk.ui.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlador.paysdk.PaySdkEnvionment;
import com.lanlador.paysdk.R;
import com.lanlador.paysdk.core.UiEnvService;
import com.lanlador.paysdk.framework.core.AppEnvService;
import com.lanlador.paysdk.framework.mposdriver.model.DeviceEnum;
import com.lanlador.paysdk.ui.ScreenTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import devicesim.PresentedReader;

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
		PresentedReader.addReader("DQM2-0001", "00:11:22:33:44:01", "DQ20180001");
		assertFalse(PaySdkEnvionment.checkIsBindDevice("13800000001"));
		PaySdkEnvionment.pushToDeviceList(s.page, s.login("13800000001", "123456"));
		s.settle();

		// 9: 还没有设备
		SelectDeviceNoActivity list = s.last(SelectDeviceNoActivity.class);
		assertEquals(View.VISIBLE, list.findViewById(R.id.tv_empty).getVisibility());
		list.findViewById(R.id.tv_bind_new).performClick();
		s.settle();
		// 8: 选型号
		ListView types = (ListView) s.last(SelectDeviceTypeActivity.class).findViewById(R.id.lv_device_type);
		assertEquals(1, types.getCount());
		types.performItemClick(null, 0, 0);
		// 4: 连接读卡器, 读序列号
		s.pickReader("DQM2-0001");
		// 5: 确认激活
		DeviceActiveConfirmActivity confirm = s.last(DeviceActiveConfirmActivity.class);
		assertEquals("设备序列号：DQ20180001", ((TextView) confirm.findViewById(R.id.tv_pos_id)).getText().toString());
		confirm.findViewById(R.id.tv_activate).performClick();
		s.settle();

		assertEquals(Arrays.asList("bind true T0000001 DQ20180001"), s.events);
		assertTrue(PaySdkEnvionment.checkIsBindDevice("13800000001"));
		assertEquals(DeviceEnum.EnumDeviceType.DeviceType_Daqu_DfbBluetooth_GENWK.getCode(), AppEnvService.getInstance().dataService.getDeviceType("13800000001"));
		assertFalse(PaySdkEnvionment.isPaySdkLocked());
		assertTrue(confirm.isFinishing() && list.isFinishing());
	}

	@Test
	public void leavingTheDeviceListEndsTheBindFlow() throws Exception {
		PaySdkEnvionment.pushToDeviceList(s.page, s.login("13800000001", "123456"));
		s.settle();
		s.last(SelectDeviceNoActivity.class).findViewById(R.id.img_back).performClick();
		s.settle();
		assertEquals(Arrays.asList("interrupt RET_CODE_INTERRUPT"), s.events);
		assertFalse(PaySdkEnvionment.isPaySdkLocked());
	}

	@Test
	public void eachDeviceScreenShowsItsMistake() throws Exception {
		s.login("13800000001", "123456");
		AppEnvService.getInstance().user = AppEnvService.getInstance().apiService.getMemberInfo();

		// 5 without a serial read
		AppEnvService.getInstance().deviceModel = s.models.get(0);
		assertTrue(Robolectric.buildActivity(DeviceActiveConfirmActivity.class).setup().get().isFinishing());
		assertEquals("未读取到设备序列号，请重新连接设备", ShadowToast.getTextOfLatestToast());

		// 4 with no model chosen goes to 8 first
		AppEnvService.getInstance().deviceModel = null;
		assertTrue(Robolectric.buildActivity(DeviceActiveActivity.class).setup().get().isFinishing());
		assertEquals("请先选择设备类型", ShadowToast.getTextOfLatestToast());
		s.settle();
		s.last(SelectDeviceTypeActivity.class);

		// 8 when the host registered no models
		UiEnvService.SelectDeviceTypeData = null;
		assertTrue(Robolectric.buildActivity(SelectDeviceTypeActivity.class).setup().get().isFinishing());
		assertEquals("没有可用的设备类型", ShadowToast.getTextOfLatestToast());
	}

}
