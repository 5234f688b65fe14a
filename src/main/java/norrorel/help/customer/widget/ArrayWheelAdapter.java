package norrorel.help.customer.widget;

import android.content.Context;

/** The items of a WheelView: an array shown by each item's toString(). */
public class ArrayWheelAdapter<T> {
	private final T[] items;
	/** Text size in px. */
	final float textSize;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
		textSize = 18 * context.getResources().getDisplayMetrics().scaledDensity;
	}

	public int getItemsCount() {
		return items.length;
	}

	public CharSequence getItemText(int index) {
		return String.valueOf(items[index]);
	}
}
