/*
 * Shows products in a grid, each with a picture, name, price and a counter with add and subtract
 * buttons. Each bind sets the counter text from the item's "checkCount". The add and subtract
 * listeners change only the shown number and report the tap through onCheckedData with the item's
 * position. Because the count is re-read from the map on each bind, only what the host writes back
 * to "checkCount" lasts after a row is rebound.
 */
package norrorel.help.customer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import norrorel.help.customer.R;

public class WashPriceGridAdapter extends BaseAdapter {
	/**
	 * Each map needs the keys "dProductImage", "dProductName", "dProductPrice" and "checkCount".
	 * The list is replaced by reference in setProductItems.
	 */
	private List<HashMap<String, String>> productItems = new ArrayList<HashMap<String, String>>();
	private LayoutInflater mLayoutInflater;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private onClickData onClickData;
	private Context context;
	public interface onClickData{
		void onCheckedData(boolean add, int position);
	}

	public WashPriceGridAdapter(Context context, onClickData onClickData) {
		this.context = context;
		this.mLayoutInflater = LayoutInflater.from(context);
		this.onClickData = onClickData;
		imageLoader = ImageLoader.getInstance();
		// The same placeholder is used while loading, for an empty URI and on failure. Images are
		// cached in memory and on disk. A corner radius of 0 gives square corners.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.mipmap.load4b3)
				.showImageForEmptyUri(R.mipmap.load4b3)
				.showImageOnFail(R.mipmap.load4b3).cacheInMemory(true)
				.cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(0))
				.build();
	}
	
	public void setProductItems(List<HashMap<String, String>> productItems) {
		this.productItems = productItems;
	}

	@Override
	public int getCount() {
		return productItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position as an Integer, not the item map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder = null;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.gv_wash_product_item, null);
			mViewHolder = new ViewHolder();
			mViewHolder.iv_pic = (ImageView)convertView.findViewById(R.id.iv_pic);
			mViewHolder.iv_add = (ImageView)convertView.findViewById(R.id.iv_add);
			mViewHolder.iv_sub = (ImageView)convertView.findViewById(R.id.iv_sub);
			mViewHolder.tv_price = (TextView)convertView.findViewById(R.id.tv_price);
			mViewHolder.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
			mViewHolder.tv_count = (TextView)convertView.findViewById(R.id.tv_count);
			convertView.setTag(mViewHolder);
		}else{
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		
		// The counter shown comes from "checkCount" on every bind, not from the last tap on this
		// view.
		HashMap<String, String> mHashMap = productItems.get(position);
		imageLoader.displayImage(mHashMap.get("dProductImage"), mViewHolder.iv_pic, options, null); //图片
		
		mViewHolder.tv_name.setText(mHashMap.get("dProductName"));
		mViewHolder.tv_price.setText(mHashMap.get("dProductPrice")+"元/件");
		mViewHolder.tv_count.setText(mHashMap.get("checkCount"));
		
		// A new listener is made on every bind so that a recycled view reports its current
		// position and holder.
		mViewHolder.iv_add.setOnClickListener(new MyOnclick(mViewHolder, position));
		mViewHolder.iv_sub.setOnClickListener(new MyOnclick(mViewHolder, position));
		
		// The subtract button is disabled and shows the gray icon when the count is "0". Both
		// branches set the state, so recycled views are reset.
		if (mViewHolder.tv_count.getText().equals("0")) {
			mViewHolder.iv_sub.setEnabled(false);
			mViewHolder.iv_sub.setImageResource(R.mipmap.jian_def_1x);
		}else{
			mViewHolder.iv_sub.setImageResource(R.mipmap.jian_sel_1x);
			mViewHolder.iv_sub.setEnabled(true);
		}
		return convertView;
	} 
	
 private class MyOnclick implements View.OnClickListener {
	 ViewHolder holder;
	 int position;
	 /**
	  * The count is parsed again from the text on each tap, so this field only holds the latest
	  * result.
	  */
	 Integer currentCount = 0;
		public MyOnclick(ViewHolder holder, int position) {
			this.holder = holder;
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_add:
				// Parses the shown count and adds one, for example "2" becomes "3". It also
				// re-enables subtract before telling the host with add set to true.
				currentCount = Integer.valueOf(holder.tv_count.getText().toString());
				currentCount++;
				holder.iv_sub.setImageResource(R.mipmap.jian_sel_1x);
				holder.iv_sub.setEnabled(true);
				holder.tv_count.setText(currentCount + "");
				onClickData.onCheckedData(true, position);
				break;
				
			case R.id.iv_sub:
				currentCount = Integer.valueOf(holder.tv_count.getText().toString());
				currentCount--;
				// Subtracting never shows a value below zero. For example, "1" becomes 0, which
				// disables the button and shows "0". The host is told with add set to false in
				// both cases.
				if (currentCount<=0) {
					holder.iv_sub.setEnabled(false);
					holder.iv_sub.setImageResource(R.mipmap.jian_def_1x);
					holder.tv_count.setText("0");
				}else{
					holder.tv_count.setText(currentCount + "");
				}
				onClickData.onCheckedData(false, position);
				break;
			}	
		}
 }

	class ViewHolder {
		ImageView iv_pic;
		ImageView iv_add;
		ImageView iv_sub;
		TextView  tv_price;
		TextView  tv_name;
		TextView  tv_count;
	}
}
