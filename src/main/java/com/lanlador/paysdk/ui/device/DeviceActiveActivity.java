/*
 * Connects to the reader model chosen earlier and reads its serial number (KSN). onCreate checks
 * the model and the driver, then builds an IdentifyDevPosFlow whose callbacks drive the screen,
 * and starts it; UiHandler shows the flow's tips, texts and animations. A finished flow opens page
 * 5 with the KSN and closes this page. An interrupted flow shows its message and the retry button,
 * which restarts the same flow. The destroyed flag keeps late callbacks from touching the views.
 */
package com.lanlador.paysdk.ui.device;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlador.paysdk.R;
import com.lanlador.paysdk.core.UiEnvService;
import com.lanlador.paysdk.framework.core.AppEnvService;
import com.lanlador.paysdk.framework.mposdriver.devapi.DevApi;
import com.lanlador.paysdk.framework.mposdriver.devapi.bluetooth.BtDevApi;
import com.lanlador.paysdk.framework.mposdriver.handler.DevApiUiHandler;
import com.lanlador.paysdk.framework.mposdriver.model.DeviceModel;
import com.lanlador.paysdk.framework.mposdriver.model.ModelDrawable;
import com.lanlador.paysdk.framework.mposdriver.posflow.FlowEnum;
import com.lanlador.paysdk.framework.mposdriver.posflow.PosFlow;
import com.lanlador.paysdk.framework.mposdriver.posflow.impl.IdentifyDevPosFlow;
import com.lanlador.paysdk.framework.mposdriver.vo.CommonVO;
import com.lanlador.paysdk.framework.mposdriver.vo.GetKsnVO;
import com.lanlador.paysdk.framework.mposdriver.widget.btscandialog.BtDevScanDialog;
import com.lanlador.paysdk.framework.ui.ExActivity;

/**
 * 设备激活: 连接所选型号(AppEnvService.deviceModel)的读卡器并读取序列号, 读到后进入确认激活页(5).
 */
public class DeviceActiveActivity extends ExActivity implements View.OnClickListener {
	private ImageView animImage;
	private TextView messageText;
	private TextView retryButton;
	private PosFlow posFlow;
	/**
	 * Set once in onDestroy and never cleared. The callbacks check it and return without updating
	 * the UI once it is true.
	 */
	private boolean destroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_active_paysdk);

		((ImageView) findViewById(R.id.img_back)).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.device_active_title_paysdk));
		animImage = (ImageView) findViewById(R.id.img_device_anim);
		messageText = (TextView) findViewById(R.id.tv_message);
		retryButton = (TextView) findViewById(R.id.tv_retry);
		retryButton.setOnClickListener(this);

		// 未选择设备型号时先去选择
		DeviceModel deviceModel = AppEnvService.getInstance().deviceModel;
		// With no model there is nothing to build a driver for, so the user is sent to page 8. The
		// page then closes before posFlow exists, which is why onDestroy checks posFlow for null.
		if (deviceModel == null) {
			UiEnvService.getInstance().showToast(this, getString(R.string.device_choose_type_paysdk));
			UiEnvService.getInstance().startPage(8, null);
			finish();
			return;
		}
		DevApi devApi = AppEnvService.getInstance().deviceManager.getDevApiFactory().createDevApi(deviceModel);
		// A null driver ends the page with a toast. A Bluetooth driver is given a scan dialog
		// built for this model before the flow starts.
		if (devApi == null) {
			UiEnvService.getInstance().showToast(this, getString(R.string.device_no_driver_paysdk));
			finish();
			return;
		} else if (devApi instanceof BtDevApi) {
			((BtDevApi) devApi).setBtDevScanViewHolder(new BtDevScanDialog(this, devApi.getDeviceModel()));
		}

		posFlow = new IdentifyDevPosFlow(devApi, this, new UiHandler()) {
			@Override
			public void flowFinished(GetKsnVO vo) {
				Bundle bundle = new Bundle();
				// Stored under "FLAG_POS_ID", the key DeviceActiveConfirmActivity reads its serial
				// number from.
				bundle.putString("FLAG_POS_ID", vo.getKsn());
				UiEnvService.getInstance().startPage(5, bundle);
				finish();
			}

			@Override
			public void flowInterrupted(CommonVO vo) {
				if (destroyed) {
					return;
				}
				// A null vo or message leaves the current text unchanged, but retry is still
				// offered.
				if (vo != null && vo.getMsg() != null) {
					UiEnvService.getInstance().showToast(DeviceActiveActivity.this, vo.getMsg());
					messageText.setText(vo.getMsg());
				}
				// 可重新连接
				retryButton.setVisibility(View.VISIBLE);
			}

			@Override
			public void flowStep(FlowEnum.EnumFlowStep step) {
				if (step == FlowEnum.EnumFlowStep.GetKsn && !destroyed) {
					messageText.setText(getString(R.string.device_reading_paysdk));
				}
			}
		};
		startFlow();
	}

	/**
	 * Hides retry before each attempt so it cannot be pressed while a flow runs; it reappears only
	 * through flowInterrupted. If valid() fails, the flow does not start and only a toast is
	 * shown.
	 */
	private void startFlow() {
		retryButton.setVisibility(View.GONE);
		if (posFlow.valid()) {
			posFlow.start();
		} else {
			UiEnvService.getInstance().showToast(this, "效验失败,流程终止");
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.img_back) {
			finish();
		} else if (v.getId() == R.id.tv_retry) {
			startFlow();
		}
	}

	@Override
	protected void onDestroy() {
		// posFlow is null when onCreate returned early for a missing model or driver.
		if (posFlow != null) {
			posFlow.stop();
		}
		destroyed = true;
		super.onDestroy();
	}

	/**
	 * 读卡器流程的页面提示
	 */
	private class UiHandler extends DevApiUiHandler {
		UiHandler() {
			super(DeviceActiveActivity.this);
		}

		@Override
		public void handlerShowTip(Message msg) {
			if (!destroyed) {
				UiEnvService.getInstance().showToast(DeviceActiveActivity.this, String.valueOf(msg.obj));
			}
		}

		@Override
		public void handlerShowText(Message msg) {
			if (!destroyed) {
				messageText.setText(String.valueOf(msg.obj));
			}
		}

		@Override
		public void handlerShowAnimation(Message msg) {
			DeviceModel deviceModel = AppEnvService.getInstance().deviceModel;
			// msg.obj must be an Integer, which GetEnumAnim maps to an animation. With no model,
			// or no drawable for that animation, the image stays unchanged.
			ModelDrawable modelDrawable = deviceModel == null ? null : deviceModel.getDrawableForAnim(FlowEnum.EnumAnim.GetEnumAnim((Integer) msg.obj));
			if (destroyed || modelDrawable == null) {
				return;
			}
			// The old animation is stopped before its drawable is replaced. The new drawable is
			// started only if it is an AnimationDrawable; a static drawable is just shown.
			if (animImage.getDrawable() instanceof AnimationDrawable) {
				((AnimationDrawable) animImage.getDrawable()).stop();
			}
			Drawable drawable = modelDrawable.getDrawable(DeviceActiveActivity.this);
			animImage.setImageDrawable(drawable);
			if (drawable instanceof AnimationDrawable) {
				((AnimationDrawable) drawable).start();
			}
		}
	}
}
