/*
 * Shows the collection screen for the order held in AppEnvService: the masked card, member id,
 * serial number and amount, plus a choice between mode 0 (D0, fast button) and mode 1 (T1, normal
 * button). The order's getfund type decides the mode and busiCode. onCreate runs initViews and
 * then setupFundMode, and each onResume starts FunctionStatusTask; its result goes to
 * refreshFundButtons, which starts FeeQueryTask, and a successful fee lets the submit button go
 * through the flow hook to SubmitOrderTask and then the swipe page. The steps share state through
 * fields: busiCode, selectedMode, extraParams, feeD0/feeT1, selectedMerchant, feeObject and three
 * FunctionBeans status holders. Many branches end the whole flow through
 * FlowResultHandler.finishFlow with a result code rather than just closing the screen.
 */
package com.lanlador.paysdk.ui.home;

import static com.lanlador.paysdk.framework.EnumClass.TYPE_BUSI_STATUS.TYPE_BUSI_STATUS_AVAILABLE;
import static com.lanlador.paysdk.framework.EnumClass.TYPE_BUSI_STATUS.TYPE_BUSI_STATUS_UNAVAILABLE;
import static com.lanlador.paysdk.framework.EnumClass.TYPE_BUSI_STATUS.TYPE_BUSI_STATUS_UNKNOW;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lanlador.paysdk.R;
import com.lanlador.paysdk.core.FlowResultHandler;
import com.lanlador.paysdk.core.UiEnvService;
import com.lanlador.paysdk.framework.EnumClass;
import com.lanlador.paysdk.framework.EnumClass.TYPE_BUSICODE;
import com.lanlador.paysdk.framework.EnumClass.TYPE_GETFUND;
import com.lanlador.paysdk.framework.beans.FeeObject;
import com.lanlador.paysdk.framework.beans.FunctionBeans;
import com.lanlador.paysdk.framework.beans.FunctionContent;
import com.lanlador.paysdk.framework.beans.MerchantInfo;
import com.lanlador.paysdk.framework.beans.OrderResult;
import com.lanlador.paysdk.framework.beans.ServiceTime;
import com.lanlador.paysdk.framework.core.AppEnvService;
import com.lanlador.paysdk.framework.core.type.TYPE_FUNCTIONKEY;
import com.lanlador.paysdk.framework.core.type.TYPE_SWIPE;
import com.lanlador.paysdk.framework.flowhook.FlowHookEnum;
import com.lanlador.paysdk.framework.flowhook.FlowHookManager;
import com.lanlador.paysdk.framework.ui.ExActivity;
import com.lanlador.paysdk.util.AmountValidator;
import com.lanlador.paysdk.widget.dialog.ProgressTask;
import com.lanlador.paysdk.widget.view.TitlePopup;

/**
 * Handles clicks on back, more, submit, the two fund-mode buttons and the unbound-device layout;
 * the merchant row and the operate image have their own listeners.
 */
public class HomeActivity extends ExActivity implements View.OnClickListener {

	// 是否已提交生成订单
	private boolean orderSubmitted = false;

	/**
	 * Status holders for the fast (js button, D0) and normal (pt button, T1) functions.
	 * setupFundMode resets them to unknown, FunctionStatusTask sets each to available or
	 * unavailable, and refreshFundButtons reads them.
	 */
	private FunctionBeans fastBusiness;
	private FunctionBeans normalBusiness;
	/**
	 * Holds the status found under whatever busiCode was current when the status result arrived;
	 * refreshFundButtons uses it only to end the industry and choice-industry custom flows.
	 */
	private FunctionBeans currentBusiness; // 当前业务类型
	private LinearLayout feeLayout, priceLayout, arrivalLayout, notBindDeviceLayout, merchantLayout, fixedMerchantLayout, getfundTypeLayout;
	private TextView feeText, arrivalText, feeInText, arrivalInText, priceText, submitButton, serviceTimeText, merchantText, fixedMerchantText;
	private ImageView jsFundButton, ptFundButton, operateImage, moreButton;
	private TitlePopup titlePopup;
	/**
	 * Business code used by the fee query, the status check, the order number and order creation.
	 * It starts empty; setupFundMode sets it, and the mode buttons or refreshFundButtons change it
	 * when only one mode is open.
	 */
	private String busiCode = "";
	/**
	 * Last successful fee result. Null blocks submission; it is cleared at the start of
	 * setupFundMode and by every failed fee query.
	 */
	private FeeObject feeObject;
	/**
	 * Passed unchanged to createCollectOrder; 0 pairs with the js button and D0 code, 1 with the
	 * pt button and T1 code.
	 */
	private int selectedMode; // 选中的类型(极速还是普通)
	/**
	 * Built only for the custom getfund types and null otherwise; it is sent as a JSON string with
	 * the order and gets mercId added at submit when a merchant is set.
	 */
	private JSONObject extraParams;
	/**
	 * Fixed fees read from the order's attach params under fee_d0 and fee_t1. Each must be a valid
	 * amount below the shown price, and both go unchanged to createCollectOrder, null when absent.
	 */
	private String feeD0 = null, feeT1 = null;
	/**
	 * Set from the merchant page result or, for the OUTSIDE types, copied from the order's
	 * merchant info; the operate image clears it.
	 */
	private MerchantInfo selectedMerchant;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_paysdk);
		// Views must be bound first, because setupFundMode hides layouts and writes texts through
		// these fields.
		initViews();
		// 设置类型
		setupFundMode();
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		// 返回键
		findViewById(R.id.img_back).setOnClickListener(this);

		// 标题
		TextView titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText("收款");

		// 弹窗
		titlePopup = new TitlePopup(this, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titlePopup.addAction(titlePopup.new ActionItem("绑定设备", null, null));
		titlePopup.addAction(titlePopup.new ActionItem("信用卡认证", null, null));
		titlePopup.addAction(titlePopup.new ActionItem("余额查询", null, null));
		titlePopup.setItemOnClickListener(new TitlePopup.OnItemOnClickListener() {
			@Override
			public void onItemClick(TitlePopup.ActionItem item, int position) {
				// Positions follow the order in which the three actions were added above.
				if (position == 0) {
					UiEnvService.getInstance().startPage(9, null);
				} else if (position == 1) {
					Bundle data = new Bundle();
					data.putBoolean("FLAG_GO_IDENTITY", false);
					UiEnvService.getInstance().startPage(80, data);
				} else if (position == 2) {
					Bundle data = new Bundle();
					data.putSerializable("FLAG_SWIPE", TYPE_SWIPE.TYPE_QUERY_BALANCE);
					UiEnvService.getInstance().startPage(35, data);
				}
			}
		});
		// The title bar's dial image is reused as the more button that opens titlePopup.
		moreButton = (ImageView) findViewById(R.id.img_dial);
		moreButton.setImageResource(R.drawable.title_more_paysdk);
		moreButton.setVisibility(View.VISIBLE);
		moreButton.setOnClickListener(this);

		priceLayout = (LinearLayout) findViewById(R.id.layout_price);
		((TextView) findViewById(R.id.tv_card)).setText(AmountValidator.maskCardNumber(AppEnvService.getInstance().user.getCard().getCardNumber()) + 
				" (" + AmountValidator.maskCardholder(AppEnvService.getInstance().user.getCard().getCardholder()) + ")");
		((TextView) findViewById(R.id.tv_memberId)).setText(String.valueOf(AppEnvService.getInstance().user.getMemberId()));
		((TextView) findViewById(R.id.tv_orderNo)).setText(String.valueOf(AppEnvService.getInstance().order.getSerialNo()));
		// The amount comes from the order and is not edited here; the fee arithmetic later parses
		// this view's text back to a double.
		priceText = (TextView) findViewById(R.id.tvPrice);
		priceText.setText(AppEnvService.getInstance().order.getAmount());

		// 未绑定pos机的显示
		notBindDeviceLayout = (LinearLayout) findViewById(R.id.layout_notbind_dev);
		// Its click goes to onClick, which opens page 8.
		notBindDeviceLayout.setOnClickListener(this);

		// 生成订单
		submitButton = (TextView) findViewById(R.id.btnSubmit);
		submitButton.setOnClickListener(this);

		// 固定商户
		fixedMerchantLayout = (LinearLayout) findViewById(R.id.layout_merchant_fix);
		fixedMerchantText = (TextView) findViewById(R.id.tv_merchant_fix);

		// 商户层
		merchantLayout = (LinearLayout) findViewById(R.id.layout_merchant);
		// Without a bound POS id the click opens page 8. Otherwise it opens the merchant page for
		// result with request code 143, carrying busiCode and, for the custom industry and custom
		// merchant types, the industry code; onActivityResult picks up the reply.
		merchantLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(AppEnvService.getInstance().user.getPosId())) {
					UiEnvService.getInstance().startPage(8, null);
				} else {
					Bundle data = new Bundle();
					if (TYPE_GETFUND.TYPE_GETFUND_CUSTOM_INDUSTRY_D0 == AppEnvService.getInstance().order.getGetfundType() ||
							TYPE_GETFUND.TYPE_GETFUND_CUSTOM_INDUSTRY_T1 == AppEnvService.getInstance().order.getGetfundType() ||
							TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_D0 == AppEnvService.getInstance().order.getGetfundType() ||
							TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_T1 == AppEnvService.getInstance().order.getGetfundType()) {
						data.putString("_industry", AppEnvService.getInstance().order.getIndustryInfo().getIndustryCode());
					}

					data.putString("_code", busiCode);
					UiEnvService.getInstance().startPageForResult(143, data, 143);
				}
			}
		});
		merchantText = (TextView) findViewById(R.id.tv_merchant);
		operateImage = (ImageView) findViewById(R.id.iv_operate);
		// Works as a clear button only while a merchant is set. Clearing empties the name, which
		// makes the submit check ask for a merchant again, and disables the click until a new
		// merchant arrives.
		operateImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selectedMerchant != null) {
					selectedMerchant = null;
					merchantText.setText("");
					operateImage.setImageResource(R.drawable.arrow_right_paysdk);
					operateImage.setClickable(false);
				}
			}
		});
		// Stays disabled until onActivityResult receives a merchant.
		operateImage.setClickable(false);

		// 手续费
		feeLayout = (LinearLayout) findViewById(R.id.lin_fee);
		feeText = (TextView) findViewById(R.id.tv_fee);

		// 预计到账
		arrivalText = (TextView) findViewById(R.id.txt_sjdz);

		// 手续费+实际到账
		arrivalLayout = (LinearLayout) findViewById(R.id.lin_fee_in);
		// These replace feeLayout when setupFundMode applies a fixed fee from the attach params.
		feeInText = (TextView) findViewById(R.id.tv_fee_in);
		arrivalInText = (TextView) findViewById(R.id.txt_sjdz_in);

		// 极速秒到与普通方式提现
		getfundTypeLayout = (LinearLayout) findViewById(R.id.layout_getfund_type);
		jsFundButton = (ImageView) findViewById(R.id.btn_jsfk);
		jsFundButton.setOnClickListener(this);
		ptFundButton = (ImageView) findViewById(R.id.btn_ptfk);
		ptFundButton.setOnClickListener(this);

		// 极速秒到的服务时限
		serviceTimeText = (TextView) findViewById(R.id.tv_jishi_time);
	}

	/**
	 * 配置套现方式为入口类型
	 */
	private void setupFundMode() {
		// Reset so submission stays blocked until a fee query succeeds for the mode chosen below.
		feeObject = null;

		if (TYPE_GETFUND.TYPE_GETFUND_DEFAULT_D0 == AppEnvService.getInstance().order.getGetfundType()) {
			// 固定D0套现
			selectedMode = 0;
			// Fixed D0 with the chooser hidden and no extra params; refreshFundButtons later ends
			// the flow if the fast function is unavailable.
			getfundTypeLayout.setVisibility(View.GONE);
			extraParams = null;
			busiCode = TYPE_BUSICODE.TYPE_BUSICODE_GETFUND_D0.busiCode;
		} else if (TYPE_GETFUND.TYPE_GETFUND_DEFAULT_T1 == AppEnvService.getInstance().order.getGetfundType()) {
			// 固定T1套现
			selectedMode = 1;
			getfundTypeLayout.setVisibility(View.GONE);
			extraParams = null;
			busiCode = TYPE_BUSICODE.TYPE_BUSICODE_GETFUND_T1.busiCode;
		} else if (TYPE_GETFUND.TYPE_GETFUND_CUSTOM_INDUSTRY_D0 == AppEnvService.getInstance().order.getGetfundType() ||
				TYPE_GETFUND.TYPE_GETFUND_CUSTOM_INDUSTRY_T1 == AppEnvService.getInstance().order.getGetfundType() ||
				TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_D0 == AppEnvService.getInstance().order.getGetfundType() ||
				TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_T1 == AppEnvService.getInstance().order.getGetfundType() ||
				TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_CHOICE_INDUSTRY_D0 == AppEnvService.getInstance().order.getGetfundType() ||
				TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_CHOICE_INDUSTRY_T1 == AppEnvService.getInstance().order.getGetfundType() ||
				TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_OUTSIDE_D0 == AppEnvService.getInstance().order.getGetfundType() ||
				TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_OUTSIDE_T1 == AppEnvService.getInstance().order.getGetfundType()) {
			// 自定义行业、商户提现
			if (TYPE_GETFUND.TYPE_GETFUND_CUSTOM_INDUSTRY_D0 == AppEnvService.getInstance().order.getGetfundType() ||
					TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_D0 == AppEnvService.getInstance().order.getGetfundType() ||
					TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_CHOICE_INDUSTRY_D0 == AppEnvService.getInstance().order.getGetfundType() ||
					TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_OUTSIDE_D0 == AppEnvService.getInstance().order.getGetfundType()) {
				// The mode follows the D0 or T1 suffix of the custom type, and the chooser stays
				// hidden for every custom type.
				selectedMode = 0; // D0
			} else {
				selectedMode = 1; // T1
			}

			getfundTypeLayout.setVisibility(View.GONE);

			// 构造自定义参数
			extraParams = new JSONObject();
			// 固定商户为2，其余为1
			if (TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_OUTSIDE_D0 == AppEnvService.getInstance().order.getGetfundType() ||
					TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_OUTSIDE_T1 == AppEnvService.getInstance().order.getGetfundType()) {
				extraParams.put("ir", "2");
			} else {
				extraParams.put("ir", "1");
			}

			// 读取自定义扩展
			try {
				// An attach string that fails to parse ends the flow with invalid params, and the
				// return skips the rest of setup.
				String extra = AppEnvService.getInstance().order.getAttachParams();
				if (!TextUtils.isEmpty(extra)) {
					JSONObject extraJson = JSONObject.parseObject(AppEnvService.getInstance().order.getAttachParams());
					if (extraJson.containsKey("jp")) {
						extraParams.put("jp", extraJson.getString("jp"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// json解析失败。流程中止
				FlowResultHandler.finishFlow(EnumClass.RET_CODE.RET_CODE_INVALID_PARAMS);
				return;
			}

			// 手续费限制
			try {
				// Example: with price 100.00, a fee_d0 of 100 or 150 ends the flow because it is
				// not below the price, while 0.60 passes. Both limits are checked before the
				// display step below.
				String extra = AppEnvService.getInstance().order.getAttachParams();
				if (!TextUtils.isEmpty(extra)) {
					JSONObject extraJson = JSONObject.parseObject(AppEnvService.getInstance().order.getAttachParams());
					if (extraJson.containsKey("fee_d0")) {
						feeD0 = extraJson.getString("fee_d0");
						if (!AmountValidator.isValidAmount(feeD0) || Double.parseDouble(feeD0) >= Double.parseDouble(priceText.getText().toString())) {
							FlowResultHandler.finishFlow(EnumClass.RET_CODE.RET_CODE_INVALID_PARAMS);
							return;
						}
					}
					if (extraJson.containsKey("fee_t1")) {
						feeT1 = extraJson.getString("fee_t1");
						if (!AmountValidator.isValidAmount(feeT1) || Double.parseDouble(feeT1) >= Double.parseDouble(priceText.getText().toString())) {
							FlowResultHandler.finishFlow(EnumClass.RET_CODE.RET_CODE_INVALID_PARAMS);
							return;
						}
					}

					// 设定手续费与实际到账
					if (TYPE_GETFUND.TYPE_GETFUND_CUSTOM_INDUSTRY_D0 == AppEnvService.getInstance().order.getGetfundType() ||
							TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_D0 == AppEnvService.getInstance().order.getGetfundType() ||
							TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_CHOICE_INDUSTRY_D0 == AppEnvService.getInstance().order.getGetfundType()) {
						if ((!TextUtils.isEmpty(feeD0) && TextUtils.isEmpty(feeT1)) || (TextUtils.isEmpty(feeD0) && !TextUtils.isEmpty(feeT1))) {
							// D0业务的两个手续费须同时给出或同时不给
							FlowResultHandler.finishFlow(EnumClass.RET_CODE.RET_CODE_INVALID_PARAMS);
							return;
						}
						// Example: price 100.00 and fee_d0 0.60 show 手续费 0.60 and an arrival of
						// formatAmount(99.4). The fee-in row then replaces the row that the fee
						// query fills.
						if (!TextUtils.isEmpty(feeD0)) {
							feeInText.setText("，手续费 " + feeD0);
							String arrivalPrice = AmountValidator.formatAmount(Double.valueOf(priceText.getText().toString()) - Double.valueOf(feeD0));
							arrivalInText.setText("实际到账 " + arrivalPrice);

							feeLayout.setVisibility(View.GONE);
							arrivalLayout.setVisibility(View.VISIBLE);
						}
					} else {
						// All other custom types show fee_t1 when it is given, without the pairing
						// check.
						if (!TextUtils.isEmpty(feeT1)) {
							feeInText.setText("，手续费 " + feeT1);
							String arrivalPrice = AmountValidator.formatAmount(Double.valueOf(priceText.getText().toString()) - Double.valueOf(feeT1));
							arrivalInText.setText("实际到账 " + arrivalPrice);

							feeLayout.setVisibility(View.GONE);
							arrivalLayout.setVisibility(View.VISIBLE);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// json解析失败。流程中止
				FlowResultHandler.finishFlow(EnumClass.RET_CODE.RET_CODE_INVALID_PARAMS);
				return;
			}

			// 自定义行业与商户
			if (TYPE_GETFUND.TYPE_GETFUND_CUSTOM_INDUSTRY_D0 == AppEnvService.getInstance().order.getGetfundType() ||
					TYPE_GETFUND.TYPE_GETFUND_CUSTOM_INDUSTRY_T1 == AppEnvService.getInstance().order.getGetfundType()) {
				// 自定义行业
				extraParams.put("ind", AppEnvService.getInstance().order.getIndustryInfo().getIndustryCode());
				// The industry code goes into the extras, and busiCode comes from the order's
				// industry info rather than a fixed code.
				busiCode = AppEnvService.getInstance().order.getIndustryInfo().getBizCode();
				((TextView) findViewById(R.id.tv_industry)).setText(AppEnvService.getInstance().order.getIndustryInfo().getIndustryName());
				findViewById(R.id.layout_industry).setVisibility(View.VISIBLE);
			} else if (TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_D0 == AppEnvService.getInstance().order.getGetfundType() ||
					TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_T1 == AppEnvService.getInstance().order.getGetfundType()) {
				// 自定义商户
				merchantLayout.setVisibility(View.VISIBLE);
				busiCode = AppEnvService.getInstance().order.getIndustryInfo().getBizCode();
				((TextView) findViewById(R.id.tv_industry)).setText(AppEnvService.getInstance().order.getIndustryInfo().getIndustryName());
				findViewById(R.id.layout_industry).setVisibility(View.VISIBLE);
			} else if (TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_CHOICE_INDUSTRY_D0 == AppEnvService.getInstance().order.getGetfundType() ||
					TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_CHOICE_INDUSTRY_T1 == AppEnvService.getInstance().order.getGetfundType()) {
				// 自定义商户（下发行业范围的商户）
				merchantLayout.setVisibility(View.VISIBLE);
				// The choice-industry types use the fixed custom-merchant codes, and no industry
				// row is shown.
				if (TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_CHOICE_INDUSTRY_D0 == AppEnvService.getInstance().order.getGetfundType()) {
					busiCode = TYPE_BUSICODE.TYPE_BUSICODE_GETFUND_CUSTOM_MERCHANT_D0.busiCode;
				} else if (TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_CHOICE_INDUSTRY_T1 == AppEnvService.getInstance().order.getGetfundType()) {
					busiCode = TYPE_BUSICODE.TYPE_BUSICODE_GETFUND_CUSTOM_MERCHANT_T1.busiCode;
				}
			} else if (TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_OUTSIDE_D0 == AppEnvService.getInstance().order.getGetfundType() ||
					TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_OUTSIDE_T1 == AppEnvService.getInstance().order.getGetfundType()) {
				// 自定义商户（下发商户信息）
				fixedMerchantLayout.setVisibility(View.VISIBLE);
				// The merchant is fixed by the order, so merchantLayout stays hidden and the
				// empty-merchant check at submit does not apply.
				com.lanlador.paysdk.framework.MerchantInfo merchant = AppEnvService.getInstance().order.getMerchantInfo();
				fixedMerchantText.setText(merchant.getMerchantName());

				// Copied into the beans MerchantInfo type that the picker result also uses, so
				// SubmitOrderTask reads one type for the merchant id.
				selectedMerchant = new MerchantInfo();
				selectedMerchant.setMerchantId(merchant.getMerchantId());
				selectedMerchant.setMerchantName(merchant.getMerchantName());
				
				if (TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_OUTSIDE_D0 == AppEnvService.getInstance().order.getGetfundType()) {
					busiCode = TYPE_BUSICODE.TYPE_BUSICODE_GETFUND_CUSTOM_MERCHANT_D0.busiCode;
				} else if (TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_OUTSIDE_T1 == AppEnvService.getInstance().order.getGetfundType()) {
					busiCode = TYPE_BUSICODE.TYPE_BUSICODE_GETFUND_CUSTOM_MERCHANT_T1.busiCode;
				}
			}
		} else {
			// Any type not matched above, including DEFAULT_SELECT as refreshFundButtons treats
			// it, starts in mode 0 with D0 and lets the user switch.
			selectedMode = 0;
			getfundTypeLayout.setVisibility(View.VISIBLE);
			extraParams = null;
			busiCode = TYPE_BUSICODE.TYPE_BUSICODE_GETFUND_D0.busiCode;

			// 查询服务时限
			new ServiceTimeTask(this).executeFast();
		}

		// 业务开启状态
		fastBusiness = new FunctionBeans();
		// The holders stay unknown until FunctionStatusTask reports, which happens on resume and
		// only with a bound POS.
		fastBusiness.setStatus(TYPE_BUSI_STATUS_UNKNOW.code);
		normalBusiness = new FunctionBeans();
		normalBusiness.setStatus(TYPE_BUSI_STATUS_UNKNOW.code);
		currentBusiness = new FunctionBeans();
		currentBusiness.setStatus(TYPE_BUSI_STATUS_UNKNOW.code);

		// 显示备注
		if (TextUtils.isEmpty(AppEnvService.getInstance().order.getRemark())) {
			((TextView) findViewById(R.id.tv_reason)).setText(null);
			findViewById(R.id.layout_reason).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.tv_reason)).setText(AppEnvService.getInstance().order.getRemark());
			findViewById(R.id.layout_reason).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Once an order was created, coming back here ends the flow as interrupted instead of
		// allowing a second order from the same screen.
		if (orderSubmitted) {
			// 订单已提交后回到此页，中断交易
			FlowResultHandler.finishFlow(EnumClass.RET_CODE.RET_CODE_INTERRUPT);
			return;
		} else if (AppEnvService.getInstance().user == null) {
			// 会话未建立
			return;
		}

		// Runs on every resume, so binding a device elsewhere and returning switches to the
		// payable layout and rechecks the functions.
		if (TextUtils.isEmpty(AppEnvService.getInstance().user.getPosId())) {
			// 没有绑定pos机，则不允许做收款
			priceLayout.setVisibility(View.GONE);
			notBindDeviceLayout.setVisibility(View.VISIBLE);
			submitButton.setVisibility(View.GONE);

			// 未绑定pos机则无法进行极速秒到
			jsFundButton.setImageResource(R.drawable.icon_jssk_down_paysdk);
			// Both mode buttons are locked, and the fast one is dimmed, while no device is bound.
			jsFundButton.setClickable(false);
			ptFundButton.setClickable(false);
		} else {
			priceLayout.setVisibility(View.VISIBLE);
			notBindDeviceLayout.setVisibility(View.GONE);
			submitButton.setVisibility(View.VISIBLE);

			// 查询开通业务
			new FunctionStatusTask(this, false, false, true).executeFast();
		}
	}

	/**
	 * 业务功能查询任务
	 */
	private class FunctionStatusTask extends ProgressTask<Void, FunctionContent> {

		/**
		 * Passes the progress options straight to ProgressTask.
		 */
		public FunctionStatusTask(Activity ctx, boolean toastable, boolean cancelable, boolean retryable) {

			super(ctx, toastable, cancelable, retryable);
		}

		@Override
		public FunctionContent doInBackground(Void... params) {

			// Without a user, or with an empty token, the query is sent with null member and
			// terminal ids.
			if (AppEnvService.getInstance().user == null || "".equals(AppEnvService.getInstance().user.getToken())) {
				return AppEnvService.getInstance().apiService.queryTradeModel(null, null, null);
			}

			return AppEnvService.getInstance().apiService.queryTradeModel(String.valueOf(AppEnvService.getInstance().user.getMemberId()), AppEnvService.getInstance().user.getTermId(), null);
		}

		@Override
		public void doStuffWithResult(FunctionContent result) {

			applyStatuses(result);
		}

		/**
		 * 更新支付可用状态
		 */
		public void applyStatuses(FunctionContent content) {
			// currentKey is read when the result arrives, so it matches busiCode as set by
			// setupFundMode or by the last mode click.
			String currentKey = busiCode;
			String normalKey = TYPE_FUNCTIONKEY.TYPE_GETFUND_PUTONG.getKey();
			String fastKey = TYPE_FUNCTIONKEY.TYPE_GETFUND_JISU.getKey();

			// If the call failed, or neither the normal nor the fast key is available, all three
			// holders become unavailable, even when currentKey itself is listed as available.
			// Example: a map with only the current industry code available still marks everything
			// unavailable.
			if (content == null || !content.isSuccess() || content.getFunctionBeans() == null
					|| !(content.getFunctionBeans().containsKey(normalKey) && TYPE_BUSI_STATUS_AVAILABLE.code.equals(content.getFunctionBeans().get(normalKey).getStatus())
							|| content.getFunctionBeans().containsKey(fastKey) && TYPE_BUSI_STATUS_AVAILABLE.code.equals(content.getFunctionBeans().get(fastKey).getStatus()))) {

				// 条件不符合,都设置不可用
				normalBusiness.setStatus(TYPE_BUSI_STATUS_UNAVAILABLE.code);
				fastBusiness.setStatus(TYPE_BUSI_STATUS_UNAVAILABLE.code);
				currentBusiness.setStatus(TYPE_BUSI_STATUS_UNAVAILABLE.code);
			} else {

				// 缺少的业务按不可用处理
				if (content.getFunctionBeans().containsKey(normalKey) && TYPE_BUSI_STATUS_AVAILABLE.code.equals(content.getFunctionBeans().get(normalKey).getStatus())) {
					normalBusiness.setStatus(TYPE_BUSI_STATUS_AVAILABLE.code);
				} else {
					normalBusiness.setStatus(TYPE_BUSI_STATUS_UNAVAILABLE.code);
				}
				if (content.getFunctionBeans().containsKey(fastKey) && TYPE_BUSI_STATUS_AVAILABLE.code.equals(content.getFunctionBeans().get(fastKey).getStatus())) {
					fastBusiness.setStatus(TYPE_BUSI_STATUS_AVAILABLE.code);
				} else {
					fastBusiness.setStatus(TYPE_BUSI_STATUS_UNAVAILABLE.code);
				}
				if (content.getFunctionBeans().containsKey(currentKey) && TYPE_BUSI_STATUS_AVAILABLE.code.equals(content.getFunctionBeans().get(currentKey).getStatus())) {
					currentBusiness.setStatus(TYPE_BUSI_STATUS_AVAILABLE.code);
				} else {
					currentBusiness.setStatus(TYPE_BUSI_STATUS_UNAVAILABLE.code);
				}
			}

			// Every status update goes through here, which may end the flow or start the fee
			// query.
			refreshFundButtons();
		}
	}

	/**
	 * 根据业务开通情况，刷新界面按钮显示
	 */
	public void refreshFundButtons() {

		// Without a session neither the checks nor the fee query run.
		if (AppEnvService.getInstance().user == null) {
			return;
		}

		// 在自定义行业与商户收款中,如果确定的业务状态不能用,直接结束
		if ((AppEnvService.getInstance().order.getGetfundType() == TYPE_GETFUND.TYPE_GETFUND_CUSTOM_INDUSTRY_D0
				|| AppEnvService.getInstance().order.getGetfundType() == TYPE_GETFUND.TYPE_GETFUND_CUSTOM_INDUSTRY_T1
				|| AppEnvService.getInstance().order.getGetfundType() == TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_CHOICE_INDUSTRY_D0
				|| AppEnvService.getInstance().order.getGetfundType() == TYPE_GETFUND.TYPE_GETFUND_CUSTOM_MERCHANT_CHOICE_INDUSTRY_T1)
				&& currentBusiness.getStatus().equals(TYPE_BUSI_STATUS_UNAVAILABLE.code)) {
			// 此业务未开启,无法收款
			FlowResultHandler.finishFlow(EnumClass.RET_CODE.RET_CODE_UNAVAILABLE_BUSI);
			return;
		}

		// 如果可选极速或普通,却均不可用,此业务无法收款
		if (AppEnvService.getInstance().order.getGetfundType() == TYPE_GETFUND.TYPE_GETFUND_DEFAULT_SELECT && fastBusiness.getStatus().equals(TYPE_BUSI_STATUS_UNAVAILABLE.code)
				&& normalBusiness.getStatus().equals(TYPE_BUSI_STATUS_UNAVAILABLE.code)) {
			FlowResultHandler.finishFlow(EnumClass.RET_CODE.RET_CODE_UNAVAILABLE_BUSI);
			return;
		} else if (AppEnvService.getInstance().order.getGetfundType() == TYPE_GETFUND.TYPE_GETFUND_DEFAULT_D0 && fastBusiness.getStatus().equals(TYPE_BUSI_STATUS_UNAVAILABLE.code)) {
			FlowResultHandler.finishFlow(EnumClass.RET_CODE.RET_CODE_UNAVAILABLE_BUSI);
			return;
		} else if (AppEnvService.getInstance().order.getGetfundType() == TYPE_GETFUND.TYPE_GETFUND_DEFAULT_T1 && normalBusiness.getStatus().equals(TYPE_BUSI_STATUS_UNAVAILABLE.code)) {
			FlowResultHandler.finishFlow(EnumClass.RET_CODE.RET_CODE_UNAVAILABLE_BUSI);
			return;
		}

		// 可任意选择时,正常的设置极速与普通按钮点亮情况
		if (AppEnvService.getInstance().order.getGetfundType() == TYPE_GETFUND.TYPE_GETFUND_DEFAULT_SELECT) {
			if (selectedMode == 0) {
				jsFundButton.setImageResource(R.drawable.icon_jssk_up_paysdk);
				ptFundButton.setImageResource(R.drawable.icon_ptsk_down_paysdk);

				jsFundButton.setClickable(false);
				ptFundButton.setClickable(true);
			} else if (selectedMode == 1) {
				jsFundButton.setImageResource(R.drawable.icon_jssk_down_paysdk);
				ptFundButton.setImageResource(R.drawable.icon_ptsk_up_paysdk);

				jsFundButton.setClickable(true);
				ptFundButton.setClickable(false);
			}

			// 极速业务不可用
			if (fastBusiness.getStatus().equals(TYPE_BUSI_STATUS_UNAVAILABLE.code)) {
				jsFundButton.setImageResource(R.drawable.icon_jssk_down_paysdk);
				jsFundButton.setClickable(false);
				if (normalBusiness.getStatus().equals(TYPE_BUSI_STATUS_AVAILABLE.code)) {
					// 普通可用
					selectedMode = 1;
					ptFundButton.setImageResource(R.drawable.icon_ptsk_up_paysdk);
					ptFundButton.setClickable(false);

					busiCode = TYPE_BUSICODE.TYPE_BUSICODE_GETFUND_T1.busiCode;
				}
			}
			// 普通业务不可用
			if (normalBusiness.getStatus().equals(TYPE_BUSI_STATUS_UNAVAILABLE.code)) {
				ptFundButton.setImageResource(R.drawable.icon_ptsk_down_paysdk);
				ptFundButton.setClickable(false);
				if (fastBusiness.getStatus().equals(TYPE_BUSI_STATUS_AVAILABLE.code)) {
					// 极速可用
					selectedMode = 0;
					jsFundButton.setImageResource(R.drawable.icon_jssk_up_paysdk);
					jsFundButton.setClickable(false);

					busiCode = TYPE_BUSICODE.TYPE_BUSICODE_GETFUND_D0.busiCode;
				}
			}
		}

		// 查询手续费与实际到账金额
		new FeeQueryTask(this, false, false, true).executeFast();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// 支付流程中按返回键，中断交易
		if (keyCode == KeyEvent.KEYCODE_BACK && EnumClass.TYPE_FLOW.TYPE_PAY == AppEnvService.getInstance().order.getFlowType()) {
			FlowResultHandler.finishFlow(EnumClass.RET_CODE.RET_CODE_INTERRUPT);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the merchant page reply (request 143) with result code 273 is used; any other
		// result leaves the current selection unchanged.
		if (requestCode == 143 && resultCode == 273) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				MerchantInfo merchant = (MerchantInfo) extras.getSerializable("merchant");
				if (merchant != null) {
					selectedMerchant = merchant;
					merchantText.setText(selectedMerchant.getMerchantName());
					// The operate image becomes a close icon and turns clickable, so the choice
					// can be cleared.
					operateImage.setImageResource(R.drawable.icon_close_paysdk);
					operateImage.setClickable(true);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.img_back) {
			// Matches onKeyDown: in the pay flow, back interrupts the flow instead of just closing
			// this screen.
			if (EnumClass.TYPE_FLOW.TYPE_PAY == AppEnvService.getInstance().order.getFlowType()) {
				FlowResultHandler.finishFlow(EnumClass.RET_CODE.RET_CODE_INTERRUPT);
				return;
			} else {
				finish();
			}
		} else if (v.getId() == R.id.img_dial) {
			titlePopup.show(v);
		} else if (v.getId() == R.id.btnSubmit) {
			// 判断金额合法性
			if (!AmountValidator.isValidAmount(priceText.getText().toString())) {
				UiEnvService.getInstance().showToast(this, "请输入正确收款金额");
				return;
			}

			// 判断是否绑定过pos机
			if (TextUtils.isEmpty(AppEnvService.getInstance().user.getPosId())) {
				UiEnvService.getInstance().startPage(4, null);
				return;
			}

			// 判断是否查询到费率
			if (feeObject == null) {
				UiEnvService.getInstance().showToast(this, "业务不符合规范");
				return;
			}

			// 商户为空
			if (merchantLayout.getVisibility() == View.VISIBLE) {
				if (TextUtils.isEmpty(merchantText.getText().toString())) {
					UiEnvService.getInstance().showToast(this, "请选择商户");
					return;
				}
			}

			// 流程钩子: 生成订单前询问接入方(确认继续, 取消或超时中断)
			final String price = priceText.getText().toString();
			FlowHookManager.getInstance().hook(this, FlowHookEnum.TYPE_FLOW_HOOK.BEFORE_CREATE_ORDER, JSONObject.toJSONString(AppEnvService.getInstance().order), new Runnable() {
				@Override
				public void run() {
					new SubmitOrderTask(HomeActivity.this).executeFast(price);
				}
			});
		} else if (v.getId() == R.id.btn_jsfk) {
			// 点击极速秒到
			selectedMode = 0;
			jsFundButton.setImageResource(R.drawable.icon_jssk_up_paysdk);
			ptFundButton.setImageResource(R.drawable.icon_ptsk_down_paysdk);

			jsFundButton.setClickable(false);
			ptFundButton.setClickable(true);

			busiCode = TYPE_BUSICODE.TYPE_BUSICODE_GETFUND_D0.busiCode;

			// 如果绑定了pos机才查询
			if (!TextUtils.isEmpty(AppEnvService.getInstance().user.getPosId())) {
				// 查询手续费与实际到账金额
				new FeeQueryTask(this, false, false, true).executeFast();
			}
		} else if (v.getId() == R.id.btn_ptfk) {
			// 点击普通方式

			selectedMode = 1;
			jsFundButton.setImageResource(R.drawable.icon_jssk_down_paysdk);
			ptFundButton.setImageResource(R.drawable.icon_ptsk_up_paysdk);

			jsFundButton.setClickable(true);
			ptFundButton.setClickable(false);

			// Mirror of the fast case: mode 1 and the T1 code, with the fee requeried only when
			// bound.
			busiCode = TYPE_BUSICODE.TYPE_BUSICODE_GETFUND_T1.busiCode;

			// 如果绑定了pos机才查询
			if (!TextUtils.isEmpty(AppEnvService.getInstance().user.getPosId())) {
				// 查询手续费与实际到账金额
				new FeeQueryTask(this, false, false, true).executeFast();
			}
		} else if (v.getId() == R.id.layout_notbind_dev) {
			// 点击绑定设备
			UiEnvService.getInstance().startPage(8, null);
		}
	}

	/**
	 * 生成订单
	 */
	private class SubmitOrderTask extends ProgressTask<String, OrderResult> {

		/**
		 * Stored by doInBackground so handleOrderResult can forward the same amount to the swipe
		 * page.
		 */
		private String price;

		public SubmitOrderTask(Activity ctx) {

			super(ctx);
		}

		@Override
		public OrderResult doInBackground(String... params) {

			price = params[0];
			// The merchant order number is busiCode, a '-', then the member id.
			String orderNo = busiCode + "-" + AppEnvService.getInstance().user.getMemberId();

			// The DEFAULT types have null extras, so a merchant id is sent only for custom types
			// that have a merchant set.
			if (extraParams != null && selectedMerchant != null) {
				// 设置商户编码
				extraParams.put("mercId", selectedMerchant.getMerchantId());
			}
			
			return AppEnvService.getInstance().apiService.createCollectOrder(selectedMode, price, "" + AppEnvService.getInstance().user.getMemberId(), "" + AppEnvService.getInstance().user.getMemberId(), extraParams == null ? null : extraParams.toString(), AppEnvService.getInstance().user.getTermId(), AppEnvService.getInstance().user.getTermMac(), orderNo, null, busiCode, null, "0", AppEnvService.getInstance().order.getSerialNo(), AppEnvService.getInstance().orderExtra, feeD0, feeT1);
		}

		@Override
		public void doStuffWithResult(OrderResult result) {

			handleOrderResult(result);
		}

		/**
		 * 收款订单状态维护,并跳转
		 * 
		 * @param result 收款订单结果
		 */
		public void handleOrderResult(OrderResult result) {
			// Without an order nothing is updated and no page opens.
			if (AppEnvService.getInstance().order == null) {
				return;
			}

			// A null result or code -1 shows the load-failure toast and stays on this page, so the
			// user can submit again.
			if (result == null || result.code == -1) {
				UiEnvService.getInstance().showToast(HomeActivity.this, HomeActivity.this.getResources().getString(R.string.load_fail_paysdk));
				return;
			}

			if (result.isSuccess()) {
				AppEnvService.getInstance().order.setTradeNo(result.getTrade_no());
				// Setting this makes onResume end the flow when the user comes back from the swipe
				// page.
				orderSubmitted = true;

				Bundle data = new Bundle();
				// The bill type passed on follows selectedMode: JISU for mode 0, PUTONG for mode
				// 1.
				if (selectedMode == 0) {
					data.putSerializable("FLAG_TYPE_BILL", TYPE_FUNCTIONKEY.TYPE_GETFUND_JISU);
				} else {
					data.putSerializable("FLAG_TYPE_BILL", TYPE_FUNCTIONKEY.TYPE_GETFUND_PUTONG);
				}
				data.putSerializable("FLAG_SWIPE", TYPE_SWIPE.TYPE_PAY_VAILDMCR);
				data.putString("FLAG_PRICE", price);
				data.putString("FLAG_ORDER_NO", result.getTrade_no());
				UiEnvService.getInstance().startPage(35, data); // 成功创建订单，进入交易流程
			} else {
				// Code 29 ends the flow as an invalid token; any other failure shows the server
				// message.
				if (result.code == 29) {
					FlowResultHandler.finishFlow(EnumClass.RET_CODE.RET_CODE_INVALID_TOKEN);
				} else {
					UiEnvService.getInstance().showToast(HomeActivity.this, result.getMsg());
				}
			}
		}
	}

	/**
	 * 查询套现手续费与实际到账
	 */
	private class FeeQueryTask extends ProgressTask<Void, FeeObject> {

		public FeeQueryTask(Activity ctx, boolean toastable, boolean cancelable, boolean retryable) {

			super(ctx, toastable, cancelable, retryable);
		}

		@Override
		public FeeObject doInBackground(Void... params) {

			// Sends the order's amount, the same value initViews put in priceText, together with
			// the current busiCode.
			return AppEnvService.getInstance().apiService.calculateFee(String.valueOf(AppEnvService.getInstance().user.getMemberId()), AppEnvService.getInstance().order.getAmount(), busiCode, AppEnvService.getInstance().user.getTermId());
		}

		@Override
		public void doStuffWithResult(FeeObject result) {

			showFee(result);
		}

		/**
		 * 显示手续费与实际到账
		 * 
		 * @param result 费率实体
		 */
		public void showFee(FeeObject result) {
			// A failure clears feeObject and both texts, which blocks submission until a later
			// query succeeds.
			if (result == null || result.code == -1) {
				feeObject = null;

				feeText.setText("");
				arrivalText.setText("");

				UiEnvService.getInstance().showToast(HomeActivity.this, HomeActivity.this.getResources().getString(R.string.load_fail_paysdk));
				return;
			}

			if (result.isSuccess()) {
				feeObject = result;
				feeText.setText("，手续费 " + feeObject.getFee());
				// Example: price 100.00 and fee 0.60 show 实际到账 with formatAmount(99.4).
				String arrivalPrice = AmountValidator.formatAmount(Double.valueOf(priceText.getText().toString()) - Double.valueOf(feeObject.getFee()));
				arrivalText.setText("实际到账 " + arrivalPrice);

			} else if (result.code == 29) {
				// An invalid token ends the flow, and feeObject keeps whatever it held before.
				FlowResultHandler.finishFlow(EnumClass.RET_CODE.RET_CODE_INVALID_TOKEN);
			} else {
				feeObject = null;

				feeText.setText("");
				arrivalText.setText("");

				UiEnvService.getInstance().showToast(HomeActivity.this, result.getMsg());
			}
		}
	}

	/**
	 * 查询服务时间
	 */
	private class ServiceTimeTask extends ProgressTask<Void, ServiceTime> {

		public ServiceTimeTask(Activity ctx) {

			super(ctx);
		}

		@Override
		public ServiceTime doInBackground(Void... params) {

			// Always asks for the D0 code's time, whichever mode is selected.
			return AppEnvService.getInstance().apiService.queryTradeTime(TYPE_BUSICODE.TYPE_BUSICODE_GETFUND_D0.busiCode);
		}

		@Override
		public void doStuffWithResult(ServiceTime result) {

			showServiceTime(result);
		}

		/**
		 * 显示服务时间
		 * 
		 * @param result 服务时间实体
		 */
		public void showServiceTime(ServiceTime result) {
			// A null result is ignored without any toast.
			if (result == null) {
				return;
			}

			if (result.isSuccess()) {
				serviceTimeText.setText("服务时限 " + result.getServiceTime());
			} else {
				UiEnvService.getInstance().showToast(HomeActivity.this, result.getMsg());
			}
		}
	}
}
