/*
 * Feeds a ListView with shop rows built from string maps, one row per map. The flag given at
 * construction picks which pair of keys supplies the logo URL and the title, while business hours
 * and the open or closed badge come from keys both kinds share. Rows are recycled through a holder
 * kept in each view's tag, so the child-view lookups run once per inflated row. setLists only
 * swaps the list reference, so the list view shows new rows once it is told to redraw.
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

/**
 * 洗衣 代买--列表
 * 
 */
public class WashShopListAdapter extends BaseAdapter {

	/**
	 * Starts empty so getCount returns 0 before setLists is called; setLists stores the caller's
	 * list itself, so later changes to it show on the next redraw.
	 */
	private List<HashMap<String, String>> lists = new ArrayList<HashMap<String, String>>();
	/**
	 * With any other value getView sets neither logo nor title, so a recycled row keeps the ones
	 * it last showed.
	 */
	private int flag = 0;   //0：洗衣列表  1：代买列表

	private Context context;

	public WashShopListAdapter(Context context, int flag) {
		this.context = context;
		this.flag = flag;
	}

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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a freshly inflated row looks up its child views; a recycled row takes the holder
		// stored in its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.lv_wash_shop_list, null);
			holder = new ViewHolder();
			holder.iv_logo = (ImageView) convertView.findViewById(R.id.iv_logo);
			holder.tv_title = (TextView) convertView
					.findViewById(R.id.tv_title);

			holder.tv_dec = (TextView) convertView.findViewById(R.id.tv_dec);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_no_sale = (TextView) convertView
					.findViewById(R.id.tv_no_sale);
			holder.tv_on_sale = (TextView) convertView
					.findViewById(R.id.tv_on_sale);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, String> h = lists.get(position);
		if(flag==0){
			ImageLoader.getInstance().displayImage(h.get("drycleanImage"), holder.iv_logo,MyApplication.getInstance().getOptions(R.mipmap.load4b3));
			holder.tv_title.setText(h.get("drycleanName"));
		}else if(flag==1){
			ImageLoader.getInstance().displayImage(h.get("expressImage"), holder.iv_logo,MyApplication.getInstance().getOptions(R.mipmap.load4b3));
			holder.tv_title.setText(h.get("expressName"));
		}
		holder.tv_time.setText(h.get("businessHours"));
		// Only the exact string "1" counts as open, so "2" or "0" shows the closed badge; the
		// hidden badge is INVISIBLE rather than GONE, so it keeps its space.
		if (h.get("businessStatus").equals("1")) {
			holder.tv_on_sale.setVisibility(View.VISIBLE);
			holder.tv_no_sale.setVisibility(View.INVISIBLE);

		} else {
			holder.tv_no_sale.setVisibility(View.VISIBLE);
			holder.tv_on_sale.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	/**
	 * Caches the row's child views after the one-time findViewById lookups.
	 */
	class ViewHolder {
		ImageView iv_logo;
		TextView tv_title;
		TextView tv_dec;
		TextView tv_time;
		TextView tv_no_sale;
		TextView tv_on_sale;
	}
}
