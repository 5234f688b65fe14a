/*
 * Shows the user's red packets as a paged, pull-to-refresh list fetched from a signed server
 * request, and can also act as a picker that returns one of them to the caller. initView reads the
 * flag, type and btype extras, sets up the list and calls getCouponList. Pull gestures adjust page
 * and the isRefresh and isDownRefresh flags and then call getCouponList again. Its success
 * callback appends the returned page to lists, which the adapter renders. When flag is 1, tapping
 * a row or the right button returns price and packeId through setResult and finishes the screen.
 */
package norrorel.help.customer.activity.personal;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import norrorel.help.customer.db.NorroRelMsgDB;
import norrorel.help.customer.dialog.SimpleHUD;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.refreshlayout.PullToRefreshBase;
import norrorel.help.customer.refreshlayout.PullToRefreshListView;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.Tools;

@InjectLayer(value = R.layout.activity_red_bag, parent = R.id.rl_body_main)
public class RedBagActivity extends BaseActivity2 {
	private CouponListAdapter adapter;
	/**
	 * Accumulates every page received since the last pull-down; the adapter reads its rows
	 * straight from this list.
	 */
	private List<HashMap<String, String>> lists = new ArrayList<>();
	/**
	 * Holds only the most recently returned page; pull-up checks its size to decide whether
	 * another page may exist.
	 */
	private List<HashMap<String, String>> coupons = new ArrayList<>();
	@InjectView
	PullToRefreshListView ptr;
	@InjectView
	ImageView iv_nodata;
	private ListView lv;
	/**
	 * flag 1 means the screen was opened for a result (picker mode); page is the 1-based page
	 * number sent to the server.
	 */
	private int flag = 0,page = 1;
	/**
	 * isRefresh suppresses the loading dialog for gesture-driven loads; isDownRefresh tells the
	 * next success callback to clear lists before appending.
	 */
	private boolean isRefresh = false,isDownRefresh = false;
	private String type = "1",btype = "";
	private NorroRelMsgDB msgDB;
	@Override
	public void initView() {
		setTitle("红包");
		msgDB = new NorroRelMsgDB(mContext);
		flag = getIntent().getIntExtra("flag", 0);
		String temptype = getIntent().getStringExtra("type");
		btype = getIntent().getStringExtra("btype");
		if (Tools.isNull(btype)) {
			btype = "";
		}
		if(!Tools.isNull(temptype)){
			type = temptype;
		}
		// "hb" is mapped to type "1" and also marks message "1" as read in the local message
		// database, so it shows the same list as type "1".
		if(!Tools.isNull(type) && type.equals("hb")){
			type = "1";
			msgDB.updateMessageRead("1");
		}
		// In picker mode the right button clears the selection; otherwise only a type "1" list
		// gets a right button, which leads to the type "2" list.
		if (flag == 1) {
			setRightButtonResources("不使用红包");
		}
		else{
			if(type.equals("1")){
				setRightButtonResources("过期红包");
			}
		}
		initListView();
		getCouponList();
	}

	private void getCouponList() {
		// Only the first load shows a blocking dialog; once a pull gesture sets isRefresh it stays
		// true, and later loads rely on the pull header or footer instead.
		if (!isRefresh) {
			ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		}
		BaseGetDataController couponController = new BaseGetDataController(
				mContext, new OnDataGetListener() {

					@Override
					public void onGetDataSucceed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						String jsonStr = status.getContentAsString();
						Log.i("jsonStr", jsonStr);
						HashMap<String, Object> data = JsonUtil
								.parseJsonFinal(jsonStr);
						if (Tools.formatString(data.get("code")).equals(
								"A0000")) {
							coupons = (List) data.get("data");
							// Clearing happens only on success, so a failed pull-down keeps the
							// old rows, and isDownRefresh stays set until the next success.
							if (isDownRefresh) {
								lists.clear();
								adapter.notifyDataSetChanged();
								isDownRefresh = false;
							}
							lists.addAll(coupons);
							// If nothing was loaded, either after a pull-down clear or on the
							// first page, the list is hidden and the empty-state image is shown.
							if (lists.size() == 0) {
								ptr.setVisibility(View.GONE);
								iv_nodata.setVisibility(View.VISIBLE);
							} else {
								ptr.setVisibility(View.VISIBLE);
								iv_nodata.setVisibility(View.GONE);
								adapter.notifyDataSetChanged();
							}
							// closePull runs in every callback branch so the pull header and
							// footer never keep spinning.
							closePull();
						} else {
							SimpleHUD.showInfoMessage(mContext,
									Tools.formatString(data.get("msg")));
							closePull();
						}
					}

					@Override
					public void onGetDataFailed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						closePull();
						SimpleHUD.showInfoMessage(mContext, getResources().getString(R.string.net_work_fail));
					}
				});
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		params.put("authToken", sp.getString("authToken", ""));
		params.put("page", page + "");
		params.put("type", type);
		params.put("btype", btype);
		// _sign is put after every other parameter so that Tools.getSign sees the full set;
		// LinkedHashMap keeps the insertion order.
		params.put("_sign", Tools.getSign(params));
		couponController.getData("https://203.0.113.10/user/myRedpacket.json", params);
	}

	@Override
	public void rightClick() {
		if (flag == 1) {
			Intent intent = new Intent();
			// An empty coupon and packeId tell the caller that no red packet was chosen.
			intent.putExtra("coupon", "");
			intent.putExtra("packeId", "");
			setResult(RESULT_OK, intent);
			finish();
		}
		else{
			if(type.equals("1")){
				// Opens a new instance with type "2", which gets no right button and uses the
				// alternate row layout.
				startActivity(new Intent(mContext, RedBagActivity.class).putExtra("type", "2"));
			}
		}
	}

	private void initListView() {
		ptr.setPullLoadEnabled(true);
		// Only the explicit pull-up gesture loads more pages; scrolling to the end of the list
		// does not.
		ptr.setScrollLoadEnabled(false);
		lv = ptr.getRefreshableView();
		lv.setVerticalScrollBarEnabled(false);
		adapter = new CouponListAdapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Rows respond to taps only in picker mode, and they return that row's price and
				// packeId.
				if(flag == 1){
					Intent intent = new Intent();
					intent.putExtra("coupon", lists.get(position).get("price"));
					intent.putExtra("packeId", lists.get(position).get("packeId"));
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		ptr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				isRefresh = true;
				// With nothing loaded yet, a pull-up restarts from page 1 instead of asking for a
				// next page.
				if(lists.size() == 0){
					page = 1;
					getCouponList();
				}
				else{
					// An empty last page means there is nothing more to load. For example, if the
					// request for page 3 returned no rows, page stays 3, the footer shows no more
					// data and no request is sent.
					if(coupons.size() == 0) {
						ptr.setHasMoreData(false);
					}
					else{
						// page is advanced before the call because getCouponList reads it when it
						// builds the parameters.
						page += 1;
						getCouponList();
						ptr.setHasMoreData(true);
					}
				}
			}

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-down resets to page 1 and marks the next successful response to replace
				// lists rather than extend it.
				page = 1;
				isDownRefresh = true;
				isRefresh = true;
				getCouponList();
			}
		});
		setLastUpdateTime();
	}
	private class CouponListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return lists.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class Holder {
			private TextView tv_num, tv_note, tv_time;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// A row view is inflated only when none is recycled; the Holder stored as the view's
			// tag saves the findViewById lookups when the view is reused.
			if (convertView == null) {
				holder = new Holder();
				// Type "2" uses the alternate layout, and "1" or any other value uses the default;
				// both layouts must contain tv_num, tv_note and tv_time.
				if(type.equals("1")){
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.layout_red_bag, null);
				}
				else if(type.equals("2")){
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.layout_red_bag_nouse, null);
				}
				else{
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.layout_red_bag, null);
				}
				holder.tv_num = (TextView) convertView.findViewById(R.id.tv_num);
				holder.tv_note = (TextView) convertView.findViewById(R.id.tv_note);
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// Rows show price, title and expireTime exactly as the server sent them, with no
			// formatting.
			HashMap<String, String> item = lists.get(position);
			holder.tv_num.setText(item.get("price"));
			holder.tv_note.setText(item.get("title"));
			holder.tv_time.setText(item.get("expireTime"));
			return convertView;
		}

	}

	/**
	 * Ends both pull directions, whichever one started, and stamps the header with the current
	 * time.
	 */
	private void closePull() {
		ptr.onPullDownRefreshComplete();
		ptr.onPullUpRefreshComplete();
		setLastUpdateTime();
	}

	/**
	 * The pattern gives a two-digit month and day followed by 24-hour time.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		ptr.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// A zero timestamp yields an empty label; setLastUpdateTime always passes the current
		// time.
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}

}
