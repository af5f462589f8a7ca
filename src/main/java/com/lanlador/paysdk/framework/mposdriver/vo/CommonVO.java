/*
 * Base result holding a success flag and a message. Both obtainFailed variants leave success
 * false, and subclasses set the protected fields in their own factories.
 */
package com.lanlador.paysdk.framework.mposdriver.vo;

/**
 * 驱动和流程之间传递的结果:成功与否和提示信息
 */
public class CommonVO {

	protected boolean success;
	protected String msg;

	public static CommonVO obtainSuccessed() {
		CommonVO vo = new CommonVO();
		vo.success = true;
		return vo;
	}

	/**
	 * A failure with no message; getMsg then returns null.
	 */
	public static CommonVO obtainFailed() {
		return new CommonVO();
	}

	public static CommonVO obtainFailed(String msg) {
		CommonVO vo = new CommonVO();
		vo.msg = msg;
		return vo;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
