/*
 * Collects a handwritten signature for a card payment and submits the order. onCreate builds the
 * views, gives the TouchCanvasView its stroke paint, and reads price, order number and card info
 * from the intent extras to show them. Pressing OK with a signature stores the canvas bitmap in
 * AppEnvService.signBitmap and runs SignSubmitTask, which calls payOrder in the background and
 * hands the General result to handleResult. That method updates the shared order and opens result
 * page 38 or 39, ends the flow on code 29, or re-enables OK after a failed load.
 */
package com.lanlador.paysdk.ui.payflow;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlador.paysdk.R;
import com.lanlador.paysdk.core.FlowResultHandler;
import com.lanlador.paysdk.core.UiEnvService;
import com.lanlador.paysdk.framework.BusiInfo;
import com.lanlador.paysdk.framework.EnumClass;
import com.lanlador.paysdk.framework.beans.BankCardInfo;
import com.lanlador.paysdk.framework.beans.General;
import com.lanlador.paysdk.framework.core.AppEnvService;
import com.lanlador.paysdk.framework.ui.ExActivity;
import com.lanlador.paysdk.framework.util.DateFormatUtil;
import com.lanlador.paysdk.util.AmountValidator;
import com.lanlador.paysdk.widget.dialog.ProgressTask;
import com.lanlador.paysdk.widget.view.TouchCanvasView;

import java.util.Date;

public class HandSignActivity extends ExActivity implements View.OnClickListener {
	private static final String TAG = "HandSignActivity";
	private ImageView backView;
	private TextView titleView;
	private TextView priceView;
	private TextView cardNoView;
	private TouchCanvasView canvasView;
	private TextView submitView;
	private TextView clearView;
	private Paint paint = null;
	private TextView handSignHintView;

	private String price;
	private String orderNo;
	private BankCardInfo cardInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.handsignre_vertical_paysdk);
		initViews();
		// Must follow initViews, because it configures canvasView, which is null until found
		// there.
		initPaint();
		// getExtras is used without a null check, so callers must start this page with extras;
		// each key is optional and leaves its field null when absent.
		Bundle bundle = getIntent().getExtras();
		if (bundle.containsKey("FLAG_PRICE")) {
			this.price = bundle.getString("FLAG_PRICE");
		}
		if (bundle.containsKey("FLAG_ORDER_NO")) {
			this.orderNo = bundle.getString("FLAG_ORDER_NO");
		}
		if (bundle.containsKey("cardinfo")) {
			this.cardInfo = (BankCardInfo) bundle.getSerializable("cardinfo");
		}
		showOrderInfo();
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		canvasView = (TouchCanvasView) findViewById(R.id.myView);
		priceView = (TextView) findViewById(R.id.tv_price);
		cardNoView = (TextView) findViewById(R.id.tv_cardno);
		submitView = (TextView) findViewById(R.id.tv_ok);
		clearView = (TextView) findViewById(R.id.tv_clear);
		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText("签购单签名");
		backView = (ImageView) findViewById(R.id.img_back);
		backView.setOnClickListener(this);
		handSignHintView = (TextView) findViewById(R.id.hand_sign_txt);
		handSignHintView.setOnClickListener(this);
		submitView.setOnClickListener(this);
		clearView.setOnClickListener(this);

	}

	/**
	 * 初始化画笔
	 */
	private void initPaint() {
		// Round joins and caps with width 12 make connected strokes look continuous when the
		// finger moves quickly.
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(12);
		canvasView.setPaint(paint);
		canvasView.setDefault_data_imagepath(AppEnvService.getInstance().signImagePath);
	}

	/**
	 * 展示订单信息
	 */
	private void showOrderInfo() {
		priceView.setText("￥" + this.price);
		// The card number is formatted only when the masked PAN is longer than 10 characters;
		// otherwise the card number view keeps its layout text.
		if (cardInfo != null && cardInfo.getMaskedPAN().length() > 10) {
			cardNoView.setText(AmountValidator.formatCardNo(cardInfo.getMaskedPAN()));
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.img_back) {
			finish();
		} else if (v.getId() == R.id.tv_ok) {
			if (canvasView.hasSignature()) {
				// 获取签名图片
				AppEnvService.getInstance().signBitmap = canvasView.getBottomBitmap();
				// OK stays disabled while the task runs, so another tap cannot submit the same
				// order again; handleResult re-enables it only after a failed load.
				submitView.setEnabled(false);
				submitView.setText("提交中...");
				// An empty argument array is passed; submit ignores its params and reads cardInfo
				// and orderNo from the enclosing activity.
				new SignSubmitTask(this).executeFast(new String[0]);

			} else {
				UiEnvService.getInstance().showToast(this, "请在空白区域手写签名!!!");
			}
		} else if (v.getId() == R.id.tv_clear) {
			// Clearing the canvas shows the hint again, and tapping the hint hides it so the
			// signing area is unobstructed.
			canvasView.clear();
			handSignHintView.setVisibility(View.VISIBLE);
		} else if (v.getId() == R.id.hand_sign_txt) {
			handSignHintView.setVisibility(View.GONE);
		}

	}

	/**
	 * 提交签名图片
	 */
	private class SignSubmitTask extends ProgressTask<String, General> {

		public SignSubmitTask(Activity owner) {
			super(owner);
		}

		@Override
		public General doInBackground(String... params) {
			return submit(params);
		}

		@Override
		public void doStuffWithResult(General result) {
			handleResult(result);
		}

		public General submit(String... params) {
			// Location is sent as latitude,longitude, e.g. 31.2,121.5, or as a lone comma when no
			// last location is known.
			String location = ",";
			if (AppEnvService.getInstance().locationService.getLastLocation() != null) {
				location = AppEnvService.getInstance().locationService.getLastLocation().getLatitude() + ","
						+ AppEnvService.getInstance().locationService.getLastLocation().getLongitude();
			}
			return AppEnvService.getInstance().apiService.payOrder("PAY_IPOS", cardInfo, orderNo, location);
		}

		public void handleResult(General result) {
			// A null result or code -1 shows a toast, and the page stays open for another submit.
			if (result == null || result.getCode() == -1) {
				UiEnvService.getInstance().showToast(HandSignActivity.this, getString(R.string.load_fail_paysdk));
				submitView.setEnabled(true);
				submitView.setText("确定");
				return;
			}
			// The pay date is stamped on every result past the load-failure check, whether the
			// payment succeeded or not.
			AppEnvService.getInstance().order.setPayDate(DateFormatUtil.formatDateTime(new Date()));
			if (result.isSuccess()) {// 交易成功
				BusiInfo busiInfo = AppEnvService.getInstance().order;
				busiInfo.setRetCode(EnumClass.RET_CODE.RET_CODE_PAY_SUCCESS);
				busiInfo.setRetMsg(EnumClass.RET_CODE.RET_CODE_PAY_SUCCESS.msg);
				busiInfo.setTradeNo(orderNo);
				busiInfo.setPayDate(DateFormatUtil.formatDateTime(new Date()));
				Bundle bundle = new Bundle();
				bundle.putString("title", getResources().getString(R.string.cswpierpay_paysdk));
				// These keys are the ones PayResultActivity reads, with FLAG_SUCCESS true
				// selecting its success layout.
				bundle.putBoolean("FLAG_SUCCESS", true);
				bundle.putInt("FLAG_CODE", result.getCode());
				bundle.putString("FLAG_RESULT_MSG", "交易成功");
				bundle.putString("FLAG_DETAIL_MSG", "");
				bundle.putString("FLAG_PRICE", price);
				bundle.putString("FLAG_ORDER_NO", orderNo);
				bundle.putSerializable("cardinfo", cardInfo);
				UiEnvService.getInstance().startPage(38, bundle);
				finish();
			} else {
				// Code 29 ends the whole flow with the invalid-token result instead of showing a
				// failure page, and this activity is not finished here.
				if (result.getCode() == 29) {
					// token失效
					FlowResultHandler.finishFlow(EnumClass.RET_CODE.RET_CODE_INVALID_TOKEN);
					return;
				}
				// 交易失败
				Bundle bundle = new Bundle();
				bundle.putString("title", getResources().getString(R.string.cswpierpay_paysdk));
				bundle.putBoolean("FLAG_SUCCESS", false);
				bundle.putInt("FLAG_CODE", result.getCode());
				// An empty or null server message falls back to the generic failure text on the
				// result page.
				if (!TextUtils.isEmpty(result.getMsg())) {
					bundle.putString("FLAG_RESULT_MSG", result.getMsg());
				} else {
					bundle.putString("FLAG_RESULT_MSG", "交易失败");
				}
				bundle.putString("FLAG_DETAIL_MSG", "交易遇到问题,请稍后查询订单状态或致电客服核实");
				UiEnvService.getInstance().startPage(39, bundle);
				// The toast uses the raw server message, even when the failure page was given the
				// generic text.
				UiEnvService.getInstance().showToast(HandSignActivity.this, result.getMsg());
				finish();
			}
		}

	}

}
