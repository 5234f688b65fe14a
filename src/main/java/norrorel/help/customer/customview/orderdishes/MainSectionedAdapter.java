/*
 * Shows a sectioned product menu: each map in typeList is a category header, and the list at the
 * same index in childList holds that category's product rows. A row shows name, image and price,
 * and when its productId matches an entry in products it also shows that entry's count and a minus
 * button. Tapping a row opens the product detail screen carrying the current businessStatus. The
 * plus and minus buttons each build a one-unit Product from the row and hand it to the registered
 * listener, which decides what changes; the adapter itself never edits products, so callers pass
 * the updated list through setProducts and redraw.
 */
package norrorel.help.customer.customview.orderdishes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.home.daimai.ProductDetailActivity;
import norrorel.help.customer.application.MyApplication;
import norrorel.help.customer.entity.Product;
import norrorel.help.customer.utils.SwitchAnimationUtil;

public class MainSectionedAdapter extends SectionedBaseAdapter {
	private List<HashMap<String, Object>> typeList = new ArrayList<HashMap<String, Object>>();
	private List<List<HashMap<String, String>>> childList = new ArrayList<List<HashMap<String, String>>>();

	/**
	 * Chosen products; getItemView matches each row against them by productId to show a count.
	 */
	private List<Product> products=new ArrayList<Product>();
	private Context mContext;
	/**
	 * The userInfo preferences, read for userId each time a Product is built from a tap.
	 */
	private SharedPreferences sp;
	/**
	 * Sent unchanged to the detail screen on each row tap; stays "2" until setBusinessStatus is
	 * called.
	 */
	private String businessStatus="2";

	/**
	 * Must be set before any plus or minus tap, since both click handlers call it directly.
	 */
	onProductAddOrSubListener mOnProductAddOrSubListener;

	public MainSectionedAdapter(Context context,
								List<HashMap<String, Object>> typeList,
								List<List<HashMap<String, String>>> childList) {
		mContext = context;
		this.typeList = typeList;
		this.childList = childList;
		sp=mContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
	}

	public void setBusinessStatus(String businessStatus) {
		this.businessStatus = businessStatus;
	}

	public void setProducts(List<Product> products) {
		this.products = products;
	}

	public void setTypeList(List<HashMap<String, Object>> typeList) {
		this.typeList = typeList;
	}

	public void setChildList(List<List<HashMap<String, String>>> childList) {
		this.childList = childList;
	}

	public void setmOnProductAddOrSubListener(onProductAddOrSubListener mOnProductAddOrSubListener) {
		this.mOnProductAddOrSubListener = mOnProductAddOrSubListener;
	}

	@Override
	public Object getItem(int section, int position) {
		return childList.get(section).get(position);
	}

	@Override
	public long getItemId(int section, int position) {
		return position;
	}

	@Override
	public int getSectionCount() {
		return typeList.size();
	}

	@Override
	public int getCountForSection(int section) {
		// Sections are counted from typeList but items from childList, so childList needs an entry
		// at every index typeList has.
		return childList.get(section).size();
	}

	@Override
	public View getItemView(int section, int position, View convertView,
							ViewGroup parent) {
		ItemHolder holder;
		if (convertView == null) {
			holder = new ItemHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.shop_order_dishes_son_item, null);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
			holder.tv_order_num = (TextView) convertView.findViewById(R.id.tv_order_num);
			holder.img_icon = (ImageView) convertView.findViewById(R.id.img_icon);
			holder.img_order_add = (ImageView) convertView
					.findViewById(R.id.img_order_add);
			holder.img_order_sub = (ImageView) convertView
					.findViewById(R.id.img_order_sub);
			// Runs only when the row is first inflated, not on each rebind.
			new SwitchAnimationUtil().startAnimation(convertView,SwitchAnimationUtil.AnimationType.SCALE);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}

		final HashMap<String, String> item = childList.get(section).get(
				position);
		holder.tv_title.setText(item.get("productName"));
		ImageLoader.getInstance().displayImage(item.get("productImage"), holder.img_icon,
				MyApplication.getInstance().getOptions());
		holder.tv_price.setText("￥" + item.get("productPrice"));
		// Reset to the not-chosen state first, because a recycled row may still show the previous
		// product's count and minus button.
		holder.img_order_sub.setVisibility(View.INVISIBLE);
		holder.tv_order_num.setVisibility(View.INVISIBLE);
		holder.tv_order_num.setText("1");


		// Checks every chosen product, so if two share an id the later one's count wins; a row
		// whose productId matches an entry with count "3" shows the minus button and 3.
		for(int i=0;i<products.size();i++){
			if(products.get(i).getProductId().equals(item.get("productId"))){
				holder.img_order_sub.setVisibility(View.VISIBLE);
				holder.tv_order_num.setVisibility(View.VISIBLE);
				holder.tv_order_num.setText(products.get(i).getCount());
			}
		}

		// 点击事件
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext,
						ProductDetailActivity.class);
				intent.putExtra("productId", item.get("productId"));
				intent.putExtra("shopName", item.get("shopName"));
				intent.putExtra("shopId", item.get("shopId"));
				intent.putExtra("flag", 1);
				intent.putExtra("businessStatus",businessStatus);
				mContext.startActivity(intent);
			}
		});

		holder.img_order_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The count is "1" because each tap stands for a single unit; userId falls back to
				// "0" when none is stored, and this handler differs from the minus one only in
				// passing true.
				Product product=new Product();
				product.setShopId(item.get("shopId"));
				product.setShopName(item.get("shopName"));
				product.setProductId(item.get("productId"));
				product.setProductName(item.get("productName"));
				product.setImg(item.get("productImage"));
				product.setDisPrice(item.get("specialPrice"));
				product.setUserId(sp.getString("userId","0"));
				product.setPrice(item.get("productPrice"));
				product.setCount("1");
				mOnProductAddOrSubListener.onProductAddOrSub(true, product,v);
			}
		});

		holder.img_order_sub.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Product product=new Product();
				product.setShopId(item.get("shopId"));
				product.setShopName(item.get("shopName"));
				product.setProductId(item.get("productId"));
				product.setProductName(item.get("productName"));
				product.setImg(item.get("productImage"));
				product.setDisPrice(item.get("specialPrice"));
				product.setUserId(sp.getString("userId","0"));
				product.setPrice(item.get("productPrice"));
				product.setCount("1");
				// false tells the listener this tap removes one unit of the row's product.
				mOnProductAddOrSubListener.onProductAddOrSub(false, product,v);
			}
		});

		return convertView;
	}



	@Override
	public View getSectionHeaderView(int section, View convertView,
									 ViewGroup parent) {
		LinearLayout layout = null;
		// Only a missing convertView inflates a new header; either way the category name is
		// written afresh for this section.
		if (convertView == null) {
			LayoutInflater inflator = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (LinearLayout) inflator.inflate(
					R.layout.shop_order_dishes_father_item, null);
		} else {
			layout = (LinearLayout) convertView;
		}
		layout.setClickable(false);
		((TextView) layout.findViewById(R.id.tv_category_name))
				.setText("" + typeList.get(section).get("categoryName"));
		return layout;
	}

	class ItemHolder {
		TextView tv_title,tv_price,tv_order_num;
		ImageView img_icon, img_order_add, img_order_sub;

	}
	/**
	 * Receives each plus (isAdd true) or minus (isAdd false) tap with a one-unit Product built
	 * from the row, plus the tapped button.
	 */
	public interface onProductAddOrSubListener{
		void onProductAddOrSub(boolean isAdd,Product product,View view);
	}
}
