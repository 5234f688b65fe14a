/*
 * Builds and submits an errand-purchase order. initView takes the products from the intent (one
 * product), from the local cart of one shop, or from the whole cart of the stored userId. It lists
 * them with line totals and a running sum, then fetches the user's addresses to preselect one.
 * Address, red packet and remark are chosen in child activities, whose results set addressId,
 * packeId, coupon and remark and refresh the total. Submitting posts the products and these
 * fields. A positive realPrice opens ChoosePayActivity; otherwise, or once payment returns, the
 * order detail opens and this screen finishes.
 */
package norrorel.help.customer.activity.home.daimai;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import norrorel.help.customer.activity.order.BuyOrderDetailActivity;
import norrorel.help.customer.activity.order.ChoosePayActivity;
import norrorel.help.customer.activity.personal.ChooseAddressActivity;
import norrorel.help.customer.activity.personal.RedBagActivity;
import norrorel.help.customer.db.ShopCarDB;
import norrorel.help.customer.dialog.SimpleHUD;
import norrorel.help.customer.entity.Product;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.NumberUtils;
import norrorel.help.customer.utils.Tools;

/******
 * 代买 提交订单: index 1 → the single "Product"; shopId → that shop's cart; else the user's whole cart
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_place_order)
public class PlaceOrderActivity extends BaseActivity2 {
	@InjectView
	TextView tv_name, tv_sex, tv_phone, tv_address, tv_tip, tv_redbag, tv_remark, tv_total_price;
	@InjectView(binders = { @InjectBinder(listeners = OnClick.class, method = "onClick") })
	TextView tv_no_address;
	@InjectView(binders = { @InjectBinder(listeners = OnClick.class, method = "onClick") })
	LinearLayout ll_address;
	@InjectView
	LinearLayout ll_list;
	@InjectView(binders = { @InjectBinder(listeners = OnClick.class, method = "onClick") })
	RelativeLayout rl_redbag, rl_remark;
	@InjectView(binders = { @InjectBinder(listeners = OnClick.class, method = "onClick") })
	Button btn_submit;

	private final int REQUEST_CODE_REMARK = 101, REQUEST_CODE_ADDRESS = 102, REQUEST_CODE_REDBAG = 103, REQUEST_CODE_PAY = 104;
	// 跑腿费
	private static final double TIP = 3;
	private List<Product> products = new ArrayList<Product>();
	private ShopCarDB shopCarDB;
	/**
	 * True when the product came from the intent rather than the cart; such orders leave the cart
	 * untouched after submitting.
	 */
	private boolean single;
	/**
	 * sum_price is the goods total without the tip; coupon is the red-packet amount, subtracted
	 * only in showTotal.
	 */
	private double sum_price = 0, coupon = 0;
	/**
	 * An empty addressId means no address is chosen, and submitting is refused until one is set.
	 */
	private String addressId = "", remark = "", packeId = "", orderNo = "";

	@Override
	public void initView() {
		setTitle("提交订单");
		shopCarDB = new ShopCarDB(mContext);
		// Only index 1 means a single product; a missing extra defaults to 0 and reads the cart.
		single = getIntent().getIntExtra("index", 0) == 1;
		String shopId = getIntent().getStringExtra("shopId");
		if (single) {
			products.add((Product) getIntent().getSerializableExtra("Product"));
		} else if (!Tools.isNull(shopId)) {
			// A non-empty shopId takes precedence over the user-wide cart.
			products = shopCarDB.getAllProduct(shopId);
		} else {
			products = shopCarDB.getAllProductByUid(sp.getString("userId", "0"));
		}
		initProductList();
		getMyAddress();
	}

	// 特价商品按特价计
	private double price(Product p) {
		// An empty or non-positive disPrice falls back to the regular price. For example, price
		// "12.00" with disPrice "9.90" gives 9.90, while disPrice "0" gives 12.00.
		double dis = Tools.isNull(p.getDisPrice()) ? 0 : Double.parseDouble(p.getDisPrice());
		return dis > 0 ? dis : Double.parseDouble(p.getPrice());
	}

	private String money(double d) {
		// Two decimal places after the currency sign: 3 becomes "￥3.00".
		return "￥" + String.format("%.2f", d);
	}

	private void initProductList() {
		for (Product p : products) {
			View v = LayoutInflater.from(mContext).inflate(R.layout.layout_wash_order_detail, null);
			// For example, 9.90 with count "3" gives a line total of 29.70, shown here and added
			// to sum_price.
			double lineTotal = NumberUtils.mul(price(p), Double.parseDouble(p.getCount()));
			((TextView) v.findViewById(R.id.tv_title)).setText(p.getProductName());
			((TextView) v.findViewById(R.id.tv_single_price)).setText(money(price(p)));
			((TextView) v.findViewById(R.id.tv_count)).setText("x" + p.getCount());
			((TextView) v.findViewById(R.id.tv_sum_price)).setText(money(lineTotal));
			ll_list.addView(v);
			sum_price = NumberUtils.add(sum_price, lineTotal);
		}
		tv_tip.setText(money(TIP));
		showTotal();
	}

	private void showTotal() {
		// Goods plus tip minus coupon, floored at zero. For example, 29.70 + 3 − 5 shows
		// "合计：￥27.70", and a coupon of 40 shows ￥0.00.
		tv_total_price.setText("合计：" + money(Math.max(0, NumberUtils.add(sum_price, TIP) - coupon)));
	}

	private void showAddress(String id, String address, String linkman, String sex, String phone) {
		// Kept for the submit check and the place request, and sent back to ChooseAddressActivity
		// as the current choice.
		addressId = id;
		ll_address.setVisibility(View.VISIBLE);
		tv_no_address.setVisibility(View.GONE);
		tv_address.setText(address);
		tv_name.setText(linkman);
		tv_sex.setText(sex);
		tv_phone.setText(phone);
	}

	/**
	 * Common fields for both requests of this screen. Insertion order is kept, and the caller puts
	 * "_sign" after adding its own fields.
	 */
	private LinkedHashMap<String, String> params() {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		params.put("authToken", sp.getString("authToken", ""));
		params.put("communityId", sp.getString("communityId", ""));
		return params;
	}

	/** The first address, when it lies in the current community, is the default. */
	private void getMyAddress() {
		// Each callback below sends CLOSE_DIALOG, so the dialog closes on success and on network
		// failure alike.
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {

			@Override
			public void onGetDataSucceed(ResponseEntity status) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				String jsonStr = status.getContentAsString();
				Log.i("jsonStr", jsonStr);
				HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
				if (Tools.formatString(data.get("code")).equals("A0000")) {
					List<HashMap<String, String>> lists = (List<HashMap<String, String>>) data.get("data");
					// Only the first address is considered. If its "current" is not "1", nothing
					// is preselected and the user must pick one.
					if (lists.size() > 0 && lists.get(0).get("current").equals("1")) {
						HashMap<String, String> map = lists.get(0);
						// The three address parts are joined with spaces; msMr "1" shows 先生 and
						// any other value shows 女士.
						showAddress(map.get("addressId"), map.get("communityAddress") + " " + map.get("communityName") + " " + map.get("house"),
								map.get("linkman"), map.get("msMr").equals("1") ? "先生" : "女士", map.get("phone"));
					}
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
		LinkedHashMap<String, String> params = params();
		// The signature is computed over the fields already in the map, so it must be put after
		// all of them.
		params.put("_sign", Tools.getSign(params));
		controller.getData("https://203.0.113.10/user/myAddress.json", params);
	}

	public void onClick(View v) {
		// Taps that come too quickly after the previous one are ignored.
		if (!Tools.Utils.isFastDoubleClick()) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.tv_no_address:
			case R.id.ll_address:
				intent.setClass(mContext, ChooseAddressActivity.class);
				// Passes the current choice so the address list can show it; the result comes back
				// under REQUEST_CODE_ADDRESS.
				intent.putExtra("addressId", addressId);
				startActivityForResult(intent, REQUEST_CODE_ADDRESS);
				break;
			case R.id.rl_redbag:
				// 选择红包, btype 1 = 代买
				intent.setClass(mContext, RedBagActivity.class);
				intent.putExtra("flag", 1);
				intent.putExtra("btype", "1");
				startActivityForResult(intent, REQUEST_CODE_REDBAG);
				break;
			case R.id.rl_remark:
				intent.setClass(mContext, RemarkActivity.class);
				intent.putExtra("remark", remark);
				startActivityForResult(intent, REQUEST_CODE_REMARK);
				break;
			case R.id.btn_submit:
				// Without an address only a prompt is shown and no request is sent.
				if (Tools.isNull(addressId)) {
					SimpleHUD.showInfoMessage(mContext, "请选择地址");
				} else {
					place();
				}
				break;
			}
		}
	}

	private void place() {
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {

			@Override
			public void onGetDataSucceed(ResponseEntity status) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				String jsonStr = status.getContentAsString();
				Log.i("jsonStr", jsonStr);
				HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
				if (Tools.formatString(data.get("code")).equals("A0000")) {
					HashMap<String, Object> map = (HashMap<String, Object>) data.get("data");
					// 下单的商品移出购物车
					if (!single) {
						for (Product p : products) {
							shopCarDB.deleteProductByPID(p.getProductId());
						}
						if (ShopMenuActivity.getFinishRefreshListener() != null) {
							ShopMenuActivity.getFinishRefreshListener().onFinishRefresh();
						}
					}
					orderNo = Tools.formatString(map.get("orderNo"));
					String realPrice = Tools.formatString(map.get("realPrice"));
					// The server's realPrice decides the path: above zero goes to payment, while
					// zero or less opens the order detail directly.
					if (Double.parseDouble(realPrice) > 0) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("map", map);
						bundle.putString("orderNo", orderNo);
						bundle.putString("orderPrice", realPrice);
						startActivityForResult(new Intent(mContext, ChoosePayActivity.class).putExtras(bundle), REQUEST_CODE_PAY);
					} else {
						showOrder();
					}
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
		// Each product is sent as {productId, count}, serialized to one JSON string by
		// JsonUtil.fromList.
		List<HashMap<String, String>> proList = new ArrayList<HashMap<String, String>>();
		for (Product p : products) {
			HashMap<String, String> m = new HashMap<String, String>();
			m.put("productId", p.getProductId());
			m.put("count", p.getCount());
			proList.add(m);
		}
		LinkedHashMap<String, String> params = params();
		params.put("addressId", addressId);
		params.put("products", JsonUtil.fromList(proList));
		params.put("sendTime", "0");
		params.put("remarks", remark);
		params.put("packeId", packeId);
		// TIP is a double, so the fee is sent as "3.0".
		params.put("tipPrice", TIP + "");
		params.put("_sign", Tools.getSign(params));
		controller.getData("https://203.0.113.10/shoporder/place.json", params);
	}

	/** 订单详情 (paid, unpaid or nothing left to pay) */
	private void showOrder() {
		startActivity(new Intent(mContext, BuyOrderDetailActivity.class).putExtra("orderNo", orderNo));
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return from payment, paid or not, opens the detail, because the order already exists
		// at this point.
		if (requestCode == REQUEST_CODE_PAY) {
			showOrder();
		} else if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_REMARK:
				remark = data.getStringExtra("remark");
				tv_remark.setText(remark);
				break;
			case REQUEST_CODE_ADDRESS:
				showAddress(data.getStringExtra("addressId"), data.getStringExtra("address"), data.getStringExtra("linkman"),
						data.getStringExtra("sex"), data.getStringExtra("phone"));
				break;
			case REQUEST_CODE_REDBAG:
				packeId = data.getStringExtra("packeId");
				String price = data.getStringExtra("coupon");
				// An empty coupon clears the discount and its label. For example, "5" shows
				// "-￥5.00" and lowers the total by 5.
				coupon = Tools.isNull(price) ? 0 : Double.parseDouble(price);
				tv_redbag.setText(Tools.isNull(price) ? "" : "-" + money(coupon));
				showTotal();
				break;
			}
		}
	}
}
