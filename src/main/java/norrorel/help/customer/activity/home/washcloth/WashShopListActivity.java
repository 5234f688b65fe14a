/*
 * Shows a paged list of dry-clean shops for the stored community and opens WashBookActivity for a
 * tapped shop. initView sets up the pull-to-refresh list and loads page 1. Pulling down reloads
 * from page 1 and replaces the rows. Pulling up appends the next page. getShopList sends a signed
 * request, and its callback either adds the returned rows or, on error, rolls page back to the
 * last page that loaded.
 */
package norrorel.help.customer.activity.home.washcloth;

import android.content.Intent;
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
import norrorel.help.customer.activity.BaseActivity;
import norrorel.help.customer.adapter.WashShopListAdapter;
import norrorel.help.customer.dialog.SimpleHUD;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.refreshlayout.PullToRefreshBase;
import norrorel.help.customer.refreshlayout.PullToRefreshListView;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.Tools;

@InjectLayer(value = R.layout.activity_wash_shop_list, parent = R.id.rl_body_main)
public class WashShopListActivity extends BaseActivity {
	private WashShopListAdapter adapter;
	/**
	 * Every row shown so far, across all loaded pages; item clicks index into it by list position.
	 */
	private List<HashMap<String, String>> lists = new ArrayList<>();
	/**
	 * Rows from the latest successful response only; pull-up reads its size to decide whether
	 * another page may exist.
	 */
	private List<HashMap<String, String>> pageList = new ArrayList<>();
	private int page = 1;
	private int loadedPage = 1;// the last page the list shows
	/**
	 * Once either pull sets this it is never cleared, so only loads before the first pull show the
	 * blocking dialog.
	 */
	private boolean isRefresh = false;
	/**
	 * Set only by pull-down so that the next successful response clears the old rows before adding
	 * page 1.
	 */
	private boolean isDownRefresh = false;
	private ListView lv;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	@InjectView
	PullToRefreshListView ptr;
	@InjectView
	ImageView iv_nodata;

	@Override
	public void initView() {
		setTitle("干洗");
		initListView();
		getShopList();
	}

	private void getShopList() {
		// Pulls already show their own header or footer spinner, so the dialog is kept for the
		// first load.
		if (!isRefresh) {
			ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		}
		BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
			@Override
			public void onGetDataSucceed(ResponseEntity status) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				String jsonStr = status.getContentAsString();
				Log.i("jsonStr", jsonStr);
				HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
				if (Tools.formatString(data.get("code")).equals("A0000")) {
					pageList = (List<HashMap<String, String>>) data.get("data");
					// Records the page that just loaded so that a later failed request can restore
					// page to it.
					loadedPage = page;
					// The clear happens only once data has arrived, so a failed pull-down leaves
					// the old rows on screen.
					if (isDownRefresh) {
						lists.clear();
						adapter.notifyDataSetChanged();
						isDownRefresh = false;
					}
					lists.addAll(pageList);
					if (lists.size() == 0) {
						ptr.setVisibility(View.GONE);
						iv_nodata.setVisibility(View.VISIBLE);
					} else {
						ptr.setVisibility(View.VISIBLE);
						iv_nodata.setVisibility(View.GONE);
						adapter.setLists(lists);
						adapter.notifyDataSetChanged();
					}
					closePull();
				} else {
					// Undoes a pull-up increment. If page 3 is shown and a pull-up asks for 4, an
					// error sets page back to 3, so the next pull asks for 4 again.
					page = loadedPage;
					isDownRefresh = false;
					SimpleHUD.showInfoMessage(mContext, Tools.formatString(data.get("msg")));
					closePull();
				}
			}

			@Override
			public void onGetDataFailed(ResponseEntity status) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				page = loadedPage;
				isDownRefresh = false;
				closePull();
				SimpleHUD.showInfoMessage(mContext, getResources().getString(R.string.net_work_fail));
			}
		});
		LinkedHashMap<String, String> params = new LinkedHashMap<>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		params.put("authToken", sp.getString("authToken", ""));
		params.put("communityId", sp.getString("communityId", ""));
		params.put("page", page + "");
		params.put("_sign", Tools.getSign(params));
		controller.getData("https://203.0.113.10/dryclean/list.json", params);
	}

	// 初始化Listview的方法
	private void initListView() {
		ptr.setPullLoadEnabled(true);
		ptr.setScrollLoadEnabled(false);
		lv = ptr.getRefreshableView();
		lv.setVerticalScrollBarEnabled(false);
		adapter = new WashShopListAdapter(mContext, 0);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String drycleanId = lists.get(position).get("drycleanId");
				Intent intent = new Intent(mContext, WashBookActivity.class);
				intent.putExtra("drycleanId", drycleanId);
				intent.putExtra("title", lists.get(position).get("drycleanName"));
				startActivity(intent);
			}
		});
		ptr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				isRefresh = true;
				// With nothing listed, a pull-up just retries page 1. If the last page came back
				// empty, the footer is marked as having no more data and no request is sent.
				// Otherwise the next page is fetched.
				if (lists.size() == 0) {
					page = 1;
					getShopList();
				} else {
					if (pageList.size() == 0) {
						ptr.setHasMoreData(false);
					} else {
						page++;
						getShopList();
						ptr.setHasMoreData(true);
					}
				}
			}

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				page = 1;
				isDownRefresh = true;
				isRefresh = true;
				getShopList();
			}
		});
		setLastUpdateTime();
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
		// A zero time gives an empty label instead of a formatted date.
		if (0 == time) {
			return "";
		}

		return mDateFormat.format(new Date(time));
	}

}
