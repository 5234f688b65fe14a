/*
 * Shows the user's dry-cleaning orders in a pull-to-refresh list and routes each row action to
 * payment, detail, evaluation, cancel or delete. Every network call builds an ordered parameter
 * map, signs it, and posts it through BaseGetDataController; the reply is parsed by JsonUtil and
 * treated as success only when its code equals "A0000". The shared list and the page and isRefresh
 * fields tie the calls together: a refresh sets page to 1 and isRefresh to true before
 * getOrderList, and the reply clears the list before appending. The class also publishes itself
 * through static callback fields so other order screens can ask it to reload.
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
import norrorel.help.customer.adapter.WashOrderListAdapter;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.refreshlayout.PullToRefreshBase;
import norrorel.help.customer.refreshlayout.PullToRefreshListView;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.T;
import norrorel.help.customer.utils.Tools;

/**
 * Implements four callback interfaces whose methods all do the same reset-and-reload, so any of
 * those screens can trigger a fresh first page.
 */
@InjectLayer(parent = R.id.rl_body_main,
			 value = R.layout.activity_buy_order)
public class WashOrderActivity extends BaseActivity2 implements WasOrderStatusActivity.onCancelOrder,WasOrderStatusActivity.onRefreshData,WashOrderDetailActivity.onRefresh,WasEvaluateActivity.onWasEvaluateOrder{

	@InjectView
	PullToRefreshListView ptr;
	@InjectView
	ImageView iv_nodata;
	/**
	 * Taken from ptr in initListView; it is the view that actually holds the adapter.
	 */
	private ListView lv;
	private WashOrderListAdapter adapter;
	private int page = 1;
	private boolean isRefresh = false;
	/**
	 * Backing data for both the adapter and the row-click handler, so positions passed to list.get
	 * must match what the adapter shows.
	 */
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	
	private WashOrderListAdapter.onBackClick onBackClick = new WashOrderListAdapter.onBackClick() {
		
		// The type code picks the action: 1 pay or view, 2 and 4 open the evaluation screen with
		// flag 2 and 1 respectively, 3 cancels, 5 deletes, and any other value does nothing.
		@Override
		public void onClickType(int position, int type, HashMap<String, Object> map) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// Tools.formatString is applied to each map value so the string comparisons below work
			// on text rather than raw objects.
			String orderNo = Tools.formatString(map.get("orderNo"));
			String payment = Tools.formatString(map.get("payment"));
			String orderPrice = Tools.formatString(map.get("realPrice"));
			switch (type) {
			case 1://付款
				// A payment value other than "0" opens ChoosePayActivity with the whole map and
				// the real price; "0" instead opens the detail screen with the payment value.
				if(!payment.equals("0")){
					intent.setClass(mContext, ChoosePayActivity.class);
					bundle.putSerializable("map", map);
					bundle.putString("orderNo", orderNo);
					bundle.putString("orderPrice", orderPrice);
					intent.putExtras(bundle);
					startActivityForResult(intent, 1);
				}else {
					bundle.putString("orderNo", orderNo);
					bundle.putString("payment", payment);
					intent.setClass(mContext, WashOrderDetailActivity.class);
					intent.putExtras(bundle);
					startActivityForResult(intent, 1);
				}
				
				break;

			case 2://去评价
				intent.setClass(mContext, WasEvaluateActivity.class);
				bundle.putInt("flag", 2);
				bundle.putString("orderNo", orderNo);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1);
				break;
				
			case 3://取消订单
				cancelOrder(position, map);
				break;

			case 4://去评价
				
				intent.setClass(mContext, WasEvaluateActivity.class);
				bundle.putInt("flag", 1);
				bundle.putString("orderNo", orderNo);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1);
				break;
				
			case 5://删除订单
				deleteOrder(position, map);
				break;
			default:
				break;
			}
		}
	};


	/**
	 * Month-day hour:minute pattern used only for the pull-to-refresh "last updated" label.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * These static fields hold the live instance so other screens can call back into it; onDestroy
	 * clears each one only if it still points at this instance.
	 */
	public static WasOrderStatusActivity.onCancelOrder onCancelOrder;
	public static WasEvaluateActivity.onWasEvaluateOrder wasEvaluateOrder;
	public static WashOrderDetailActivity.onRefresh onRefresh;
	public static WasOrderStatusActivity.onRefreshData onRefreshData;
	
	/**
	 * Static callbacks are assigned after initListView so no callback can reach the list before
	 * its adapter exists.
	 */
	@Override
	public void initView() {
		setTitle("干洗订单");
		initListView();
		onCancelOrder = this;
		wasEvaluateOrder = this;
		onRefresh = this;
		onRefreshData = this;
	}

	private void initListView(){

		// Only pull-down refresh is enabled, so the page parameter never advances past 1 here.
		ptr.setPullLoadEnabled(false);
		ptr.setScrollLoadEnabled(false);
		ptr.setPullRefreshEnabled(true);
		lv = ptr.getRefreshableView();
		lv.setVerticalScrollBarEnabled(false);
		adapter = new WashOrderListAdapter(mContext,onBackClick);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Reads from the activity's own list, which matches the adapter because both are
				// given the same list object.
				HashMap<String,Object> map = list.get(position);
				bundle.putString("orderNo", Tools.formatString(map.get("orderNo")));
				String payment = Tools.formatString(map.get("payment"));
				bundle.putString("payment", payment);
				intent.setClass(mContext, WashOrderDetailActivity.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1);
			}
		});
		ptr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				
			}

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Page is reset and isRefresh set so the reply replaces the list instead of
				// appending to it.
				page = 1;
				isRefresh = true;
				getOrderList();
			}
		});
		// Sets the label once at setup; closePull updates it after each load.
		setLastUpdateTime();
	}

	/**
	 * Reloads on every return to the screen, so changes made in payment, detail or evaluation
	 * screens show up without a callback.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isRefresh = true;
		page = 1;
		getOrderList();
	}
	
	/**
	 * 删除订单
	 * @param position
	 * @param maps
	 */
	private void deleteOrder(final int position,final HashMap<String, Object> maps) {
		// Deletes one order on the server and, on success, removes the same map from the local
		// list rather than reloading.
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController controller = new BaseGetDataController(
				mContext, new OnDataGetListener() {
					
					@Override
					public void onGetDataSucceed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						// 请求成功后，取得数据
						String jsonStr = status.getContentAsString();
						Log.i("jsonStr", jsonStr);
						// 获取到的所有参数
						HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
						if(Tools.formatString(data.get("code")).equals("A0000")){
							// Removal goes by map equality, so it needs the map object taken from
							// this list, not a copy of it.
							list.remove(maps);
							adapter.notifyDataSetChanged();
							// An empty list swaps the list view for the no-data image; otherwise
							// the list is shown and the adapter refreshed.
							if(list.size() == 0){
								ptr.setVisibility(View.GONE);
								iv_nodata.setVisibility(View.VISIBLE);
							}else {
								ptr.setVisibility(View.VISIBLE);
								iv_nodata.setVisibility(View.GONE);
								adapter.setLists(list);
								adapter.notifyDataSetChanged();
							}
							T.showTips(R.mipmap.gou, "订单删除成功！", mContext);
						}else{
							showToast(Tools.formatString(data.get("msg")));
						}
					}
					
					@Override
					public void onGetDataFailed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						showToast(getResources().getString(R.string.net_work_fail));
					}
				});
		// LinkedHashMap keeps insertion order, and _sign is computed over the entries added before
		// it, so it must stay the last put.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		params.put("authToken",sp.getString("authToken", ""));
		params.put("orderNo", Tools.formatString(maps.get("orderNo")));
		params.put("_sign", Tools.getSign(params));
		controller.getData("https://203.0.113.10/dryclean/orderdelete.json", params);
	
	}

	/**
	 * 取消订单
	 * @param maps 
	 * @param position 
	 */
	private void cancelOrder(final int position, final HashMap<String, Object> maps) {
		// Cancels one order; unlike delete, success triggers a full reload from page 1 so the
		// order's new status comes from the server.
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController controller = new BaseGetDataController(
				mContext, new OnDataGetListener() {
					
					@Override
					public void onGetDataSucceed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						// 请求成功后，取得数据
						String jsonStr = status.getContentAsString();
						Log.i("jsonStr", jsonStr);
						// 获取到的所有参数
						HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
						if(Tools.formatString(data.get("code")).equals("A0000")){
							isRefresh = true;
							page = 1;
							getOrderList();
							T.showTips(R.mipmap.gou, "订单取消成功！", mContext);
						}else{
							showToast(Tools.formatString(data.get("msg")));
						}
					}
					
					@Override
					public void onGetDataFailed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						showToast(getResources().getString(R.string.net_work_fail));
					}
				});
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		params.put("authToken",sp.getString("authToken", ""));
		params.put("orderNo", Tools.formatString(maps.get("orderNo")));
		params.put("_sign", Tools.getSign(params));
		controller.getData("https://203.0.113.10/dryclean/ordercancel.json", params);
		
	}

	/**
	 * 获取列表
	 */
	private void getOrderList(){
		// The blocking dialog appears only for non-refresh loads, but CLOSE_DIALOG is sent in
		// every reply path regardless.
		if(!isRefresh){
			ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		}
		// Capturing the flag at request time means each reply acts on the mode it was sent in,
		// even if isRefresh changes before the reply arrives.
		final boolean refresh = isRefresh; // 每次刷新的应答各自替换列表
		BaseGetDataController controller = new BaseGetDataController(
				mContext, new OnDataGetListener() {
					
					@Override
					public void onGetDataSucceed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						// 请求成功后，取得数据
						String jsonStr = status.getContentAsString();
						Log.i("jsonStr", jsonStr);
						// 获取到的所有参数
						HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
						if(Tools.formatString(data.get("code")).equals("A0000")){
							// On a refresh reply the list is cleared and the adapter notified
							// before appending, and isRefresh is turned off so a later non-refresh
							// load would append.
							if(refresh){
								list.clear();
								adapter.notifyDataSetChanged();
								isRefresh = false;
							}
							// Assumes the "data" value parses to a list of maps; the unchecked
							// cast would fail at runtime otherwise.
							list.addAll((List<HashMap<String, Object>>)data.get("data"));
							if(list.size() == 0){
								ptr.setVisibility(View.GONE);
								iv_nodata.setVisibility(View.VISIBLE);
							}else {
								ptr.setVisibility(View.VISIBLE);
								iv_nodata.setVisibility(View.GONE);
								adapter.setLists(list);
								adapter.notifyDataSetChanged();
							}
							// Called on success, on an error code and on network failure, so the
							// pull indicator always stops spinning.
							closePull();
						}else{
							showToast(Tools.formatString(data.get("msg")));
							closePull();
						}
					}
					
					@Override
					public void onGetDataFailed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						closePull();
						showToast(getResources().getString(R.string.net_work_fail));
					}
				});
		// The same signed parameter set as the other calls, with page in place of orderNo.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		params.put("authToken",sp.getString("authToken", ""));
		params.put("page", page+"");
		params.put("_sign", Tools.getSign(params));
		controller.getData("https://203.0.113.10/dryclean/myorder.json", params);
		
	
		
	}

	/**
	 * 关闭下拉刷新
	 */
	private void closePull() {
		// Both completions are called even though only pull-down is enabled, which is harmless.
		ptr.onPullDownRefreshComplete();
		ptr.onPullUpRefreshComplete();
		setLastUpdateTime();
	}

	private void setLastUpdateTime() {
		// Uses the current time, so the label reflects when loading finished, not when it started.
		String text = formatDateTime(System.currentTimeMillis());
		ptr.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// A time of 0 yields an empty label instead of a formatted epoch date.
		if (0 == time) {
			return "";
		}

		return mDateFormat.format(new Date(time));
	}

	/**
	 * Returns null after this activity is destroyed or before initView runs, so callers must
	 * check.
	 */
	public static WasOrderStatusActivity.onCancelOrder getOnCancelOrder() {
		return onCancelOrder;
	}

	public static WasEvaluateActivity.onWasEvaluateOrder getWasEvaluateOrder() {
		return wasEvaluateOrder;
	}

	/**
	 * Each callback method below repeats the same reset-and-reload sequence used by pull-down
	 * refresh.
	 */
	@Override
	public void onCancelRefresh() {
		page = 1;
		isRefresh = true;
		getOrderList();
	}

	@Override
	public void onWasEvaluateRefresh() {
		page = 1;
		isRefresh = true;
		getOrderList();
	}

	public static WashOrderDetailActivity.onRefresh getOnRefresh() {
		return onRefresh;
	}

	public static WasOrderStatusActivity.onRefreshData getOnRefreshData() {
		return onRefreshData;
	}

	@Override
	public void onRefreshOrder() {
		page = 1;
		isRefresh = true;
		getOrderList();
	}

	@Override
	public void onRefreshOrderData() {
		page = 1;
		isRefresh = true;
		getOrderList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The identity check stops an older instance's destruction from clearing a newer instance
		// that has already registered itself.
		if (onCancelOrder == this) onCancelOrder = null;
		if (wasEvaluateOrder == this) wasEvaluateOrder = null;
		if (onRefresh == this) onRefresh = null;
		if (onRefreshData == this) onRefreshData = null;
	}
	
}
