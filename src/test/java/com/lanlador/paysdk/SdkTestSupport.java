/*
 * Test helper that starts the SDK with one Bluetooth device model on the Robolectric application
 * and the given listener. It also gives a helper that runs pending main-looper work, and a
 * listener that records callbacks in the order they arrive.
 */
package com.lanlador.paysdk;

import android.os.Looper;

import com.lanlador.paysdk.framework.BusiInfo;
import com.lanlador.paysdk.framework.mposdriver.MposDriverService;
import com.lanlador.paysdk.framework.mposdriver.daqu.DaQuBtDfbService;
import com.lanlador.paysdk.framework.mposdriver.model.BtDeviceModel;
import com.lanlador.paysdk.framework.mposdriver.model.DeviceEnum;
import com.lanlador.paysdk.framework.mposdriver.model.DeviceModel;
import com.lanlador.paysdk.framework.mposdriver.model.ModelDrawable;
import com.lanlador.paysdk.framework.mposdriver.posflow.FlowEnum;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * 测试用: 以一个设备型号初始化SDK, 记录监听器收到的事件
 */
public class SdkTestSupport {

	public static void initSdk(PaySdkListener listener) {
		BtDeviceModel model = new BtDeviceModel(new DeviceEnum.EnumDeviceType[]{DeviceEnum.EnumDeviceType.DeviceType_Daqu_DfbBluetooth_GENWK},
				DaQuBtDfbService.class, "蓝牙点付宝-M2", new ModelDrawable(R.drawable.jinhonglin_m60, false), new String[]{"DQM2"});
		Map<FlowEnum.EnumAnim, ModelDrawable> anim = new HashMap<FlowEnum.EnumAnim, ModelDrawable>();
		// The four listed animation steps all share one animated drawable.
		for (FlowEnum.EnumAnim a : new FlowEnum.EnumAnim[]{FlowEnum.EnumAnim.PlsPlugOrOnDev, FlowEnum.EnumAnim.PlsConnectDev, FlowEnum.EnumAnim.PlsSwiper, FlowEnum.EnumAnim.PlsSwiperPwd}) {
			anim.put(a, new ModelDrawable(R.drawable.anim_plugdev_jinhonglin_dfb_m60, true));
		}
		model.setDevAnim(anim);
		List<DeviceModel> models = new ArrayList<DeviceModel>();
		models.add(model);
		PaySdkEnvionment.initSdk(RuntimeEnvironment.getApplication(), "100001", "secret", "demo", 1, -1, "http://notify.example/",
				new MposDriverService(models), listener, true);
	}

	public static void idle() {
		// Runs the main-looper tasks that are due now without moving the clock forward, so delayed
		// tasks stay pending.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static class Listener implements PaySdkListener {
		/**
		 * Callback names in the order they arrive, compared whole in the tests.
		 */
		public final List<String> events = new ArrayList<String>();
		/**
		 * The BusiInfo from the latest interrupt or finishPay callback. Other callbacks leave it
		 * as it is.
		 */
		public BusiInfo last;

		@Override
		public void initedSdkListener() {
			events.add("inited");
		}

		@Override
		public void bindDeviceListener(boolean isOk, String msg, String termId, String posId) {
			events.add("bind");
		}

		@Override
		public void startFlowListener(BusiInfo busiInfo) {
			events.add("start");
		}

		@Override
		public void interruptFlowListener(BusiInfo busiInfo) {
			events.add("interrupt");
			last = busiInfo;
		}

		@Override
		public void finishPayListener(BusiInfo busiInfo) {
			events.add("finishPay");
			last = busiInfo;
		}

		@Override
		public void destoryedSdkListener() {
			events.add("destoryed");
		}
	}
}
