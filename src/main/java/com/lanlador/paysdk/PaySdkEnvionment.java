/*
 * Static entry point that initialises the SDK once, then starts payment or device-binding flows in
 * the SDK's activities. initSdk validates the caller's settings, picks API and resource base URLs,
 * builds the activity route table and initialises AppEnvService; most other static methods log and
 * return early when no instance exists. startPay and pushToDeviceList build a BusiInfo order, take
 * the lock by setting the instance token to a serial number, store the order and the caller's
 * token on AppEnvService, and run FetchUserTask. onUserFetched checks the member and either opens
 * RootActivity or reports a result code through FlowResultHandler.
 */
package com.lanlador.paysdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lanlador.paysdk.framework.BusiInfo;
import com.lanlador.paysdk.framework.EnumClass;
import com.lanlador.paysdk.framework.IndustryInfo;
import com.lanlador.paysdk.framework.MerchantInfo;
import com.lanlador.paysdk.framework.beans.PosDevice;
import com.lanlador.paysdk.framework.beans.User;
import com.lanlador.paysdk.framework.core.AppEnvService;
import com.lanlador.paysdk.framework.core.RouteConfig;
import com.lanlador.paysdk.framework.core.AppManager;
import com.lanlador.paysdk.framework.flowhook.FlowHookEnum;
import com.lanlador.paysdk.framework.flowhook.FlowHookManager;
import com.lanlador.paysdk.framework.flowhook.consumer.IFlowHookConsumer;
import com.lanlador.paysdk.framework.mposdriver.MposDriverService;
import com.lanlador.paysdk.core.FlowResultHandler;
import com.lanlador.paysdk.util.AmountValidator;
import com.lanlador.paysdk.ui.assist.PublicImageActivity;
import com.lanlador.paysdk.ui.assist.PublicWebActivity;
import com.lanlador.paysdk.ui.card.AddCardFirstActivity;
import com.lanlador.paysdk.ui.card.AddCardIdentifyEntryActivity;
import com.lanlador.paysdk.ui.card.CardIdentityListActivity;
import com.lanlador.paysdk.ui.card.CardIdentityPhotoActivity;
import com.lanlador.paysdk.ui.card.CardIdentityResultActivity;
import com.lanlador.paysdk.ui.card.TradeCardIdentifyStateActivity;
import com.lanlador.paysdk.ui.device.DeviceActiveActivity;
import com.lanlador.paysdk.ui.device.DeviceActiveConfirmActivity;
import com.lanlador.paysdk.ui.device.SelectDeviceNoActivity;
import com.lanlador.paysdk.ui.device.SelectDeviceTypeActivity;
import com.lanlador.paysdk.ui.home.HomeActivity;
import com.lanlador.paysdk.ui.home.RootActivity;
import com.lanlador.paysdk.ui.payflow.BalanceQueryResultActivity;
import com.lanlador.paysdk.ui.payflow.HandSignActivity;
import com.lanlador.paysdk.ui.payflow.PayResultActivity;
import com.lanlador.paysdk.ui.payflow.SaleSlipActivity;
import com.lanlador.paysdk.ui.payflow.SwipePayActivity;
import com.lanlador.paysdk.ui.utilpage.CustomMerchantActivity;
import com.lanlador.paysdk.ui.utilpage.CustomMerchantCityActivity;
import com.lanlador.paysdk.widget.dialog.ProgressTask;
import com.lanlador.paysdk.widget.view.IconFontTextView;

import java.util.List;

/**
 * 支付授权绑定SDK环境
 * 
 */
public class PaySdkEnvionment {

	private static final String TAG = "PaySdkEnvionment";
	/**
	 * Default only; initSdk overwrites it with its debug argument.
	 */
	public boolean debug = true;
	/**
	 * Set to the Application in initSdk.
	 */
	public Context context;// 应用内容-上下文
	/**
	 * Lock marker, not the API token: it holds the serial number of the running flow, and any
	 * non-null value makes isPaySdkLocked report true.
	 */
	private String token;

	private PaySdkListener listener = null;
	private static PaySdkEnvionment instance = null;

	/**
	 * 支付授权SDK单例(私有对象)
	 * 
	 */
	private PaySdkEnvionment(Application application) {

		// 初始化图标字体
		IconFontTextView.iconTypeface = Typeface.createFromAsset(application.getAssets(), "fonts/materialdesignicons-webfont.ttf");
	}

	/**
	 * An uninitialised SDK counts as locked; otherwise the result is true exactly when a token is
	 * set. Example: after startPay sets the token to serial number A, a second startPay gets
	 * RET_CODE_PAYSDK_LOCKED until clearToken runs.
	 */
	public static boolean isPaySdkLocked() {
		if (instance == null) {
			Log.e(TAG, "PaySdk未初始化,请调用initSdk方法.");
			return true;
		}
		return instance.token == null ? false : true;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Releases the lock checked by isPaySdkLocked so that a new flow can start.
	 */
	public void clearToken() {
		this.token = null;
	}

	/**
	 * 获取支付授权SDK监听器
	 */
	public static PaySdkListener getPaySdkListener() {
		if (instance == null) {
			Log.e(TAG, "PaySdk未初始化,请调用initSdk方法.");
			return null;
		}
		return instance.listener;
	}

	/**
	 * 设置支付授权SDK监听器
	 */
	public static void setPaySdkListener(PaySdkListener paySdkListener) {
		// This guard is why initSdk assigns instance before calling this method; otherwise the
		// listener would be dropped with only an error log.
		if (instance == null) {
			Log.e(TAG, "PaySdk未初始化,请调用initSdk方法.");
			return;
		}
		instance.listener = paySdkListener;
		Log.d(TAG, "PaySdkListener set successfully.");
	}

	/**
	 * 初始化Sdk(设置Sdk监听器)
	 * 
	 * @param debug
	 *            是否内部测试使用
	 */
	public static void initSdk(Application application, String clientId, String clientKey, String clientName, int verionCode, int channelType,
			String channelId, MposDriverService deviceService, PaySdkListener paySdkListener, boolean debug) {
		// A second initSdk is ignored with a warning, even with different arguments; destorySdk
		// must run before the SDK can be re-initialised.
		if (instance != null) {
			Log.w(TAG, "PaySdk已初始化,不需要调用initSdk方法.");
			return;
		}

		// Requires an application, a non-empty clientId, clientKey, clientName and channelId, and
		// a device service with at least one device model. Any failure only logs and leaves
		// instance null, and verionCode and channelType are not checked.
		if (application == null || TextUtils.isEmpty(clientId) || TextUtils.isEmpty(clientKey) || TextUtils.isEmpty(clientName) || deviceService == null
				|| deviceService.getDeviceModelSize() == 0 || TextUtils.isEmpty(channelId)) {
			Log.e(TAG, EnumClass.RET_CODE.RET_CODE_INVALID_PARAMS.msg);
			return;
		}

		// A null listener is allowed; the later listener callbacks are then skipped.
		if (paySdkListener == null) {
			Log.w(TAG, "paySdkListener is null");
		}

		// 初始化服务
		instance = new PaySdkEnvionment(application);
		instance.debug = debug;
		instance.context = application;
		// instance is already assigned here, so setPaySdkListener's initialisation check passes.
		PaySdkEnvionment.setPaySdkListener(paySdkListener);
		Log.d(TAG, "PaySdk is starting.");

		// debug
		String apiUrl = "";
		String resourceUrl = "";
		// For example, clientName "abc" gives "other_client/abc/".
		String clientPath = "other_client/" + clientName + "/";
		String environment = "";
		// Debug selects the test hosts, sets environment to "debug" and shows a long toast;
		// release leaves environment as an empty string.
		if (debug) {
			environment = "debug";
			apiUrl = "http://test-gateway.example:15202/opengw/";
			Log.e(TAG, "请注意当前使用测试环境.");
			Toast.makeText(application, "请注意当前使用测试环境.", Toast.LENGTH_LONG).show();
			resourceUrl = "http://test-gateway.example:15404/clientweb/";
		} else {
			// Outside debug, only this client id gets its own API and resource hosts; every other
			// client id uses the default pair.
			if ("100204".equals(clientId)) {
				apiUrl = "https://primary-gateway.example:15202/opengw/";
				resourceUrl = "https://primary-gateway.example:15404/clientweb/";
			} else {
				apiUrl = "https://default-gateway.example:15202/opengw/";
				resourceUrl = "https://default-gateway.example:15404/clientweb/";
			}
		}

		// 网关地址设置: -Dpaysdk.gateway=http://127.0.0.1:PORT/
		String gateway = System.getProperty("paysdk.gateway");
		// A non-empty paysdk.gateway system property overrides both URLs in either mode. A value G
		// yields G + "opengw/" and G + "clientweb/", so G should end with a slash.
		if (!TextUtils.isEmpty(gateway)) {
			apiUrl = gateway + "opengw/";
			resourceUrl = gateway + "clientweb/";
		}

		// Maps integer route ids to activity class names; RouteConfig receives this table together
		// with a back mode and the remaining fixed arguments.
		AppManager.RouteMap routeMap = new AppManager.RouteMap();
		routeMap.put(1, RootActivity.class.getName());
		routeMap.put(4, DeviceActiveActivity.class.getName());
		routeMap.put(5, DeviceActiveConfirmActivity.class.getName());
		routeMap.put(8, SelectDeviceTypeActivity.class.getName());
		routeMap.put(9, SelectDeviceNoActivity.class.getName());
		routeMap.put(15, HomeActivity.class.getName());
		routeMap.put(35, SwipePayActivity.class.getName());
		routeMap.put(37, HandSignActivity.class.getName());
		routeMap.put(38, SaleSlipActivity.class.getName());
		routeMap.put(39, PayResultActivity.class.getName());
		routeMap.put(40, BalanceQueryResultActivity.class.getName());
		routeMap.put(80, CardIdentityListActivity.class.getName());
		routeMap.put(81, CardIdentityPhotoActivity.class.getName());
		routeMap.put(82, CardIdentityResultActivity.class.getName());
		routeMap.put(83, AddCardFirstActivity.class.getName());
		routeMap.put(84, TradeCardIdentifyStateActivity.class.getName());
		routeMap.put(85, AddCardIdentifyEntryActivity.class.getName());
		routeMap.put(68, PublicWebActivity.class.getName());
		routeMap.put(74, PublicImageActivity.class.getName());
		routeMap.put(143, CustomMerchantActivity.class.getName());
		routeMap.put(144, CustomMerchantCityActivity.class.getName());// 城市列表
		RouteConfig appRouteConfig = RouteConfig.create(routeMap, null, AppManager.BackMode.DOUBLE, false, null);

		// 上下文设置
		AppEnvService.init(application, environment, apiUrl, resourceUrl, clientPath, clientId, clientKey, application.getPackageName(), verionCode, channelType, channelId, appRouteConfig, deviceService);

		// This callback runs after AppEnvService.init, so the listener sees an initialised
		// environment.
		if (instance.listener != null) {
			instance.listener.initedSdkListener();
		}

		Log.d(TAG, "PaySdk is started.");
	}

	/**
	 * 注销Sdk
	 * 
	 */
	public static void destorySdk() {

		if (instance == null) {
			Log.w(TAG, "PaySdk未初始化,请调用initSdk方法.");
			return;
		}

		Log.d(TAG, "PaySdk is destorying.");
		// 置空回调
		FlowResultHandler.clearCallback();
		// 清理服务
		AppEnvService.getInstance().destroy();
		// The destroy callback fires before instance is cleared because the listener is read
		// through instance. After that, every guarded method returns early again until initSdk
		// runs.
		if (instance.listener != null) {
			instance.listener.destoryedSdkListener();
		}
		instance = null;
		Log.d(TAG, "PaySdk is destoryed.");
	}

	/**
	 * 进行支付
	 */
	public static void startPay(Activity act, String serialNo, String price, EnumClass.TYPE_GETFUND typeGetfund, IndustryInfo industryInfo, MerchantInfo merchantInfo, String remark, String attachParams, String token) {

		if (instance == null) {
			Log.e(TAG, "PaySdk未初始化,请调用initSdk方法.");
			return;
		}

		// The lock is taken before the arguments are validated, with the caller's serial number as
		// the marker.
		if (isPaySdkLocked()) {
			FlowResultHandler.notifyResult(EnumClass.RET_CODE.RET_CODE_PAYSDK_LOCKED);
			return;
		} else {
			getInstance().setToken(serialNo);
		}

		BusiInfo busiInfo = new BusiInfo();
		busiInfo.setFlowType(EnumClass.TYPE_FLOW.TYPE_PAY);
		busiInfo.setRetCode(EnumClass.RET_CODE.RET_CODE_NONE);
		busiInfo.setSerialNo(serialNo);

		Log.d(TAG, "PaySdk is paying," + "act:" + (act == null ? "null" : act.getClass().getSimpleName()) + ",serial_no:" + serialNo + ",price:" + price + ",getfundType:" + typeGetfund + ",industryInfo:" + industryInfo + ",attachParams:" + attachParams + ",remark:" + remark);

		// Requires an activity, a serial number, a non-empty price accepted by AmountValidator,
		// and a token. A failure is reported as RET_CODE_INVALID_PARAMS through FlowResultHandler,
		// not thrown.
		if (act == null || TextUtils.isEmpty(serialNo) || (TextUtils.isEmpty(price) || !AmountValidator.isValidAmount(price)) || TextUtils.isEmpty(token)) {
			FlowResultHandler.notifyResult(EnumClass.RET_CODE.RET_CODE_INVALID_PARAMS);
			return;
		}

		busiInfo.setAmount(price);
		busiInfo.setGetfundType(typeGetfund);

		// The four custom-industry and custom-merchant fund types need an IndustryInfo with code,
		// name and biz code. The two outside-merchant types need a MerchantInfo with id and name,
		// and any other fund type attaches neither.
		if (typeGetfund == EnumClass.TYPE_GETFUND.TYPE_GETFUND_CUSTOM_INDUSTRY_D0 || typeGetfund == EnumClass.TYPE_GETFUND.TYPE_GETFUND_CUSTOM_INDUSTRY_T1 || typeGetfund == EnumClass.TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_D0 || typeGetfund == EnumClass.TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_T1) {
			if (industryInfo == null || TextUtils.isEmpty(industryInfo.getIndustryCode()) || TextUtils.isEmpty(industryInfo.getIndustryName()) || TextUtils.isEmpty(industryInfo.getBizCode())) {
				FlowResultHandler.notifyResult(EnumClass.RET_CODE.RET_CODE_INVALID_PARAMS);
				return;
			}
			busiInfo.setIndustryInfo(industryInfo);
		} else if (typeGetfund == EnumClass.TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_OUTSIDE_D0 || typeGetfund == EnumClass.TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_OUTSIDE_T1) {
			if (merchantInfo == null || TextUtils.isEmpty(merchantInfo.getMerchantId()) || TextUtils.isEmpty(merchantInfo.getMerchantName())) {
				FlowResultHandler.notifyResult(EnumClass.RET_CODE.RET_CODE_INVALID_PARAMS);
				return;
			}
			busiInfo.setMerchantInfo(merchantInfo);
		}

		busiInfo.setAttachParams(attachParams);
		busiInfo.setRemark(remark);
		// The order and the caller's token are stored on AppEnvService before the task runs
		// because onUserFetched reads both back from there.
		AppEnvService.getInstance().order = busiInfo;
		AppEnvService.getInstance().token = token;
		// The empty parameter array is unused, since fetchUser ignores its params.
		new FetchUserTask(act).executeFast(new String[0]);
	}

	/**
	 * 中断执行流程
	 */
	public static void interruptFlow() {
		if (instance == null) {
			Log.e(TAG, "PaySdk未初始化,请调用initSdk方法.");
			return;
		}

		// Only reports RET_CODE_INTERRUPT through FlowResultHandler; no state in this class is
		// changed.
		FlowResultHandler.notifyResult(EnumClass.RET_CODE.RET_CODE_INTERRUPT);

	}

	/**
	 * 查询member_id绑定列表
	 */
	public static boolean checkIsBindDevice(String memberId) {
		if (instance == null) {
			Log.e(TAG, "PaySdk未初始化,请调用initSdk方法.");
			return false;
		}

		Log.d(TAG, "checkIsBindDevice," + "member_id:" + memberId);

		if (TextUtils.isEmpty(memberId)) {
			FlowResultHandler.notifyResult(EnumClass.RET_CODE.RET_CODE_INVALID_PARAMS);
			return false;
		}

		// Returns true only for a non-null, non-empty device list for this member; an empty
		// memberId also reports RET_CODE_INVALID_PARAMS.
		List<PosDevice> posDevices = AppEnvService.getInstance().dataService.getPosDevices(memberId);
		return (posDevices != null && posDevices.size() > 0) ? true : false;
	}

	/**
	 * 进入设备列表
	 */
	public static void pushToDeviceList(Activity act, String token) {
		if (instance == null) {
			Log.e(TAG, "PaySdk未初始化,请调用initSdk方法.");
			return;
		}

		// The serial number is "bindDevice-" plus the current epoch milliseconds, for example
		// "bindDevice-1000" at 1000 ms, and it also becomes the lock marker.
		String serialNo = "bindDevice-" + System.currentTimeMillis();

		if (isPaySdkLocked()) {
			FlowResultHandler.notifyResult(EnumClass.RET_CODE.RET_CODE_PAYSDK_LOCKED);
			return;
		} else {
			getInstance().setToken(serialNo);
		}

		BusiInfo busiInfo = new BusiInfo();
		busiInfo.setFlowType(EnumClass.TYPE_FLOW.TYPE_BINDDEV);
		busiInfo.setRetCode(EnumClass.RET_CODE.RET_CODE_NONE);
		busiInfo.setSerialNo(serialNo);

		Log.d(TAG, "pushToDeviceList," + "act:" + (act == null ? "null" : act.getClass().getSimpleName()));

		// Only the activity and the token are checked; the bind flow carries no amount or fund
		// type.
		if (act == null || TextUtils.isEmpty(token)) {
			FlowResultHandler.notifyResult(EnumClass.RET_CODE.RET_CODE_INVALID_PARAMS);
			return;
		}

		AppEnvService.getInstance().order = busiInfo;
		AppEnvService.getInstance().token = token;
		new FetchUserTask(act).executeFast(new String[0]);
	}

	/**
	 * 设置流程钩子处理程序
	 */
	public static void setFlowHookConsumer(IFlowHookConsumer consumer, FlowHookEnum.TYPE_FLOW_HOOK type_flow_hook) {
		// Delegates to the FlowHookManager singleton only after initialisation.
		if (instance == null) {
			Log.e(TAG, "PaySdk未初始化,请调用initSdk方法.");
			return;
		}

		FlowHookManager.getInstance().setConsumer(consumer, type_flow_hook);
	}

	/**
	 * 清除对应流程钩子处理程序
	 */
	public static void cleanFlowHookConsumer(FlowHookEnum.TYPE_FLOW_HOOK type_flow_hook) {
		if (instance == null) {
			Log.e(TAG, "PaySdk未初始化,请调用initSdk方法.");
			return;
		}

		FlowHookManager.getInstance().cleanConsumer(type_flow_hook);
	}

	/*************************************************** Async Task *******************************************************/
	private static class FetchUserTask extends ProgressTask<String, User> {

		/**
		 * Runs getMemberInfo through ProgressTask: doInBackground fetches the User, and
		 * doStuffWithResult passes it to onUserFetched, which uses the task's mActivity.
		 */
		public FetchUserTask(Activity act) {
			super(act);
		}

		@Override
		public User doInBackground(String... params) {
			return fetchUser(params);
		}

		@Override
		public void doStuffWithResult(User result) {
			onUserFetched(result);
		}

		public User fetchUser(String... params) {
			return AppEnvService.getInstance().apiService.getMemberInfo();

		}

		public void onUserFetched(User user) {
			// Outcomes: a null user, code -1 and code 29 each end in RET_CODE_INVALID_TOKEN. Any
			// other non-zero code first shows user.msg and then reports the same code, while code
			// 0 continues by flow type.
			if (user != null && user.code != -1) {
				if (user != null && user.code == 0) {

					BusiInfo busiInfo = AppEnvService.getInstance().order;
					// A pay flow also requires user state 4 (otherwise RET_CODE_NO_AUTHENTICATION)
					// and a bound card with a non-empty number (otherwise RET_CODE_NO_BINDEDCARD).
					if (EnumClass.TYPE_FLOW.TYPE_PAY.equals(busiInfo.getFlowType())) {

						// 未认证
						if (user.getState() != 4) {
							FlowResultHandler.notifyResult(EnumClass.RET_CODE.RET_CODE_NO_AUTHENTICATION);
							return;
						}

						// 未绑卡
						if (user.getCard() == null || TextUtils.isEmpty(user.getCard().getCardNumber())) {
							FlowResultHandler.notifyResult(EnumClass.RET_CODE.RET_CODE_NO_BINDEDCARD);
							return;
						}

						// The member id keys the device lookup; the first device found, if any, is
						// attached to the user before it is stored and saved as the current user.
						busiInfo.setMemberNo(String.valueOf(user.getMemberId()));
						user.setToken(AppEnvService.getInstance().token);
						List<PosDevice> posDevices = AppEnvService.getInstance().dataService.getPosDevices(busiInfo.getMemberNo());
						if (posDevices != null && posDevices.size() > 0) {
							user.setPosDevice(posDevices.get(0));
						}
						AppEnvService.getInstance().user = user;
						AppEnvService.getInstance().dataService.saveUser(AppEnvService.getInstance().user);

						// RootActivity receives the flow type under the "type" extra, and then the
						// listener gets startFlowListener with the order.
						Intent intent = new Intent(mActivity, RootActivity.class);
						intent.putExtra("type", busiInfo.getFlowType());
						mActivity.startActivity(intent);
						// 流程启动回调
						if (instance.listener != null) {
							instance.listener.startFlowListener(busiInfo);
						}

					} else if (EnumClass.TYPE_FLOW.TYPE_BINDDEV.equals(busiInfo.getFlowType())) {

						// Binding skips the authentication and card checks but otherwise prepares,
						// saves and launches exactly as the pay flow does.
						busiInfo.setMemberNo(String.valueOf(user.getMemberId()));
						user.setToken(AppEnvService.getInstance().token);
						List<PosDevice> posDevices = AppEnvService.getInstance().dataService.getPosDevices(busiInfo.getMemberNo());
						if (posDevices != null && posDevices.size() > 0) {
							user.setPosDevice(posDevices.get(0));
						}
						AppEnvService.getInstance().user = user;
						AppEnvService.getInstance().dataService.saveUser(AppEnvService.getInstance().user);

						Intent intent = new Intent(mActivity, RootActivity.class);
						intent.putExtra("type", busiInfo.getFlowType());
						mActivity.startActivity(intent);
						// 流程启动回调
						if (instance.listener != null) {
							instance.listener.startFlowListener(busiInfo);
						}
					} else {
						Log.w(TAG, "unknow flow");
					}
				} else if (user != null && user.code == 29) {
					// token验证错误
					FlowResultHandler.notifyResult(EnumClass.RET_CODE.RET_CODE_INVALID_TOKEN);
				} else {
					// code已经返回（token错误以外）
					AppManager.getInstance().showMessage(mActivity, user.msg);
					FlowResultHandler.notifyResult(EnumClass.RET_CODE.RET_CODE_INVALID_TOKEN);
				}
			} else {
				// 无返回或code=-1
				FlowResultHandler.notifyResult(EnumClass.RET_CODE.RET_CODE_INVALID_TOKEN);
			}
		}
	}

	/**
	 * 获取支付授权SDK网络接口控制器
	 */
	public static NetInterface getNetInterfaceController() {
		if (instance == null) {
			Log.e(TAG, "PaySdk未初始化,请调用initSdk方法.");
			return null;
		}
		// Returns null when uninitialised; otherwise it returns the NetInterface singleton, which
		// is held in its own static field, not in this instance.
		return NetInterface.getInstance();
	}

	/**
	 * 返回当前支付授权SDK对象(单例)
	 */
	public static PaySdkEnvionment getInstance() {
		// Unlike the other guards, this one still returns, so callers receive null when the SDK is
		// uninitialised.
		if (instance == null) {
			Log.e(TAG, "PaySdk未初始化,请调用initSdk方法.");
		}
		return instance;
	}

}
