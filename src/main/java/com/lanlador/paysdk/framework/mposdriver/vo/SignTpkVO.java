/*
 * Working keys from the page for device sign-in. obtain stores the three key and check-value pairs
 * and marks success; obtainFailed keeps success false and stores only the message.
 */
package com.lanlador.paysdk.framework.mposdriver.vo;

/**
 * 签到取得的工作密钥(32位)及其校验值(8位)
 */
public class SignTpkVO extends CommonVO {

	private String trackKey, trackCheck, pinKey, pinCheck, macKey, macCheck;

	/**
	 * Argument order pairs each key with its check value, and PosFlow passes the getters to
	 * DevApi.signTpk in this same order, so swapping two arguments would hand the driver
	 * mismatched values.
	 */
	public static SignTpkVO obtain(String trackKey, String trackCheck, String pinKey, String pinCheck, String macKey, String macCheck) {
		SignTpkVO vo = new SignTpkVO();
		vo.success = true;
		vo.trackKey = trackKey;
		vo.trackCheck = trackCheck;
		vo.pinKey = pinKey;
		vo.pinCheck = pinCheck;
		vo.macKey = macKey;
		vo.macCheck = macCheck;
		return vo;
	}

	public static SignTpkVO obtainFailed(String msg) {
		SignTpkVO vo = new SignTpkVO();
		vo.msg = msg;
		return vo;
	}

	public String getTrackKey() {
		return trackKey;
	}

	public String getTrackCheck() {
		return trackCheck;
	}

	public String getPinKey() {
		return pinKey;
	}

	public String getPinCheck() {
		return pinCheck;
	}

	public String getMacKey() {
		return macKey;
	}

	public String getMacCheck() {
		return macCheck;
	}
}
