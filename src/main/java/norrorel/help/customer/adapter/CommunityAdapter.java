/*
 * Shows communities in two fixed sections, each drawn as one outer row that holds a nested
 * ListView fed by an inner SNSAdapter, with sticky headers taken from the section labels. setList
 * supplies both lists and has to come first, because getView indexes lists by row position.
 * Tapping an entry sends its communityId, name, address and distance to the item listener. The
 * refresh icon on an entry calls the location-refresh listener. Both listeners are fixed at
 * construction.
 */
package norrorel.help.customer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.customview.sticky.StickyListHeadersAdapter;

public class CommunityAdapter extends BaseAdapter implements
		StickyListHeadersAdapter, SectionIndexer {

	private Context context;
	private String[] mSectionLetters;
	/**
	 * One list per section. Each index matches the outer row position and the label at the same
	 * index.
	 */
	private List[] lists = new List[2];
	/**
	 * Overwritten on every getView with the section being bound.
	 */
	private List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private onItemClcikListener mOnItemClcikListener;
	private onLocationRefreshListener mOnLocationRefreshListener;

	public CommunityAdapter(Context context, onItemClcikListener mOnItemClcikListener,
			onLocationRefreshListener mOnLocationRefreshListener) {
		this.context = context;
		mSectionLetters = getSectionLetters();
		this.mOnItemClcikListener = mOnItemClcikListener;
		this.mOnLocationRefreshListener = mOnLocationRefreshListener;
	}

	private String[] getSectionLetters() {
		return new String[] { "定位地址", "附近小区" };
	}

	/**
	 * Keeps the given references without copying them or notifying observers.
	 */
	public void setList(List<HashMap<String, String>> list0,
			List<HashMap<String, String>> list1) {
		lists[0] = list0;
		lists[1] = list1;
	}

	@Override
	public int getCount() {
		return mSectionLetters.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.ac_com_main, null);
			holder.lv = (ListView) convertView.findViewById(R.id.lv);
			holder.tv_nodata = (TextView) convertView
					.findViewById(R.id.tv_nodata);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		list = lists[position];
		if (list.size() == 0) {
			// The empty text is made visible again and the old entries dropped, so a recycled row
			// whose list was filled shows only the empty text once its list is empty.
			holder.tv_nodata.setVisibility(View.VISIBLE);
			holder.lv.setAdapter(null);
			if (position==0) {
				holder.tv_nodata.setText("暂无信息");
			}else if (position==1) {
				holder.tv_nodata.setText("暂无信息");
			}
		} else {
			holder.tv_nodata.setVisibility(View.INVISIBLE);
			holder.lv.setAdapter(new SNSAdapter(list,position));
		}
		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.header, parent, false);
			holder.text = (TextView) convertView.findViewById(R.id.text1);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		if (position == 0) {
			// The header text repeats the literals from getSectionLetters rather than reading
			// mSectionLetters, so a label change has to be made in both places to keep them
			// matching.
			holder.text.setText("定位地址");
		}else if (position == 1) {
			holder.text.setText("附近小区");
		}
		return convertView;
	}

	public Object[] getSections() {
		return mSectionLetters;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		return mSectionLetters.length;
	}

	@Override
	public int getSectionForPosition(int position) {
		return mSectionLetters.length;
	}

	@Override
	public long getHeaderId(int position) {
		return mSectionLetters[position].subSequence(0, 2).charAt(0);
	}

	class HeaderViewHolder {
		TextView text;
	}

	/**
	 * Lists one section's communities. index is the section, and it decides whether the refresh
	 * icon is shown.
	 */
	public class SNSAdapter extends BaseAdapter {
		List<HashMap<String, String>> lists;
		int index;

		public SNSAdapter(List<HashMap<String, String>> lists, int index) {
			this.lists = lists;
			this.index = index;
		}

		@Override
		public int getCount() {
			return lists.size();
		}

		@Override
		public Object getItem(int position) {
			return lists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.lv_community, null);
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.iv_refresh = (ImageView) convertView.findViewById(R.id.iv_refresh);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// name feeds the title. communityId, name, address and distance are read only when the
			// entry is tapped.
			final HashMap<String, String> hashMap = lists.get(position);

			holder.tv_title.setText(hashMap.get("name"));
			
			// Only section 0 entries make the refresh icon visible here.
			if (index == 0) {
				holder.iv_refresh.setVisibility(View.VISIBLE);
			}
			
			// The click handler captures this entry's map, so the callback gets the values of the
			// row that was tapped.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mOnItemClcikListener.onItemClick(hashMap.get("communityId"),hashMap.get("name"),hashMap.get("address"),hashMap.get("distance"));
				}
			});
			
			// Attached on every bind. It passes no entry data and only calls onLocationRefresh.
			holder.iv_refresh.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					mOnLocationRefreshListener.onLocationRefresh();
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView tv_title;
			ImageView iv_refresh;
		}
	}

	class Holder {
		ListView lv;
		TextView tv_nodata;
	}
	/**
	 * Gets the tapped community's fields as raw map strings, which may be null if a key is
	 * missing.
	 */
	public interface onItemClcikListener {
		void onItemClick( String communityId,String name,String address,String distance);
	}
	
	public interface onLocationRefreshListener {
		void onLocationRefresh();
	}
}
