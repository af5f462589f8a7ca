/*
 * Activates the reader whose serial number arrives as "FLAG_POS_ID". Tapping activate runs
 * ActivateTask, which sends the serial, the app device id and the member id to
 * apiService.activateDevice off the UI thread. On success the returned PosDevice becomes the
 * user's current device and is saved along with the model's type. The host listener hears of every
 * outcome except a load failure or an expired token. The page then ends either the whole bind flow
 * or just itself.
 */
package com.lanlador.paysdk.ui.device;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlador.paysdk.PaySdkEnvionment;
import com.lanlador.paysdk.PaySdkListener;
import com.lanlador.paysdk.R;
import com.lanlador.paysdk.core.FlowResultHandler;
import com.lanlador.paysdk.core.UiEnvService;
import com.lanlador.paysdk.framework.BusiInfo;
import com.lanlador.paysdk.framework.EnumClass;
import com.lanlador.paysdk.framework.beans.PosDevice;
import com.lanlador.paysdk.framework.beans.User;
import com.lanlador.paysdk.framework.core.AppEnvService;
import com.lanlador.paysdk.framework.mposdriver.model.DeviceModel;
import com.lanlador.paysdk.framework.ui.ExActivity;
import com.lanlador.paysdk.widget.dialog.ProgressTask;

/**
 * 确认激活设备: 把读到的设备序列号(FLAG_POS_ID)提交网关激活, 成功后保存为会员的启用设备与设备类型,
 * 并通过 PaySdkListener.bindDeviceListener 通知接入方. 设备绑定流程由此结束.
 */
public class DeviceActiveConfirmActivity extends ExActivity implements View.OnClickListener {
	private String posId;
	private TextView activateView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_active_confirm_paysdk);

		((ImageView) findViewById(R.id.img_back)).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.device_confirm_title_paysdk));
		activateView = (TextView) findViewById(R.id.tv_activate);
		activateView.setOnClickListener(this);

		posId = getIntent().getExtras().getString("FLAG_POS_ID");
		DeviceModel model = AppEnvService.getInstance().deviceModel;
		((ImageView) findViewById(R.id.iv_device_icon)).setImageDrawable(model.getDevIcon().getDrawable(this));
		((TextView) findViewById(R.id.tv_device_name)).setText(model.getDevName());
		((TextView) findViewById(R.id.tv_pos_id)).setText(getString(R.string.device_pos_id_paysdk, posId));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.img_back) {
			finish();
		} else if (v.getId() == R.id.tv_activate) {
			// Stays disabled until doStuffWithResult runs, so a second tap cannot send a second
			// activation while one is pending.
			activateView.setEnabled(false);
			new ActivateTask(this).executeFast(posId);
		}
	}

	/**
	 * 网关激活设备
	 */
	private class ActivateTask extends ProgressTask<String, PosDevice> {

		public ActivateTask(Activity activity) {
			super(activity);
		}

		@Override
		public PosDevice doInBackground(String... params) {
			User user = AppEnvService.getInstance().user;
			// params[0] is the serial number passed to executeFast.
			return AppEnvService.getInstance().apiService.activateDevice(params[0], AppEnvService.getInstance().deviceId, String.valueOf(user.getMemberId()));
		}

		@Override
		public void doStuffWithResult(PosDevice result) {
			activateView.setEnabled(true);
			// A null result or code -1 counts as a request failure: it gives only a toast, makes
			// no listener call, and leaves the button usable for a retry.
			if (result == null || result.getCode() == -1) {
				UiEnvService.getInstance().showToast(DeviceActiveConfirmActivity.this, getString(R.string.load_fail_paysdk));
				return;
			}
			PaySdkListener listener = PaySdkEnvionment.getPaySdkListener();
			if (!result.isSuccess()) {
				// token失效
				if (result.getCode() == 29) {
					// Code 29 ends the whole flow with RET_CODE_INVALID_TOKEN, and the listener is
					// not called.
					FlowResultHandler.finishFlow(EnumClass.RET_CODE.RET_CODE_INVALID_TOKEN);
					return;
				}
				UiEnvService.getInstance().showToast(DeviceActiveConfirmActivity.this, result.getMsg());
				if (listener != null) {
					// On failure the listener gets the server message and the locally read serial,
					// with no terminal id.
					listener.bindDeviceListener(false, result.getMsg(), null, posId);
				}
				return;
			}

			// 保存为会员的启用设备与设备类型
			User user = AppEnvService.getInstance().user;
			String memberId = String.valueOf(user.getMemberId());
			user.setPosDevice(result);
			AppEnvService.getInstance().dataService.savePosDevice(memberId, result);
			// The device type saved is the code of the first entry in the model's getDevType()
			// array.
			AppEnvService.getInstance().dataService.saveDeviceType(memberId, AppEnvService.getInstance().deviceModel.getDevType()[0].getCode());
			AppEnvService.getInstance().dataService.saveUser(user);
			UiEnvService.getInstance().showToast(DeviceActiveConfirmActivity.this, getString(R.string.device_activated_paysdk));
			if (listener != null) {
				// On success, both ids come from the server's PosDevice rather than from the local
				// posId.
				listener.bindDeviceListener(true, getString(R.string.device_activated_paysdk), result.getTermId(), result.getPosId());
			}

			// 设备绑定流程到此结束; 收款流程中绑定则回到原页面
			BusiInfo order = AppEnvService.getInstance().order;
			// Only a TYPE_BINDDEV flow is finished, with RET_CODE_SUCCESS, through
			// finishWithResult. In any other case this page alone closes.
			if (order != null && EnumClass.TYPE_FLOW.TYPE_BINDDEV == order.getFlowType()) {
				order.setRetCode(EnumClass.RET_CODE.RET_CODE_SUCCESS);
				FlowResultHandler.finishWithResult(order);
			} else {
				finish();
			}
		}
	}
}
