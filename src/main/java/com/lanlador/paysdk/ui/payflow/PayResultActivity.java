/*
 * Shows the outcome of a payment and reports it back when the user leaves. onCreate finds the
 * views, reads the result fields from the intent extras and restyles the page for success or
 * failure. For a Bluetooth device class with a successful result and a print bill, it also
 * prepares a receipt print flow behind a confirm dialog. The submit button and the back key write
 * a success or failure code into the shared order and pass it to
 * FlowResultHandler.finishWithResult. The continue-buying and back-home buttons finish and go home
 * without that step.
 */
package com.lanlador.paysdk.ui.payflow;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlador.paysdk.R;
import com.lanlador.paysdk.core.FlowResultHandler;
import com.lanlador.paysdk.core.UiEnvService;
import com.lanlador.paysdk.framework.BusiInfo;
import com.lanlador.paysdk.framework.EnumClass;
import com.lanlador.paysdk.framework.beans.PrintBill;
import com.lanlador.paysdk.framework.core.AppEnvService;
import com.lanlador.paysdk.framework.core.BizConstants;
import com.lanlador.paysdk.framework.mposdriver.devapi.DevApi;
import com.lanlador.paysdk.framework.mposdriver.handler.DevApiUiHandler;
import com.lanlador.paysdk.framework.mposdriver.model.DeviceEnum;
import com.lanlador.paysdk.framework.mposdriver.posflow.AttachParam;
import com.lanlador.paysdk.framework.mposdriver.posflow.FlowEnum;
import com.lanlador.paysdk.framework.mposdriver.posflow.PosFlow;
import com.lanlador.paysdk.framework.mposdriver.posflow.impl.PrintBillPosFlow;
import com.lanlador.paysdk.framework.mposdriver.vo.CommonVO;
import com.lanlador.paysdk.framework.mposdriver.vo.PrintBillVO;
import com.lanlador.paysdk.framework.ui.ExActivity;

/**
 * 交易结果页
 */
public class PayResultActivity extends ExActivity implements View.OnClickListener {

	private static final String TAG = "PayResultActivity";

	public ImageView backView;
	public TextView resultView;
	public TextView telView;
	public TextView submitView;
	public TextView buyView;
	public TextView backHomeView;
	public TextView titleView;
	public TextView detailView;
	public ImageView iconView;
	public LinearLayout queryLayout;// 去查询
	public TextView printView;

	private String title;// 页面标题
	/**
	 * Defaults to true, so a caller that omits FLAG_SUCCESS gets the success layout and a success
	 * result code.
	 */
	private boolean success = true;// 交易成功/失败
	private int code;// 交易代码
	private String resultMsg;// 交易结果提示消息
	private String detailMsg;// 交易结果详细描述消息
	/**
	 * Only the presence of the cardNum extra matters; its value is never read.
	 */
	private boolean hasCardNum = false;// 是否持有卡号
	private PrintBill printBill;
	private PosFlow posFlow;
	/**
	 * Created before the driver lookup in setupPrint, so it exists even when posFlow stays null.
	 */
	private AlertDialog printDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.proc_result_paysdk);
		Intent intent = getIntent();

		// Must run before applyResultStyle and setupPrint, which use the views found here.
		initViews();
		Bundle bundle = intent.getExtras();
		// getExtras is used without a null check, so this page must be started with extras; absent
		// keys keep the field defaults.
		if (bundle.containsKey("title")) {
			title = bundle.getString("title");
		}
		if (bundle.containsKey("FLAG_SUCCESS")) {
			success = bundle.getBoolean("FLAG_SUCCESS");
		}
		if (bundle.containsKey("FLAG_CODE")) {
			code = bundle.getInt("FLAG_CODE");
		}
		if (bundle.containsKey("FLAG_RESULT_MSG")) {
			resultMsg = bundle.getString("FLAG_RESULT_MSG");
		}
		if (bundle.containsKey("FLAG_DETAIL_MSG")) {
			detailMsg = bundle.getString("FLAG_DETAIL_MSG");
		}

		if (bundle.containsKey("FLAG_PRINT_BILL")) {
			printBill = (PrintBill) bundle.getSerializable("FLAG_PRINT_BILL");// 打印的参数
		}
		if (bundle.containsKey("cardNum")) {
			hasCardNum = true;// 是否持有卡号
		}
		applyResultStyle();
		setupPrint();
	}

	private void setupPrint() {
		// 准备打印回单流程
		if (AppEnvService.getInstance().deviceModel.getDevClass() == DeviceEnum.EnumDeviceClass.DeviceClass_SkbBluetooth) {
			// 是否显示打印回单
			if (success && printBill != null) {
				// The print button is made visible only on this path; otherwise it keeps its
				// layout visibility.
				printView = (TextView) findViewById(R.id.tvPrint);
				printView.setVisibility(View.VISIBLE);
				printView.setOnClickListener(this);
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme_paysdk);
				builder.setMessage("确定打印回单？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// posFlow is null when no driver was found, so confirming then only
						// reports that printing is unsupported.
						if (posFlow != null) {
							if (posFlow.valid()) {
								posFlow.start();
							} else {
								UiEnvService.getInstance().showToast(PayResultActivity.this, "效验失败,流程终止");
							}
						} else {
							UiEnvService.getInstance().showToast(PayResultActivity.this, "当前设备不支持打印");
							Log.e(TAG, "当前设备不支持打印");
						}
					}
				}).setNegativeButton("取消", null);
				printDialog = builder.create();
				// The driver is chosen for the device model held in AppEnvService, which
				// RootActivity loads for the logged-in member.
				DevApi devApi = AppEnvService.getInstance().deviceManager.getDevApiFactory().createDevApi(AppEnvService.getInstance().deviceModel);
				// Without a driver nothing prints, and the result stays shown.
				if (devApi == null) {
					UiEnvService.getInstance().showToast(this, "内部错误,未找到驱动!");
					return;
				}
				AttachParam attachParam = new AttachParam();
				// Copies the print bill fields into a PrintBillVO, which the AttachParam carries
				// into the print flow.
				attachParam.setPrintBill(PrintBillVO.obtain(printBill.getProductName(), printBill.getOrderNo(), printBill.getTermNo(), printBill.getMemberNo(),
						printBill.getMemberName(), printBill.getCardNo(), printBill.getDate(), printBill.getTransType(), printBill.getAmount(), printBill.getReason()));
				// Only tip messages from the driver handler reach the user, as toasts; text and
				// animation messages are dropped.
				posFlow = new PrintBillPosFlow(devApi, this, new DevApiUiHandler(this) {

					@Override
					public void handlerShowText(Message msg) {
					}

					@Override
					public void handlerShowTip(Message msg) {
						UiEnvService.getInstance().showToast(PayResultActivity.this, String.valueOf(msg.obj));
					}

					@Override
					public void handlerShowAnimation(Message msg) {
					}
				}, attachParam) {

					// Both interruption and completion only toast the tip message, and step
					// updates are ignored, so the page stays open whatever the print outcome.
					@Override
					public void flowInterrupted(CommonVO tipVO) {
						UiEnvService.getInstance().showToast(PayResultActivity.this, tipVO.getMsg());
					}

					@Override
					public void flowFinished(CommonVO tipVO) {
						UiEnvService.getInstance().showToast(PayResultActivity.this, tipVO.getMsg());
					}

					@Override
					public void flowStep(FlowEnum.EnumFlowStep step) {
					}
				};
			}
		}
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(title);
		backView = (ImageView) findViewById(R.id.img_back);
		backView.setVisibility(View.INVISIBLE);
		resultView = (TextView) findViewById(R.id.tv_result);
		detailView = (TextView) findViewById(R.id.tv_detail);
		resultView.setText(resultMsg);
		telView = (TextView) findViewById(R.id.tv_tel);
		// Underlines the phone number so it reads as a link; clicking it opens the dialer.
		telView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		telView.setOnClickListener(this);
		queryLayout = (LinearLayout) findViewById(R.id.lin_goQuery);// 去查询
		submitView = (TextView) findViewById(R.id.tvSubmit);
		submitView.setOnClickListener(this);
		printView = (TextView) findViewById(R.id.tvPrint);
		iconView = (ImageView) findViewById(R.id.ivIcon);
		buyView = (TextView) findViewById(R.id.tv_buy);
		buyView.setOnClickListener(this);
		backHomeView = (TextView) findViewById(R.id.btn_back_home);
		backHomeView.setOnClickListener(this);

	}

	/**
	 * 根据不同的交易结果作不同的布局处理
	 */
	private void applyResultStyle() {
		// 标题和结果消息在读取参数后才可用
		titleView.setText(title);
		resultView.setText(resultMsg);
		// 交易成功
		if (success) {
			iconView.setBackgroundResource(R.drawable.image_smileface_paysdk);
			detailView.setText(detailMsg);
			if (hasCardNum) {
				queryLayout.setVisibility(View.VISIBLE);
			}
		}// 交易失败
		else {
			iconView.setBackgroundResource(R.drawable.image_cryface_paysdk);
			detailView.setText(detailMsg);
		}
		// 修改结果显示页面
		if (BizConstants.billType == BizConstants.BillType.TYPE_GETFUND_JISU || BizConstants.billType == BizConstants.BillType.TYPE_GETFUND_PUTONG) {
			// For the two GETFUND bill types, the back icon, details and query link are hidden. A
			// success then shows fixed text in place of the passed title and message.
			backView.setVisibility(View.GONE);
			detailView.setVisibility(View.GONE);
			queryLayout.setVisibility(View.GONE);
			if (success) {
				titleView.setText("交易成功");
				resultView.setText("交易成功");
			} else {
				titleView.setText("交易失败");
				resultView.setText(resultMsg);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.img_back) {
			this.saveBusiResult();
			finish();
		} else if (v.getId() == R.id.tvSubmit) {
			this.saveBusiResult();
			finish();
		} else if (v.getId() == R.id.tv_tel) {
			// Hyphens are stripped before building the tel: URI, e.g. 400-123-4567 becomes
			// 4001234567; ACTION_DIAL only opens the dialer with the number filled in.
			String tel = getResources().getString(R.string.demand_tel1_paysdk).replaceAll("-", "");
			Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
			phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(phoneIntent);
		} else if (v.getId() == R.id.tvPrint) {
			if (printDialog != null) {
				// The dialog exists only when setupPrint took the print path.
				printDialog.show();
			}
		} else if (v.getId() == R.id.tv_buy) {// 继续购买
			// Unlike submit and back, these two buttons do not call saveBusiResult, so the order's
			// return code is not set here.
			finish();
			UiEnvService.getInstance().goHome();
		} else if (v.getId() == R.id.btn_back_home) {// 返回
			finish();
			UiEnvService.getInstance().goHome();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here so the result is saved before leaving, instead of the default back
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.saveBusiResult();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 缓存业务结果
	 */
	private void saveBusiResult() {
		// Writes into the shared order object in AppEnvService. On failure the message is the
		// passed result text, which is null when FLAG_RESULT_MSG was absent.
		BusiInfo busiInfo = AppEnvService.getInstance().order;
		if (success) {
			busiInfo.setRetCode(EnumClass.RET_CODE.RET_CODE_PAY_SUCCESS);
			busiInfo.setRetMsg(EnumClass.RET_CODE.RET_CODE_PAY_SUCCESS.msg);
		} else {
			busiInfo.setRetCode(EnumClass.RET_CODE.RET_CODE_PAY_FAILED);
			busiInfo.setRetMsg(resultMsg);
		}
		FlowResultHandler.finishWithResult(AppEnvService.getInstance().order);
	}
}
