/*
 * Lets the user pick a residential community. On each resume it requests the community list for
 * the current coordinates and shows the first entry apart from the rest in a sticky-header list. A
 * keyword search submitted from the keyboard fills a second, plain list that takes the sticky
 * list's place on screen. Choosing from either list stores the community's id, name, address and
 * distance in shared preferences, notifies the home fragment's callback if one is registered, and
 * finishes. The `keyword` field is the search term getCommunity sends, so an empty keyword gives
 * the unfiltered nearby list. While no community is stored, a single back press does not leave the
 * screen.
 */
package norrorel.help.customer.activity.home;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity3;
import norrorel.help.customer.adapter.CommunityAdapter;
import norrorel.help.customer.application.ApplicationManager;
import norrorel.help.customer.application.MyApplication;
import norrorel.help.customer.customview.sticky.StickyListHeadersListView;
import norrorel.help.customer.dialog.SimpleHUD;
import norrorel.help.customer.fragment.HomeFragment;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.T;
import norrorel.help.customer.utils.Tools;

@InjectLayer(R.layout.activity_community)
public class CommunityActivity extends BaseActivity3 implements
		CommunityAdapter.onItemClcikListener {
	private CommunityAdapter adapter;
	/**
	 * Search term that getCommunity sends as kw. It is reset to empty whenever the search box is
	 * cleared, so later reloads return the unfiltered list.
	 */
	private String keyword = "";
	/**
	 * Latest result list from getCommunity, replaced on every successful response. Item clicks in
	 * the search list index into it by position.
	 */
	private List<HashMap<String, String>> lists = new ArrayList<HashMap<String, String>>();
	@InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
	ImageButton left_back;
	@InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
	Button btn_refresh;
	private InputMethodManager inputMethodManager;
	@InjectView
	StickyListHeadersListView listview;
	@InjectView
	ListView lv_search;
	@InjectView
	EditText query;
	@InjectView
	ImageButton search_clear;
	@InjectView
	ImageView iv_nodata;
	private SearchListAdapter searchListAdapter;
	/**
	 * False when no communityId is stored. In that case back presses follow the
	 * press-twice-to-exit rule in onKeyDown instead of finishing.
	 */
	private boolean canBack = true;
	/**
	 * Event time, in milliseconds, of the last back press that showed the exit warning.
	 */
	private long eventTime = 0;

	@Override
	public void initView() {
		// The push SDK is initialised here, before any tag is set when a search result is chosen.
		PushManager.getInstance().initialize(this);
		// Registers this activity with ApplicationManager, whose finishCommunityActivity is called
		// on a double back press.
		ApplicationManager.addCommunityActivity(this);
		// An empty stored communityId means none has been chosen yet, so the back button is hidden
		// and single back presses are blocked.
		if (Tools.isNull(sp.getString("communityId", ""))) {
			left_back.setVisibility(View.INVISIBLE);
			canBack = false;
		}
		// The location-refresh callback drops any search term and reloads the nearby list with
		// flag 0.
		adapter = new CommunityAdapter(mContext, this,
				new CommunityAdapter.onLocationRefreshListener() {

					@Override
					public void onLocationRefresh() {
						keyword = "";
						query.getText().clear();
						getCommunity(0);
					}
				});
		searchListAdapter = new SearchListAdapter();
		lv_search.setAdapter(searchListAdapter);
		lv_search.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Position indexes the shared lists field, which after a search (flag 1) is the
				// same list the search adapter shows.
				HashMap<String, String> map = lists.get(position);
				Tag tag = new Tag();
				// The push tag is community_ plus the chosen id, e.g. id 15 gives the tag
				// community_15.
				tag.setName("community_" + map.get("communityId"));
				PushManager.getInstance().setTag(mContext, new Tag[] { tag });
				edit.putString("communityId", map.get("communityId"));
				edit.putString("communityName", map.get("name"));
				edit.putString("address", map.get("address"));
				edit.putString("distance", map.get("distance"));
				// Values are committed before the home fragment callback runs and before the
				// activity finishes.
				edit.commit();
				if (HomeFragment.getOnCityBack() != null) {
					HomeFragment.getOnCityBack().onRefreshCity();
				}
				finish();
			}
		});
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		query.setHint("请输入您的小区地址");
		query.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any text swaps the sticky list for the search list. The search itself runs only
				// on the keyboard action handled below.
				if (s.length() > 0) {
					search_clear.setVisibility(View.VISIBLE);
					listview.setVisibility(View.INVISIBLE);
					lv_search.setVisibility(View.VISIBLE);
				} else {
					// Clearing the text resets the keyword, empties the search list, restores the
					// nearby list and hides the no-data views.
					keyword = "";
					search_clear.setVisibility(View.INVISIBLE);
					listview.setVisibility(View.VISIBLE);
					lv_search.setVisibility(View.INVISIBLE);
					searchListAdapter.setList(new ArrayList<HashMap<String, String>>());
					searchListAdapter.notifyDataSetChanged();
					iv_nodata.setVisibility(View.INVISIBLE);
					btn_refresh.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Accepts both the IME search action and a hardware Enter key; the null check
				// covers editor actions that come without a KeyEvent.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					keyword = query.getText().toString();
					// An empty keyword shows an error instead of sending a request. Otherwise flag
					// 1 routes the response to the search list.
					if (Tools.isNull(keyword)) {
						SimpleHUD.showErrorMessage(mContext, "请先输入关键字");
					} else {
						getCommunity(1);
					}
					// Returning true consumes the action whether or not a search was sent, so the
					// editor does not run its default action.
					handled = true;
				}

				return handled;
			}
		});
		search_clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text also fires the watcher above, which resets keyword.
				query.getText().clear();
				hideSoftKeyboard();
				iv_nodata.setVisibility(View.INVISIBLE);
				btn_refresh.setVisibility(View.GONE);
				lv_search.setVisibility(View.INVISIBLE);
				searchListAdapter.setList(new ArrayList<HashMap<String, String>>());
				searchListAdapter.notifyDataSetChanged();
				listview.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads with flag 0 on every resume, using whatever keyword is current at that moment.
		getCommunity(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (canBack) {
				finish();
			} else {
				long eventT = event.getEventTime();
				// Two back presses within 2000 ms exit through ApplicationManager. Presses at
				// 10000 and 11500 ms exit; presses at 10000 and 12500 ms only show the warning
				// again and restart the window.
				if ((eventT - eventTime) < 2000) {
					ApplicationManager.finishCommunityActivity();
				} else {
					T.showTips(R.mipmap.tips_warning, "再按一次退出程序", mContext);
					eventTime = eventT;
				}
			}
			break;
		}
		return false;
	}

	/*
	 * 点击事件
	 * 
	 * @param v
	 */
	public void onClick(View v) {
		// Taps that come too soon after a previous one are ignored by the double-click guard.
		if (!Tools.Utils.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.left_back:
				CommunityActivity.this.finish();
				break;
			case R.id.btn_refresh:
				getCommunity(0);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 获取小区
	 */
	private void getCommunity(final int flag) {
		// Flag 0 fills the sticky list and flag 1 fills the search list. The loading dialog opened
		// here is closed in both callbacks.
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		@SuppressWarnings("unchecked")
		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {

					@Override
					public void onGetDataSucceed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						String jsonStr = status.getContentAsString();
						Log.i("jsonStr", jsonStr);
						HashMap<String, Object> data = JsonUtil
								.parseJsonFinal(jsonStr);
						// Only a code of A0000 is handled as success. Any other code shows the
						// server's msg and shows the refresh button.
						if (Tools.formatString(data.get("code")).equals("A0000")) {
							lists = (List<HashMap<String, String>>) data
									.get("data");
							// An empty result shows the no-data image and refresh button. For a
							// search it also empties the search list; for flag 0 the sticky list
							// keeps its previous content.
							if (lists.size() == 0) {
								iv_nodata.setVisibility(View.VISIBLE);
								btn_refresh.setVisibility(View.VISIBLE);
								if (flag == 1) {
									searchListAdapter.setList(lists);
									searchListAdapter.notifyDataSetChanged();
								}
							} else {
								iv_nodata.setVisibility(View.INVISIBLE);
								btn_refresh.setVisibility(View.GONE);
								// The first item forms its own group and the rest form a second
								// one, e.g. 5 results give groups of 1 and 4. The adapter is
								// reattached to the list each time.
								if (flag == 0) {
									List<HashMap<String, String>> item1 = new ArrayList<HashMap<String, String>>();
									item1.add(lists.get(0));
									List<HashMap<String, String>> item2 = lists
											.subList(1, lists.size());
									adapter.setList(item1, item2);
									listview.setAdapter(adapter);
								} else if (flag == 1) {
									searchListAdapter.setList(lists);
									searchListAdapter.notifyDataSetChanged();
								}
							}
						} else {
							showToast(Tools.formatString(data.get("msg")));
							btn_refresh.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onGetDataFailed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						showToast(getResources().getString(R.string.net_work_fail));
						btn_refresh.setVisibility(View.VISIBLE);
					}

				});
		// LinkedHashMap keeps insertion order. _sign is computed by Tools.getSign over the six
		// entries put before it and is added last.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		// Coordinates come from MyApplication's static fields and are sent as strings.
		params.put("lng", MyApplication.lng + "");
		params.put("lat", MyApplication.lat + "");
		params.put("kw", keyword);
		params.put("_sign", Tools.getSign(params));
		controller.getData("https://203.0.113.10/basic/searchCommunity.json",
				params);
	}

	/**
	 *接口回调地址名
	 */
	public interface onCityBack {
		public void onRefreshCity();
	}

	/**
	 * Single-line list of community names for search results. setList swaps the backing list
	 * without notifying, so callers call notifyDataSetChanged themselves.
	 */
	class SearchListAdapter extends BaseAdapter {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

		public void setList(List<HashMap<String, String>> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.lv_community, null);
			TextView tv_title = (TextView) convertView
					.findViewById(R.id.tv_title);
			tv_title.setText(list.get(position).get("name"));
			return convertView;
		}

	}

	void hideSoftKeyboard() {
		// Skips the call when the window's soft input mode is state-hidden, or when nothing has
		// focus to supply a window token.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/*
	 * 选中小区
	 */
	@Override
	public void onItemClick(String community, final String name,
			final String address, final String distance) {
		// Same storage and callback steps as a search-result click, but no push tag is set.
		edit.putString("communityId", community);
		edit.putString("communityName", name);
		edit.putString("address", address);
		edit.putString("distance", distance);
		edit.commit();
		if (HomeFragment.getOnCityBack() != null) {
			HomeFragment.getOnCityBack().onRefreshCity();
		}
		finish();
	}
}
