/*
 * Fetches one dry-cleaning order by the order number it is started with, binds it to the screen,
 * and offers only the actions its status allows: open the status page, cancel, delete, pay, rate,
 * view the rating or call the courier. Each onResume calls loadOrder, whose success handler
 * replaces map and calls showOrder. showOrder copies orderStatus, payment and brotherPhone out of
 * map, and onClick reads those fields to pick the next screen or request. Cancel and delete go
 * through confirm and then changeOrder, which also tells WashOrderActivity to reload its list.
 * Child screens report back through onActivityResult.
 */
package norrorel.help.customer.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity2;
import norrorel.help.customer.application.MyApplication;
import norrorel.help.customer.dialog.AlertDialog;
import norrorel.help.customer.dialog.CustomDialog;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.NumberUtils;
import norrorel.help.customer.utils.T;
import norrorel.help.customer.utils.Tools;

/******
 * 干洗订单详情
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_wash_order_detail)
public class WashOrderDetailActivity extends BaseActivity2 implements WasOrderStatusActivity.onRefreshData, WasOrderStatusActivity.onCancelOrder {
	@InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
	RelativeLayout rl_status_dec;
	@InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
	TextView tv_more_status;
	@InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
	TextView tv_cancel_order, tv_order_apply, tv_order_phone;
	@InjectView
	ImageView iv_status;
	@InjectView
	TextView tv_status, tv_status_dec, tv_code, tv_shop_name, tv_order_price, tv_remarks, tv_order_number, tv_address, tv_send_time, tv_send_member;
	@InjectView
	RelativeLayout rl_code;
	@InjectView
	LinearLayout ll_list, ll_btn;
	/**
	 * Read from the intent in initView and sent as the orderNo parameter of every request and in
	 * every bundle onClick builds.
	 */
	private String orderNo = "";
	/**
	 * Starts as the intent extra and is overwritten by the server's value on each showOrder; it is
	 * passed on to the status page.
	 */
	private String payment = "";
	/**
	 * Courier phone from the last loaded order's brother object; while it is empty the call button
	 * only shows a toast.
	 */
	private String brotherPhone = "";
	/**
	 * Server status code from the last successful load, 0 until then; showOrder sets the buttons
	 * from it and onClick picks each button's action from it.
	 */
	private int orderStatus = 0;
	/**
	 * Whole data object of the last successful detail response, replaced rather than merged on
	 * each load, and handed to the status and payment screens as a Serializable HashMap.
	 */
	private HashMap<String, Object> map = new HashMap<String, Object>();
	/**
	 * Indexed by currentStatus.type minus one, so types 1 to 4 pick these four icons in order.
	 */
	private static final int[] STATUS_ICONS = {R.mipmap.zhuangtai_dindan_1x, R.mipmap.zhuangtai_ren_1x, R.mipmap.zhuangtai_zhifu_1x, R.mipmap.zhuangtai_wancheng_1x};

	// Set in initView so WasOrderStatusActivity can make this detail reload after it pays, evaluates or cancels.
	public static WasOrderStatusActivity.onRefreshData onRefreshData;
	public static WasOrderStatusActivity.onCancelOrder onCancelOrder;

	@Override
	public void initView() {
		setTitle("订单详情");
		orderNo = getIntent().getStringExtra("orderNo");
		payment = getIntent().getStringExtra("payment");
		// Each new detail screen overwrites both statics, so the status page reaches the one
		// created last.
		onRefreshData = this;
		onCancelOrder = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on the first show as well as on each return, so initView does no fetch of its own.
		loadOrder();
	}

	public void onClick(View v) {
		// Drops a second tap that comes too soon, so one tap can't open two screens or two
		// dialogs.
		if (Tools.Utils.isFastDoubleClick()) {
			return;
		}
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// Every target screen gets the order number; the other extras depend on the button.
		bundle.putString("orderNo", orderNo);
		switch (v.getId()) {
			case R.id.rl_status_dec:
			case R.id.tv_more_status:
				intent.setClass(mContext, WasOrderStatusActivity.class);
				bundle.putString("payment", payment);
				bundle.putString("brotherPhone", brotherPhone);
				bundle.putInt("orderStatus", orderStatus);
				bundle.putString("realPrice", Tools.formatString(map.get("realPrice")));
				// The status page gets the whole loaded order along with the single fields above;
				// request code 2 marks its result in onActivityResult.
				bundle.putSerializable("map", map);
				intent.putExtras(bundle);
				startActivityForResult(intent, 2);
				break;
			case R.id.tv_cancel_order:
				// This button rates at 80 and otherwise asks for confirmation: 90 or above means
				// delete and anything lower means cancel, e.g. 90 gives confirm(true) and a delete
				// request.
				if (orderStatus == 80) {//去评价
					intent.setClass(mContext, WasEvaluateActivity.class);
					bundle.putInt("flag", 1);
					intent.putExtras(bundle);
					startActivityForResult(intent, 1);
				} else {
					confirm(orderStatus >= 90);
				}
				break;
			case R.id.tv_order_apply:
				// At 40 this opens payment with the order map and realPrice as orderPrice; at any
				// other status it opens the rating screen with flag 2, and showOrder only shows
				// this button at 40 and 90.
				if (orderStatus == 40) {//立即支付
					intent.setClass(mContext, ChoosePayActivity.class);
					bundle.putSerializable("map", map);
					bundle.putString("orderPrice", Tools.formatString(map.get("realPrice")));
				} else {//查看评价
					intent.setClass(mContext, WasEvaluateActivity.class);
					bundle.putInt("flag", 2);
				}
				intent.putExtras(bundle);
				// Pay and rating both use request code 1, so onActivityResult handles them the
				// same way.
				startActivityForResult(intent, 1);
				break;
			case R.id.tv_order_phone:
				// With no courier phone only a toast shows; otherwise the number is dialled after
				// the user confirms it in a dialog.
				if (Tools.isNull(brotherPhone)) {
					T.showToast(mContext, "暂无联系方式~");
					break;
				}
				new AlertDialog(mContext).builder().setTitle("温馨提示").setMsg("拨打" + brotherPhone + "？").setCancelable(true)
						.setNegativeButton("稍后", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}).setPositiveButton("确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Tools.callPhone(brotherPhone, mContext);
					}
				}).show();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK counts; a child screen closed any other way changes nothing here.
		if (resultCode == RESULT_OK) {
			if (requestCode == 2) {//状态页删除了订单
				// The deletion is passed up to whoever opened this detail, and the screen closes
				// because the order is gone.
				setResult(RESULT_OK);
				finish();
			} else if (WashOrderActivity.getOnRefresh() != null) {//已支付 / 已评价; this detail reloads in onResume
				WashOrderActivity.getOnRefresh().onRefreshOrder();
			}
		}
	}

	// 订单详情
	private void loadOrder() {
		// The progress dialog is closed in both callbacks, so every request ends with it hidden.
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
			@Override
			public void onGetDataSucceed(ResponseEntity status) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				String jsonStr = status.getContentAsString();
				Log.i("jsonStr", jsonStr);
				HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
				// A0000 is the success code; on any other code the server's msg is shown, and map
				// and the screen keep the last loaded order.
				if (Tools.formatString(data.get("code")).equals("A0000")) {
					map = (HashMap<String, Object>) data.get("data");
					showOrder();
				} else {
					showToast(Tools.formatString(data.get("msg")));
				}
			}

			@Override
			public void onGetDataFailed(ResponseEntity status) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				showToast(getResources().getString(R.string.net_work_fail));
			}
		});
		// LinkedHashMap keeps insertion order, and _sign is put last so it is computed over the
		// five values put before it; any new parameter must go above the _sign line.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		// authToken comes from the activity's saved preferences, and is empty if none is stored.
		params.put("authToken", sp.getString("authToken", ""));
		params.put("orderNo", orderNo);
		params.put("_sign", Tools.getSign(params));
		controller.getData("https://203.0.113.10/dryclean/detail.json", params);
	}

	private void showOrder() {
		orderStatus = Tools.formatInt(map.get("orderStatus"));
		payment = Tools.formatString(map.get("payment"));
		HashMap<String, String> current = (HashMap<String, String>) map.get("currentStatus");
		// type selects the status icon, e.g. type 3 gives STATUS_ICONS[2]; a type outside 1 to 4
		// leaves the icon already shown.
		int type = Tools.formatInt(current.get("type"));
		if (type >= 1 && type <= 4)
			iv_status.setImageResource(STATUS_ICONS[type - 1]);
		tv_status.setText(current.get("title"));
		tv_status_dec.setText(current.get("subTitle"));
		String sureCode = Tools.formatString(map.get("sureCode"));
		// The confirmation-code row is hidden when sureCode is empty.
		rl_code.setVisibility(Tools.isNull(sureCode) ? View.GONE : View.VISIBLE);
		tv_code.setText(sureCode);
		tv_shop_name.setText(Tools.formatString(map.get("drycleanName")));
		// Old rows are removed first, so each reload rebuilds the product list instead of
		// appending to it.
		ll_list.removeAllViews();
		for (HashMap<String, Object> p : (List<HashMap<String, Object>>) map.get("products")) {
			View v = LayoutInflater.from(mContext).inflate(R.layout.layout_wash_order_detail, null);
			String price = Tools.formatString(p.get("dProductPrice"));
			// Each row shows the unit price, x and the count, and the row total from
			// NumberUtils.mul(count, price); e.g. count 2 and price "12.5" show x2 and the product
			// 25.
			int count = Tools.formatInt(p.get("count"));
			((TextView) v.findViewById(R.id.tv_title)).setText(Tools.formatString(p.get("dProductName")));
			((TextView) v.findViewById(R.id.tv_single_price)).setText(price);
			((TextView) v.findViewById(R.id.tv_count)).setText("x" + count);
			((TextView) v.findViewById(R.id.tv_sum_price)).setText("￥" + NumberUtils.mul(count, Double.valueOf(price)));
			ll_list.addView(v);
		}
		// The order total is realPrice as the server sends it, not a sum of the rows above.
		tv_order_price.setText("￥" + Tools.formatString(map.get("realPrice")));
		String note = Tools.formatString(map.get("note"));
		// An empty note shows 无 (none).
		tv_remarks.setText(Tools.isNull(note) ? "无" : note);
		tv_order_number.setText(Tools.formatString(map.get("orderNo")));
		// Contact name, title and phone are separated by spaces; community name, address and house
		// follow, joined with no separator.
		tv_address.setText(Tools.formatString(map.get("shippingLinkman")) + " " + Tools.formatString(map.get("shippingMsMr")) + " "
				+ Tools.formatString(map.get("shippingPhone")) + " " + Tools.formatString(map.get("communityName"))
				+ Tools.formatString(map.get("communityAddress")) + Tools.formatString(map.get("shippingHouse")));
		tv_send_time.setText(Tools.formatString(map.get("shippingTime")));
		HashMap<String, Object> brother = (HashMap<String, Object>) map.get("brother");
		String brotherName = Tools.formatString(brother.get("brotherName"));
		// With no courier name yet, the row reads 等待小哥接单 instead.
		tv_send_member.setText(Tools.isNull(brotherName) ? "等待小哥接单" : brotherName);
		// Saved for the call button and for the status page bundle.
		brotherPhone = Tools.formatString(brother.get("brotherPhone"));
		// Buttons as WasOrderStatusActivity: cancel 10-40, pay 40, call 20-70, rate 80, view rating / delete 90, delete 100
		tv_order_phone.setVisibility(orderStatus >= 20 && orderStatus <= 70 ? View.VISIBLE : View.GONE);
		// Example: 40 shows call, 取消订单 and pay; 60 shows only call; 80 shows only 去评价; 90 shows
		// 删除订单 and 查看评价; 100 shows only 删除订单.
		tv_cancel_order.setVisibility(orderStatus <= 40 || orderStatus >= 80 ? View.VISIBLE : View.GONE);
		tv_cancel_order.setText(orderStatus <= 40 ? "取消订单" : orderStatus == 80 ? "去评价" : "删除订单");
		tv_order_apply.setVisibility(orderStatus == 40 || orderStatus == 90 ? View.VISIBLE : View.GONE);
		tv_order_apply.setText(orderStatus == 40 ? "立即支付" : "查看评价");
		// The button bar is made visible here, after each button above has been set from
		// orderStatus.
		ll_btn.setVisibility(View.VISIBLE);
	}

	// 取消 / 删除订单弹窗
	private void confirm(final boolean delete) {
		// The dialog is three quarters of the screen width and a quarter of its height, and its
		// text matches the request that commit will send.
		final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4,
				MyApplication.screenHeight / 4, R.layout.wind_del_dialog_xml, R.style.Theme_dialog);
		((TextView) dialog.findViewById(R.id.tv_content)).setText(delete ? "确定要删除该订单吗？" : "确定要取消该订单吗？");
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.btn_commit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Commit sends the request and then closes the dialog; the cancel button only
				// closes it.
				changeOrder(delete);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	// 取消订单 (reload) / 删除订单 (RESULT_OK, finish); the order list reloads either way
	private void changeOrder(final boolean delete) {
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
			@Override
			public void onGetDataSucceed(ResponseEntity status) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				String jsonStr = status.getContentAsString();
				Log.i("jsonStr", jsonStr);
				HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
				// On any non-A0000 code nothing is reloaded or closed; only the server's msg is
				// shown.
				if (Tools.formatString(data.get("code")).equals("A0000")) {
					T.showTips(R.mipmap.gou, delete ? "订单删除成功！" : "订单取消成功！", mContext);
					if (WashOrderActivity.getOnRefresh() != null)
						WashOrderActivity.getOnRefresh().onRefreshOrder();
					if (delete) {
						setResult(RESULT_OK);
						finish();
					} else {
						loadOrder();
					}
				} else {
					showToast(Tools.formatString(data.get("msg")));
				}
			}

			@Override
			public void onGetDataFailed(ResponseEntity status) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				showToast(getResources().getString(R.string.net_work_fail));
			}
		});
		// These are the same signed parameters as in loadOrder; only the endpoint differs between
		// cancel and delete.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		params.put("authToken", sp.getString("authToken", ""));
		params.put("orderNo", orderNo);
		params.put("_sign", Tools.getSign(params));
		controller.getData(delete ? "https://203.0.113.10/dryclean/orderdelete.json" : "https://203.0.113.10/dryclean/ordercancel.json", params);
	}

	public static WasOrderStatusActivity.onRefreshData getOnRefreshData() {
		// Returns the listener set by the newest detail screen's initView, or null before any
		// detail screen has opened.
		return onRefreshData;
	}

	public static WasOrderStatusActivity.onCancelOrder getOnCancelOrder() {
		return onCancelOrder;
	}

	/**
	 * Both callbacks from the status page just refetch the order, which rebinds the screen through
	 * showOrder.
	 */
	@Override
	public void onRefreshOrderData() {
		loadOrder();
	}

	@Override
	public void onCancelRefresh() {
		loadOrder();
	}

	/**
	 * Implemented by WashOrderActivity: reloads the order list after this detail changes an order.
	 */
	public interface onRefresh {
		void onRefreshOrder();
	}
}
