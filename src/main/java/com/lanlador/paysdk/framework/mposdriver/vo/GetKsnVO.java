/*
 * Serial result: obtain marks success with the given ksn, while obtainFailed keeps success false
 * and the ksn null.
 */
package com.lanlador.paysdk.framework.mposdriver.vo;

/**
 * 设备序列号(ksn)
 */
public class GetKsnVO extends CommonVO {

	private String ksn;

	public static GetKsnVO obtain(String ksn) {
		GetKsnVO vo = new GetKsnVO();
		vo.success = true;
		vo.ksn = ksn;
		return vo;
	}

	public static GetKsnVO obtainFailed(String msg) {
		GetKsnVO vo = new GetKsnVO();
		vo.msg = msg;
		return vo;
	}

	public String getKsn() {
		return ksn;
	}
}
