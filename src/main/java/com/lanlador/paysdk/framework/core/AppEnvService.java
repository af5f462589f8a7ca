/*
 * Holds the SDK runtime for the whole process: gateway API, location, card reader driver, local
 * data, logged-in user, current order and request parameters. init builds a new environment from
 * the host's settings and publishes it as the singleton before creating PaymentApiImpl. It then
 * starts location and initializes AppManager. destroy closes pages, releases location and the API,
 * and clears the singleton. The fields are public and shared, so other classes read and write them
 * directly.
 */
package com.lanlador.paysdk.framework.core;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.lanlador.paysdk.framework.BusiInfo;
import com.lanlador.paysdk.framework.beans.User;
import com.lanlador.paysdk.framework.loc.LocService;
import com.lanlador.paysdk.framework.mposdriver.MposDriverService;
import com.lanlador.paysdk.framework.mposdriver.model.DeviceModel;
import com.lanlador.paysdk.framework.net.PaymentApiImpl;
import com.lanlador.paysdk.framework.net.PaymentApi;

import java.io.File;

/**
 * SDK运行环境: 接口、定位、设备驱动、本地数据, 以及接口请求用到的参数
 */
public class AppEnvService {

	/**
	 * Null before init and after destroy; FlowResultHandler checks for that.
	 */
	private static AppEnvService instance;

	public Context context;

	public PaymentApi apiService; // 网关接口
	public LocService locationService; // 定位
	public MposDriverService deviceManager; // 刷卡设备驱动
	public DataService dataService; // 本地数据

	public User user; // 登录会员
	public BusiInfo order; // 当前流程的业务信息
	public DeviceModel deviceModel; // 当前使用的设备型号
	public User terminalInfo; // 当前终端: 会员启用的设备(没有时用termId/termMac)
	public Bitmap signBitmap; // 签名

	// 接入方
	public String clientId; // app_key
	public String appSecret;
	public String orderExtra; // 支付结果通知地址
	public String token; // 登录token

	// 地址
	public String serverUrl; // 网关请求地址(签名参数直接拼接在后)
	public String resourceUrl;
	public String clientPath; // 接入方资源目录(相对resourceUrl)
	public String bankCardUrlFormat; // 卡号查询: 卡号、会员号、账号
	public String signImgUploadUrl; // 签名图上传, 后接订单号
	public String signImagePath; // 签名图本地文件

	// 接口公共参数
	public String apiVersion = "1.0";
	public String format = "json";
	public String signMethod = "md5";
	public String appVersion;
	/**
	 * termId and termMac start as empty strings rather than null.
	 */
	public String termId = "";
	public String termMac = "";

	// 手机信息
	public String deviceId;
	public String networkType;
	public String phoneModel;
	public String osVersion;

	public static AppEnvService getInstance() {
		return instance;
	}

	public static void init(Application application, String environment, String apiUrl, String resourceUrl, String clientPath, String clientId,
			String clientKey, String packageName, int versionCode, int channelType, String channelId, RouteConfig routeConfig,
			MposDriverService deviceService) {
		AppEnvService env = new AppEnvService();
		env.context = application;
		env.clientId = clientId;
		env.appSecret = clientKey;
		// The channelId argument is stored here as orderExtra.
		env.orderExtra = channelId;
		env.appVersion = String.valueOf(versionCode);
		// Plain concatenation: apiUrl "X/" gives "X/router?", so apiUrl must already end with its
		// separator.
		env.serverUrl = apiUrl + "router?";
		env.resourceUrl = resourceUrl;
		env.clientPath = clientPath;
		// The three %s slots are filled in order with card number, member id and account.
		env.bankCardUrlFormat = apiUrl + "bankcard?card_no=%s&member_id=%s&account=%s";
		env.signImgUploadUrl = apiUrl + "signimg?order_id=";
		// The signature image file sits in the app cache directory.
		env.signImagePath = new File(application.getCacheDir(), "sign_paysdk.png").getPath();
		env.deviceManager = deviceService;
		env.dataService = new DataService(application);
		// PaymentApiImpl读取getInstance().serverUrl
		instance = env;
		// Created only after the singleton is set; moving it above that line would give
		// getInstance() null, or a previous environment, during construction.
		env.apiService = new PaymentApiImpl(application);
		env.locationService = new LocService(application);
		// Location starts right away and keeps running until destroy releases it.
		env.locationService.start();
		AppManager.getInstance().init(application, routeConfig);
	}

	/**
	 * 释放: 关闭SDK页面, 停止定位, 释放接口
	 */
	public void destroy() {
		AppManager.getInstance().closeAll();
		// Assumes init completed: locationService and apiService are used without null checks.
		locationService.release();
		apiService.release();
		// Cleared last, so getInstance() returns null from here on, and FlowResultHandler then
		// reports with a blank BusiInfo.
		instance = null;
	}
}
