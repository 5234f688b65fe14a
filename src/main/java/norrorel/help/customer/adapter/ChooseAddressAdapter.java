/*
 * Shows addresses in two fixed sections, each drawn as one row of the outer list under its own
 * sticky header. Each row holds a nested ListView fed by an inner SNSAdapter over that section's
 * list of maps. setList supplies both lists and has to be called before the list is drawn, because
 * getView indexes lists by row position. The inner adapter fills each address entry from map keys,
 * greys out entries of the second section and marks checked entries of the first. It reports taps
 * as (section, entry) to the listener passed in at construction.
 */
package norrorel.help.customer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.customview.sticky.StickyListHeadersAdapter;

public class ChooseAddressAdapter extends BaseAdapter implements
		StickyListHeadersAdapter, SectionIndexer {

	private Context context;
	/**
	 * Fixed section labels. Their count (2) sets the outer row count, and their first characters
	 * give the header ids.
	 */
	private String[] mSectionLetters;
	/**
	 * One list per section, filled only by setList. The array index matches the outer row
	 * position.
	 */
	private List[] lists = new List[2];
	/**
	 * Reassigned to the current section's list on every getView, so it only holds whichever
	 * section was bound last.
	 */
	private List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private onItemClcikListener mOnItemClcikListener;

	public ChooseAddressAdapter(Context context, onItemClcikListener mOnItemClcikListener) {
		this.context = context;
		mSectionLetters = getSectionLetters();
		this.mOnItemClcikListener=mOnItemClcikListener;
	}

	private String[] getSectionLetters() {
		return new String[] { "可选收货地址","不在配送范围内" };
	}

	/**
	 * Stores the references as given: list0 becomes section 0 and list1 section 1. It does not
	 * notify observers itself.
	 */
	public void setList(List<HashMap<String, String>> list0,
			List<HashMap<String, String>> list1) {
		lists[0] = list0;
		lists[1] = list1;
	}

	@Override
	public int getCount() {
		// Always two rows, one per section, however many addresses each section holds.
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
			// Holder caches the nested list and its empty-state text, so recycled rows skip
			// findViewById.
			holder.lv = (ListView) convertView.findViewById(R.id.lv);
			holder.tv_nodata = (TextView) convertView
					.findViewById(R.id.tv_nodata);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		list = lists[position];
		if (list.size() == 0) {
			// The empty text is only set for section 0; a recycled row drops its old addresses.
			holder.tv_nodata.setVisibility(View.VISIBLE);
			holder.lv.setAdapter(null);
			if (position==0) {
				holder.tv_nodata.setText("暂无地址");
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
			holder.text.setText(mSectionLetters[0]);
		}else if (position == 1) {
			holder.text.setText(mSectionLetters[1]);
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
	 * Lists one section's addresses. index records which section (0 or 1) the adapter belongs to
	 * and is passed back on clicks.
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
						R.layout.layout_address, null);
				holder.tv_address = (TextView) convertView.findViewById(R.id.tv_address);

				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tv_sex = (TextView) convertView.findViewById(R.id.tv_sex);
				holder.tv_phone = (TextView) convertView.findViewById(R.id.tv_phone);
				holder.iv_sel = (ImageView) convertView.findViewById(R.id.iv_sel);
				holder.iv_def = (ImageView) convertView.findViewById(R.id.iv_def);
				holder.iv_address_more = (ImageView) convertView.findViewById(R.id.iv_address_more);
				holder.ll_address = (LinearLayout)convertView.findViewById(R.id.ll_address);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Reads communityAddress, communityName and house, joined by spaces, then linkman,
			// msMr and phone. msMr, and isCheck in section 0, must be present, since equals is
			// called on them.
			final HashMap<String, String> map = lists.get(position);
			holder.ll_address.setVisibility(View.VISIBLE);
			holder.tv_address.setText(map.get("communityAddress")+" "+map.get("communityName")+" "+map.get("house"));
			// msMr equal to "1" selects the first title; any other value selects the second.
			if (map.get("msMr").equals("1")) {
				holder.tv_name.setText(map.get("linkman"));
				holder.tv_sex.setText("先生");
			}else{
				holder.tv_name.setText(map.get("linkman"));
				holder.tv_sex.setText("女士");
			}
			holder.tv_phone.setText(map.get("phone"));
			// Both markers are reset before the section check, so a recycled row never keeps the
			// previous entry's selection.
			holder.iv_def.setVisibility(View.VISIBLE);
			holder.iv_sel.setVisibility(View.INVISIBLE);
			// Section 1 entries take the pressed colour and never show the selected marker.
			// Section 0 shows the selected marker only where isCheck is "1".
			if (index == 1) {
				holder.tv_address.setTextColor(context.getResources().getColor(R.color.listview_item_pressed));
				holder.tv_name.setTextColor(context.getResources().getColor(R.color.listview_item_pressed));
				holder.tv_sex.setTextColor(context.getResources().getColor(R.color.listview_item_pressed));
				holder.tv_phone.setTextColor(context.getResources().getColor(R.color.listview_item_pressed));
			}else{
				if (map.get("isCheck").equals("1")) {
					holder.iv_def.setVisibility(View.INVISIBLE);
					holder.iv_sel.setVisibility(View.VISIBLE);
				}else{
					holder.iv_def.setVisibility(View.VISIBLE);
					holder.iv_sel.setVisibility(View.INVISIBLE);
				}
			}
			// A fresh listener is attached on each bind, so the captured index and position match
			// the current entry.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mOnItemClcikListener.onItemClick(index,position);
				}
			});
			return convertView;
		}

		private class ViewHolder {
			TextView tv_address,tv_name,tv_sex;
			TextView tv_phone;
			ImageView iv_sel,iv_def,iv_address_more;
			LinearLayout ll_address;
		}
	}

	class Holder {
		ListView lv;
		TextView tv_nodata;
	}
	/**
	 * Receives the section index and the entry's position within that section's list.
	 */
	public interface onItemClcikListener {
		void onItemClick(int index, int position);
	}
}
