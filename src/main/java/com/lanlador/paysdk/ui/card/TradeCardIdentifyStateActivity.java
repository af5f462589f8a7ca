/*
 * Shows why a card failed its identity check and offers two ways forward. The "zhenxin_sign" and
 * "cardNum" extras choose the state text and whether the action buttons appear. The identify
 * button opens page 83 for a result, the photo button opens page 81, and any other click closes
 * the page. A RESULT_OK coming back from page 83 is passed on as this page's own RESULT_OK.
 */
package com.lanlador.paysdk.ui.card;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanlador.paysdk.R;
import com.lanlador.paysdk.core.UiEnvService;
import com.lanlador.paysdk.framework.ui.ExActivity;

/**
 * 交易卡认证状态. SwipePayActivity 的卡认证(member.bankcard.check.new)未通过时打开:
 * zhenxin_sign 0 未认证, 1 已锁定(无需返回), 3 照片审核中(detail 为说明).
 * 四要素认证成功后以 RESULT_OK 返回, 调用方继续交易.
 */
public class TradeCardIdentifyStateActivity extends ExActivity implements View.OnClickListener {

	/**
	 * Ties the page-83 result to onActivityResult. Page 81 is opened without a request code, so
	 * its outcome never reaches this page.
	 */
	private static final int REQUEST_CODE_IDENTIFY = 0x83;

	private int sign;
	private String cardNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trade_card_identify_state_paysdk);
		Bundle bundle = getIntent().getExtras();
		sign = bundle.getInt("zhenxin_sign");
		cardNumber = bundle.getString("cardNum");
		((TextView) findViewById(R.id.tv_title)).setText(R.string.card_identify_title_paysdk);
		((TextView) findViewById(R.id.tv_card_num)).setText(cardNumber);
		TextView stateView = (TextView) findViewById(R.id.tv_state);
		View identifyButton = findViewById(R.id.btn_identify);
		View photoButton = findViewById(R.id.btn_go_pai);
		// Sign 1 hides both actions, leaving only the back icon and the go button, which just
		// close the page. Any other value, such as 0 or 3, keeps both buttons.
		if (sign == 1) {
			stateView.setText(R.string.card_state_locked_paysdk);
			identifyButton.setVisibility(View.GONE);
			photoButton.setVisibility(View.GONE);
		} else {
			stateView.setText(sign == 3 ? R.string.card_state_checking_paysdk : R.string.card_state_none_paysdk);
		}
		((TextView) findViewById(R.id.tv_desription)).setText(bundle.getString("detail"));
		identifyButton.setOnClickListener(this);
		photoButton.setOnClickListener(this);
		findViewById(R.id.img_back).setOnClickListener(this);
		findViewById(R.id.btn_go).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_identify) {
			// 四要素认证, 成功后返回本页
			Bundle bundle = new Bundle();
			bundle.putInt("zhenxin_sign", sign);
			bundle.putString("cardNum", cardNumber);
			UiEnvService.getInstance().startPageForResult(83, bundle, REQUEST_CODE_IDENTIFY);
		} else if (v.getId() == R.id.btn_go_pai) {
			// 拍照(人工)认证
			Bundle bundle = new Bundle();
			bundle.putString("cardNum", cardNumber);
			UiEnvService.getInstance().startPage(81, bundle);
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_IDENTIFY && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
