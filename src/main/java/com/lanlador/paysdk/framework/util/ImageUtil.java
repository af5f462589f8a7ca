/*
 * Compresses bitmaps to in-memory JPEG data and draws views into bitmaps.
 */
package com.lanlador.paysdk.framework.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * 图片工具
 */
public class ImageUtil {

	/**
	 * JPEG压缩
	 */
	public static ByteArrayOutputStream compressBitmap(Bitmap bitmap, int quality) {
		// The caller gets the stream itself and reads the bytes with toByteArray.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return out;
	}

	/**
	 * 将视图绘制成位图
	 *
	 * @param whiteBackground 先铺白底(JPEG无透明)
	 */
	public static Bitmap getViewBitmap(View view, boolean whiteBackground) {
		// A view that has not been laid out has zero size, and createBitmap rejects zero.
		// Measuring it unconstrained and laying it out at least 1×1 gives it a usable size.
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			view.layout(0, 0, Math.max(1, view.getMeasuredWidth()), Math.max(1, view.getMeasuredHeight()));
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if (whiteBackground) {
			canvas.drawColor(Color.WHITE);
		}
		view.draw(canvas);
		return bitmap;
	}
}
