/*
 * Signature pad. Finger strokes are built in a Path and, on lift, drawn for good onto a white
 * backing bitmap the size of the view. onDraw paints the bitmap first and then the stroke in
 * progress. No strokes are drawn or consumed until setPaint has been called.
 */
package com.lanlador.paysdk.widget.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;

/**
 * 手写签名画板: 手指轨迹用给定画笔画在底图上, getBottomBitmap 取出签名图片.
 */
public class TouchCanvasView extends View {
	private static final String TAG = "TouchCanvasView";
	private Paint paint;
	private Bitmap bottomBitmap;
	private Canvas bottomCanvas;
	private Path path = new Path();
	private float lastX, lastY;
	private boolean signed = false;
	/** 签名图片保存路径 */
	private String defaultDataImagePath;

	public TouchCanvasView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPaint(Paint paint) {
		this.paint = paint;
	}

	public void setDefault_data_imagepath(String path) {
		this.defaultDataImagePath = path;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Made once at the first non-zero size and not replaced on a later resize, so strokes
		// survive while the drawing area stays at the first size.
		if (w > 0 && h > 0 && bottomBitmap == null) {
			bottomBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bottomCanvas = new Canvas(bottomBitmap);
			bottomCanvas.drawColor(Color.WHITE);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bottomBitmap != null) {
			canvas.drawBitmap(bottomBitmap, 0, 0, null);
		}
		if (paint != null) {
			canvas.drawPath(path, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (paint == null) {
			return false;
		}
		// lastX and lastY keep the previous point, and they are updated after every handled event.
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			path.reset();
			path.moveTo(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			// Smooths the stroke: the previous point is the control point and the midpoint is the
			// end. For example, last (10,10) and now (20,30) give a curve ending at (15,20).
			path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
			// Only movement sets the flag, so a single tap leaves hasSignature false even though
			// lineTo still draws a dot on lift.
			signed = true;
			break;
		case MotionEvent.ACTION_UP:
			path.lineTo(x, y);
			if (bottomCanvas != null) {
				// The finished stroke is committed to the bitmap, then the path is reset so it is
				// not drawn twice.
				bottomCanvas.drawPath(path, paint);
			}
			path.reset();
			break;
		default:
			return false;
		}
		lastX = x;
		lastY = y;
		invalidate();
		return true;
	}

	/** 是否已签名 */
	public boolean hasSignature() {
		return signed;
	}

	/** 签名底图(设置了保存路径时同时存为PNG) */
	public Bitmap getBottomBitmap() {
		// Each call with a path set rewrites the PNG. A write failure is only logged, and the
		// bitmap is still returned.
		if (bottomBitmap != null && !TextUtils.isEmpty(defaultDataImagePath)) {
			try (FileOutputStream out = new FileOutputStream(defaultDataImagePath)) {
				bottomBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (Exception e) {
				Log.e(TAG, "save signature failed", e);
			}
		}
		return bottomBitmap;
	}

	/** 清空签名 */
	public void clear() {
		path.reset();
		signed = false;
		if (bottomCanvas != null) {
			// Repainting white clears the committed strokes in place, without making a new bitmap.
			bottomCanvas.drawColor(Color.WHITE);
		}
		invalidate();
	}
}
