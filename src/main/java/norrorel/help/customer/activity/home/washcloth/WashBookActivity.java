/*
 * Lets the user pick quantities of dry-cleaning items from one cleaner. initView reads the title
 * and drycleanId, then loads that cleaner's products into items, adding a "checkCount" of "0" to
 * each map; the grid adapter shows the same list. The adapter's +/- callbacks change that count
 * and a running sum. Next packs every item with a positive count into a WashProduct extra
 * "p1".."pk", together with "k", "sum" and drycleanId, for WashPlaceOrderActivity.
 */
package norrorel.help.customer.activity.home.washcloth;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity2;
import norrorel.help.customer.adapter.WashPriceGridAdapter;
import norrorel.help.customer.application.ApplicationManager;
import norrorel.help.customer.dialog.SimpleHUD;
import norrorel.help.customer.entity.WashProduct;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.NumberUtils;
import norrorel.help.customer.utils.Tools;

/******
 * 干洗: choose the items of one dry-cleaner, then WashPlaceOrderActivity
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_wash_book)
public class WashBookActivity extends BaseActivity2 implements WashPriceGridAdapter.onClickData {
	@InjectView
	GridView gv_product;
	@InjectView
	TextView tv_sum_price;
	@InjectView(binders = {@InjectBinder(listeners = OnClick.class, method = "onClick")})
	Button btn_next;
	private WashPriceGridAdapter adapter;
	/**
	 * Holds the same map objects the adapter displays, so a count stored here is the one both
	 * sides see.
	 */
	private List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
	private String title = "";
	private String drycleanId = "";
	/**
	 * Running total changed only by onCheckedData; it is never recomputed from items.
	 */
	private double sum = 0;

	@Override
	public void initView() {
		// Closed with the whole flow by WashPlaceOrderActivity (finishAllActivity).
		ApplicationManager.addActivity(this);
		title = getIntent().getStringExtra("title");
		drycleanId = getIntent().getStringExtra("drycleanId");
		// Titles longer than 10 characters keep their first 11 plus "...", so a 12-character title
		// becomes 11 characters and "...".
		if (title.length() > 10) {
			title = title.substring(0, 11) + "...";
		}
		setTitle(title);
		adapter = new WashPriceGridAdapter(mContext, this);
		gv_product.setAdapter(adapter);
		// Shows a zero total before the products arrive.
		showSum();
		getProducts();
	}

	private void getProducts() {
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
			@Override
			public void onGetDataSucceed(ResponseEntity status) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				String jsonStr = status.getContentAsString();
				Log.i("jsonStr", jsonStr);
				HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
				if (Tools.formatString(data.get("code")).equals("A0000")) {
					// Replaces the list with the server's maps and hands the same list to the
					// adapter.
					items = (List<HashMap<String, String>>) data.get("data");
					for (HashMap<String, String> item : items) {
						// Every item starts unselected; onCheckedData and onClick parse this key
						// as an int.
						item.put("checkCount", "0");
					}
					adapter.setProductItems(items);
					adapter.notifyDataSetChanged();
				} else {
					SimpleHUD.showInfoMessage(mContext, Tools.formatString(data.get("msg")));
				}
			}

			@Override
			public void onGetDataFailed(ResponseEntity status) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				SimpleHUD.showInfoMessage(mContext, getResources().getString(R.string.net_work_fail));
			}
		});
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		params.put("authToken", sp.getString("authToken", ""));
		params.put("drycleanId", drycleanId);
		params.put("_sign", Tools.getSign(params));
		controller.getData("https://203.0.113.10/dryclean/products.json", params);
	}

	// +/- of a grid item: the adapter has changed its count text already
	@Override
	public void onCheckedData(boolean add, int position) {
		HashMap<String, String> item = items.get(position);
		int count = Tools.formatInt(item.get("checkCount"));
		// A minus at zero is ignored, so neither the count nor the sum goes below zero.
		if (!add && count == 0) {
			return;
		}
		count += add ? 1 : -1;
		item.put("checkCount", count + "");
		double price = Double.valueOf(item.get("dProductPrice"));
		// For example, with dProductPrice "15", two pluses and one minus leave checkCount "1" and
		// sum 15.0.
		sum = NumberUtils.add(sum, add ? price : -price);
		showSum();
	}

	private void showSum() {
		// The sum is printed with plain double formatting, so 15 shows as "15.0".
		tv_sum_price.setText("合计：￥" + sum);
	}

	public void onClick(View v) {
		if (Tools.Utils.isFastDoubleClick()) {
			return;
		}
		Intent intent = new Intent(mContext, WashPlaceOrderActivity.class);
		// k numbers the packed products, so the receiver reads extras "p1" up to "p" + k.
		int k = 0;
		for (HashMap<String, String> item : items) {
			int count = Tools.formatInt(item.get("checkCount"));
			if (count > 0) {
				WashProduct p = new WashProduct();
				p.setCount(count + "");
				p.setPrice(item.get("dProductPrice"));
				// The line total is count × price; for example, 3 × 12.5 gives "37.5".
				p.setSumPrice(NumberUtils.mul(count, Double.valueOf(item.get("dProductPrice"))) + "");
				p.setdProductName(item.get("dProductName"));
				p.setdProductImage(item.get("dProductImage"));
				p.setDrycleanId(drycleanId);
				p.setdProductId(item.get("dProductId"));
				p.setdClassId(item.get("dClassId"));
				p.setDrycleanName(item.get("drycleanName"));
				intent.putExtra("p" + (++k), p);
			}
		}
		// If nothing is selected, a prompt is shown instead of opening the order screen.
		if (k == 0) {
			SimpleHUD.showInfoMessage(mContext, "请选择衣物");
			return;
		}
		intent.putExtra("k", k);
		// The running sum from the +/- callbacks is passed on as a double.
		intent.putExtra("sum", sum);
		intent.putExtra("drycleanId", drycleanId);
		startActivity(intent);
	}
}
