package norrorel.help.customer.widget;

import android.content.Context;

/** Array adapter for the third wheel of a picker. */
public class ArrayWheelDistrictAdapter<T> extends ArrayWheelAdapter<T> {

	public ArrayWheelDistrictAdapter(Context context, T[] items) {
		super(context, items);
	}
}
