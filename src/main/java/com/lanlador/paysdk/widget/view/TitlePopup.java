/*
 * Dark-grey drop-down PopupWindow that holds a vertical list of text rows. Each row is built when
 * an ActionItem is added and is tied to that item's index in actionItems. A click dismisses the
 * popup and then reports the item and its index to the listener.
 */
package com.lanlador.paysdk.widget.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 标题栏右上角弹出菜单.
 */
public class TitlePopup extends PopupWindow {
	private Context context;
	private LinearLayout listLayout;
	private List<ActionItem> actionItems = new ArrayList<ActionItem>();
	private OnItemOnClickListener itemOnClickListener;

	public TitlePopup(Context context, int width, int height) {
		super(context);
		this.context = context;
		setWidth(width);
		setHeight(height);
		setFocusable(true);
		setTouchable(true);
		// Focusable and outside-touchable with a background drawable, so a touch outside or the
		// back key dismisses the popup.
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
		listLayout = new LinearLayout(context);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		setContentView(listLayout);
	}

	public void addAction(ActionItem item) {
		if (item == null) {
			return;
		}
		// Read before the add, so it equals the new item's index, for example 0 for the first
		// item, and the click listener captures that index.
		final int position = actionItems.size();
		actionItems.add(item);
		TextView itemView = new TextView(context);
		// 12dp turned into pixels for the current density, for example 24px at density 2.0. The
		// right padding is doubled.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
		itemView.setPadding(pad, pad, pad * 2, pad);
		itemView.setTextColor(Color.WHITE);
		itemView.setGravity(Gravity.CENTER_VERTICAL);
		itemView.setText(item.mTitle);
		itemView.setCompoundDrawablesWithIntrinsicBounds(item.mDrawable, null, null, null);
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissed first, so the listener sees the popup already closed and may open
				// another one.
				dismiss();
				if (itemOnClickListener != null) {
					itemOnClickListener.onItemClick(actionItems.get(position), position);
				}
			}
		});
		listLayout.addView(itemView);
	}

	public void setItemOnClickListener(OnItemOnClickListener listener) {
		this.itemOnClickListener = listener;
	}

	/** 在标题栏按钮下方弹出 */
	public void show(View anchor) {
		showAsDropDown(anchor);
	}

	/** 菜单项 */
	public class ActionItem {
		public CharSequence mTitle;
		public Drawable mDrawable;

		public ActionItem(CharSequence title, Drawable drawable, Object tag) {
			this.mTitle = title;
			this.mDrawable = drawable;
		}
	}

	/** 菜单项点击 */
	public interface OnItemOnClickListener {
		void onItemClick(ActionItem item, int position);
	}
}
