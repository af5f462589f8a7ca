/*
 * Singleton facade over the shared AppEnvService API client for login and the industry list; it
 * keeps no state and reads context, client id and last location from AppEnvService on every call.
 */
package com.lanlador.paysdk;

import com.lanlador.paysdk.framework.EnumClass;
import com.lanlador.paysdk.framework.beans.IndustrySet;
import com.lanlador.paysdk.framework.beans.User;
import com.lanlador.paysdk.framework.core.AppEnvService;
import com.lanlador.paysdk.ui.home.RootActivity;

public class NetInterface {

	private static final String TAG = "NetInterface";
	private static NetInterface instance = null;

	public static NetInterface getInstance() {
		if (instance == null) {
			instance = new NetInterface();
		}
		return instance;
	}

	private NetInterface() {
	}

	/**
	 * 登录
	 */
	public User login(String username, String password) {
		// Device info is collected from the environment context before the login request; both
		// read AppEnvService.getInstance(), so the SDK must be initialised first.
		RootActivity.collectDeviceInfo(AppEnvService.getInstance().context);
		return AppEnvService.getInstance().apiService.login(username, password);
	}

	/**
	 * 获取行业列表
	 */
	public IndustrySet getIndustryList(String cityCode, EnumClass.TYPE_ARRIVE typeArrive) {

		String longitude = null;
		String latitude = null;
		// With no last known location, longitude and latitude stay null and go to the query as
		// null; otherwise each is the coordinate as a decimal string.
		if (AppEnvService.getInstance().locationService.getLastLocation() != null) {
			longitude = String.valueOf(AppEnvService.getInstance().locationService.getLastLocation().getLongitude());
			latitude = String.valueOf(AppEnvService.getInstance().locationService.getLastLocation().getLatitude());
		}
		return AppEnvService.getInstance().apiService.queryIndustries(AppEnvService.getInstance().clientId, cityCode, typeArrive.code, longitude, latitude, "20");
	}

}
