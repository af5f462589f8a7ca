/*
 * Lists merchants by name with an open or closed label. setMerchants replaces the list and
 * refreshes it, with null turned into an empty list. getView reuses the row view when it is given
 * one and fills both text fields every time.
 */
package com.lanlador.paysdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanlador.paysdk.R;
import com.lanlador.paysdk.framework.beans.MerchantInfo;

import java.util.ArrayList;

/**
 * 商户列表: 商户名与营业状态(status为"true"时营业).
 */
public class MerchantAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<MerchantInfo> merchants = new ArrayList<MerchantInfo>();

	public MerchantAdapter(Context context) {
		this.context = context;
	}

	public void setMerchants(ArrayList<MerchantInfo> merchants) {
		// Null is replaced with an empty list so getCount and getView never see null.
		this.merchants = merchants == null ? new ArrayList<MerchantInfo>() : merchants;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return merchants.size();
	}

	@Override
	public Object getItem(int position) {
		return merchants.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_merchant_paysdk, parent, false);
		}
		// Only the exact string "true" in status shows the open label; null, "false" or any other
		// value shows closed.
		MerchantInfo merchant = merchants.get(position);
		((TextView) convertView.findViewById(R.id.tv_merchant_name)).setText(merchant.getMerchantName());
		((TextView) convertView.findViewById(R.id.tv_merchant_status)).setText(
				"true".equals(merchant.getStatus()) ? R.string.merchant_open_paysdk : R.string.merchant_closed_paysdk);
		return convertView;
	}
}
