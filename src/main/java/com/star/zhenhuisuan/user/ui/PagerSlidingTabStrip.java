/*
 * Builds one TextView per adapter page inside a horizontal LinearLayout and paints a full-width
 * hairline plus an indicator bar under the tabs. setViewPager must be called after the pager has
 * its adapter; it installs PageListener on the pager and builds the tabs. Two positions are kept:
 * selectedPosition sets title colours and the selected state, while currentPosition with
 * currentPositionOffset follows scrolling and drives the indicator and the horizontal scroll.
 * PageListener updates both from the pager's callbacks and passes each callback on to the listener
 * given to setOnPageChangeListener here.
 */
package com.star.zhenhuisuan.user.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.star.zhenhuisuan.user.R;

/**
 * A horizontal, scrollable row of the ViewPager's page titles. Tapping a title shows its page;
 * the selected title is drawn in the indicator text colour with a line under it that follows the
 * pager while it scrolls. It listens to the pager itself, so other listeners are given to
 * setOnPageChangeListener here.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	/**
	 * Only child of the scroll view; the tab at index i is page i.
	 */
	private LinearLayout tabsContainer;
	private ViewPager pager;
	private ViewPager.OnPageChangeListener delegatePageListener;
	private final PageListener pageListener = new PageListener();

	/**
	 * Taken from the adapter's count in notifyDataSetChanged.
	 */
	private int tabCount = 0;
	private int selectedPosition = 0;
	// 指示线的位置(随滑动变化)
	private int currentPosition = 0;
	/**
	 * Fraction from 0 to 1 of the way toward the next tab.
	 */
	private float currentPositionOffset = 0f;

	/**
	 * Set to the same colour as the indicator line in init.
	 */
	private int indicatorTxtColor;
	private int textColor;
	private int indicatorColor;
	private int underlineColor = 0xFFE5E5E5;

	private int indicatorHeight;
	private int underlineHeight;
	private int tabPadding;
	/**
	 * Pixels left of the current tab kept in view when scrolling to it, so part of the previous
	 * tab stays visible.
	 */
	private int scrollOffset;
	/**
	 * In sp, applied to each tab as it is added.
	 */
	private float textSize = 15;

	private final Paint rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PagerSlidingTabStrip(Context context) {
		super(context);
		init(context);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Lets the container stretch to the strip's width when the tabs are narrower, so the
		// weights in addTab share the space.
		setFillViewport(true);
		// A ViewGroup skips onDraw by default; without this the lines would not be drawn.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);

		float density = getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: at density 1.5, 2 * 1.5 + 0.5 = 3.5 gives 3 px.
		indicatorHeight = (int) (2 * density + 0.5f);
		underlineHeight = (int) (1 * density + 0.5f);
		tabPadding = (int) (12 * density + 0.5f);
		scrollOffset = (int) (52 * density + 0.5f);

		indicatorColor = getResources().getColor(R.color.text_color_red);
		indicatorTxtColor = indicatorColor;
		textColor = getResources().getColor(R.color.text_color_gray);

		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		addView(tabsContainer);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// The tabs are built from the adapter, so a pager without one is rejected.
		if (pager.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		// Replaces any listener the pager already had; other code should register through
		// setOnPageChangeListener on this strip.
		pager.setOnPageChangeListener(pageListener);
		notifyDataSetChanged();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.delegatePageListener = listener;
	}

	/**
	 * Colour of the selected tab's title; the other titles are grey.
	 */
	public void setIndicatorTxtColor(int color) {
		indicatorTxtColor = color;
		updateTabStyles();
	}

	/**
	 * Marks the tab at this position as selected and scrolls it into view.
	 */
	public void setSelectTextColor(int tab) {
		// Out-of-range positions are ignored, including any position while no tabs have been
		// built.
		if (tab < 0 || tab >= tabCount)
			return;
		selectedPosition = tab;
		currentPosition = tab;
		currentPositionOffset = 0f;
		updateTabStyles();
		scrollToChild(tab, 0);
		invalidate();
	}

	private void notifyDataSetChanged() {
		// Tabs are rebuilt from scratch; a null page title becomes an empty tab.
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		tabCount = adapter.getCount();
		for (int i = 0; i < tabCount; i++) {
			CharSequence title = adapter.getPageTitle(i);
			addTab(i, title == null ? "" : title.toString());
		}
		selectedPosition = pager.getCurrentItem();
		currentPosition = selectedPosition;
		currentPositionOffset = 0f;
		updateTabStyles();
		// The following onLayout scrolls to the current tab once tab positions are known.
		requestLayout();
	}

	private void addTab(final int position, String title) {
		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		tab.setPadding(tabPadding, 0, tabPadding, 0);
		tab.setFocusable(true);
		// The click only changes the pager; the pager's onPageSelected callback then restyles the
		// strip.
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(position);
			}
		});
		// 标签少时平分宽度, 多时按内容宽度横向滚动
		tabsContainer.addView(tab, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
	}

	private void updateTabStyles() {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			View v = tabsContainer.getChildAt(i);
			if (v instanceof TextView) {
				((TextView) v).setTextColor(i == selectedPosition ? indicatorTxtColor : textColor);
				v.setSelected(i == selectedPosition);
			}
		}
	}

	private void scrollToChild(int position, int offset) {
		if (tabCount == 0 || position < 0 || position >= tabsContainer.getChildCount())
			return;
		// Example: a tab at left 300 with offset 0 and a scrollOffset of 78 scrolls to 222.
		int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;
		// The first tab with no offset scrolls to its own left edge, 0, without the extra margin.
		if (position > 0 || offset > 0) {
			newScrollX -= scrollOffset;
		}
		if (newScrollX != getScrollX()) {
			scrollTo(newScrollX, 0);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// 标签的位置要布局后才知道, 这时把选中的标签滚到可见处
		if (currentPosition >= 0 && currentPosition < tabsContainer.getChildCount()) {
			scrollToChild(currentPosition,
					(int) (currentPositionOffset * tabsContainer.getChildAt(currentPosition).getWidth()));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Draws nothing when currentPosition points past the built tabs.
		if (isInEditMode() || tabCount == 0 || currentPosition >= tabsContainer.getChildCount())
			return;

		final int height = getHeight();

		// 底部细线
		rectPaint.setColor(underlineColor);
		// Spans the whole container width, including tabs scrolled out of view.
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, rectPaint);

		// 选中标签下的指示线, 滑动时向下一个标签过渡
		View currentTab = tabsContainer.getChildAt(currentPosition);
		float lineLeft = currentTab.getLeft();
		float lineRight = currentTab.getRight();
		// Linear blend between the two tabs: at offset 0.25, with the current tab at 0 to 100 and
		// the next at 100 to 260, the line runs from 25 to 140.
		if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
			View nextTab = tabsContainer.getChildAt(currentPosition + 1);
			lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
			lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
		}
		rectPaint.setColor(indicatorColor);
		canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, rectPaint);
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (position >= 0 && position < tabsContainer.getChildCount()) {
				currentPosition = position;
				currentPositionOffset = positionOffset;
				scrollToChild(position, (int) (positionOffset * tabsContainer.getChildAt(position).getWidth()));
				invalidate();
			}
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// When scrolling stops, the indicator snaps to the pager's current item and drops any
			// leftover fraction.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				currentPosition = pager.getCurrentItem();
				currentPositionOffset = 0f;
				scrollToChild(currentPosition, 0);
				invalidate();
			}
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// Restyles the titles and scrolls the new tab into view before the outside listener is
			// told.
			setSelectTextColor(position);
			if (delegatePageListener != null) {
				delegatePageListener.onPageSelected(position);
			}
		}
	}
}
