package norrorel.help.customer.customview.sticky;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A ListAdapter that also supplies a header view and a header ID for each item position, using the
 * same positions as the list items.
 */
public interface StickyListHeadersAdapter extends ListAdapter {

	/**
	 * Get a View that displays the header data at the specified position in the
	 * set.
	 */
	View getHeaderView(int position, View convertView, ViewGroup parent);

	/**
	 * Get the header ID for the item at the specified position.
	 */
	long getHeaderId(int position);
}
