package com.star.zhenhuisuan.user.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Slides a bottom panel in or out by animating its bottomMargin. Which way it goes depends on
 * the panel when the animation is made: a panel that is not VISIBLE (its margin set to minus its
 * height by the caller) is made visible and slides up to margin 0; a visible panel slides down by
 * its own height and is GONE at the end.
 */
public class ExpandAnimation extends Animation {

	private View mAnimatedView;
	private ViewGroup.MarginLayoutParams mViewLayoutParams;
	private int mMarginStart;
	private int mMarginEnd;
	private boolean mHideAtEnd;
	private boolean mEnded = false;

	public ExpandAnimation(View view, int duration) {
		setDuration(duration);
		mAnimatedView = view;
		mViewLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

		mHideAtEnd = (view.getVisibility() == View.VISIBLE);
		mMarginStart = mViewLayoutParams.bottomMargin;
		if (mHideAtEnd) {
			// 收起: 向下移出自身高度
			int height = view.getHeight();
			if (height <= 0) {
				view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				height = view.getMeasuredHeight();
			}
			mMarginEnd = mMarginStart - height;
		} else {
			// 展开: 从调用者设好的负边距滑到 0
			mMarginEnd = 0;
		}

		view.setVisibility(View.VISIBLE);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);

		if (interpolatedTime < 1.0f) {
			mViewLayoutParams.bottomMargin = mMarginStart
					+ (int) ((mMarginEnd - mMarginStart) * interpolatedTime);
			mAnimatedView.requestLayout();
		} else if (!mEnded) {
			mViewLayoutParams.bottomMargin = mMarginEnd;
			mAnimatedView.requestLayout();
			if (mHideAtEnd) {
				mAnimatedView.setVisibility(View.GONE);
			}
			mEnded = true;
		}
	}
}
