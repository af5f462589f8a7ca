/*
 * TextView that switches to the shared static icon typeface when it is inflated from XML.
 */
package com.lanlador.paysdk.widget.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 图标字体文本框: 用 PaySdkEnvionment 初始化时加载的图标字体显示字形.
 */
public class IconFontTextView extends TextView {
	/** 图标字体(materialdesignicons), 由 PaySdkEnvionment 设置 */
	public static Typeface iconTypeface;

	public IconFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyIconFont();
	}

	private void applyIconFont() {
		// If the typeface has not been loaded yet, the view keeps its default font.
		if (iconTypeface != null) {
			setTypeface(iconTypeface);
		}
	}
}
