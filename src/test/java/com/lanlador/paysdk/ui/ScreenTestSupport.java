/*
 * Harness for screen tests. setUp starts a GatewayServer, resets PresentedReader and the sign-in
 * session, and initialises the SDK with one Daqu M2 model; tearDown undoes this. settle() does the
 * main driving: it runs the main looper, builds each activity the app asks to start into screens,
 * and waits for the background AsyncTasks counted in busy. pickReader, typePin and click act on
 * dialogs and views the way a user would, and last() finds pages that settle built.
 */
package com.lanlador.paysdk.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlador.paysdk.NetInterface;
import com.lanlador.paysdk.PaySdkEnvionment;
import com.lanlador.paysdk.PaySdkListener;
import com.lanlador.paysdk.R;
import com.lanlador.paysdk.core.SelectDeviceTypeData;
import com.lanlador.paysdk.core.UiEnvService;
import com.lanlador.paysdk.framework.BusiInfo;
import com.lanlador.paysdk.framework.mposdriver.MposDriverService;
import com.lanlador.paysdk.framework.mposdriver.daqu.DaQuBtDfbService;
import com.lanlador.paysdk.framework.mposdriver.devapi.DevApi;
import com.lanlador.paysdk.framework.mposdriver.model.BtDeviceModel;
import com.lanlador.paysdk.framework.mposdriver.model.DeviceEnum;
import com.lanlador.paysdk.framework.mposdriver.model.DeviceModel;
import com.lanlador.paysdk.framework.mposdriver.model.ModelDrawable;
import com.lanlador.paysdk.framework.mposdriver.posflow.FlowEnum;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import devicesim.PresentedReader;
import gateway.GatewayServer;

/**
 * 测试用: 网关替身 + 读卡器替身上运行SDK(宿主默认只登记大趣M2), 像用户一样驱动页面(启动的页面由此创建)
 */
public class ScreenTestSupport {
	public GatewayServer gateway;
	public Activity page;
	/**
	 * Text lines from the SDK listener's bind, interrupt and finishPay callbacks, in call order.
	 */
	public final List<String> events = new ArrayList<String>();
	/**
	 * Activities that settle built from start requests, oldest first; last() searches from the
	 * end.
	 */
	public final List<Activity> screens = new ArrayList<Activity>();
	public List<DeviceModel> models;
	/**
	 * Number of AsyncTasks running on their own threads; settle keeps waiting while it is above
	 * zero.
	 */
	final AtomicInteger busy = new AtomicInteger();

	public void setUp() throws Exception {
		// AsyncTask 在真线程上运行, 计数让 settle 等它们应答
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(final Runnable task) {
				// Counted before the thread starts and released in finally, so a failing task
				// still lets settle finish.
				busy.incrementAndGet();
				new Thread(new Runnable() {
					public void run() {
						try {
							task.run();
						} finally {
							busy.decrementAndGet();
						}
					}
				}).start();
			}
		});
		gateway = GatewayServer.start(0);
		// Base URL of the local gateway as a system property, cleared again in tearDown.
		System.setProperty("paysdk.gateway", "http://127.0.0.1:" + gateway.getPort() + "/");
		PresentedReader.reset();
		DevApi.setSession(false, null);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		initSdk(model(DeviceEnum.EnumDeviceType.DeviceType_Daqu_DfbBluetooth_GENWK, DaQuBtDfbService.class, "蓝牙点付宝-M2", "DQM2"));
		page = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** 读卡器型号, 各步动画同一张图 */
	public static BtDeviceModel model(DeviceEnum.EnumDeviceType type, Class<?> driver, String name, String... scanNames) {
		BtDeviceModel model = new BtDeviceModel(new DeviceEnum.EnumDeviceType[]{type}, driver, name, new ModelDrawable(R.drawable.jinhonglin_m60, false), scanNames);
		Map<FlowEnum.EnumAnim, ModelDrawable> anim = new HashMap<FlowEnum.EnumAnim, ModelDrawable>();
		for (FlowEnum.EnumAnim a : FlowEnum.EnumAnim.values()) {
			anim.put(a, new ModelDrawable(R.drawable.anim_swiper_jinhonglin_dfb_m60, true));
		}
		model.setDevAnim(anim);
		return model;
	}

	/** 宿主登记这些型号并(重新)初始化SDK */
	public void initSdk(DeviceModel... hostModels) {
		// Destroys any earlier SDK first, so initSdk can be called again mid-test with other
		// models.
		PaySdkEnvionment.destorySdk();
		models = Arrays.asList(hostModels);
		PaySdkEnvionment.initSdk(RuntimeEnvironment.getApplication(), "100204", "sk100204test", "demo", 1, 1, "http://notify.example/",
				new MposDriverService(models), new PaySdkListener() {
					public void initedSdkListener() {
					}

					public void bindDeviceListener(boolean isOk, String msg, String termId, String posId) {
						events.add("bind " + isOk + " " + termId + " " + posId);
					}

					public void startFlowListener(BusiInfo busiInfo) {
					}

					public void interruptFlowListener(BusiInfo busiInfo) {
						events.add("interrupt " + busiInfo.getRetCode());
					}

					public void finishPayListener(BusiInfo busiInfo) {
						events.add("finishPay " + busiInfo.getRetCode() + " " + busiInfo.getTradeNo());
					}

					public void destoryedSdkListener() {
					}
				}, true);
		// The device-type selection data gets the same models as the driver service.
		UiEnvService.SelectDeviceTypeData = new SelectDeviceTypeData(models);
	}

	public void tearDown() {
		PaySdkEnvionment.destorySdk();
		gateway.stop();
		System.clearProperty("paysdk.gateway");
	}

	/** 以手机号登录, 返回token */
	public String login(String mobile, String pwd) {
		return NetInterface.getInstance().login(mobile, pwd).getToken();
	}

	/** 运行主线程直到安静(至多20秒): 短延时任务执行, 启动的页面被创建, 后台任务已应答 */
	public void settle() throws Exception {
		// Each round runs whatever is due now, then runs one task due within 1000 ms by advancing
		// the clock to it. For example, a wait due in 300 ms runs after idleFor(300), while a task
		// 5 s away stays queued. A started activity resets the quiet timer. Otherwise the thread
		// sleeps 20 ms, and the timer resets while busy is above zero.
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long quiet = System.currentTimeMillis();
		long end = quiet + 20000;
		while (System.currentTimeMillis() - quiet < 500 && System.currentTimeMillis() < end) {
			main.idle();
			Duration next = main.getNextScheduledTaskTime();
			long wait = next.toMillis() - android.os.SystemClock.uptimeMillis();
			// 短延时(启动页等待、动画帧)照常执行, 但不算作活动
			if (!next.isZero() && wait <= 1000) {
				main.idleFor(Duration.ofMillis(Math.max(wait, 0)));
			}
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null && intent.getComponent() != null) {
				// Robolectric records start requests without creating the activity, so it is built
				// here from the intent's class name and the intent itself.
				screens.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get());
				quiet = System.currentTimeMillis();
			} else {
				Thread.sleep(20);
				if (busy.get() > 0) {
					quiet = System.currentTimeMillis();
				}
			}
		}
	}

	/** 最近创建的该类页面 */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T last(Class<T> cls) {
		for (int i = screens.size() - 1; i >= 0; i--) {
			if (cls.isInstance(screens.get(i))) {
				return (T) screens.get(i);
			}
		}
		throw new AssertionError("not started: " + cls.getSimpleName() + " in " + screens);
	}

	/** 在蓝牙设备选择框中点选读卡器 */
	public void pickReader(String name) throws Exception {
		// Gives the scan list up to 20 settle rounds to offer a row whose text starts with name;
		// the first such row is clicked.
		for (int i = 0; i < 20; i++) {
			settle();
			Dialog d = ShadowDialog.getLatestDialog();
			// A round with no showing dialog, or no device list in it, counts as not offered yet.
			ListView list = d == null || !d.isShowing() ? null : (ListView) d.findViewById(R.id.lv_btscan_devices_paysdk);
			for (int p = 0; list != null && p < list.getCount(); p++) {
				if (String.valueOf(list.getItemAtPosition(p)).startsWith(name)) {
					list.performItemClick(null, p, p);
					settle();
					return;
				}
			}
		}
		throw new AssertionError("reader not offered: " + name);
	}

	/** 在手机密码键盘上输入密码 */
	public void typePin(String pin) throws Exception {
		// Assumes the keypad is in the latest dialog.
		Dialog d = ShadowDialog.getLatestDialog();
		for (char c : pin.toCharArray()) {
			click(d.getWindow().getDecorView(), String.valueOf(c));
		}
		settle();
	}

	/** 点击显示该文字的控件 */
	public static boolean click(View v, String text) {
		// Depth-first: the first TextView, buttons included, whose whole text equals text is
		// clicked, and performClick's result ends the search.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v.performClick();
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (click(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}
}
