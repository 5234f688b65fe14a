/*
 * Binds a list of shop maps to rows that each show a shop logo, its name and a nested grid of that
 * shop's products, and sends taps to ShopMenuActivity. getView reuses row views through Holder. On
 * every bind it builds a fresh MyGridAdapter over the row's "products" list and re-attaches both
 * click listeners, so a recycled row always points at its current shop. The "+" area opens the
 * whole shop menu, while a grid tap also passes the chosen product's categoryId and productId.
 */
package norrorel.help.customer.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.home.daimai.ShopMenuActivity;
import norrorel.help.customer.application.MyApplication;
import norrorel.help.customer.customview.roundimageview.RoundedImageView;
import norrorel.help.customer.utils.Tools;

//猜你喜欢列表适配器
public class HomeLikeListAdapter extends BaseAdapter {

    Context mContext;
    /**
     * Starts empty so getCount returns 0 until setLists supplies data.
     */
    List<HashMap<String, Object>> lists = new ArrayList<>();

    public HomeLikeListAdapter(Context context) {
        mContext = context;
    }

    /**
     * Replaces the list reference without notifying the view; the caller has to trigger a refresh
     * after calling it.
     */
    public void setLists(List<HashMap<String, Object>> lists) {
        this.lists = lists;
    }

    @Override
    public int getCount() {
        return lists.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the shop map, so callers needing the data read
        // lists directly.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Inflates the row only when nothing is recycled; the Holder stored as the tag spares the
        // findViewById lookups when the row is reused.
        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_lv_shop_and_product, null);
            holder.riv_logo = (RoundedImageView) convertView.findViewById(R.id.riv_logo);
            holder.tv_shop_name = (TextView) convertView.findViewById(R.id.tv_shop_name);
            holder.rl_more = (RelativeLayout) convertView.findViewById(R.id.rl_more);
            holder.gv = (GridView) convertView.findViewById(R.id.gv);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

         // Final so the click listeners below capture this row's shop.
         final HashMap<String, Object> like_item = lists.get(position);//将包含的value取出
        // Concatenation turns the Object value into a string; a missing key yields the text
        // "null".
        ImageLoader.getInstance().displayImage(like_item.get("shopLogo") + "", holder.riv_logo, MyApplication.getInstance().getOptions());
        holder.tv_shop_name.setText(like_item.get("shopName") + "");
         // Unchecked cast: the "products" entry must hold a list of string maps for the grid to
         // bind.
         final List<HashMap<String, String>> products = (List<HashMap<String, String>>) like_item.get("products");
        // A new grid adapter on each bind is needed because a recycled row may now show a
        // different shop's products.
        MyGridAdapter adapter = new MyGridAdapter(products);
        holder.gv.setAdapter(adapter);
        //跳转事件,+号查看全部商品
        holder.rl_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.startActivity(new Intent(mContext, ShopMenuActivity.class).putExtra("shopId", Tools.formatString(like_item.get("shopId"))).putExtra("shopName", Tools.formatString(like_item.get("shopName"))));
            }
        });
        //item点击事件
        holder.gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Here position is the grid cell index, which shadows the row position and stays
                // below MyGridAdapter's cap of 3, so it indexes products directly.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The categoryId string goes through Tools.formatInt because the bundle stores it
                // as an int.
                bundle.putInt("categoryId", Tools.formatInt(products.get(position).get("categoryId")));
                bundle.putString("shopName", Tools.formatString(like_item.get("shopName")));
                bundle.putString("productId", products.get(position).get("productId"));
                bundle.putString("shopId", Tools.formatString(like_item.get("shopId")));
                intent.putExtras(bundle);
                intent.setClass(mContext,ShopMenuActivity.class);
                mContext.startActivity(intent);
            }
        });
        return convertView;
    }

    /**
     * Caches the four child views of one row so recycled rows skip the lookups.
     */
    class Holder {

        RoundedImageView riv_logo;
        TextView tv_shop_name;
        RelativeLayout rl_more;
        GridView gv;

    }
    // 内部GridView适配器，最多显示3个商品
    class MyGridAdapter extends BaseAdapter {
        /**
         * Shows at most the first three products of one shop; the constructor's list replaces this
         * empty default.
         */
        List<HashMap<String, String>> products = new ArrayList<HashMap<String, String>>();

        public MyGridAdapter(List<HashMap<String, String>> products) {
            this.products = products;
        }

        @Override
        public int getCount() {
            // Caps the count at 3: five products show 3 cells, two products show 2.
            return products.size() <= 3 ? products.size() : 3;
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
            // Inflates a new cell on every call and ignores convertView, so no cell view is
            // reused.
            View view = LayoutInflater.from(mContext).inflate(R.layout.gv_home_like, null);
            ImageView iv_product = (ImageView) view.findViewById(R.id.iv_product);
            TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
            TextView tv_dec = (TextView) view.findViewById(R.id.tv_dec);
            TextView tv_price = (TextView) view.findViewById(R.id.tv_price);

            HashMap<String, String> item = products.get(position);//将包含的value取出
            // Loads the product image with options built from the load4b3 resource, unlike the
            // shop logo, which uses the default options.
            ImageLoader.getInstance().displayImage(item.get("productImage"), iv_product, MyApplication.getInstance().getOptions(R.mipmap.load4b3));
            tv_title.setText(item.get("productName"));
            tv_dec.setText(item.get("inventoryUnit"));
            // Prefixes the price with the yuan sign and shows the stored value as it is.
            tv_price.setText("￥" + item.get("productPrice"));

            return view;
        }
    }
}
