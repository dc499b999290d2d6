package com.star.zhenhuisuan.user.ui;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewPager whose pages wrap around: after the last page comes the first and before the first
 * comes the last, both by swiping and by setCurrentItem(getCurrentItem() + 1).
 *
 * The adapter given to setAdapter is wrapped in one with an extra copy of the last page in front
 * and of the first page behind (pages are asked for by their real position, so the adapter must
 * make a new view on each instantiateItem). When the pager comes to rest on such a copy it jumps,
 * without animation, to the real page. Everything outside sees real positions only: getAdapter,
 * getCurrentItem, setCurrentItem and the OnPageChangeListener.
 */
public class LoopViewPager extends ViewPager {

	private PagerAdapter mRealAdapter;
	private LoopAdapter mLoopAdapter;
	private OnPageChangeListener mOuterListener;
	private int mPreviousRealPosition = -1;
	// arrowScroll 内部用的是包装后的位置
	private boolean mInnerPositions = false;

	private final Runnable mJumpFromCopy = new Runnable() {
		@Override
		public void run() {
			jumpFromCopy();
		}
	};

	private final OnPageChangeListener mInnerListener = new OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			int real = toRealPosition(position);
			if (real != mPreviousRealPosition) {
				mPreviousRealPosition = real;
				if (mOuterListener != null)
					mOuterListener.onPageSelected(real);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (mOuterListener == null)
				return;
			int count = getRealCount();
			int real = toRealPosition(position);
			if (count > 1 && real == count - 1 && positionOffset > 0) {
				// Between the last page and the first: report whichever is nearer as settled,
				// so an indicator never runs past its last dot.
				if (positionOffset < 0.5f)
					mOuterListener.onPageScrolled(count - 1, 0, 0);
				else
					mOuterListener.onPageScrolled(0, 0, 0);
			} else {
				mOuterListener.onPageScrolled(real, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == SCROLL_STATE_IDLE) {
				// Not from inside the pager's own scroll completion: run once it has finished.
				post(mJumpFromCopy);
			}
			if (mOuterListener != null)
				mOuterListener.onPageScrollStateChanged(state);
		}
	};

	public LoopViewPager(Context context) {
		super(context);
		super.setOnPageChangeListener(mInnerListener);
	}

	public LoopViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnPageChangeListener(mInnerListener);
	}

	private int getRealCount() {
		return mRealAdapter == null ? 0 : mRealAdapter.getCount();
	}

	private boolean isLooping() {
		return getRealCount() > 1;
	}

	private int toRealPosition(int inner) {
		int count = getRealCount();
		if (count <= 1)
			return inner;
		return ((inner - 1) % count + count) % count;
	}

	/**
	 * Real position to wrapped position. One step past either end goes to the copy there, so the
	 * pager slides on in the same direction and then jumps to the real page.
	 */
	private int toInnerPosition(int real) {
		int count = getRealCount();
		if (count <= 1)
			return real;
		if (real >= -1 && real <= count)
			return real + 1;
		return (real % count + count) % count + 1;
	}

	private void jumpFromCopy() {
		if (!isLooping() || mLoopAdapter == null)
			return;
		int inner = super.getCurrentItem();
		if (inner == 0)
			super.setCurrentItem(getRealCount(), false);
		else if (inner == getRealCount() + 1)
			super.setCurrentItem(1, false);
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		removeCallbacks(mJumpFromCopy);
		mRealAdapter = adapter;
		mLoopAdapter = adapter == null ? null : new LoopAdapter(adapter);
		mPreviousRealPosition = -1;
		super.setAdapter(mLoopAdapter);
		if (adapter != null)
			super.setCurrentItem(toInnerPosition(0), false);
	}

	/**
	 * The adapter given to setAdapter (not the wrapper), so getCount is the real page count.
	 */
	@Override
	public PagerAdapter getAdapter() {
		return mRealAdapter;
	}

	@Override
	public int getCurrentItem() {
		return toRealPosition(super.getCurrentItem());
	}

	@Override
	public void setCurrentItem(int item) {
		jumpFromCopy();
		super.setCurrentItem(toInnerPosition(item));
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		if (mInnerPositions) {
			super.setCurrentItem(item, smoothScroll);
			return;
		}
		jumpFromCopy();
		super.setCurrentItem(toInnerPosition(item), smoothScroll);
	}

	@Override
	public boolean arrowScroll(int direction) {
		mInnerPositions = true;
		try {
			return super.arrowScroll(direction);
		} finally {
			mInnerPositions = false;
		}
	}

	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mOuterListener = listener;
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mJumpFromCopy);
		super.onDetachedFromWindow();
	}

	/**
	 * Real pages 0..n-1 at wrapped positions 1..n, a copy of page n-1 at 0 and of page 0 at n+1.
	 */
	private class LoopAdapter extends PagerAdapter {
		private final PagerAdapter mAdapter;

		LoopAdapter(PagerAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public int getCount() {
			int count = mAdapter.getCount();
			return count > 1 ? count + 2 : count;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return mAdapter.instantiateItem(container, toRealPosition(position));
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			mAdapter.destroyItem(container, toRealPosition(position), object);
		}

		@Override
		public void startUpdate(ViewGroup container) {
			mAdapter.startUpdate(container);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			mAdapter.finishUpdate(container);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			mAdapter.setPrimaryItem(container, toRealPosition(position), object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return mAdapter.isViewFromObject(view, object);
		}

		@Override
		public int getItemPosition(Object object) {
			return mAdapter.getItemPosition(object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mAdapter.getPageTitle(toRealPosition(position));
		}

		@Override
		public Parcelable saveState() {
			return mAdapter.saveState();
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			mAdapter.restoreState(state, loader);
		}
	}
}
