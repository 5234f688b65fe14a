/*
 * Lists shops from a list of string maps, one row per shop with logo, name, a five-star rating,
 * business hours, distance and an open or closed badge. setLists swaps in the data, and getView
 * binds each row through a cached ViewHolder. The logo loads through the shared ImageLoader. The
 * rating field is scaled down by ten and mapped onto full, half and empty star images.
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
import norrorel.help.customer.utils.SwitchAnimationUtil;
import norrorel.help.customer.utils.Tools;

public class DaiMaiShopListAdapter extends BaseAdapter {

	/**
	 * Starts empty, so getCount is 0 until setLists is called.
	 */
	private List<HashMap<String, String>> lists = new ArrayList<HashMap<String, String>>();
	private Context context;
	private SwitchAnimationUtil mSwitchAnimationUtil;

	public DaiMaiShopListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Replaces the reference rather than copying it, and does not notify observers.
	 */
	public void setLists(List<HashMap<String, String>> lsitdata) {
		this.lists = lsitdata;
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
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.lv_daimai_shop_list, null);
			holder = new ViewHolder();
			holder.iv_logo = (ImageView) convertView.findViewById(R.id.iv_logo);
			holder.iv_star1 = (ImageView) convertView.findViewById(R.id.iv_star1);
			holder.iv_star2 = (ImageView) convertView.findViewById(R.id.iv_star2);
			holder.iv_star3 = (ImageView) convertView.findViewById(R.id.iv_star3);
			holder.iv_star4 = (ImageView) convertView.findViewById(R.id.iv_star4);
			holder.iv_star5 = (ImageView) convertView.findViewById(R.id.iv_star5);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tv_instance = (TextView) convertView.findViewById(R.id.tv_instance);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_no_sale = (TextView) convertView.findViewById(R.id.tv_no_sale);
			holder.tv_on_sale = (TextView) convertView.findViewById(R.id.tv_on_sale);
			// The scale animation runs only when a row is first inflated, not when a recycled view
			// is rebound.
			new SwitchAnimationUtil().startAnimation(convertView, SwitchAnimationUtil.AnimationType.SCALE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final HashMap<String, String> hashMap = lists.get(position);

		// The logo URL comes from shopLogo. The display options come from MyApplication for the
		// load4b3 drawable.
		ImageLoader.getInstance().displayImage(hashMap.get("shopLogo"), holder.iv_logo, MyApplication.getInstance().getOptions(R.mipmap.load4b3));
		holder.tv_title.setText(Tools.formatString(hashMap.get("shopName")));
		// 设置评分
		holder.iv_star1.setImageResource(R.mipmap.star_def_1x);
		holder.iv_star2.setImageResource(R.mipmap.star_def_1x);
		holder.iv_star3.setImageResource(R.mipmap.star_def_1x);
		holder.iv_star4.setImageResource(R.mipmap.star_def_1x);
		holder.iv_star5.setImageResource(R.mipmap.star_def_1x);
		// The rating arrives in tenths. For example, "35" becomes 3.5, which falls through to the
		// star < 4 branch and gives three full stars and a half fourth.
		double star = Double.parseDouble(Tools.formatString(hashMap.get("star"))) / 10;
		// The branches climb in half steps. A whole number n fills n stars, and a value between n
		// and n+1 fills n and halves the next. Anything below 1, including 0, halves the first
		// star, and 5 or above fills all five.
		if (star < 1 ) {
			holder.iv_star1.setImageResource(R.mipmap.star_half_1x);
		} else if (star == 1) {
			holder.iv_star1.setImageResource(R.mipmap.star_sel_1x);
		} else if (star < 2 ) {
			holder.iv_star1.setImageResource(R.mipmap.star_sel_1x);
			holder.iv_star2.setImageResource(R.mipmap.star_half_1x);
		} else if (star == 2) {
			holder.iv_star1.setImageResource(R.mipmap.star_sel_1x);
			holder.iv_star2.setImageResource(R.mipmap.star_sel_1x);
		} else if (star < 3) {
			holder.iv_star1.setImageResource(R.mipmap.star_sel_1x);
			holder.iv_star2.setImageResource(R.mipmap.star_sel_1x);
			holder.iv_star3.setImageResource(R.mipmap.star_half_1x);
		} else if (star == 3) {
			holder.iv_star1.setImageResource(R.mipmap.star_sel_1x);
			holder.iv_star2.setImageResource(R.mipmap.star_sel_1x);
			holder.iv_star3.setImageResource(R.mipmap.star_sel_1x);
		} else if (star < 4) {
			holder.iv_star1.setImageResource(R.mipmap.star_sel_1x);
			holder.iv_star2.setImageResource(R.mipmap.star_sel_1x);
			holder.iv_star3.setImageResource(R.mipmap.star_sel_1x);
			holder.iv_star4.setImageResource(R.mipmap.star_half_1x);
		} else if (star == 4) {
			holder.iv_star1.setImageResource(R.mipmap.star_sel_1x);
			holder.iv_star2.setImageResource(R.mipmap.star_sel_1x);
			holder.iv_star3.setImageResource(R.mipmap.star_sel_1x);
			holder.iv_star4.setImageResource(R.mipmap.star_sel_1x);
		} else if (star < 5) {
			holder.iv_star1.setImageResource(R.mipmap.star_sel_1x);
			holder.iv_star2.setImageResource(R.mipmap.star_sel_1x);
			holder.iv_star3.setImageResource(R.mipmap.star_sel_1x);
			holder.iv_star4.setImageResource(R.mipmap.star_sel_1x);
			holder.iv_star5.setImageResource(R.mipmap.star_half_1x);
		} else {
			holder.iv_star1.setImageResource(R.mipmap.star_sel_1x);
			holder.iv_star2.setImageResource(R.mipmap.star_sel_1x);
			holder.iv_star3.setImageResource(R.mipmap.star_sel_1x);
			holder.iv_star4.setImageResource(R.mipmap.star_sel_1x);
			holder.iv_star5.setImageResource(R.mipmap.star_sel_1x);
		}
		// Appending "" turns a missing value into the text "null" instead of passing null to
		// setText.
		holder.tv_time.setText(hashMap.get("businessHours") + "");
		holder.tv_instance.setText(hashMap.get("distance") + "");
		// The same conversion lets equals run on a missing status. Only "1" shows the on-sale
		// badge; anything else shows the no-sale badge.
		if ((hashMap.get("businessStatus") + "").equals("1")) {
			holder.tv_on_sale.setVisibility(View.VISIBLE);
			holder.tv_no_sale.setVisibility(View.INVISIBLE);
		} else {
			holder.tv_no_sale.setVisibility(View.VISIBLE);
			holder.tv_on_sale.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	/**
	 * Caches the row's views so a recycled row skips the findViewById lookups.
	 */
	class ViewHolder {
		ImageView iv_logo, iv_star1, iv_star2, iv_star3, iv_star4, iv_star5;
		TextView tv_title, tv_instance, tv_time;
		TextView tv_no_sale, tv_on_sale;
	}
}
