/*
 * Feeds each touch event to a pinch detector and a double-tap detector before the Gallery's own
 * handling, and zooms the selected child through its scale and translation properties. mZoomedView
 * records which child is zoomed; getZoomTarget resets it once the selection has moved, and
 * isZoomed decides whether onScroll pans and whether onFling is swallowed. setZoom clamps the
 * scale to 1 to MAX_SCALE and then clamps the translation again through panBy.
 */
package com.star.zhenhuisuan.user.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Gallery;

/**
 * Full-screen image gallery: a swipe moves exactly one image, pinching zooms the shown image
 * (1x to 3x) and a double tap toggles 2x zoom. While zoomed, a drag pans the image instead of
 * changing the page.
 */
@SuppressWarnings("deprecation")
public class ScalableGallery extends Gallery {

	private static final float MAX_SCALE = 3.0f;
	private static final float DOUBLE_TAP_SCALE = 2.0f;

	/**
	 * Screen that shows the gallery; set by it after inflating.
	 */
	public Activity parentActivity = null;

	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mTapDetector;
	// 当前被放大的图片
	private View mZoomedView = null;

	public ScalableGallery(Context context) {
		super(context);
		init(context);
	}

	public ScalableGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ScalableGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setSpacing((int) (10 * context.getResources().getDisplayMetrics().density));
		// Neighbouring images are drawn fully opaque.
		setUnselectedAlpha(1.0f);
		// Selection callbacks come only once a fling has settled.
		setCallbackDuringFling(false);
		setStaticTransformationsEnabled(false);

		mScaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						View v = getZoomTarget();
						if (v == null)
							return false;
						// The factor is relative to the previous event, so it multiplies the
						// current scale: 1.5 times 1.2 gives 1.8.
						setZoom(v, v.getScaleX() * detector.getScaleFactor());
						return true;
					}
				});
		mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				View v = getZoomTarget();
				if (v == null)
					return false;
				// Toggles: any zoom returns to 1x, otherwise 2x.
				setZoom(v, v.getScaleX() > 1.0f ? 1.0f : DOUBLE_TAP_SCALE);
				return true;
			}
		});
	}

	private View getZoomTarget() {
		View v = getSelectedView();
		// When the selection has moved away, the old image is set back to normal first.
		if (mZoomedView != null && mZoomedView != v) {
			resetZoom(mZoomedView);
			mZoomedView = null;
		}
		return v;
	}

	private boolean isZoomed() {
		View v = getSelectedView();
		return v != null && v == mZoomedView && v.getScaleX() > 1.0f;
	}

	private void resetZoom(View v) {
		v.setScaleX(1.0f);
		v.setScaleY(1.0f);
		v.setTranslationX(0f);
		v.setTranslationY(0f);
	}

	private void setZoom(View v, float scale) {
		if (scale < 1.0f)
			scale = 1.0f;
		if (scale > MAX_SCALE)
			scale = MAX_SCALE;
		v.setScaleX(scale);
		v.setScaleY(scale);
		// A scale of exactly 1 clears the record, so swipes change pages again.
		mZoomedView = scale > 1.0f ? v : null;
		// Panning by zero clamps the translation to the new range; zooming out to 1 makes the
		// range 0 and centres the image.
		panBy(v, 0, 0);
	}

	/**
	 * Moves a zoomed image, keeping its edges outside the view's own bounds.
	 */
	private void panBy(View v, float dx, float dy) {
		// Scaling is about the view's centre, so at 2x a 1000 px wide view overhangs by 500 px on
		// each side, and that is how far it may move.
		float maxX = (v.getScaleX() - 1.0f) * v.getWidth() / 2;
		float maxY = (v.getScaleY() - 1.0f) * v.getHeight() / 2;
		v.setTranslationX(Math.max(-maxX, Math.min(maxX, v.getTranslationX() + dx)));
		v.setTranslationY(Math.max(-maxY, Math.min(maxY, v.getTranslationY() + dy)));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mTapDetector.onTouchEvent(event);
		// Consumed during a pinch or with several fingers down, so the Gallery does not scroll.
		if (mScaleDetector.isInProgress() || event.getPointerCount() > 1) {
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (isZoomed()) {
			// The distance is the old position minus the new one, so it is negated to move the
			// image with the finger.
			panBy(mZoomedView, -distanceX, -distanceY);
			return true;
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (isZoomed()) {
			return true;
		}
		// 一次只翻一张
		int target = getSelectedItemPosition() + (velocityX > 0 ? -1 : 1);
		if (target < 0 || target >= getCount()) {
			// At either end the fling goes to the Gallery with no horizontal speed.
			return super.onFling(e1, e2, 0, velocityY);
		}
		// Child indexes count from the first visible position.
		if (getChildAt(target - getFirstVisiblePosition()) != null) {
			// The next image is on screen: slide it to the centre.
			int keyCode = velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
			// A synthetic arrow key press makes the Gallery animate one step.
			onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		} else {
			// An image not on screen is selected directly.
			setSelection(target);
		}
		return true;
	}
}
