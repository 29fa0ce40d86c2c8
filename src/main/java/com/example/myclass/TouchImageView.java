/*
 * Drives the image matrix by hand. fitCenter resets it to a centred fit at zoom 1 when the image
 * URI or the view size changes, or on double tap. Pinches post-scale it around the focus point
 * with total zoom held between 1 and MAX_SCALE, and drags post-translate it. Touches go to the
 * scale detector first and reach the gesture detector only while no pinch is in progress.
 */
package com.example.myclass;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 查看大图用的ImageView: 图片居中适应, 双指缩放(1到4倍), 单指拖动, 双击还原, 单击触发OnClickListener
 */
public class TouchImageView extends ImageView {
	static final float MAX_SCALE = 4f;
	Matrix matrix = new Matrix();
	/**
	 * Product of the scale steps applied since the last fitCenter, kept between 1 and MAX_SCALE.
	 */
	float zoom = 1f;
	ScaleGestureDetector scaleDetector;
	GestureDetector gestureDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the resulting zoom, then turns it back into a step; for example, zoom 3.5
				// with factor 1.5 targets 4, so the step is 4/3.5, about 1.14.
				float scale = Math.max(1f, Math.min(MAX_SCALE, zoom * detector.getScaleFactor())) / zoom;
				zoom *= scale;
				matrix.postScale(scale, scale, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				matrix.postTranslate(-distanceX, -distanceY);
				setImageMatrix(matrix);
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Only taps confirmed not to be part of a double tap reach the OnClickListener.
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				fitCenter();
				return true;
			}
		});
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		fitCenter();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitCenter();
	}

	void fitCenter() {
		Drawable d = getDrawable();
		// Skips until there is a drawable and the view has a width; onSizeChanged calls again once
		// the width is known.
		if (d == null || getWidth() == 0)
			return;
		matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		zoom = 1f;
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress())
			gestureDetector.onTouchEvent(event);
		// Always consumes the event so later move and up events keep arriving; clicks come only
		// through performClick above.
		return true;
	}
}
