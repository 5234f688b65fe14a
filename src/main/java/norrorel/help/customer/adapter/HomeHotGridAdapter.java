/*
 * Pages a list of shop maps three at a time in a ViewPager, each page holding a GridView. getCount
 * rounds the shop count up to whole pages, and instantiateItem cuts its page's slice and hands it
 * to a new MyHotGridAdapter. destroyItem removes the page view again. Each grid cell shows a
 * shop's logo and name and opens ShopMenuActivity for that shop when tapped.
 */
package norrorel.help.customer.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.home.daimai.ShopMenuActivity;
import norrorel.help.customer.application.MyApplication;

public class HomeHotGridAdapter extends PagerAdapter {

	/**
	 * Pages created after setLists slice the new list; pages already built keep the sublists they
	 * were given.
	 */
	private List<HashMap<String, String>> lists = new ArrayList<HashMap<String, String>>();
	
	private Context mContext;
	public HomeHotGridAdapter(Context mContext) {
		this.mContext = mContext;
	}

	public void setLists(List<HashMap<String, String>> lists) {
		this.lists = lists;
	}

	@Override
	public int getCount() {
		// Rounds up: 7 shops give 7 / 3 + 1 = 3 pages, 6 shops give 2, and an empty list gives
		// none.
		return lists.size() % 3 == 0 ? lists.size() / 3 : lists.size() / 3 + 1;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page is keyed by its root view, which instantiateItem returns.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.layout_home_vp_hot, container, false);
		GridView gv = (GridView) view.findViewById(R.id.gv);
		MyHotGridAdapter adapter = new MyHotGridAdapter();
		// Totals of 1 to 3 pages are split case by case; more pages take three shops per page.
		int count = getCount();
		switch (count) {
		// A single page takes the whole list, one to three shops.
		case 1:
			adapter.setLists(lists);
			break;
		case 2:
			if (position == 0) {
				adapter.setLists(lists.subList(0, 3));
			} else if (position == 1) {
				// The second page ends at the list size, so 4 to 6 shops give it 1 to 3.
				adapter.setLists(lists.subList(3,lists.size()));
			}
			break;
		case 3:
			if (position == 0) {
				adapter.setLists(lists.subList(0, 3));
			} else if (position == 1) {
				adapter.setLists(lists.subList(3,6));
			} else if (position == 2) {
				// With 7 shops this leaves subList(6, 7), one shop, for the third page.
				adapter.setLists(lists.subList(6,lists.size()));
			}
			break;
		default:
			// Four or more pages: page 3 of 11 shops gets subList(9, 11), with Math.min keeping
			// the end inside the list.
			adapter.setLists(lists.subList(position * 3, Math.min(position * 3 + 3, lists.size())));
			break;
		}
		gv.setAdapter(adapter);
		((ViewPager) container).addView(view, 0);
		return view;
	}
	
	class MyHotGridAdapter extends BaseAdapter{

		/**
		 * Holds only this page's slice, a subList of the outer list.
		 */
		private List<HashMap<String, String>> lists = new ArrayList<HashMap<String, String>>();
		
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
			Holder holder = null;
			if(convertView == null){
				holder = new Holder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.gv_home_hot_shop, null);
				holder.iv_logo = (ImageView) convertView.findViewById(R.id.iv_logo);
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			//数据加载
			final HashMap<String, String> item = lists.get(position);
			// The logo URL in shopLogo loads with the application's display options built for the
			// load4b3 placeholder.
			ImageLoader.getInstance().displayImage(item.get("shopLogo"), holder.iv_logo,MyApplication.getInstance().getOptions(R.mipmap.load4b3));
			holder.tv_title.setText( item.get("shopName"));
			//点击事件
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// item is this cell's shop, so the new screen gets its shopId and its shopName
					// as the title extra.
					Intent intent = new Intent(mContext,ShopMenuActivity.class);
					intent.putExtra("shopId", item.get("shopId"));
					intent.putExtra("title", item.get("shopName"));
					mContext.startActivity(intent);
				}
			});
			
			return convertView;
		}
		
		/**
		 * Caches the logo and title views in the recycled cell's tag.
		 */
		class Holder{
			ImageView iv_logo;
			TextView tv_title;
		}
		
	}

}
