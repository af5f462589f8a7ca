/*
 * Shows the outcome of a card identity check. The title is fixed, and the result and detail texts
 * come from the "FLAG_RESULT_MSG" and "FLAG_DETAIL_MSG" extras. Both the back icon and the finish
 * button close the page.
 */
package com.lanlador.paysdk.ui.card;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanlador.paysdk.R;
import com.lanlador.paysdk.framework.ui.ExActivity;

/**
 * 信用卡认证结果页: 显示 FLAG_RESULT_MSG / FLAG_DETAIL_MSG.
 */
public class CardIdentityResultActivity extends ExActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_identity_result_paysdk);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.card_identify_title_paysdk);
		Bundle bundle = getIntent().getExtras();
		// Without extras, the two text views keep the text set in the layout.
		if (bundle != null) {
			((TextView) findViewById(R.id.tv_result)).setText(bundle.getString("FLAG_RESULT_MSG"));
			((TextView) findViewById(R.id.tv_detail)).setText(bundle.getString("FLAG_DETAIL_MSG"));
		}
		findViewById(R.id.img_back).setOnClickListener(this);
		findViewById(R.id.btn_finish).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
