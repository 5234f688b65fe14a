/*
 * Searches products and shops by keyword within the user's community and lists the matching shops;
 * tapping one opens that shop's menu. A keyword is submitted from the keyboard's search action,
 * the Enter key or the search text. An empty keyword shows an error instead of sending a request.
 * The success callback swaps the lists field and hands it to a SearchShopListAdapter. The item
 * click handler reads shopId from the same field, so the adapter's data and lists must stay in
 * step. The pull-to-refresh wrapper only stamps a last-updated time; pulling never fetches again.
 */
package norrorel.help.customer.activity.home;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity;
import norrorel.help.customer.activity.home.daimai.ShopMenuActivity;
import norrorel.help.customer.adapter.SearchShopListAdapter;
import norrorel.help.customer.dialog.SimpleHUD;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.refreshlayout.PullToRefreshBase;
import norrorel.help.customer.refreshlayout.PullToRefreshListView;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.SwitchAnimationUtil;
import norrorel.help.customer.utils.Tools;

/**
 * 搜索界面
 */
@InjectLayer(R.layout.activity_search)
public class SearchActivity extends BaseActivity {
	@InjectView
	 EditText query;
	@InjectView (binders = { @InjectBinder(listeners = { OnClick.class }, method = "onClick") })
	 ImageButton left_back;
	@InjectView (binders = { @InjectBinder(listeners = { OnClick.class }, method = "onClick") })
	 TextView tv_search;
	@InjectView (binders = { @InjectBinder(listeners = { OnClick.class }, method = "onClick") })
	 ImageButton search_clear;
	@InjectView
	 PullToRefreshListView ptr;
	private ListView lv;
	/**
	 * Holds the last submitted text, which is sent as "kw". It is updated only on submit, not
	 * while typing.
	 */
	private String keyword="";
	private List<HashMap<String,Object>> lists = new ArrayList<HashMap<String,Object>>();
	private SearchShopListAdapter adapter;
	/**
	 * Formats the last-updated label as month-day hour:minute.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private InputMethodManager inputMethodManager;
	@InjectView LinearLayout iv_nodata;
	@Override
	public void initView() {
		SwitchAnimationUtil util = new SwitchAnimationUtil();
		util.startAnimation(this.getWindow().getDecorView(), SwitchAnimationUtil.AnimationType.SCALE);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		query.setHint("请输入商品或店铺名称");
		query.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear button is shown only while the field has text.
				if (s.length() > 0) {
					search_clear.setVisibility(View.VISIBLE);
				} else {
					search_clear.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {};

			@Override
			public void afterTextChanged(Editable s) {};
		});
		
		query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Handles the keyboard's search action, or an Enter key event. event is null for
				// plain editor actions, hence the null check before reading its key code.
				if(actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
					keyword = query.getText().toString();
					if(Tools.isNull(keyword)){
						SimpleHUD.showErrorMessage(mContext,"请先输入关键字");
					}else{  
						search();
					}
					// The keyboard is hidden whether or not a search was sent. Returning true
					// consumes the action, so the editor does not run its default handling.
					hideSoftKeyboard();
					return true;
				}
				return false;
			}
		});
		initListView();
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_back:
			finish();
			break;
		case R.id.tv_search:
			keyword = query.getText().toString();
			if(Tools.isNull(keyword)){
				SimpleHUD.showErrorMessage(mContext,"请先输入关键字");
			}else{
				search();
			}
			break;
		case R.id.search_clear:
			// Clearing the text fires onTextChanged with length zero, which also hides the clear
			// button.
			query.getText().clear();
			hideSoftKeyboard();
			break;
		default:
			break;
		}
	}
	
	void hideSoftKeyboard() {  
	    // Skips hiding when the window's soft-input mode is already the hidden state, or when no
	    // view has focus. A focused view is needed to get the window token.
	    if(this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN && getCurrentFocus() != null) {  
	    	inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
	    }  
	}
	
	private void search(){
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onGetDataSucceed(ResponseEntity status) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				String jsonStr = status.getContentAsString();
				Log.i("jsonStr", jsonStr);
				HashMap<String, Object> map = JsonUtil.parseJsonFinal(jsonStr);
				if (Tools.formatString(map.get("code")).equals("A0000")) {
					// The old results are emptied and the adapter refreshed before lists is
					// pointed at the newly parsed data, which is then handed to the adapter.
					lists.clear();
					adapter.setLists(lists);
					adapter.notifyDataSetChanged();
					lists = (List<HashMap<String, Object>>) map.get("data");
					// The no-data view is shown for an empty result and hidden otherwise. This
					// branch sets it both ways on every successful search.
					if (lists.size()==0) {
						iv_nodata.setVisibility(View.VISIBLE);
					}else {
						iv_nodata.setVisibility(View.INVISIBLE);
					}
					adapter.setLists(lists);
					adapter.notifyDataSetChanged();
				} else {
					showToast(Tools.formatString(map.get("msg")));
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
		params.put("kw", keyword);
		params.put("communityId", sp.getString("communityId", ""));
		// The signature is computed from the parameters put before it, so new parameters must be
		// added above this line.
		params.put("_sign", Tools.getSign(params));
		controller.getData("https://203.0.113.10/shop/search.json", params);
		
	}
	private void initListView(){
		// Pull-up and scroll loading are both turned off, so the list never pages.
		ptr.setPullLoadEnabled(false);
		ptr.setScrollLoadEnabled(false);
		lv = ptr.getRefreshableView();
		lv.setVerticalScrollBarEnabled(false);
		adapter = new SearchShopListAdapter(mContext);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Intent intent = new Intent(mContext, ShopMenuActivity.class);
				// Looks up the row in lists by the clicked position. String concatenation turns
				// the Object value into a String for the extra.
				intent.putExtra("shopId", ""+lists.get(position).get("shopId"));
				startActivity(intent);
			}
		});
		ptr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Both pull directions only end the refresh animation and update the timestamp; no
				// request is made.
				closePull();
			}
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				closePull();
			}
		});
		setLastUpdateTime();
	}
	private void showKeyboard(){
		if (this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN && getCurrentFocus() != null) {
			inputMethodManager.showSoftInput(query, InputMethodManager.RESULT_SHOWN);
		}
	}
	private void closePull() {
		// Both completion calls are made, so whichever direction started the pull is ended.
		ptr.onPullDownRefreshComplete();
		ptr.onPullUpRefreshComplete();
		setLastUpdateTime();
	}
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		ptr.setLastUpdatedLabel(text);
	}
	private String formatDateTime(long time) {
		// A zero time gives an empty label. setLastUpdateTime always passes the current time.
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}
}
