/*
 * Lists the member's submitted cards with their status text. onCreate sets up an empty list
 * adapter and opens page 85 at once if FLAG_GO_IDENTITY is set. onResume reloads the list each
 * time the page comes back to the front, so it reflects changes made on pages opened from here.
 * LoadCardsTask queries by the current member id in the background and, on success, rebuilds the
 * adapter from scratch.
 */
package com.lanlador.paysdk.ui.card;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlador.paysdk.R;
import com.lanlador.paysdk.core.UiEnvService;
import com.lanlador.paysdk.framework.beans.IdentifyCardResult;
import com.lanlador.paysdk.framework.core.AppEnvService;
import com.lanlador.paysdk.framework.ui.ExActivity;
import com.lanlador.paysdk.widget.dialog.ProgressTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 信用卡认证列表: 已提交认证的卡及其认证状态(member.bankcard.querybankcardnew), 可添加认证卡(85).
 * FLAG_GO_IDENTITY 为 true 时直接进入添加认证卡.
 */
public class CardIdentityListActivity extends ExActivity implements View.OnClickListener {

	private ArrayAdapter<String> adapter;
	private TextView emptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_identity_list_paysdk);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.card_identify_title_paysdk);
		findViewById(R.id.img_back).setOnClickListener(this);
		findViewById(R.id.btn_add_card).setOnClickListener(this);
		emptyView = (TextView) findViewById(R.id.tv_empty);
		// The adapter is backed by a mutable list, so its clear and add calls work.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		((ListView) findViewById(R.id.lv_cards)).setAdapter(adapter);
		// Page 85 is opened after setup, so this list stays underneath and is shown and reloaded
		// when the user returns.
		if (getIntent().getBooleanExtra("FLAG_GO_IDENTITY", false)) {
			UiEnvService.getInstance().startPage(85, null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 认证后返回时刷新
		new LoadCardsTask(this).executeFast();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.img_back) {
			finish();
		} else if (v.getId() == R.id.btn_add_card) {
			UiEnvService.getInstance().startPage(85, null);
		}
	}

	private class LoadCardsTask extends ProgressTask<Void, IdentifyCardResult> {

		public LoadCardsTask(Activity activity) {
			super(activity);
		}

		@Override
		public IdentifyCardResult doInBackground(Void... params) {
			return AppEnvService.getInstance().apiService.queryBankCardInfo(
					String.valueOf(AppEnvService.getInstance().user.getMemberId()));
		}

		@Override
		public void doStuffWithResult(IdentifyCardResult result) {
			// A null result or code -1 is treated as a failed request and gets a generic message;
			// other failures show the server's msg.
			if (result == null || result.code == -1) {
				UiEnvService.getInstance().showToast(CardIdentityListActivity.this, getString(R.string.load_fail_paysdk));
				return;
			}
			if (!result.isSuccess()) {
				UiEnvService.getInstance().showToast(CardIdentityListActivity.this, result.msg);
				return;
			}
			String[] states = getResources().getStringArray(R.array.card_states_paysdk);
			adapter.clear();
			List<IdentifyCardResult.Card> cards = result.getCards();
			if (cards != null) {
				for (IdentifyCardResult.Card card : cards) {
					// 状态: 0 未认证, 1 已锁定, 2 已认证, 3 审核中
					String state = card.getStatus() >= 0 && card.getStatus() < states.length ? states[card.getStatus()] : "";
					adapter.add(card.getBankName() + " " + card.getCardNo() + "\n" + state);
				}
			}
			// The empty view is toggled after every reload, so a list that becomes empty shows it
			// again.
			emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		}
	}
}
