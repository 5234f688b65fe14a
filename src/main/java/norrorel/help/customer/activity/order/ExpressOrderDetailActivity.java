/*
 * Shows one express order, named by the "orderNo" extra, and reloads its detail on every onResume.
 * The response is kept in map, orderStatus, payment and brotherPhone. These decide which buttons
 * show and what each tap opens: the status page, the tracking page, a cancel or delete
 * confirmation, a call dialog, payment or evaluation. request builds the signed fields shared by
 * detail, cancel and delete. Listener closes the dialog and checks the response code, so each call
 * supplies only its success handler. A child result of RESULT_OK either reloads the detail or,
 * when the status page deleted the order, finishes with RESULT_OK.
 */
package norrorel.help.customer.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity2;
import norrorel.help.customer.activity.home.HomeWebView;
import norrorel.help.customer.application.MyApplication;
import norrorel.help.customer.dialog.AlertDialog;
import norrorel.help.customer.dialog.CustomDialog;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.T;
import norrorel.help.customer.utils.Tools;

/******
 * 快递订单详情
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_express_order_detail)
public class ExpressOrderDetailActivity extends BaseActivity2 {
	@InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
	RelativeLayout rl_status_dec;
	@InjectView
	ImageView iv_status;
	@InjectView
	TextView tv_status, tv_status_dec, tv_express_name, tv_order_price, tv_payment, tv_remarks, tv_order_number, tv_address,
			tv_send_time, tv_send_member, tv_code;
	@InjectView
	RelativeLayout rl_express_no;
	@InjectView
	LinearLayout ll_btn;
	@InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
	TextView tv_more_status, tv_what_code, tv_cancel_order, tv_contact, tv_order_apply;

	/**
	 * Indexed by currentStatus type minus one, for types 1 to 4.
	 */
	private static final int[] ICONS = {R.mipmap.zhuangtai_dindan_1x, R.mipmap.zhuangtai_ren_1x, R.mipmap.zhuangtai_zhifu_1x,
			R.mipmap.zhuangtai_wancheng_1x};
	/**
	 * Indexed by the numeric payment value, so "0" selects the first entry; empty or out-of-range
	 * values show 未支付 instead.
	 */
	private static final String[] PAYMENTS = {"红包支付", "支付宝支付", "微信支付", "哈特支付", "线下收款"};
	private String orderNo = "";
	private String payment = "";
	private String brotherPhone = "";
	private int orderStatus = 0;
	/**
	 * Replaced by each detail load and passed whole to the status, payment and tracking screens.
	 */
	private HashMap<String, Object> map = new HashMap<String, Object>();

	@Override
	public void initView() {
		setTitle("订单详情");
		orderNo = getIntent().getStringExtra("orderNo");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on first start and after every return from a child screen, so the shown status is
		// re-fetched each time.
		orderDetailsInfo();
	}

	public void onClick(View v) {
		if (!Tools.Utils.isFastDoubleClick()) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("orderNo", orderNo);
			switch (v.getId()) {
			case R.id.rl_status_dec:
			case R.id.tv_more_status:// 更多状态
				intent.setClass(mContext, ExpressOrderStatusActivity.class);
				// The status page gets the current state. A RESULT_OK from it under request code 2
				// means it deleted the order.
				bundle.putInt("status", orderStatus);
				bundle.putString("paymentType", payment);
				bundle.putString("brotherPhone", brotherPhone);
				bundle.putSerializable("map", map);
				intent.putExtras(bundle);
				startActivityForResult(intent, 2);
				break;
			case R.id.tv_what_code:// 查看物流
				intent.setClass(mContext, HomeWebView.class);
				// The tracking link is built from expressName and trackNumber; a missing value
				// leaves its query parameter empty.
				intent.putExtra("href", "https://m.kuaidi100.com/index_all.html?type=" + Tools.formatString(map.get("expressName"))
						+ "&postid=" + Tools.formatString(map.get("trackNumber")));
				intent.putExtra("ads_title", "查看物流");
				startActivity(intent);
				break;
			case R.id.tv_cancel_order:
				// Status 40 or below confirms a cancel and anything above confirms a delete; both
				// confirmations go through changeOrder.
				if (orderStatus <= 40)
					showConfirm("确定要取消该订单吗？", false);
				else
					showConfirm("确定要删除该订单吗？", true);
				break;
			case R.id.tv_contact:
				if (!Tools.isNull(brotherPhone))
					showPhoneDialog(brotherPhone);
				else
					T.showToast(mContext, "暂无小哥的联系方式");
				break;
			case R.id.tv_order_apply:
				if (orderStatus == 40) {// 付款
					intent.setClass(mContext, ChoosePayActivity.class);
					bundle.putString("orderPrice", Tools.formatString(map.get("realPrice")));
					bundle.putSerializable("map", map);
				} else {// 50 去评价, 60 查看评价
					intent.setClass(mContext, ExpressEvaluateActivity.class);
					// flag is 1 only at status 50; status 60 opens the same screen with 0.
					bundle.putInt("flag", orderStatus == 50 ? 1 : 0);
				}
				intent.putExtras(bundle);
				// Payment and evaluation share request code 1, so returning from either with
				// RESULT_OK reloads the detail.
				startActivityForResult(intent, 1);
				break;
			}
		}
	}

	// 电话弹窗提醒
	private void showPhoneDialog(final String phone) {
		new AlertDialog(mContext).builder().setTitle("温馨提示").setMsg("拨打" + phone + "？").setCancelable(true)
				.setNegativeButton("稍后", null).setPositiveButton("确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Tools.callPhone(phone, mContext);
					}
				}).show();
	}

	// 取消 / 删除确认
	private void showConfirm(String text, final boolean delete) {
		// Sized to three quarters of the screen width and a quarter of its height; for example,
		// 1080×1920 gives 810×480.
		final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4, MyApplication.screenHeight / 4,
				R.layout.wind_del_dialog_xml, R.style.Theme_dialog);
		Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
		Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);
		((TextView) dialog.findViewById(R.id.tv_content)).setText(text);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		btn_commit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only starts the request; its outcome is handled later by the listener in
				// changeOrder.
				changeOrder(delete);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Posts the common fields plus orderNo, signed last, to express/<path>.json; the paths used
	 * are "detail", "ordercancel" and "orderdelete".
	 */
	private void request(String path, OnDataGetListener listener) {
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		params.put("authToken", sp.getString("authToken", ""));
		params.put("orderNo", orderNo);
		params.put("_sign", Tools.getSign(params));
		new BaseGetDataController(mContext, listener).getData("https://203.0.113.10/express/" + path + ".json", params);
	}

	/**
	 * Closes the dialog that request opened and calls onSuccess only for the success code.
	 * Otherwise it toasts the server's msg, or the network-failure string.
	 */
	private abstract class Listener implements OnDataGetListener {
		abstract void onSuccess(HashMap<String, Object> data);

		@Override
		public void onGetDataSucceed(ResponseEntity status) {
			ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
			String jsonStr = status.getContentAsString();
			Log.i("jsonStr", jsonStr);
			HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
			if (Tools.formatString(data.get("code")).equals("A0000"))
				onSuccess(data);
			else
				showToast(Tools.formatString(data.get("msg")));
		}

		@Override
		public void onGetDataFailed(ResponseEntity status) {
			ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
			showToast(getResources().getString(R.string.net_work_fail));
		}
	}

	// 取消订单 / 删除订单
	private void changeOrder(final boolean delete) {
		request(delete ? "orderdelete" : "ordercancel", new Listener() {
			@Override
			void onSuccess(HashMap<String, Object> data) {
				showToast(delete ? "删除订单成功" : "订单取消成功");
				// Refreshes the order list screen if it has registered its listener.
				if (ExpressOrderActivity.getOnRefreshExp() != null)
					ExpressOrderActivity.getOnRefreshExp().onRefreshExpress();
				// A deleted order leaves this screen with RESULT_OK for the caller; a cancelled
				// one stays and reloads to show its new status.
				if (delete) {
					setResult(RESULT_OK);
					finish();
				} else {
					orderDetailsInfo();
				}
			}
		});
	}

	// 订单详情
	private void orderDetailsInfo() {
		request("detail", new Listener() {
			@SuppressWarnings("unchecked")
			@Override
			void onSuccess(HashMap<String, Object> data) {
				map = (HashMap<String, Object>) data.get("data");
				orderStatus = Tools.formatInt(map.get("orderStatus"));
				payment = Tools.formatString(map.get("payment"));
				HashMap<String, String> current = (HashMap<String, String>) map.get("currentStatus");
				// A type outside 1 to 4 leaves the icon as it was.
				int type = Tools.formatInt(current.get("type"));
				if (type >= 1 && type <= 4)
					iv_status.setImageResource(ICONS[type - 1]);
				tv_status.setText(current.get("title"));
				tv_status_dec.setText(current.get("subTitle"));
				tv_express_name.setText(Tools.formatString(map.get("expressName")));
				// The price is shown only after status 30; at 30 or below a pending notice is
				// shown.
				tv_order_price.setText(orderStatus <= 30 ? "支付金额待确认" : "￥" + Tools.formatString(map.get("orderPrice")));
				// An empty payment becomes −1 and shows 未支付; for example, "2" shows the third
				// entry, 微信支付.
				int pay = Tools.isNull(payment) ? -1 : Tools.formatInt(payment);
				tv_payment.setText(pay >= 0 && pay < PAYMENTS.length ? PAYMENTS[pay] : "未支付");
				String note = Tools.formatString(map.get("note"));
				tv_remarks.setText(Tools.isNull(note) ? "无" : note);
				tv_order_number.setText(Tools.formatString(map.get("orderNo")));
				// Linkman, title and phone are separated by spaces; community name, address and
				// house are joined without spaces.
				tv_address.setText(Tools.formatString(map.get("shippingLinkman")) + " " + Tools.formatString(map.get("shippingMsMr")) + " "
						+ Tools.formatString(map.get("shippingPhone")) + " " + Tools.formatString(map.get("communityName"))
						+ Tools.formatString(map.get("communityAddress")) + Tools.formatString(map.get("shippingHouse")));
				tv_send_time.setText(Tools.formatString(map.get("shippingTime")));
				HashMap<String, Object> brother = (HashMap<String, Object>) map.get("brother");
				String brotherName = Tools.formatString(brother.get("brotherName"));
				tv_send_member.setText(Tools.isNull(brotherName) ? "等待小哥接单" : brotherName);
				brotherPhone = Tools.formatString(brother.get("brotherPhone"));
				// The waybill row is shown only at status 50 and 60.
				rl_express_no.setVisibility(orderStatus == 50 || orderStatus == 60 ? View.VISIBLE : View.GONE);
				tv_code.setText("运单号：" + Tools.formatString(map.get("trackNumber")));
				// 按钮: 取消 10-40, 删除 60/70, 联系小哥 20-40, 付款 40, 去评价 50, 查看评价 60
				tv_cancel_order.setText(orderStatus <= 40 ? "取消订单" : "删除订单");
				// The cancel/delete button is hidden only at status 50.
				tv_cancel_order.setVisibility(orderStatus == 50 ? View.GONE : View.VISIBLE);
				tv_contact.setVisibility(orderStatus >= 20 && orderStatus <= 40 ? View.VISIBLE : View.GONE);
				// The action button shows at 50 and 60, and at 40 unless payment is "0"; its text
				// is set even when it stays hidden.
				boolean apply = (orderStatus == 40 && !payment.equals("0")) || orderStatus == 50 || orderStatus == 60;
				tv_order_apply.setText(orderStatus == 40 ? "去支付" : orderStatus == 50 ? "去评价" : "查看评价");
				tv_order_apply.setVisibility(apply ? View.VISIBLE : View.GONE);
				// The button row appears only once a detail load has succeeded.
				ll_btn.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {// 付款 / 评价之后
				orderDetailsInfo();
				if (ExpressOrderActivity.getOnRefreshExp() != null)
					ExpressOrderActivity.getOnRefreshExp().onRefreshExpress();
			} else if (requestCode == 2) {// 状态页删除了订单
				// Passes the deletion up so the caller can react as it does to a delete made here.
				setResult(RESULT_OK);
				finish();
			}
		}
	}
}
