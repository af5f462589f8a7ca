/*
 * Turns driver step results into messages on the main looper. Each step method sends a message
 * whose what is the step's ordinal in FlowEnum.EnumFlowStep, and interrupt sends a separate code.
 * dispatchMessage turns these back into calls to handleStepResult or handleInterrupt, which
 * subclasses supply and which run on the main thread in the order the messages were sent.
 */
package com.lanlador.paysdk.framework.mposdriver.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanlador.paysdk.framework.mposdriver.posflow.FlowEnum;
import com.lanlador.paysdk.framework.mposdriver.vo.BankCardInfoVO;
import com.lanlador.paysdk.framework.mposdriver.vo.CommonVO;
import com.lanlador.paysdk.framework.mposdriver.vo.GetKsnVO;

/**
 * 驱动把每步的结果交给流程。驱动可在任意线程回调,结果一律转到主线程依次处理。
 */
public abstract class DevApiFlowHandler extends Handler {

	/**
	 * Must stay outside the step ordinal range, or an interrupt would be read as a step.
	 */
	private static final int WHAT_INTERRUPT = 1000;

	public DevApiFlowHandler() {
		super(Looper.getMainLooper());
	}

	public void openDev(CommonVO vo) {
		send(FlowEnum.EnumFlowStep.OpenDev.ordinal(), vo);
	}

	public void connectDev(CommonVO vo) {
		send(FlowEnum.EnumFlowStep.ConnectDev.ordinal(), vo);
	}

	public void getKsn(GetKsnVO vo) {
		send(FlowEnum.EnumFlowStep.GetKsn.ordinal(), vo);
	}

	public void signTpk(CommonVO vo) {
		send(FlowEnum.EnumFlowStep.SignTpk.ordinal(), vo);
	}

	public void searchCard(BankCardInfoVO vo) {
		send(FlowEnum.EnumFlowStep.SearchCard.ordinal(), vo);
	}

	public void enterPin(BankCardInfoVO vo) {
		send(FlowEnum.EnumFlowStep.EnterPin.ordinal(), vo);
	}

	public void printBill(CommonVO vo) {
		send(FlowEnum.EnumFlowStep.PrintBill.ordinal(), vo);
	}

	public void interrupt(CommonVO vo) {
		send(WHAT_INTERRUPT, vo);
	}

	/**
	 * obtainMessage ties the message to this handler, so it is delivered on the main looper
	 * whatever thread calls send.
	 */
	private void send(int what, CommonVO vo) {
		sendMessage(obtainMessage(what, vo));
	}

	@Override
	public void dispatchMessage(Message msg) {
		if (msg.what == WHAT_INTERRUPT) {
			handleInterrupt((CommonVO) msg.obj);
		} else {
			// The ordinal is mapped back through values(), so sender and receiver both rely on the
			// declaration order of EnumFlowStep.
			handleStepResult(FlowEnum.EnumFlowStep.values()[msg.what], (CommonVO) msg.obj);
		}
	}

	/**
	 * 某一步的结果
	 */
	public abstract void handleStepResult(FlowEnum.EnumFlowStep step, CommonVO vo);

	/**
	 * 设备或用户中断了流程
	 */
	public abstract void handleInterrupt(CommonVO vo);
}
