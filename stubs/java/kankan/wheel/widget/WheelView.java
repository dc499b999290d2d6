// Stand-in for the android-wheel widget (kankan.wheel.widget.WheelView), which is not served: a
// small working wheel written from its callers. It shows the adapter's items around the current one
// and moves item by item when dragged. Each change of the current item (by drag or setCurrentItem)
// tells the changing listeners; a drag, and a setCurrentItem that changes the item, tell the
// scrolling listeners when it starts and when it is finished. A new adapter keeps the current item.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends View {

	private WheelViewAdapter adapter;
	private int current = 0;
	private int visibleItems = 5;
	private boolean cyclic = false;
	private final ArrayList<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final ArrayList<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float lastY, offset;
	private boolean dragging;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		this.adapter = adapter;
		offset = 0;
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public void addChangingListener(OnWheelChangedListener l) {
		changingListeners.add(l);
	}

	public void addScrollingListener(OnWheelScrollListener l) {
		scrollingListeners.add(l);
	}

	public int getCurrentItem() {
		return current;
	}

	/**
	 * In the android-wheel library a non-animated setCurrentItem tells only the changing listeners
	 * and ignores a non-cyclic index outside the items. This stub also fires both scrolling
	 * callbacks and clamps such an index to the first or last item.
	 */
	public void setCurrentItem(int index) {
		if (moveTo(index)) {
			for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) l.onScrollingStarted(this);
			for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) l.onScrollingFinished(this);
		}
	}

	private int count() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	/** Makes index (wrapped or clamped) the current item; tells the changing listeners. */
	private boolean moveTo(int index) {
		int n = count();
		if (n == 0) return false;
		index = cyclic ? ((index % n) + n) % n : Math.max(0, Math.min(n - 1, index));
		if (index == current) return false;
		int old = current;
		current = index;
		invalidate();
		for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(changingListeners)) l.onChanged(this, old, current);
		return true;
	}

	private int itemHeight() {
		return (int) (paint.getTextSize() * 2.2f);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int w = (int) (100 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthSpec),
				resolveSize(visibleItems * itemHeight() + getPaddingTop() + getPaddingBottom(), heightSpec));
	}

	@Override
	protected void onDraw(Canvas c) {
		int h = itemHeight(), n = count();
		float mid = getHeight() / 2f;
		paint.setColor(0xFFDDDDDD);
		c.drawLine(0, mid - h / 2f, getWidth(), mid - h / 2f, paint);
		c.drawLine(0, mid + h / 2f, getWidth(), mid + h / 2f, paint);
		for (int i = -(visibleItems / 2 + 1); i <= visibleItems / 2 + 1 && n > 0; i++) {
			int idx = current + i;
			if (cyclic) idx = ((idx % n) + n) % n;
			else if (idx < 0 || idx >= n) continue;
			paint.setColor(i == 0 ? 0xFF333333 : 0xFF999999);
			float y = mid + i * h + offset - (paint.descent() + paint.ascent()) / 2;
			c.drawText(adapter.getItemText(idx).toString(), getWidth() / 2f, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = e.getY();
			if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging) {
				dragging = true;
				for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) l.onScrollingStarted(this);
			}
			int h = itemHeight();
			offset += e.getY() - lastY;
			lastY = e.getY();
			int steps = Math.round(offset / h);
			if (steps != 0) {
				int target = current - steps;
				if (!cyclic) target = Math.max(0, Math.min(count() - 1, target));
				offset -= (current - target) * h;
				moveTo(target);
			}
			offset = Math.max(-h / 2f, Math.min(h / 2f, offset));
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// On release the library's wheel animates the leftover offset to the nearest item and
			// flings after a fast drag; here the offset snaps to zero at once.
			offset = 0;
			invalidate();
			if (dragging) {
				dragging = false;
				for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) l.onScrollingFinished(this);
			}
			return true;
		}
		return super.onTouchEvent(e);
	}
}
