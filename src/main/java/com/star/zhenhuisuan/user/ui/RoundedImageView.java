/*
 * Clips the ImageView's normal drawing to a path rebuilt in each onDraw from the padded content
 * box: an oval when mOval is set, otherwise a rectangle with 5dp corners. The background is drawn
 * by View.draw before onDraw, so only the image is clipped.
 */
package com.star.zhenhuisuan.user.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose picture is clipped to rounded corners, or to an oval (a circle in a square
 * view) after setOval(true).
 */
public class RoundedImageView extends ImageView {

	private boolean mOval = false;
	private float mCornerRadius;
	private final Path mClipPath = new Path();
	private final RectF mRect = new RectF();

	public RoundedImageView(Context context) {
		super(context);
		init(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// 5dp corner radius, converted to pixels.
		mCornerRadius = 5 * context.getResources().getDisplayMetrics().density;
	}

	public void setOval(boolean oval) {
		mOval = oval;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
				getHeight() - getPaddingBottom());
		// An empty content box is drawn without clipping.
		if (mRect.width() <= 0 || mRect.height() <= 0) {
			super.onDraw(canvas);
			return;
		}
		mClipPath.reset();
		if (mOval) {
			mClipPath.addOval(mRect, Path.Direction.CW);
		} else {
			mClipPath.addRoundRect(mRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
		}
		// Saving and restoring limits the clip to the image's drawing.
		int save = canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
