/*
 * Enumerations shared by the flow and the drivers: flow types, flow steps, UI message kinds and
 * device animations. The last two also carry integer codes.
 */
package com.lanlador.paysdk.framework.mposdriver.posflow;

/**
 * 刷卡流程用到的枚举
 */
public class FlowEnum {

	/**
	 * 流程类型,驱动按它决定读卡方式
	 */
	public enum EnumFlowType {
		//识别设备(读取序列号)
		IdentifyDev,
		//获取卡号
		SwiperGetCardNo,
		//查询余额
		SwiperBalance,
		//支付
		SwiperPay,
		//打印小票
		PrintBill
	}

	/**
	 * 流程进行到的步骤
	 */
	public enum EnumFlowStep {
		/**
		 * Declaration order is not run order. CheckDev runs only when the page supplies a
		 * listener, and PrintBill replaces the card steps in print flows.
		 */
		OpenDev, ConnectDev, GetKsn, CheckDev, SignTpk, SearchCard, PreProcessCardInfo, EnterPin, PrintBill
	}

	/**
	 * 界面消息类型
	 */
	public enum EnumUiMsg {
		Toast(1), Text(2), Anim(3);

		private final int code;

		EnumUiMsg(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	/**
	 * 设备动画
	 */
	public enum EnumAnim {
		//请插入或打开设备
		PlsPlugOrOnDev(1),
		//请连接设备
		PlsConnectDev(2),
		//设备签到中
		DevSigning(3),
		//请刷卡
		PlsSwiper(4),
		//请刷卡并输入密码
		PlsSwiperPwd(5);

		private final int code;

		EnumAnim(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		public static EnumAnim GetEnumAnim(int code) {
			// Unlike DeviceEnum.GetEnumDeviceType, this returns null rather than a default for an
			// unknown code, so callers must check for null.
			for (EnumAnim anim : values()) {
				if (anim.code == code) {
					return anim;
				}
			}
			return null;
		}
	}
}
