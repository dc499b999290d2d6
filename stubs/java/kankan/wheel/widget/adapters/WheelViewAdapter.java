// Stand-in for the android-wheel widget (kankan.wheel.widget.adapters): the items a wheel shows.
package kankan.wheel.widget.adapters;

public interface WheelViewAdapter {

	int getItemsCount();

	CharSequence getItemText(int index);
}
