/*
 * Groups device types into classes. Each type holds a stored integer code and its class, and
 * GetEnumDeviceType maps a code back to a type by linear search.
 */
package com.lanlador.paysdk.framework.mposdriver.model;

/**
 * 设备分类与设备型号。型号的code会保存在本地(设备类型),所以已有的值不能改。
 */
public class DeviceEnum {

	public enum EnumDeviceClass {
		DeviceClass_Unknow,
		//蓝牙手刷(IC),手机上输密码
		DeviceClass_SwiperBlutoothIC,
		//蓝牙点付宝,设备上输密码
		DeviceClass_DfbBluetooth,
		//蓝牙刷卡宝,设备上输密码并可打印
		DeviceClass_SkbBluetooth
	}

	public enum EnumDeviceType {
		/**
		 * Types 2 and 3 share DeviceClass_DfbBluetooth, so the class alone does not tell the two
		 * types apart.
		 */
		DeviceType_Unknow(0, EnumDeviceClass.DeviceClass_Unknow),
		DeviceType_Jinhonglin_SwiperBluetoothIC_GENWK(1, EnumDeviceClass.DeviceClass_SwiperBlutoothIC),
		DeviceType_Jinhonglin_DfbBluetooth_GENWK(2, EnumDeviceClass.DeviceClass_DfbBluetooth),
		DeviceType_Daqu_DfbBluetooth_GENWK(3, EnumDeviceClass.DeviceClass_DfbBluetooth);

		private final int code;
		private final EnumDeviceClass enumDeviceClass;

		EnumDeviceType(int code, EnumDeviceClass enumDeviceClass) {
			this.code = code;
			this.enumDeviceClass = enumDeviceClass;
		}

		public int getCode() {
			return code;
		}

		public EnumDeviceClass getEnumDeviceClass() {
			return enumDeviceClass;
		}

		/**
		 * 未知的值返回DeviceType_Unknow
		 */
		public static EnumDeviceType GetEnumDeviceType(int code) {
			// Linear scan over values(). For example, code 2 returns
			// DeviceType_Jinhonglin_DfbBluetooth_GENWK, while code 9 matches nothing and falls
			// through to DeviceType_Unknow.
			for (EnumDeviceType type : values()) {
				if (type.code == code) {
					return type;
				}
			}
			return DeviceType_Unknow;
		}
	}
}
