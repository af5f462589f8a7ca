/*
 * Entry page for adding a card. The swipe button opens page 35 for a result with the
 * get-card-number flag. When that page returns the card-number result code with data, the masked
 * number goes to page 83 and this page finishes. The back button just finishes.
 */
package com.lanlador.paysdk.ui.card;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanlador.paysdk.R;
import com.lanlador.paysdk.core.UiEnvService;
import com.lanlador.paysdk.framework.beans.BankCardInfo;
import com.lanlador.paysdk.framework.core.BizConstants;
import com.lanlador.paysdk.framework.ui.ExActivity;

/**
 * 添加认证卡入口: 刷卡读取卡号(SwipePayActivity 的 TYPE_GET_CARDNUMBER), 再进入四要素认证页(83).
 */
public class AddCardIdentifyEntryActivity extends ExActivity implements View.OnClickListener {

	/**
	 * onActivityResult matches this request code to tell this page's swipe result apart from any
	 * other result.
	 */
	private static final int REQUEST_CODE_CARDNUMBER = 0x85;
	/** SwipePayActivity 取到卡号后以此结果码返回, 卡信息在 "cardinfo" 中. */
	private static final int RESULT_CODE_CARDNUMBER = 0x111;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_card_identify_entry_paysdk);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.card_identify_title_paysdk);
		findViewById(R.id.img_back).setOnClickListener(this);
		findViewById(R.id.btn_swipe_card).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.img_back) {
			finish();
		} else if (v.getId() == R.id.btn_swipe_card) {
			// 刷卡获取卡号
			Bundle bundle = new Bundle();
			bundle.putSerializable("FLAG_SWIPE", BizConstants.PayType.TYPE_GET_CARDNUMBER);
			UiEnvService.getInstance().startPageForResult(35, bundle, REQUEST_CODE_CARDNUMBER);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// All three checks must pass; a cancelled swipe or any other result code leaves the user
		// here to try again.
		if (requestCode == REQUEST_CODE_CARDNUMBER && resultCode == RESULT_CODE_CARDNUMBER && data != null) {
			BankCardInfo cardInfo = (BankCardInfo) data.getSerializableExtra("cardinfo");
			Bundle bundle = new Bundle();
			// Only the masked number is passed on, under the key cardNum.
			bundle.putString("cardNum", cardInfo.getMaskedPAN());
			// 四要素认证
			UiEnvService.getInstance().startPage(83, bundle);
			// Finishing removes the entry page, so backing out of the next page skips it.
			finish();
		}
	}
}
