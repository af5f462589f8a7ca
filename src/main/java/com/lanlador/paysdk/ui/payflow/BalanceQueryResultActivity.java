/*
 * Shows a balance query result: the "cardnumber" extra grouped in fours by formatCardNo, and the
 * "money" float shown with two decimals followed by 元. The back icon and the done button both
 * close the page.
 */
package com.lanlador.paysdk.ui.payflow;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlador.paysdk.R;
import com.lanlador.paysdk.framework.ui.ExActivity;
import com.lanlador.paysdk.util.AmountValidator;

import java.text.DecimalFormat;

/**
 * 余额查询结果页: 显示 SwipePayActivity 查询到的卡号(cardnumber)与余额(money).
 */
public class BalanceQueryResultActivity extends ExActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_result_paysdk);

		((ImageView) findViewById(R.id.img_back)).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.balance_title_paysdk));
		findViewById(R.id.tv_done).setOnClickListener(this);

		// A missing "money" reads as 0 and shows "0.00元". A missing card number shows as an empty
		// string through formatCardNo.
		Bundle bundle = getIntent().getExtras();
		((TextView) findViewById(R.id.tv_card_number)).setText(AmountValidator.formatCardNo(bundle.getString("cardnumber")));
		// 两位小数, 如 12.5 显示为 12.50
		((TextView) findViewById(R.id.tv_balance)).setText(new DecimalFormat("#0.00").format(bundle.getFloat("money")) + "元");
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
