/*
 * Fills a freshly inflated search-result row from one shop map: logo, name, star icons, business
 * hours, distance, an open or closed label and up to two product lines, plus an expandable list of
 * every product when a shop has more than two. setLists swaps in the backing list, and getCount,
 * getItem and getView all read it by position. Tapping any product row opens ShopMenuActivity with
 * ids taken from that product's own map. The expand toggle keeps no flag and reads its state from
 * the text of tv_more.
 */
package norrorel.help.customer.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.home.daimai.ShopMenuActivity;
import norrorel.help.customer.application.MyApplication;
import norrorel.help.customer.utils.Tools;

public class SearchShopListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Starts as an empty list so getCount returns 0 before setLists is called; setLists keeps the
	 * caller's list reference itself, not a copy.
	 */
	private List<HashMap<String, Object>> lists = new ArrayList<HashMap<String, Object>>();

	public SearchShopListAdapter(Context context) {
		this.context = context;
	}

	public void setLists(List<HashMap<String, Object>> lists) {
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
		// The row position doubles as the item id, so ids are not stable if the list is reordered.
		return position;
	}

	/**
	 * Holds one row's views so the click listeners built in getView can reach them; a new Holder
	 * is made on every getView call.
	 */
	class Holder {
		TextView tv_title, tv_instance, tv_time, tv_no_sale, tv_on_sale,
				tv_more, tv_left, tv_right;
		ImageView iv_logo, iv_star1, iv_star2, iv_star3, iv_star4, iv_star5,
				iv_jiantou;
		RelativeLayout rl_product;
		LinearLayout ll_list, ll_list0, ll_more;
	}

	@SuppressWarnings({ "unchecked", "unused", "deprecation" })
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final Holder holder = new Holder();
		// A new row is inflated on every call and the recycled view is ignored, so each row starts
		// from the layout's default star images and visibilities; the star branches below rely on
		// this because they only set the icons they change.
		view = LayoutInflater.from(context).inflate(R.layout.lv_search_shop,
				null);
		holder.iv_logo = (ImageView) view.findViewById(R.id.iv_logo);
		holder.iv_star1 = (ImageView) view.findViewById(R.id.iv_star1);
		holder.iv_star2 = (ImageView) view.findViewById(R.id.iv_star2);
		holder.iv_star3 = (ImageView) view.findViewById(R.id.iv_star3);
		holder.iv_star4 = (ImageView) view.findViewById(R.id.iv_star4);
		holder.iv_star5 = (ImageView) view.findViewById(R.id.iv_star5);
		holder.iv_jiantou = (ImageView) view.findViewById(R.id.iv_jiantou);
		holder.tv_title = (TextView) view.findViewById(R.id.tv_title);
		holder.tv_instance = (TextView) view.findViewById(R.id.tv_instance);
		holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
		holder.tv_no_sale = (TextView) view.findViewById(R.id.tv_no_sale);
		holder.tv_on_sale = (TextView) view.findViewById(R.id.tv_on_sale);
		holder.tv_more = (TextView) view.findViewById(R.id.tv_more);
		holder.ll_list = (LinearLayout) view.findViewById(R.id.ll_list);
		holder.ll_list0 = (LinearLayout) view.findViewById(R.id.ll_list0);
		holder.ll_more = (LinearLayout) view.findViewById(R.id.ll_more);
		view.setTag(holder);
		final HashMap<String, Object> map = lists.get(position);
		// The logo loads asynchronously, and the given mipmap is the placeholder option passed to
		// the loader.
		ImageLoader.getInstance().displayImage(Tools.formatString(map.get("shopLogo")), holder.iv_logo, MyApplication.getInstance().getOptions(R.mipmap.load4b3));
		holder.tv_title.setText(Tools.formatString(map.get("shopName")));
		// the rating is delivered in tenths of a star
		double star = Double.parseDouble(Tools.formatString(map.get("star"))) / 10.0;
		// Below 1, including 0, shows a half first star; an exact whole number fills that many
		// stars; a value in between fills the lower whole stars and half of the next; 5 or more
		// fills all five. For example, 35 becomes 3.5, which falls in the star < 4 branch: stars
		// one to three are full, four is half and five keeps its layout image.
		if (star < 1) {
			holder.iv_star1.setImageResource(R.mipmap.star_half_1x);
		} else if (star == 1) {
			holder.iv_star1.setImageResource(R.mipmap.star_sel_1x);
		} else if (star < 2) {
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
		// Concatenating with an empty string turns a missing value into the text "null" rather
		// than throwing.
		holder.tv_time.setText(map.get("businessHours") + "");
		holder.tv_instance.setText(map.get("distance") + "");
		String businessStatus = map.get("businessStatus") + "";
		// Only the exact string "1" counts as open; any other value, including a missing one,
		// shows the closed label, and INVISIBLE keeps the hidden label's space.
		if (businessStatus.equals("1")) {
			holder.tv_on_sale.setVisibility(View.VISIBLE);
			holder.tv_no_sale.setVisibility(View.INVISIBLE);
		} else {
			holder.tv_no_sale.setVisibility(View.VISIBLE);
			holder.tv_on_sale.setVisibility(View.INVISIBLE);
		}
		// A shop without a "products" entry yields null here and shows no product rows.
		final List<HashMap<String, String>> items = (List<HashMap<String, String>>) map.get("products");
		int count = 0;
		// count is the smaller of the list size and 2, so a shop with 5 products shows 2 rows
		// here.
		if (items != null && items.size() > 0) {
			if (items.size() >= 2) {
				count = 2;
			} else {
				count = 1;
			}
			holder.ll_list0.setVisibility(View.VISIBLE);
			// Clearing first keeps rows from piling up if this container is filled more than once.
			holder.ll_list0.removeAllViews();
			for (int i = 0; i < count; i++) {
				// The loop index is copied to a final local so each click listener keeps its own
				// product position.
				final int indexId = i;
				View itemView = LayoutInflater.from(context).inflate(R.layout.layout_search_shop_item, null);
				TextView tv_left = (TextView) itemView.findViewById(R.id.tv_left);
				TextView tv_right = (TextView) itemView.findViewById(R.id.tv_right);
				tv_left.setText(items.get(i).get("productName"));
				tv_right.setText("￥" + items.get(i).get("productPrice"));

				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				itemView.setLayoutParams(params);
				holder.ll_list0.addView(itemView);
				// The extras come from the product map, not the shop map, so each product entry
				// must carry its own shopId, categoryId and shopName.
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						Intent intent = new Intent(context, ShopMenuActivity.class);
						bundle.putString("shopId", items.get(indexId).get("shopId"));
						bundle.putInt("categoryId", Tools.formatInt(items.get(indexId).get("categoryId")));
						bundle.putString("productId", items.get(indexId).get("productId"));
						bundle.putString("shopName", items.get(indexId).get("shopName"));
						intent.putExtras(bundle);
						context.startActivity(intent);
					}
				});
			}
			// The more section appears only when there are more than two products; an empty list
			// never reaches here.
			if (items.size() != 1 && items.size() != 2) {
				holder.ll_more.setVisibility(View.VISIBLE);
				holder.ll_list.removeAllViews();
				// The full list repeats every product, the first two included, so expanding can
				// hide the short list entirely.
				for (int i = 0; i < items.size(); i++) {
					final int indexId = i;
					View itemView = LayoutInflater.from(context).inflate(R.layout.layout_search_shop_item, null);
					TextView tv_left = (TextView) itemView.findViewById(R.id.tv_left);
					TextView tv_right = (TextView) itemView.findViewById(R.id.tv_right);
					tv_left.setText(items.get(i).get("productName"));
					tv_right.setText("￥" + items.get(i).get("productPrice"));

					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					itemView.setLayoutParams(params);
					holder.ll_list.addView(itemView);
					itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							Intent intent = new Intent(context, ShopMenuActivity.class);
							bundle.putString("shopId", items.get(indexId).get("shopId"));
							bundle.putInt("categoryId", Tools.formatInt(items.get(indexId).get("categoryId")));
							bundle.putString("productId", items.get(indexId).get("productId"));
							bundle.putString("shopName", items.get(indexId).get("shopName"));
							intent.putExtras(bundle);
							context.startActivity(intent);
						}
					});
				}
				// The label starts with the same four characters the toggle checks, so this
				// full-width bracket form and the ASCII form set on collapse both read as
				// collapsed.
				holder.tv_more.setText("查看更多（" + items.size() + "）");
				// toggles between the short two-item list and the full list
				holder.ll_more.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String moreText = holder.tv_more.getText().toString();
						// Text that starts with the four-character prefix and is longer than it
						// means collapsed, so a click expands; any other text means expanded and
						// collapses. For 5 products, a seven-character label expands, and the next
						// click restores the label with the count of 5.
						if (moreText.length() > 4 && moreText.substring(0, 4).equals("查看更多")) {
							holder.ll_list.setVisibility(View.VISIBLE);
							holder.ll_list0.setVisibility(View.GONE);
							holder.tv_more.setText("收起");
							holder.iv_jiantou.setImageResource(R.mipmap.upjt_def_1x);
						} else {
							holder.ll_list.setVisibility(View.GONE);
							holder.ll_list0.setVisibility(View.VISIBLE);
							holder.tv_more.setText("查看更多" + "(" + items.size() + ")");
							holder.iv_jiantou.setImageResource(R.mipmap.jiantou_def_1x);
						}
					}
				});
			} else {
				// One or two products fit in the short list, so no toggle is needed.
				holder.ll_more.setVisibility(View.GONE);
			}
		} else {
			// With no products the short list is not touched and keeps its layout visibility.
			holder.ll_more.setVisibility(View.GONE);
		}
		return view;
	}

}
