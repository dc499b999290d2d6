/*
 * Darkens an ImageView while it is pressed by reacting to drawable state changes. Each constructor
 * makes the view clickable, so its pressed state follows touches even without a click listener.
 * drawableStateChanged then sets or clears a color filter to match.
 */
package com.star.zhenhuisuan.user.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that darkens its picture while it is pressed, so a tap on an icon button shows.
 */
public class ClickEffectImageView extends ImageView {

	// 按下时叠加的半透明黑色
	private static final int PRESSED_COLOR = Color.argb(90, 0, 0, 0);

	public ClickEffectImageView(Context context) {
		super(context);
		setClickable(true);
	}

	public ClickEffectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public ClickEffectImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClickable(true);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (isPressed()) {
			// SRC_ATOP paints the translucent black only over the picture's non-transparent
			// pixels, so transparent parts of an icon stay clear. On release, clearColorFilter
			// removes any filter set on this view, not just this one.
			setColorFilter(PRESSED_COLOR, PorterDuff.Mode.SRC_ATOP);
		} else {
			clearColorFilter();
		}
	}
}
