/*
 * Turns UI requests from device code into messages and hands them to abstract hooks on the
 * handler's own thread. showTip, showText and showAnim each fill a pooled Message with an
 * EnumUiMsg code and a payload, then queue it on this handler. Later, dispatchMessage matches the
 * code, logs it and calls the matching hook.
 */
package com.lanlador.paysdk.framework.mposdriver.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lanlador.paysdk.framework.mposdriver.posflow.FlowEnum;

public abstract class DevApiUiHandler extends Handler {

	public String TAG = "-DevApiUiHandler";

	/**
	 * The no-argument super constructor binds to the calling thread's Looper, so the hooks run on
	 * that thread. A non-null context prefixes the tag, giving for example
	 * MainActivity-DevApiUiHandler.
	 */
	public DevApiUiHandler(Context context) {
		super();
		if (context != null) {
			this.TAG = context.getClass().getSimpleName() + TAG;
		}
	}
	
	/**
	 * 显示提示 
	 * @param msg
	 */
	public void showTip(String msg) {
		Message uiMessage = this.obtainMessage();
		uiMessage.what = FlowEnum.EnumUiMsg.Toast.getCode();
		uiMessage.obj = msg;
		this.sendMessage(uiMessage);
	}
	
	/**
	 * 显示文本
	 * @param text
	 */
	public void showText(String text) {
		Message uiMessage = this.obtainMessage();
		uiMessage.what = FlowEnum.EnumUiMsg.Text.getCode();
		uiMessage.obj = text;
		this.sendMessage(uiMessage);
	}
	
	/**
	 * 显示动画
	 * @param enumAnim
	 */
	public void showAnim(FlowEnum.EnumAnim enumAnim){
		Message uiMessage = this.obtainMessage();
		uiMessage.what = FlowEnum.EnumUiMsg.Anim.getCode();
		// The payload is the animation's code, not the enum itself, so handlerShowAnimation reads
		// that code from obj.
		uiMessage.obj = enumAnim.getCode();
		this.sendMessage(uiMessage);
	}
	
	/**
	 * 处理信息
	 */
	@Override
	public void dispatchMessage(Message msg) {		
		// A message whose what matches none of the three codes is ignored.
		if(FlowEnum.EnumUiMsg.Toast.getCode() == msg.what) {//显示提示
			Log.d(TAG, FlowEnum.EnumUiMsg.Toast +":"+ msg.obj);
			handlerShowTip(msg);
			
		}else if(FlowEnum.EnumUiMsg.Text.getCode() == msg.what) {//显示文本
			Log.d(TAG, FlowEnum.EnumUiMsg.Text +":"+ msg.obj);
			handlerShowText(msg);
				
		}else if(FlowEnum.EnumUiMsg.Anim.getCode() == msg.what) {//显示动画
			Log.d(TAG, FlowEnum.EnumUiMsg.Anim +":"+ msg.obj);
			handlerShowAnimation(msg);
		}
	}
	
	/**
	 * 处理提示
	 * @param msg
	 */
	public abstract void handlerShowTip(Message msg);
	
	/**
	 * 处理文本
	 * @param msg
	 */
	public abstract void handlerShowText(Message msg);
	
	/**
	 * 处理动画
	 * @param msg
	 */
	public abstract void handlerShowAnimation(Message msg);
}
