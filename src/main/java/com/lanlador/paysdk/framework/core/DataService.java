/*
 * Stores the logged-in user, each member's bound devices and each member's device type in one
 * private SharedPreferences file, with objects saved as Gson JSON. Per-member keys are a fixed
 * prefix followed by the member id. Writes use apply, so they return before the data reaches disk.
 */
package com.lanlador.paysdk.framework.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanlador.paysdk.framework.beans.PosDevice;
import com.lanlador.paysdk.framework.beans.User;
import com.lanlador.paysdk.framework.mposdriver.model.DeviceEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地数据(SharedPreferences): 登录会员、会员绑定的设备、会员使用的设备类型, 重启后仍保留
 */
public class DataService {

	private static final String PREFS = "paysdk_data";
	private static final String KEY_USER = "login_user";
	private static final String KEY_DEVICES = "pos_devices_";
	private static final String KEY_DEVICE_TYPE = "device_type_";

	private final SharedPreferences prefs;
	private final Gson gson = new Gson();

	public DataService(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public void saveUser(User user) {
		prefs.edit().putString(KEY_USER, gson.toJson(user)).apply();
	}

	/**
	 * @return 最近保存的登录会员, 没有时为null
	 */
	public User loadLoginUser() {
		String json = prefs.getString(KEY_USER, null);
		return json == null ? null : gson.fromJson(json, User.class);
	}

	/**
	 * @return 会员绑定的设备, 最近绑定的在前; 没有时为空列表
	 */
	public List<PosDevice> getPosDevices(String memberId) {
		String json = prefs.getString(KEY_DEVICES + memberId, null);
		// An absent key and JSON that parses to null both lead to a new empty list, so callers can
		// always add to the result.
		List<PosDevice> devices = json == null ? null : gson.<List<PosDevice>>fromJson(json, new TypeToken<List<PosDevice>>() {
		}.getType());
		return devices == null ? new ArrayList<PosDevice>() : devices;
	}

	/**
	 * 保存会员新绑定的设备(同一设备序列号只保留一份, 放在最前)
	 */
	public void savePosDevice(String memberId, PosDevice device) {
		List<PosDevice> devices = getPosDevices(memberId);
		// Walking backwards means removing index i never shifts the entries that are still to be
		// checked. A device with a null posId matches nothing, so it is added without removing any
		// earlier entry.
		for (int i = devices.size() - 1; i >= 0; i--) {
			if (device.getPosId() != null && device.getPosId().equals(devices.get(i).getPosId())) {
				devices.remove(i);
			}
		}
		// The new device goes to index 0, which keeps the list in most-recent-first order.
		devices.add(0, device);
		prefs.edit().putString(KEY_DEVICES + memberId, gson.toJson(devices)).apply();
	}

	public int getDeviceType(String memberId) {
		// A member with no saved type gets the code of DeviceType_Unknow.
		return prefs.getInt(KEY_DEVICE_TYPE + memberId, DeviceEnum.EnumDeviceType.DeviceType_Unknow.getCode());
	}

	public void saveDeviceType(String memberId, int deviceType) {
		prefs.edit().putInt(KEY_DEVICE_TYPE + memberId, deviceType).apply();
	}
}
