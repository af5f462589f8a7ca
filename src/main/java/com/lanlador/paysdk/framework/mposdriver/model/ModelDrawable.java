/*
 * Wraps a drawable resource id; getDrawable resolves the id through the given context's resources
 * on each call.
 */
package com.lanlador.paysdk.framework.mposdriver.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * 设备图片或动画(animation-list)的资源
 */
public class ModelDrawable {

	private final int resId;

	public ModelDrawable(int resId, boolean anim) {
		this.resId = resId;
	}

	public int getResId() {
		return resId;
	}

	public Drawable getDrawable(Context context) {
		return context.getResources().getDrawable(resId);
	}
}
