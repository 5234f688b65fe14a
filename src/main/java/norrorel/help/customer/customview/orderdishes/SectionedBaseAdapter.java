package norrorel.help.customer.customview.orderdishes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter of sections: the flat list shows each section as a header row followed by its rows,
 * so a section with n rows takes n + 1 list positions.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {
	private static final int TYPE_ITEM = 0, TYPE_HEADER = 1;

	public abstract Object getItem(int section, int position);

	public abstract long getItemId(int section, int position);

	public abstract int getSectionCount();

	public abstract int getCountForSection(int section);

	public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	@Override
	public final int getCount() {
		int count = 0;
		for (int s = 0; s < getSectionCount(); s++) {
			count += getCountForSection(s) + 1;
		}
		return count;
	}

	public int getSectionForPosition(int position) {
		return locate(position)[0];
	}

	public boolean isSectionHeader(int position) {
		return locate(position)[1] == -1;
	}

	/** {section, row in section or -1 for the header} of a list position. */
	private int[] locate(int position) {
		int start = 0;
		int sections = getSectionCount();
		for (int s = 0; s < sections; s++) {
			int end = start + getCountForSection(s) + 1;
			if (position < end || s == sections - 1) {
				return new int[] { s, position - start - 1 };
			}
			start = end;
		}
		return new int[] { 0, -1 };
	}

	@Override
	public final Object getItem(int position) {
		int[] p = locate(position);
		return p[1] == -1 ? null : getItem(p[0], p[1]);
	}

	@Override
	public final long getItemId(int position) {
		int[] p = locate(position);
		return p[1] == -1 ? -1 : getItemId(p[0], p[1]);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		int[] p = locate(position);
		return p[1] == -1 ? getSectionHeaderView(p[0], convertView, parent)
				: getItemView(p[0], p[1], convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isSectionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
	}
}
