/*
 * Groups the SDK's enums: flow return codes that each carry a display message, flow types, fund
 * collection modes, and business-code, business-status and arrival enums that each carry a fixed
 * string code.
 */
package com.lanlador.paysdk.framework;

/**
 * SDK枚举定义
 */
public class EnumClass {

	/** 流程返回码 */
	public enum RET_CODE {
		/**
		 * If a flow is reported with this code, FlowResultHandler sends it to
		 * interruptFlowListener like any other non-success code.
		 */
		RET_CODE_NONE("未完成"),
		RET_CODE_SUCCESS("操作成功"), // 非支付流程(如绑定设备)完成
		RET_CODE_PAY_SUCCESS("支付成功"),
		RET_CODE_PAY_FAILED("支付失败"),
		RET_CODE_INTERRUPT("流程中断"),
		RET_CODE_INVALID_PARAMS("参数错误"),
		/**
		 * notifyResult reports this code without calling finishFlow, so the flow holding the lock
		 * keeps running.
		 */
		RET_CODE_PAYSDK_LOCKED("PaySdk正在执行其它流程"),
		RET_CODE_INVALID_TOKEN("登录已失效,请重新登录"),
		RET_CODE_NO_AUTHENTICATION("用户未实名认证"),
		RET_CODE_NO_BINDEDCARD("用户未绑定结算卡"),
		RET_CODE_UNAVAILABLE_BUSI("业务未开通");

		/**
		 * FlowResultHandler copies this text into the retMsg of BusiInfo.
		 */
		public final String msg;

		RET_CODE(String msg) {
			this.msg = msg;
		}
	}

	/** 流程类型 */
	public enum TYPE_FLOW {
		TYPE_PAY, // 支付
		TYPE_BINDDEV // 绑定设备
	}

	/** 收款(提现)方式 */
	public enum TYPE_GETFUND {
		/**
		 * Each custom mode below comes as a D0 and a T1 pair.
		 */
		TYPE_GETFUND_DEFAULT_D0, // 固定D0
		TYPE_GETFUND_DEFAULT_T1, // 固定T1
		TYPE_GETFUND_DEFAULT_SELECT, // D0/T1可选
		TYPE_GETFUND_CUSTOM_INDUSTRY_D0, // 自定义行业
		TYPE_GETFUND_CUSTOM_INDUSTRY_T1,
		TYPE_GETFUND_CUSTOM_MERCHANT_D0, // 自定义商户(指定行业)
		TYPE_GETFUND_CUSTOM_MERCHANT_T1,
		TYPE_GETFUND_CUSTOM_MERCHANT_CHOICE_INDUSTRY_D0, // 自定义商户(下发行业范围)
		TYPE_GETFUND_CUSTOM_MERCHANT_CHOICE_INDUSTRY_T1,
		TYPE_GETFUND_CUSTOM_MERCHANT_OUTSIDE_D0, // 外部指定商户
		TYPE_GETFUND_CUSTOM_MERCHANT_OUTSIDE_T1
	}

	/** 业务编码 */
	public enum TYPE_BUSICODE {
		TYPE_BUSICODE_GETFUND_D0("3023"), // 极速(D0)收款
		TYPE_BUSICODE_GETFUND_T1("3022"), // 普通(T1)收款
		TYPE_BUSICODE_GETFUND_CUSTOM_MERCHANT_D0("3025"), // 自定义商户D0
		TYPE_BUSICODE_GETFUND_CUSTOM_MERCHANT_T1("3024"); // 自定义商户T1

		public final String busiCode;

		TYPE_BUSICODE(String busiCode) {
			this.busiCode = busiCode;
		}
	}

	/** 业务开通状态 */
	public enum TYPE_BUSI_STATUS {
		/**
		 * Codes are strings: "1" available, "0" unavailable, "-1" unknown; compare them with
		 * equals.
		 */
		TYPE_BUSI_STATUS_UNKNOW("-1"),
		TYPE_BUSI_STATUS_UNAVAILABLE("0"),
		TYPE_BUSI_STATUS_AVAILABLE("1");

		public final String code;

		TYPE_BUSI_STATUS(String code) {
			this.code = code;
		}
	}

	/** 到账方式 */
	public enum TYPE_ARRIVE {
		TYPE_ARRIVE_D0("0"),
		TYPE_ARRIVE_T1("1");

		public final String code;

		TYPE_ARRIVE(String code) {
			this.code = code;
		}
	}
}
