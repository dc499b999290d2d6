/*
 * Draws a section-letter bar over the right edge of the list and turns touches on it into jumps to
 * that section. The bar's rectangle is set in onSizeChanged and shared by drawing and the touch
 * hit test. Sections are read again from the adapter on each draw and touch event, looking through
 * a HeaderViewListAdapter if there is one. A drag is tracked by mDragging and mCurrentSection: a
 * down press inside the bar starts it, each move jumps the list, and release or cancel ends it and
 * redraws.
 */
package com.star.zhenhuisuan.user.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * ListView with a letter index bar on its right edge. The letters are the sections of the
 * adapter's SectionIndexer; touching or dragging over a letter jumps the list to
 * getPositionForSection and shows the letter large in the middle. setFastScrollEnabled(true)
 * turns the bar on.
 */
public class IndexableListView extends ListView {

	// 不要给这个字段初值: 父类构造时可能已经调用 setFastScrollEnabled
	private boolean mIndexEnabled;
	/**
	 * True from a down press inside the bar until release or cancel; while true the bar background
	 * and the centre preview are drawn and move events are consumed.
	 */
	private boolean mDragging = false;
	/**
	 * Section last jumped to, or -1 for none; jumpTo calls setSelection only when this changes, so
	 * moving within one letter's band does not select the row again.
	 */
	private int mCurrentSection = -1;

	/**
	 * Set in init from the display density; the sizes below are dp values converted to pixels.
	 */
	private float mDensity;
	private float mBarWidth;
	private float mBarMargin;
	private float mPreviewSize;
	/**
	 * Stays empty until the first onSizeChanged, so the bar has no area before layout.
	 */
	private final RectF mBarRect = new RectF();
	private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPreviewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPreviewTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public IndexableListView(Context context) {
		super(context);
		init(context);
	}

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Example at density 2: the bar is 40 px wide, the margin 8 px and the preview 128 px.
		mDensity = context.getResources().getDisplayMetrics().density;
		mBarWidth = 20 * mDensity;
		mBarMargin = 4 * mDensity;
		mPreviewSize = 64 * mDensity;

		mBarPaint.setColor(Color.argb(48, 0, 0, 0));
		mTextPaint.setColor(Color.rgb(0x66, 0x66, 0x66));
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mPreviewPaint.setColor(Color.argb(160, 0, 0, 0));
		mPreviewTextPaint.setColor(Color.WHITE);
		mPreviewTextPaint.setTextAlign(Paint.Align.CENTER);
		mPreviewTextPaint.setTextSize(36 * mDensity);
	}

	/**
	 * Turns the letter index bar on or off (in place of the platform's fast scroller).
	 */
	@Override
	public void setFastScrollEnabled(boolean enabled) {
		mIndexEnabled = enabled;
		// Ends any drag in progress, so enabling the bar again never starts with a stale preview.
		if (!enabled) {
			mDragging = false;
			mCurrentSection = -1;
		}
		invalidate();
	}

	private SectionIndexer getIndexer() {
		Adapter adapter = getAdapter();
		// Header or footer views make the ListView wrap its adapter, which hides the
		// SectionIndexer, so one level is unwrapped.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (adapter instanceof SectionIndexer) {
			return (SectionIndexer) adapter;
		}
		return null;
	}

	private Object[] getSections() {
		SectionIndexer indexer = getIndexer();
		if (indexer == null)
			return null;
		Object[] sections = indexer.getSections();
		// An empty array counts as no index, so draw never divides the bar height by zero
		// sections.
		if (sections == null || sections.length == 0)
			return null;
		return sections;
	}

	private boolean isIndexShown() {
		return mIndexEnabled && getSections() != null && getAdapter() != null
				&& getAdapter().getCount() > 0;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Example with w = 1080 at density 2: the bar runs from x = 1032 to 1072, inset 8 px from
		// the top and bottom.
		mBarRect.set(w - mBarMargin - mBarWidth, mBarMargin, w - mBarMargin, h - mBarMargin);
	}

	@Override
	public void draw(Canvas canvas) {
		// The list is drawn first so the letters paint over the rows.
		super.draw(canvas);
		if (!isIndexShown())
			return;

		Object[] sections = getSections();
		if (mDragging) {
			canvas.drawRoundRect(mBarRect, mBarWidth / 2, mBarWidth / 2, mBarPaint);
		}

		// Each letter gets an equal band; a 1000 px bar with 26 sections gives bands of about 38.5
		// px.
		float sectionHeight = mBarRect.height() / sections.length;
		// Letters stay at 12dp unless the bands are too small, then shrink to 90% of a band.
		mTextPaint.setTextSize(Math.min(12 * mDensity, sectionHeight * 0.9f));
		// ascent is negative, so this baseline offset centres each glyph vertically in its band.
		float textOffset = (sectionHeight - (mTextPaint.descent() + mTextPaint.ascent())) / 2;
		for (int i = 0; i < sections.length; i++) {
			canvas.drawText(String.valueOf(sections[i]), mBarRect.centerX(),
					mBarRect.top + sectionHeight * i + textOffset, mTextPaint);
		}

		// 拖动时在中间显示当前字母
		if (mDragging && mCurrentSection >= 0 && mCurrentSection < sections.length) {
			float left = (getWidth() - mPreviewSize) / 2;
			float top = (getHeight() - mPreviewSize) / 2;
			RectF previewRect = new RectF(left, top, left + mPreviewSize, top + mPreviewSize);
			canvas.drawRoundRect(previewRect, 8 * mDensity, 8 * mDensity, mPreviewPaint);
			float previewOffset = (mPreviewSize - (mPreviewTextPaint.descent() + mPreviewTextPaint.ascent())) / 2;
			canvas.drawText(String.valueOf(sections[mCurrentSection]), previewRect.centerX(),
					top + previewOffset, mPreviewTextPaint);
		}
	}

	/**
	 * Accepts any x to the right of a point one margin left of the bar, and only y within the
	 * bar's height.
	 */
	private boolean inBar(float x, float y) {
		// 触摸区域比字母条略宽一些
		return x >= mBarRect.left - mBarMargin && y >= mBarRect.top && y <= mBarRect.bottom;
	}

	private int sectionAt(float y, int count) {
		// Example with top 8 and bands of 40: y = 100 gives 92 / 40 = 2.3, so section 2; y above
		// or below the bar is clamped to the first or last section.
		int section = (int) ((y - mBarRect.top) / (mBarRect.height() / count));
		if (section < 0)
			section = 0;
		if (section >= count)
			section = count - 1;
		return section;
	}

	private void jumpTo(float y) {
		SectionIndexer indexer = getIndexer();
		Object[] sections = getSections();
		if (indexer == null || sections == null)
			return;
		int section = sectionAt(y, sections.length);
		if (section != mCurrentSection) {
			mCurrentSection = section;
			// getPositionForSection counts adapter rows only, so the header count is added to get
			// the ListView position.
			setSelection(getHeaderViewsCount() + indexer.getPositionForSection(section));
		}
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Taking a down press in the bar keeps child rows from claiming it, so the rest of the
		// gesture reaches onTouchEvent.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && isIndexShown()
				&& inBar(ev.getX(), ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isIndexShown()) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (inBar(ev.getX(), ev.getY())) {
					mDragging = true;
					// Reset so the first touch always jumps, even onto the letter where the last
					// drag ended.
					mCurrentSection = -1;
					jumpTo(ev.getY());
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mDragging) {
					jumpTo(ev.getY());
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			// Consuming the release keeps the list from treating the drag as a scroll or fling.
			case MotionEvent.ACTION_CANCEL:
				if (mDragging) {
					mDragging = false;
					mCurrentSection = -1;
					invalidate();
					return true;
				}
				break;
			}
		}
		return super.onTouchEvent(ev);
	}
}
