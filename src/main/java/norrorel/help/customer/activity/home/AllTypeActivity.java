/*
 * Shows a draggable grid of service categories, lets the user reorder them, and opens the screen
 * for whichever tile is tapped. At start, initData may replace the default icon and title arrays
 * with an order saved in preferences. The arrays are then copied into dataSourceList, which backs
 * MenuGridAdapter. A drag rotates entries in that list and refreshes the grid. Tapping the right
 * button saves the list order back to preferences and closes the screen. Taps are routed by the
 * tile's title text, and some categories first require a stored authToken.
 */
package norrorel.help.customer.activity.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity;
import norrorel.help.customer.activity.home.daimai.ShopListActivity;
import norrorel.help.customer.activity.home.express.ExpressShopListActivity;
import norrorel.help.customer.activity.home.fix.FixShopListActivity;
import norrorel.help.customer.activity.home.houserent.HouseRentActivity;
import norrorel.help.customer.activity.personal.LoginActivity;
import norrorel.help.customer.customview.DragGridView;
import norrorel.help.customer.utils.Tools;

@InjectLayer(value = R.layout.activity_all_type, parent = R.id.rl_body_main)
public class AllTypeActivity extends BaseActivity {
	@InjectView
	DragGridView gv;
	/**
	 * One map per tile, with the drawable id under "item_image" and the title under "item_text";
	 * the list order is both the display order and what saveArray persists.
	 */
	private List<HashMap<String, Object>> dataSourceList = new ArrayList<HashMap<String, Object>>();
	private MenuGridAdapter adapter;

	/**
	 * Parallel to titles1: index i of each array describes the same tile, so both must keep the
	 * same length and order.
	 */
	private int[] pics1 = { R.mipmap.kuaican_1x, R.mipmap.xiawucha_1x,
			R.mipmap.tiandian_1x, R.mipmap.xiaochi_1x, R.mipmap.kuaidi_1x,
			R.mipmap.weixiu_1x, R.mipmap.bianlidian_1x, R.mipmap.linshi_1x,
			R.mipmap.ganxi_1x, R.mipmap.jiazhen_1x, R.mipmap.wuguan_1x,
			R.mipmap.fangwuchuzu_1x, R.mipmap.chongwu_1x, R.mipmap.huishou_1x };
	private String[] titles1 = { "快餐熟食", "下午茶", "甜点饮品", "小吃", "快递", "维修",
			"便利店", "零食", "干洗", "家政", "物管", "房屋出租", "宠物", "回收" };

	@Override
	public void initView() {
		setTitle("全部分类");
		setRightButtonResources("保存");

		// Must run before the loop below, because it may overwrite pics1 and titles1 with the
		// saved order that the loop then copies.
		initData();

		for (int i = 0; i < pics1.length; i++) {
			HashMap<String, Object> itemHashMap = new HashMap<String, Object>();
			itemHashMap.put("item_image", pics1[i]);
			itemHashMap.put("item_text", titles1[i]);
			dataSourceList.add(itemHashMap);
		}

		adapter = new MenuGridAdapter();
		gv.setAdapter(adapter);
		gv.setOnChangeListener(new DragGridView.OnChanageListener() {
			@Override
			public void onChange(int from, int to) {
				// Moves the dragged item from one index to another and shifts the items in between
				// by one place; for example, with from=1 and to=3 the swaps (1,2) and (2,3) carry
				// the item to index 3 while the old items at 2 and 3 move to 1 and 2.
				HashMap<String, Object> temp = dataSourceList.get(from);

				// shift the items between from and to, then place the dragged item at to
				if (from < to) {
					for (int i = from; i < to; i++) {
						Collections.swap(dataSourceList, i, i + 1);
					}
				} else if (from > to) {
					for (int i = from; i > to; i--) {
						Collections.swap(dataSourceList, i, i - 1);
					}
				}
				dataSourceList.set(to, temp);
				// The grid only redraws in the new order after the adapter is told the list
				// changed.
				adapter.notifyDataSetChanged();
			}
		});
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Routing by title rather than by position keeps each tile opening the same screen
				// after the grid has been reordered.
				String text = (String) dataSourceList.get(position).get("item_text");
				Intent intent = new Intent();
				if (text.equals("快餐熟食")) {
					intent.setClass(mContext, ShopListActivity.class);
					intent.putExtra("tid", "1");
					startActivity(intent);
				} else if (text.equals("下午茶")) {
					intent.setClass(mContext, ShopListActivity.class);
					intent.putExtra("tid", "2");
					startActivity(intent);
				} else if (text.equals("甜点饮品")) {
					intent.setClass(mContext, ShopListActivity.class);
					intent.putExtra("tid", "3");
					startActivity(intent);
				} else if (text.equals("小吃")) {
					intent.setClass(mContext, ShopListActivity.class);
					intent.putExtra("tid", "4");
					startActivity(intent);
				} else if (text.equals("快递")) {
					startAct(ExpressShopListActivity.class);
				} else if (text.equals("干洗")) {
					// An empty stored authToken sends the user to login instead of opening the
					// apply screen, which receives type "3" and the tile title.
					String authToken = sp.getString("authToken", "");
					if (Tools.isNull(authToken)) {
						startAct(LoginActivity.class);
					} else {
						Bundle bundle = new Bundle();
						bundle.putString("type", "3");
						bundle.putString("title", text);
						startAct(ApplyActivity.class, bundle);
					}
				} else if (text.equals("便利店")) {
					intent.setClass(mContext, ShopListActivity.class);
					intent.putExtra("tid", "5");
					startActivity(intent);
				} else if (text.equals("零食")) {
					intent.setClass(mContext, ShopListActivity.class);
					intent.putExtra("tid", "6");
					startActivity(intent);
				} else if (text.equals("邻里帮")) {
					String authToken = sp.getString("authToken", "");
					if (Tools.isNull(authToken)) {
						startAct(LoginActivity.class);
					} else {
						Bundle bundle = new Bundle();
						bundle.putString("type", "2");
						bundle.putString("title", text);
						startAct(ApplyActivity.class, bundle);
					}
				} else if (text.equals("维修")) {
					Bundle bundle = new Bundle();
					bundle.putString("type", "1");
					bundle.putString("title", text);
					startAct(FixShopListActivity.class, bundle);
				} else if (text.equals("家政")) {
					Bundle bundle = new Bundle();
					bundle.putString("type", "3");
					bundle.putString("title", text);
					startAct(FixShopListActivity.class, bundle);
				} else if (text.equals("物管")) {
					String authToken = sp.getString("authToken", "");
					if (Tools.isNull(authToken)) {
						startAct(LoginActivity.class);
					} else {
						Bundle bundle = new Bundle();
						bundle.putString("type", "1");
						bundle.putString("title", text);
						startAct(ApplyActivity.class, bundle);
					}
				} else if (text.equals("房屋出租")) {
					String authToken = sp.getString("authToken", "");
					if (Tools.isNull(authToken)) {
						startAct(LoginActivity.class);
						showToast("请先登录");
					} else {
						startAct(HouseRentActivity.class);
					}
				} else if (text.equals("宠物")) {
					Bundle bundle = new Bundle();
					bundle.putString("type", "2");
					bundle.putString("title", text);
					startAct(FixShopListActivity.class, bundle);
				} else if (text.equals("回收")) {
					Bundle bundle = new Bundle();
					bundle.putString("type", "4");
					bundle.putString("title", text);
					startAct(FixShopListActivity.class, bundle);
				}

			}
		});
	}

	public class MenuGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The tile count follows the live list, so each tile in the grid maps one-to-one to a
			// list entry.
			return dataSourceList.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.gv_all_menu, null);
				holder.iv = (ImageView) convertView.findViewById(R.id.iv);
				holder.tv_title = (TextView) convertView
						.findViewById(R.id.tv_title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The map stores the image id as an Object, so it is turned into text and parsed back
			// to an int resource id.
			holder.iv.setImageResource(Integer.parseInt(dataSourceList.get(
					position).get("item_image")
					+ ""));
			holder.tv_title.setText(dataSourceList.get(position).get(
					"item_text")
					+ "");

			return convertView;
		}

		class ViewHolder {
			ImageView iv;
			TextView tv_title;
			LinearLayout ll_root;
		}

	}

	/**
	 * Saves the current order before closing, so the next visit shows the grid as the user left
	 * it.
	 */
	@Override
	public void rightClick() {
		super.rightClick();
		saveArray();
		AllTypeActivity.this.finish();
	}

	/**
	 * Restores the saved menu order, if any.
	 */
	private void initData() {
		// A size of 0 means no order was saved, and the default arrays are kept; otherwise the
		// first size entries are read from the keys "pic"+i and "title"+i.
		int size = sp.getInt("list_size", 0);
		if (size == 0) {

		} else {
			for (int i = 0; i < size; i++) {
				pics1[i] = sp.getInt("pic" + i, 0);
				titles1[i] = sp.getString("title" + i, "");
			}

		}

	}

	/**
	 * Persists the current menu order.
	 */
	public boolean saveArray() {

		// Writes the count first, then one "title"+i and "pic"+i pair per position, which are the
		// same keys initData reads back.
		edit.putInt("list_size", dataSourceList.size());
		for (int i = 0; i < dataSourceList.size(); i++) {
			edit.remove("title" + i);
			edit.remove("pic" + i);
			edit.putString("title" + i, dataSourceList.get(i).get("item_text")
					+ "");
			edit.putInt("pic" + i,
					Integer.parseInt(dataSourceList.get(i).get("item_image")
							+ ""));
		}

		// commit writes the preferences synchronously and returns whether the write succeeded.
		return edit.commit();
	}
}
