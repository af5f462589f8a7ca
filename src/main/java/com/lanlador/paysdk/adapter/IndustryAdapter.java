/*
 * Feeds a grid of merchant industries. setIndustries swaps in the list and refreshes the grid, and
 * getView inflates or reuses an item view for each position. getView turns each industry's imgDesc
 * hex code into an icon glyph and colors the icon and name orange when the industry id matches the
 * selected one, dark gray otherwise. setSelectedIndustry only stores the choice and does not
 * refresh, so the caller must call notifyDataSetChanged for the highlight to move.
 */
package com.lanlador.paysdk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanlador.paysdk.R;
import com.lanlador.paysdk.framework.beans.MerchantIndustry;
import com.lanlador.paysdk.widget.view.IconFontTextView;

import java.util.ArrayList;

/**
 * 商户行业网格: 行业图标为图标字体字形(imgDesc为字形的十六进制编码), 选中项高亮.
 */
public class IndustryAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<MerchantIndustry> industries = new ArrayList<MerchantIndustry>();
	private MerchantIndustry selectedIndustry;

	public IndustryAdapter(Context context) {
		this.context = context;
	}

	/** 设置行业列表 */
	public void setIndustries(ArrayList<MerchantIndustry> industries) {
		// A null list becomes an empty one, so getCount and getView never dereference null.
		this.industries = industries == null ? new ArrayList<MerchantIndustry>() : industries;
		notifyDataSetChanged();
	}

	public MerchantIndustry getSelectedIndustry() {
		return selectedIndustry;
	}

	public void setSelectedIndustry(MerchantIndustry industry) {
		this.selectedIndustry = industry;
	}

	@Override
	public int getCount() {
		return industries.size();
	}

	@Override
	public Object getItem(int position) {
		return industries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated only when no recycled view is given; every field is then rewritten below,
			// so a reused view never shows stale text or color.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_industry_paysdk, parent, false);
		}
		MerchantIndustry industry = industries.get(position);
		IconFontTextView iconView = (IconFontTextView) convertView.findViewById(R.id.tv_industry_icon);
		TextView nameView = (TextView) convertView.findViewById(R.id.tv_industry_name);
		iconView.setText(glyph(industry.getImgDesc()));
		nameView.setText(industry.getIndustryName());
		// Selection compares ids, not object references, so an industry object taken from another
		// list still highlights the matching entry; TextUtils.equals also treats two null ids as
		// equal.
		boolean selected = selectedIndustry != null && TextUtils.equals(selectedIndustry.getIndustryId(), industry.getIndustryId());
		int color = selected ? Color.parseColor("#FF6600") : Color.DKGRAY;
		iconView.setTextColor(color);
		nameView.setTextColor(color);
		return convertView;
	}

	/** 十六进制字形编码转为字符, 如 "F03B" */
	static String glyph(String code) {
		try {
			// Example: "F03B" parses to 0xF03B and becomes a one-char string. A code above 0xFFFF
			// gives a surrogate pair. Null, non-hex text or an invalid code point lands in the
			// catch and yields an empty icon.
			return new String(Character.toChars(Integer.parseInt(code.trim(), 16)));
		} catch (Exception e) {
			return "";
		}
	}
}
