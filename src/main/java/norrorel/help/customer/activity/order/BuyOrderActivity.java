/*
 * Lists the user's shopping orders and routes per-order actions: cancel, pay, delete, refund and
 * two evaluate modes. Each action is chosen by a type code from the list adapter. Every load asks
 * for page 1 and replaces the list. Loads run in onResume, on pull-down, after a successful cancel
 * and from four callback interfaces. This instance registers itself in static fields so that the
 * status and detail activities can trigger those reloads, and onDestroy clears the fields. Every
 * request builds the same signed parameter map before calling BaseGetDataController.
 */
package norrorel.help.customer.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity2;
import norrorel.help.customer.adapter.BuyOrderListAdapter;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.refreshlayout.PullToRefreshBase;
import norrorel.help.customer.refreshlayout.PullToRefreshListView;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.T;
import norrorel.help.customer.utils.Tools;

@InjectLayer(value=R.layout.activity_buy_order,parent=R.id.rl_body_main)
public class BuyOrderActivity extends BaseActivity2 implements BuyOrderStatusActivity.onRefreshStatus,
		BuyOrderStatusActivity.onMoreStatusApply, BuyOrderDetailActivity.onApply,
		BuyOrderDetailActivity.onRefreshDStatus {
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	@InjectView
	PullToRefreshListView ptr;
	@InjectView
	ImageView iv_nodata;
	private BuyOrderListAdapter adapter;
	private List<HashMap<String, Object>> list = new ArrayList<>();
	private int page = 1;
	private boolean isRefresh = false;
	private ListView lv;
	/**
	 * orderNo, realPrice and payment are overwritten from the row whose button was pressed, before
	 * the type switch runs.
	 */
	private String orderNo = "";
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private String realPrice = "";
	private String payment="";
	/**
	 * The adapter reports a button press with a type code. 1 cancels, 2 pays, 3 deletes and 4
	 * opens a refund. 50 and 60 both open EvaluateBuyActivity, with flag 1 or 2. Any other code
	 * does nothing. Screens are started for result, so onResume reloads the list when they close.
	 */
	private BuyOrderListAdapter.onBackOrder onBackOrder = new BuyOrderListAdapter.onBackOrder() {
		@Override
		public void onClickType(int position, int type,
				HashMap<String, Object> maps) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			orderNo = Tools.formatString(maps.get("orderNo"));
			String addTime=Tools.formatString(maps.get("addTime"));
			realPrice = Tools.formatString(maps.get("realPrice"));
			payment=Tools.formatString(maps.get("payment"));
			switch (type) {
			case 1:
				cancelOrder(position, maps);
				break;
			case 2:
				// The current time is formatted to minutes and parsed back, so both values come
				// from Tools.getStringToGetTime. If their difference exceeds 1800, a timeout tip
				// is shown. Otherwise ChoosePayActivity opens with the row map, the order number
				// and the price.
				Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
				String newTime = formatter.format(curDate);
				long time2=Tools.getStringToGetTime(newTime);
				long time1=Tools.getStringToGetTime(addTime);
				if(time2-time1>1800){
					T.showTips(R.mipmap.tips_warning, "支付已超时！", mContext);
				}else {
					intent.setClass(mContext, ChoosePayActivity.class);
					bundle.putSerializable("map", maps);
					bundle.putString("orderNo", orderNo);
					bundle.putString("orderPrice", realPrice);
					intent.putExtras(bundle);
					startActivityForResult(intent, 1);
				}
				break;
			case 3:
				deleteOrder(position, maps);
				break;
			case 4:
				intent.setClass(mContext, RefundActivity.class);
				bundle.putString("orderNo", orderNo);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1);
				break;
			case 50:
				intent.setClass(mContext,EvaluateBuyActivity.class);
				bundle.putString("orderNo", orderNo);
				bundle.putInt("flag", 1);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1);
				break;
			case 60:
				intent.setClass(mContext,EvaluateBuyActivity.class);
				bundle.putString("orderNo", orderNo);
				bundle.putInt("flag", 2);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1);
				break;
			default:
				break;
			}
		}
	};



	// 接口回调过去
	public static BuyOrderStatusActivity.onRefreshStatus onRefreshStatus;
	/**
	 * Static hooks read through the getters below. They hold the current instance between initView
	 * and onDestroy and are null before the first registration.
	 */
	public static BuyOrderDetailActivity.onApply onApply;
	public static BuyOrderDetailActivity.onRefreshDStatus refreshDStatus;
	public static BuyOrderStatusActivity.onMoreStatusApply onStatusApply;
	@Override
	public void initView() {
		setTitle("代买订单");
		initListView();
		// Registration happens on each initView, so the most recently created instance is the one
		// the other screens call.
		onRefreshStatus=this;
		refreshDStatus=this;
		onApply=this;
		onStatusApply=this;
	}

	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * Only pull-down is enabled and its listener always asks for page 1. The pull-up handler has
	 * no body.
	 */
	private void initListView() {
		ptr.setPullLoadEnabled(false);
		ptr.setScrollLoadEnabled(false);
		ptr.setPullRefreshEnabled(true);
		lv = ptr.getRefreshableView();
		lv.setVerticalScrollBarEnabled(false);
		adapter = new BuyOrderListAdapter(mContext, onBackOrder);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The clicked position indexes the same list the adapter was given, so the row's
				// orderNo and payment go to BuyOrderDetailActivity.
				HashMap<String, Object> map = list.get(i);
				String orderNo = Tools.formatString(map.get("orderNo"));
				String payment=Tools.formatString(map.get("payment"));
				bundle.putString("orderNo", orderNo);
				bundle.putString("payment",payment);
				intent.putExtras(bundle);
				intent.setClass(mContext, BuyOrderDetailActivity.class);
				startActivityForResult(intent, 1);
			}
		});
		ptr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {

			}

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				page = 1;
				isRefresh = true;
				getOrderList();
			}
		});
		setLastUpdateTime();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on first show and on every return from a child screen, so results from payment,
		// refund, evaluation or details are reflected.
		page = 1;
		isRefresh = true;
		getOrderList();
	}

	private void getOrderList() {
		if (!isRefresh) {
			ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		}
		final boolean refresh = isRefresh; // 每次刷新的应答各自替换列表
		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {

					@Override
					public void onGetDataSucceed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						String jsonStr = status.getContentAsString();
						Log.i("jsonStr", jsonStr);
						HashMap<String, Object> data = JsonUtil
								.parseJsonFinal(jsonStr);
						if (Tools.formatString(data.get("code")).equals(
								"A0000")) {
							// Clearing only happens once data arrives, so a failed refresh keeps
							// the current orders. isRefresh is then reset, so the next non-refresh
							// load shows the dialog.
							if (refresh) {
								list.clear();
								adapter.notifyDataSetChanged();
								isRefresh = false;
							}
							list.addAll((List<HashMap<String, Object>>) data
									.get("data"));
							// An empty result hides the list and shows the no-data image.
							if (list.size() == 0) {
								ptr.setVisibility(View.GONE);
								iv_nodata.setVisibility(View.VISIBLE);
							} else {
								ptr.setVisibility(View.VISIBLE);
								iv_nodata.setVisibility(View.GONE);
								adapter.setLists(list);
								adapter.notifyDataSetChanged();
							}
							closePull();
						} else {
							showToast(Tools.formatString(data.get("msg")));
							closePull();
						}
					}

					@Override
					public void onGetDataFailed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						closePull();
						showToast(getResources().getString(
								R.string.net_work_fail));
					}
				});
		LinkedHashMap<String, String> params = new LinkedHashMap<>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		params.put("authToken", sp.getString("authToken", ""));
		params.put("page", page + "");
		// The signature is computed from the map as filled so far, and LinkedHashMap keeps that
		// insertion order. Any new parameter must be put before this line to be included.
		params.put("_sign", Tools.getSign(params));
		controller.getData("https://203.0.113.10/shoporder/my.json", params);
	}

	private void cancelOrder(int postion,
				final	HashMap<String, Object> maps) {
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {

					@Override
					public void onGetDataSucceed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						String jsonStr = status.getContentAsString();
						Log.i("jsonStr", jsonStr);
						HashMap<String, Object> data = JsonUtil
								.parseJsonFinal(jsonStr);
						if (Tools.formatString(data.get("code")).equals(
								"A0000")) {
							// After a successful cancel the whole list is reloaded from page 1, so
							// the row's changed state comes from the server.
							isRefresh = true;
							page = 1;
							getOrderList();
							T.showTips(R.mipmap.gou, "订单取消成功！", mContext);
						} else {
							showToast(Tools.formatString(data.get("msg")));
						}
					}

					@Override
					public void onGetDataFailed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						showToast(getResources().getString(
								R.string.net_work_fail));
					}
				});
		LinkedHashMap<String, String> params = new LinkedHashMap<>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		params.put("authToken", sp.getString("authToken", ""));
		params.put("orderNo", Tools.formatString(maps.get("orderNo")));
		params.put("_sign", Tools.getSign(params));
		controller.getData("https://203.0.113.10/shoporder/cancel.json", params);
	}

	private void deleteOrder(int position,
			final HashMap<String, Object> maps) {
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {

					@Override
					public void onGetDataSucceed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						String jsonStr = status.getContentAsString();
						Log.i("jsonStr", jsonStr);
						HashMap<String, Object> data = JsonUtil
								.parseJsonFinal(jsonStr);
						if (Tools.formatString(data.get("code")).equals(
								"A0000")) {
							// remove(Object) drops the first row equal to maps; HashMap equality
							// compares contents. Only the no-data image visibility is touched
							// here, not the list view itself.
							list.remove(maps);
							if (list.size() == 0) {
								iv_nodata.setVisibility(View.VISIBLE);
							} else {
								iv_nodata.setVisibility(View.INVISIBLE);
							}
							adapter.notifyDataSetChanged();
							T.showTips(R.mipmap.gou, "订单删除成功！", mContext);
						} else {
							showToast(Tools.formatString(data.get("msg")));
						}
					}

					@Override
					public void onGetDataFailed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						showToast(getResources().getString(
								R.string.net_work_fail));
					}
				});
		LinkedHashMap<String, String> params = new LinkedHashMap<>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		params.put("authToken", sp.getString("authToken", ""));
		params.put("orderNo", Tools.formatString(maps.get("orderNo")));
		params.put("_sign", Tools.getSign(params));
		controller.getData("https://203.0.113.10/shoporder/delete.json", params);
	}

	private void closePull() {
		ptr.onPullDownRefreshComplete();
		ptr.onPullUpRefreshComplete();
		setLastUpdateTime();
	}

	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		ptr.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// A zero time gives an empty label.
		if (0 == time) {
			return "";
		}

		return mDateFormat.format(new Date(time));
	}

	public static BuyOrderStatusActivity.onRefreshStatus getOnRefreshStatus() {
		return onRefreshStatus;
	}

	public static BuyOrderDetailActivity.onRefreshDStatus getRefreshDStatus() {
		return refreshDStatus;
	}

	/**
	 * Each of the four callbacks below reloads page 1 as a refresh, without the dialog.
	 */
	@Override
	public void onRefreshDataStatus() {
		page = 1;
		isRefresh = true;
		getOrderList();
	}

	@Override
	public void onRefreshDeleteStatus() {
		page = 1;
		isRefresh = true;
		getOrderList();
	}

	public static BuyOrderDetailActivity.onApply getOnApply() {
		return onApply;
	}

	public static BuyOrderStatusActivity.onMoreStatusApply getOnStatusApply() {
		return onStatusApply;
	}

	@Override
	public void onApplyStatus() {
		page = 1;
		isRefresh = true;
		getOrderList();
	}

	@Override
	public void onApplyMoreStatus() {
		page = 1;
		isRefresh = true;
		getOrderList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each hook is cleared only if it still points at this instance, so a newer instance's
		// registration is not wiped out when an older one is destroyed.
		if (onRefreshStatus == this) onRefreshStatus = null;
		if (refreshDStatus == this) refreshDStatus = null;
		if (onApply == this) onApply = null;
		if (onStatusApply == this) onStatusApply = null;
	}

}
