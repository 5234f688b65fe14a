package norrorel.help.customer.widget;

import android.content.Context;

/** Array adapter for the middle wheel of a picker. */
public class ArrayWheelCityAdapter<T> extends ArrayWheelAdapter<T> {

	public ArrayWheelCityAdapter(Context context, T[] items) {
		super(context, items);
	}
}
