// Stand-in for the android-wheel widget (kankan.wheel.widget.adapters): a wheel's items from an
// array (a null item shows as an empty row).
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> implements WheelViewAdapter {

	private final T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items == null ? 0 : items.length;
	}

	public CharSequence getItemText(int index) {
		T t = index >= 0 && index < getItemsCount() ? items[index] : null;
		return t == null ? "" : t.toString();
	}
}
