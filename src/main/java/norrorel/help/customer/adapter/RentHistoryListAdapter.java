/*
 * Binds each row of a rental-history list to a row layout showing a cover picture, community,
 * monthly rent, room layout with area, contact and description. Rows are string maps handed in
 * through setLists, and getView reuses convertView with a ViewHolder, so the child lookups run
 * once per inflated row.
 */
package norrorel.help.customer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.application.MyApplication;
import norrorel.help.customer.utils.Tools;

/**
 * 房屋出租--历史记录 (rows of houserent/list.json)
 */
public class RentHistoryListAdapter extends BaseAdapter {

	/**
	 * Empty until setLists is called, so getCount is 0 before data arrives.
	 */
	private List<HashMap<String, String>> lists = new ArrayList<HashMap<String, String>>();
	private Context context;

	public RentHistoryListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Kept by reference; the caller calls notifyDataSetChanged.
	 */
	public void setLists(List<HashMap<String, String>> lists) {
		this.lists = lists;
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
		// Ids are positions, so they change whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// The ViewHolder keeps the seven child views, so recycled rows skip findViewById.
			convertView = LayoutInflater.from(context).inflate(R.layout.lv_rent_history, null);
			holder = new ViewHolder();
			holder.iv_house = (ImageView) convertView.findViewById(R.id.iv_house);
			holder.tv_community_name = (TextView) convertView.findViewById(R.id.tv_community_name);
			holder.tv_rent_price = (TextView) convertView.findViewById(R.id.tv_rent_price);
			holder.tv_house_type = (TextView) convertView.findViewById(R.id.tv_house_type);
			holder.tv_linkman = (TextView) convertView.findViewById(R.id.tv_linkman);
			holder.tv_describe = (TextView) convertView.findViewById(R.id.tv_describe);
			holder.tv_add_time = (TextView) convertView.findViewById(R.id.tv_add_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every field below comes from this row map; e.g. any msMr other than "2", including a
		// missing one, reads as 先生.
		HashMap<String, String> h = lists.get(position);
		// housePic is the pictures.json string (URLs joined with ","); the first one is shown.
		String pic = Tools.formatString(h.get("housePic")).split(",")[0];
		// The load4b3 placeholder shows while the picture loads and if loading fails.
		ImageLoader.getInstance().displayImage(pic, holder.iv_house, MyApplication.getInstance().getOptions(R.mipmap.load4b3));
		holder.tv_community_name.setText(h.get("communityName"));
		// rentPrice gets 元/月 appended, e.g. 2500 shows as 2500元/月.
		holder.tv_rent_price.setText(h.get("rentPrice") + "元/月");
		// houseType is 室/厅/卫 in turn, each maybe with 以上, e.g. "二11" -> 二室1厅1卫, "五以上12" -> 五室以上1厅2卫
		String type = Tools.formatString(h.get("houseType")).replaceAll("^(\\D)(以上)?(\\d)(以上)?(\\d)(以上)?$", "$1室$2$3厅$4$5卫$6");
		// Layout and area are joined by two spaces, e.g. 二室1厅1卫  89㎡.
		holder.tv_house_type.setText(type + "  " + h.get("houseArea") + "㎡");
		// msMr: "1" 先生, "2" 女士
		holder.tv_linkman.setText(h.get("linkman") + ("2".equals(h.get("msMr")) ? "女士" : "先生") + "  " + h.get("phone"));
		holder.tv_describe.setText(h.get("describe"));
		holder.tv_add_time.setText(h.get("addTime"));
		return convertView;
	}

	/**
	 * Per-row view cache, stored as the tag of convertView.
	 */
	class ViewHolder {
		ImageView iv_house;
		TextView tv_community_name;
		TextView tv_rent_price;
		TextView tv_house_type;
		TextView tv_linkman;
		TextView tv_describe;
		TextView tv_add_time;
	}
}
