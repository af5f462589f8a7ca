/*
 * Base for card-reader drivers: init binds the activity, UI and flow handlers, flow type and
 * attach parameters to an instance, resets its per-transaction values and takes the price from the
 * attach parameters. Subclasses then carry out the abstract device steps, such as opening, reading
 * the KSN, searching for a card, PIN entry and key download. The session tag and validity flag are
 * static, so every instance and subclass shares one session state. setSession writes that state
 * and isSession checks a tag against it.
 */
package com.lanlador.paysdk.framework.mposdriver.devapi;

import android.app.Activity;
import android.util.Log;

import com.lanlador.paysdk.framework.mposdriver.handler.DevApiFlowHandler;
import com.lanlador.paysdk.framework.mposdriver.handler.DevApiUiHandler;
import com.lanlador.paysdk.framework.mposdriver.model.DeviceModel;
import com.lanlador.paysdk.framework.mposdriver.posflow.AttachParam;
import com.lanlador.paysdk.framework.mposdriver.posflow.FlowEnum;
import com.lanlador.paysdk.framework.mposdriver.vo.BankCardInfoVO;
import com.lanlador.paysdk.framework.mposdriver.vo.PrintBillVO;

public abstract class DevApi{

	/**
	 * Static, so setting the session from any driver replaces the session seen by all drivers.
	 */
	private static String sessionTag;
	private static boolean sessionValid;

	//共同数据
	public AttachParam attachParam;

	protected DevApiUiHandler uiHandler;

	protected DevApiFlowHandler flowHandler;

	protected FlowEnum.EnumFlowType flowType;

	protected Activity activity;

	//设备类型
	protected DeviceModel deviceModel;

	//单双倍密钥类型
	public DevApiEnum.TYPE_SIGNTPK signTpkType = DevApiEnum.TYPE_SIGNTPK.NONE;

	//预处理类型
	public DevApiEnum.TYPE_PREPROCESS_CARDINFO preprocessCardInfoType = DevApiEnum.TYPE_PREPROCESS_CARDINFO.NONE;

	//公共参数
	protected String price;
	protected String ksn;
	protected BankCardInfoVO bankCardInfo;
	/**
	 * Set to -1 by init, a value apart from CODE_SUCCESS 0, CODE_FAILURE 1 and CODE_ERROR 99, so a
	 * result not yet written can be told from a reported one.
	 */
	protected int resultCode;

	private static final String TAG = "IDevApi";

	public static final int CODE_ERROR = 99;
	public static final int CODE_SUCCESS = 0;
	public static final int CODE_FAILURE = 1;

	public void setDeviceModel(DeviceModel deviceModel) {
		this.deviceModel = deviceModel;
	}
	
	public DeviceModel getDeviceModel() {
		return deviceModel;
	}


	/**
	 * 初始化api
	 * @param activity
	 * @param uiHandler
	 * @param flowType
	 * @param flowHandler
	 * @param attachParam
	 */
	public void init(Activity activity, DevApiUiHandler uiHandler, FlowEnum.EnumFlowType flowType, DevApiFlowHandler flowHandler, AttachParam attachParam) {
		this.activity = activity;
		this.uiHandler = uiHandler;
		this.flowType = flowType;
		this.flowHandler = flowHandler;
		this.attachParam = attachParam;

		// Clear runs before parse so values from an earlier init call never carry into this one.
		// Parse refills only price.
		this.clearPublicParam();
		this.parsePublicParam();
	}

	/**
	 * Also resets resultCode, but signTpkType and preprocessCardInfoType are left alone, so they
	 * keep their values across init calls.
	 */
	private void clearPublicParam() {
		Log.d(TAG, "clearPublicParam");
		price = null;
		ksn = null;
		bankCardInfo = null;
		resultCode = -1;
	}

	private void parsePublicParam() {
		Log.d(TAG, "parsePublicParam");

		// With no attach parameters the price stays null from the clear step.
		if(attachParam != null){
			price = attachParam.getPrice();
		}
	}

	/**
	 * 判断会话是否有效
	 * @param sessionTag 会话标识
	 */
	public static final boolean isSession(String sessionTag){
		// All three checks must pass: after setSession(true, "A"), isSession("A") is true but
		// isSession("B") and isSession(null) are false, and after setSession(false, "A") every tag
		// gives false.
		if(sessionTag != null && sessionTag.equals(DevApi.sessionTag) && sessionValid){
			return DevApi.sessionValid;
		}
		return false;
	}

	/**
	 * 设置会话状态
	 * @param valid
	 * @param sessionTag
	 */
	public static final void setSession(boolean valid, String sessionTag) {
		DevApi.sessionValid =  valid;
		DevApi.sessionTag = sessionTag;
	}


	/**
	 * 打开设备
	 */
	public abstract void openDev();

	/**
	 * 读取序列号(KSN)
	 */
	public abstract void readKsn();
	
	/**
	 * 显示密码输出对话框
	 */
	public abstract void showPinDialog();

	/**
	 * 检查连接状态
	 * return true:已连接; false:未连接 ;
	 */
	public abstract boolean isConnected();

	/**
	 * 签到: 下载工作密钥
	 * trackKey/trackCheck 磁道密钥及校验值
	 * pinKey/pinCheck PIN密钥及校验值
	 * macKey/macCheck MAC密钥及校验值
	 */
	public abstract void signTpk(String trackKey, String trackCheck, String pinKey, String pinCheck, String macKey, String macCheck);

	/**
	 * 加密密码
	 * type 99:密码键盘输入完成
	 */
	public abstract void enterPin(int type);

	/**
	 * 打印小票
	 * printBillVO 小票参数
	 */
	public abstract void printBill(PrintBillVO printBillVO);

	/**
	 * 取消当前操作
	 */
	public abstract void cancel();
	
	/**
	 * 寻卡/读卡
	 */
	public abstract void searchCard();

	/**
	 * 去初始化
	 */
	public abstract void disconnectDev();

	/**
	 * 释放资源
	 */
	public abstract void release();

	/**
	 * 调整音量
	 */
	public abstract void audioAdjust();
}
