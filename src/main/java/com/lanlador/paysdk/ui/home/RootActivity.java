/*
 * Starts either the single payment flow or the device binding flow, then closes itself. onCreate
 * first restores the logged-in user and that member's device model into the shared AppEnvService.
 * It then navigates at once or after a delay read from resources, and a tap on the root layout can
 * navigate sooner. navigateNext is guarded by the finished flag, so whichever of the timer or the
 * tap comes first wins. collectDeviceInfo is a static helper that fills the device and environment
 * fields of AppEnvService from the given context.
 */
package com.lanlador.paysdk.ui.home;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.lanlador.paysdk.R;
import com.lanlador.paysdk.framework.EnumClass;
import com.lanlador.paysdk.framework.core.AppEnvService;
import com.lanlador.paysdk.framework.core.AppManager;
import com.lanlador.paysdk.framework.mposdriver.model.DeviceEnum;
import com.lanlador.paysdk.framework.ui.ExActivity;
import com.lanlador.paysdk.framework.util.ActivityUtil;
import com.lanlador.paysdk.framework.util.DigestUtil;

import java.util.Locale;

/**
 * 单笔交易流程&绑定设备流程起始页
 */
public class RootActivity extends ExActivity {
	private static final String TAG = "RootActivity";
	private RelativeLayout rootLayout;
	private Context context;
	/**
	 * Overwritten in onCreate by the loading_time_paysdk integer resource before the timer is
	 * posted, so this 500 is not what the timer uses.
	 */
	private int delayMillis = 500;// 延迟跳转
	/**
	 * Stays DeviceType_Unknow when no login user is stored, because loadDeviceModel only replaces
	 * it for a non-null user.
	 */
	private int deviceType = DeviceEnum.EnumDeviceType.DeviceType_Unknow.getCode();
	/**
	 * Both the delayed runnable and the layout click call navigateNext; once this is true, every
	 * later call returns at once, so only one page is started.
	 */
	private boolean finished = false;// 该activity是否调用过finish

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_paysdk);
		context = this;
		loadDeviceModel();

		initViews();
		// A value of 0 skips the handler and navigates synchronously inside onCreate; any other
		// value posts navigateNext on the main thread after that many milliseconds.
		delayMillis = getResources().getInteger(R.integer.loading_time_paysdk);
		if (delayMillis == 0) {
			navigateNext();
		} else {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					navigateNext();
				}
			}, delayMillis);
		}

	}

	/**
	 * 加载历史设备型号
	 */
	private void loadDeviceModel() {
		AppEnvService.getInstance().user = AppEnvService.getInstance().dataService.loadLoginUser();
		// terminalInfo is the same object as user, so it is null as well when no login user was
		// saved.
		AppEnvService.getInstance().terminalInfo = AppEnvService.getInstance().user; // 签名请求的term_id/term_mac取自会员启用的设备
		if (null != AppEnvService.getInstance().user) {
			// The device type is stored per member, keyed by the member id as a string.
			this.deviceType = AppEnvService.getInstance().dataService.getDeviceType(String.valueOf(AppEnvService.getInstance().user.getMemberId()));
			AppEnvService.getInstance().deviceModel = AppEnvService.getInstance().deviceManager.getDeviceModel(deviceType);
		}
	}

	/**
	 * 初始化视图
	 */
	public void initViews() {
		rootLayout = (RelativeLayout) findViewById(R.id.linearLayout);
		rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateNext();
			}
		});
	}

	/**
	 * 收集设备信息
	 */
	public static void collectDeviceInfo(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		String imsi = tm.getSubscriberId();
		// Fallback order is IMEI, then IMSI, then Android ID; a value that is empty after trimming
		// whitespace counts as missing.
		String androidId = android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		if (null != imei && !"".equals(imei.trim())) {
			AppEnvService.getInstance().deviceId = imei;
		} else if (null != imsi && !"".equals(imsi.trim())) {
			AppEnvService.getInstance().deviceId = imsi;
		} else if (null != androidId && !"".equals(androidId.trim())) {
			AppEnvService.getInstance().deviceId = androidId;
		}
		// Any exception in the digest or the later lookups skips the remaining assignments of this
		// block and is only printed.
		try {
			AppEnvService.getInstance().deviceId = DigestUtil.digest(AppEnvService.getInstance().deviceId.getBytes("UTF-8"));
			AppEnvService.getInstance().networkType = ActivityUtil.getNetworkType(context);
			// Manufacturer is upper-cased with the default locale and joined to the model, e.g.
			// manufacturer acme and model X1 give ACME_X1.
			AppEnvService.getInstance().phoneModel = Build.MANUFACTURER.toUpperCase(Locale.getDefault()) + "_" + Build.MODEL;// 设备类型
			AppEnvService.getInstance().osVersion = android.os.Build.VERSION.RELEASE;// 获取系统版本号码
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 按流程类型启动支付或设备绑定流程
	 */
	private void navigateNext() {
		// 防止重复调用该方法
		if (finished) {
			return;
		}
		finished = true;

		// Without extras or without a type key no page is started, yet the activity still finishes
		// below.
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("type")) {
			EnumClass.TYPE_FLOW type = (EnumClass.TYPE_FLOW) extras.getSerializable("type");
			if (type == EnumClass.TYPE_FLOW.TYPE_PAY) {
				// 从该页启动支付流程
				Bundle data = new Bundle();
				data.putInt("fromAct", 1);
				AppManager.getInstance().startPage(15, data);
			} else if (type == EnumClass.TYPE_FLOW.TYPE_BINDDEV) {
				// 从该页启动设备绑定流程
				AppManager.getInstance().startPage(9, null);
			} else {
				Log.w(TAG, "unknow flow");
			}
		}

		// Reached on every path, including unknown types and missing extras, so this page never
		// stays open after navigating.
		finish();
	}
}
