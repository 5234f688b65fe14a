/*
 * Shows the list of on-sale products for the user's community and opens a product's detail screen
 * when a row is tapped. initView starts one signed request. On success, the response's "data" list
 * replaces the lists field, and a new OnSaleListAdapter is attached. The adapter is an inner
 * class, so it reads that field and the activity's context directly. It builds each row from the
 * string map at its position. A busy dialog is shown through the base handler before the request
 * and closed in both the success and the failure callbacks.
 */
package norrorel.help.customer.activity.home;

import android.content.Intent;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity;
import norrorel.help.customer.activity.home.daimai.ProductDetailActivity;
import norrorel.help.customer.application.MyApplication;
import norrorel.help.customer.db.ShopCarDB;
import norrorel.help.customer.dialog.SimpleHUD;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.SwitchAnimationUtil;
import norrorel.help.customer.utils.Tools;

/**
 * The layout comes from the annotation; each binder below routes that view's clicks to the method
 * named onClick.
 */
@InjectLayer(R.layout.activity_on_sale)
public class OnSaleActivity extends BaseActivity {
    @InjectView(binders = { @InjectBinder(listeners = { OnClick.class }, method = "onClick") })
    ImageView iv_back;
    @InjectView
    ListView lv;
    @InjectView(binders = { @InjectBinder(listeners = { OnClick.class }, method = "onClick") })
    ImageView iv_nodata;
    /**
     * Holds the rows the adapter reads; each row is a string map keyed by the response fields,
     * such as productName and specialPrice. It is replaced as a whole on a successful fetch.
     */
    private List<HashMap<String, String>> lists = new ArrayList<HashMap<String, String>>();

    private OnSaleListAdapter adapter;
    private ShopCarDB shopCarDB;

    @Override
    public void initView() {
        // The cart database helper is created here before the request starts.
        shopCarDB = new ShopCarDB(mContext);
        getSaleList();
    }

    private void getSaleList() {
        // The dialog opened here is closed by whichever callback runs, so both branches must send
        // CLOSE_DIALOG.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                Log.i("jsonStr", jsonStr);
                HashMap<String, Object> map = JsonUtil.parseJsonFinal(jsonStr);
                // Only the response code "A0000" is handled as success. Any other code shows the
                // server's msg text instead.
                if (Tools.formatString(map.get("code")).equals("A0000")) {
                    lists = (List<HashMap<String, String>>) map.get("data");
                    // The no-data image is only ever hidden here, and only when rows came back.
                    // With an empty list it keeps its layout visibility.
                    if (lists.size() != 0) {
                        iv_nodata.setVisibility(View.INVISIBLE);
                    }
                    // A fresh adapter is built and attached on each success because the adapter
                    // reads lists directly, and lists now points at a new object.
                    adapter = new OnSaleListAdapter();
                    lv.setAdapter(adapter);
                } else {
                    SimpleHUD.showInfoMessage(mContext, Tools.formatString(map.get("msg")));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                SimpleHUD.showInfoMessage(mContext, getResources().getString(R.string.net_work_fail));
            }
        });
        // A LinkedHashMap keeps the parameters in insertion order.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("_apiKey", "UANDROID");
        params.put("_udid", Tools.getDeviceID(mContext));
        params.put("_vApp", Tools.getVerName(mContext));
        params.put("authToken", sp.getString("authToken", ""));
        params.put("communityId", sp.getString("communityId", ""));
        // The signature is computed from the map as filled so far, so it must stay the last entry
        // put before the request.
        params.put("_sign", Tools.getSign(params));
        controller.getData("https://203.0.113.10/shop/communityTh.json", params);
    }

    /**
     * Only the back image has a case here. Taps on the no-data image reach this method but fall
     * through to default.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_back:
            finish();
            break;
        default:
            break;
        }
    }

    public class OnSaleListAdapter extends BaseAdapter {

        public OnSaleListAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return lists.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the row. getView reads the row from lists.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                // New rows are inflated without a parent, and their views are cached in a
                // ViewHolder stored as the tag. Recycled rows skip the lookups.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.lv_on_sale_list, null);
                holder = new ViewHolder();
                holder.img_product_icon = (ImageView) convertView.findViewById(R.id.img_product_icon);
                holder.tv_order_product_title = (TextView) convertView.findViewById(R.id.tv_order_product_title);
                holder.tv_save = (TextView) convertView.findViewById(R.id.tv_save);
                holder.tv_product_single_price = (TextView) convertView.findViewById(R.id.tv_product_single_price);
                holder.iv_to_buy = (ImageView) convertView.findViewById(R.id.iv_to_buy);
                holder.tv_old_price = (TextView) convertView.findViewById(R.id.tv_old_price);
                SwitchAnimationUtil util = new SwitchAnimationUtil();
                // The scale animation runs only when a row is first inflated, not when a recycled
                // row is rebound.
                util.startAnimation(convertView, SwitchAnimationUtil.AnimationType.SCALE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final HashMap<String, String> item = lists.get(position);

            ImageLoader.getInstance().displayImage(item.get("productImage"), holder.img_product_icon, MyApplication.getInstance().getOptions());
            holder.tv_order_product_title.setText(item.get("productName"));

            // Builds the stock line as a fixed prefix followed by inventory and inventoryUnit,
            // separated by spaces. Both values are taken as the strings in the row map.
            holder.tv_save.setText("仅剩 " + item.get("inventory") + " " + item.get("inventoryUnit"));
            holder.tv_old_price.setText("￥" + item.get("productPrice"));
            holder.tv_product_single_price.setText("￥" + item.get("specialPrice"));

            // setFlags replaces the paint's flags with strike-through plus anti-aliasing, so the
            // original price shows crossed out. It is reapplied on every bind.
            holder.tv_old_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

            // The listener is replaced on every bind, so a recycled row opens the item now at its
            // position. item is captured as final for this reason.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String shopId = item.get("shopId");
                    String shopName = item.get("shopName");
                    String productId = item.get("productId");
                    Intent intent = new Intent(mContext, ProductDetailActivity.class);
                    // Along with the fixed "th" extra, the shop id, shop name, product id and
                    // business status from the row are passed to the detail screen.
                    intent.putExtra("th", "10086");
                    intent.putExtra("shopId", shopId);
                    intent.putExtra("productId", productId);
                    intent.putExtra("shopName", shopName);
                    intent.putExtra("businessStatus", item.get("businessStatus"));
                    startActivity(intent);
                }
            });

            return convertView;
        }

        class ViewHolder {
            public ImageView img_product_icon;
            public TextView tv_order_product_title;
            public TextView tv_save;
            public TextView tv_product_single_price;
            public TextView tv_old_price;
            public ImageView iv_to_buy;
        }
    }
}
