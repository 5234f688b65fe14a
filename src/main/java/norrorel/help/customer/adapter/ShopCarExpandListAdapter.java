/*
 * Feeds a cart dialog's expandable list with one group per shop and one child per cart line. Plus
 * and minus taps on a child change ShopCarDB by one unit through a one-unit Product built for that
 * bind. The adapter never edits its own lists, so a new count appears only after the listener sets
 * fresh lists and the adapter is notified. Both click handlers call the listener without a null
 * check, so it must be set before the list is shown.
 */
package norrorel.help.customer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.db.ShopCarDB;
import norrorel.help.customer.entity.Product;

/**
 * 购物车弹窗: group = one shop, child = one cart line with - count +. A tap changes ShopCarDB by one
 * and then calls onCountChange, where the screen re-reads the cart and calls setLists.
 */
public class ShopCarExpandListAdapter extends BaseExpandableListAdapter {

	/**
	 * The outer list has one entry per shop and each inner list holds that shop's cart lines; both
	 * are empty until setLists.
	 */
	private List<List<Product>> lists = new ArrayList<List<Product>>();
	private Context context;
	/**
	 * One database helper per adapter, built from the constructor's context and shared by every
	 * click handler.
	 */
	private ShopCarDB shopCarDB;
	private onCountChangeListener mOnCountChangeListener;

	public interface onCountChangeListener {
		void onCountChange();
	}

	public ShopCarExpandListAdapter(Context context) {
		this.context = context;
		shopCarDB = new ShopCarDB(context);
	}

	/**
	 * Keeps the list by reference and does not notify the adapter itself.
	 */
	public void setLists(List<List<Product>> lists) {
		this.lists = lists;
	}

	public void setmOnCountChangeListener(onCountChangeListener mOnCountChangeListener) {
		this.mOnCountChangeListener = mOnCountChangeListener;
	}

	@Override
	public int getGroupCount() {
		return lists.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Positions are used as ids and hasStableIds is false, so rows are rebound by position
		// after a change.
		return lists.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return lists.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return lists.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Group rows are reused without a holder; the shop name is set again on every bind, and
		// each inner list needs at least one line to read it from.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.shop_car_group_item, null);
		}
		// All lines of a group belong to one shop.
		((TextView) convertView.findViewById(R.id.tv_shop_name)).setText(lists.get(groupPosition).get(0).getShopName());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.shop_car_child_item, null);
			holder = new ViewHolder();
			holder.tv_product_name = (TextView) convertView.findViewById(R.id.tv_product_name);
			holder.tv_product_price = (TextView) convertView.findViewById(R.id.tv_product_price);
			holder.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
			holder.tv_sub = (TextView) convertView.findViewById(R.id.tv_sub);
			holder.tv_add = (TextView) convertView.findViewById(R.id.tv_add);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Product p = lists.get(groupPosition).get(childPosition);
		holder.tv_product_name.setText(p.getProductName());
		holder.tv_product_price.setText("￥" + p.getPrice());
		holder.tv_count.setText(p.getCount());

		// As on the menu screen, each tap adds or removes one; the line is already in the cart, so
		// ShopCarDB only needs its productId (at 0 delProductCount deletes the line).
		final Product one = new Product();
		// A fresh one-unit Product is made on each bind and captured by both listeners, so a
		// recycled row always acts on the line it now shows.
		one.setProductId(p.getProductId());
		one.setCount("1");
		holder.tv_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adds one unit of this product, then lets the screen re-read the cart.
				shopCarDB.saveProduct(one);
				mOnCountChangeListener.onCountChange();
			}
		});
		holder.tv_sub.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes one unit of this product, then lets the screen re-read the cart.
				shopCarDB.delProductCount(one);
				mOnCountChangeListener.onCountChange();
			}
		});
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children can't be selected; only the plus and minus views react to taps.
		return false;
	}

	class ViewHolder {
		TextView tv_product_name;
		TextView tv_product_price;
		TextView tv_count;
		TextView tv_sub;
		TextView tv_add;
	}
}
