package norrorel.help.customer.customview.sticky;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import norrorel.help.customer.customview.orderdishes.PinnedHeaderListView;

/**
 * List of a StickyListHeadersAdapter: a row that starts a new header id shows that header above
 * it, and the header of the top row stays pinned at the top.
 */
public class StickyListHeadersListView extends PinnedHeaderListView {
	private StickyListHeadersAdapter mAdapter;

	public StickyListHeadersListView(Context context) {
		super(context);
	}

	public StickyListHeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(StickyListHeadersAdapter adapter) {
		mAdapter = adapter;
		super.setAdapter(new Rows());
	}

	@Override
	protected View getPinnedHeader(int position, View convertView) {
		return mAdapter == null ? null : mAdapter.getHeaderView(position, convertView, this);
	}

	@Override
	protected boolean isSectionStart(int position) {
		return position == 0 || mAdapter.getHeaderId(position) != mAdapter.getHeaderId(position - 1);
	}

	/** A list row: the header (first of its section only) above the item. */
	private static class Row extends LinearLayout {
		View header, item;

		Row(Context context) {
			super(context);
			setOrientation(VERTICAL);
		}
	}

	/** The adapter's rows with their headers put in. */
	private class Rows extends BaseAdapter {
		Rows() {
			mAdapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
		}

		@Override
		public int getCount() {
			return mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			return mAdapter.getItemViewType(position);
		}

		@Override
		public boolean isEnabled(int position) {
			return mAdapter.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Row row = convertView instanceof Row ? (Row) convertView : new Row(getContext());
			View item = mAdapter.getView(position, row.item, row);
			row.removeAllViews();
			if (isSectionStart(position)) {
				row.header = mAdapter.getHeaderView(position, row.header, row);
				row.addView(row.header);
			}
			row.item = item;
			row.addView(item);
			return row;
		}
	}
}
