/*
 * Fetches the user's balance when the screen opens and shows it. On a response coded "A0000", the
 * "data" object replaces the map field, its "balance" value is written to tv_balance, and its
 * "history" list replaces lists. Any other code shows the server's msg as a toast, and a network
 * failure shows the shared failure string. The inner BalanceListAdapter reports zero items and
 * returns null for items and views.
 */
package norrorel.help.customer.activity.personal;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity2;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.Tools;

/**
 * excerpt: 我的余额
 */
@InjectLayer(value = R.layout.activity_balance, parent = R.id.rl_body_main)
public class BalanceActivity extends BaseActivity2 {
	
	@InjectView
	TextView tv_withdraw,tv_balance;
	@InjectView
	ListView lv;
	
	/**
	 * Holds the "data" object of the last successful response and starts empty.
	 */
	private HashMap<String, Object> map = new HashMap<String, Object>();
	/**
	 * Holds the "history" entries of the last successful response, replaced whole rather than
	 * merged.
	 */
	private List<HashMap<String, String>> lists = new ArrayList<HashMap<String,String>>();
	private BalanceListAdapter adapter;

	@Override
	public void initView() {
		setTitle("余额");
		getBalance();
	}
	
	private void getBalance(){
		// Both callbacks send CLOSE_DIALOG first, so the dialog closes whatever the outcome.
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController controller = new BaseGetDataController(
				mContext, new OnDataGetListener() {
					@Override
					public void onGetDataSucceed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						String jsonStr = status.getContentAsString();
						Log.i("jsonStr", jsonStr);
						HashMap<String, Object> map = JsonUtil
								.parseJsonFinal(jsonStr);
						if (Tools.formatString(map.get("code")).equals("A0000")) {
							// A local map shadows the field here, so the field is reached through
							// BalanceActivity.this.
							BalanceActivity.this.map = (HashMap<String, Object>) map.get("data");
							// The string concatenation turns any value into text, so a missing
							// "balance" key is displayed as "null".
							tv_balance.setText(""+BalanceActivity.this.map.get("balance"));
							lists = (List<HashMap<String, String>>) BalanceActivity.this.map.get("history");
						} else {
							showToast("" + Tools.formatString(map.get("msg")));
						}
					}
					@Override
					public void onGetDataFailed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						showToast(getResources().getString(R.string.net_work_fail));
					}
				});
		LinkedHashMap<String, String> lhm = new LinkedHashMap<String, String>();
		lhm.put("_apiKey", "UANDROID");
		lhm.put("_udid", Tools.getDeviceID(mContext));
		lhm.put("_vApp", Tools.getVerName(mContext));
		lhm.put("authToken", sp.getString("authToken", ""));
		// The sign covers only the four entries put before it, in insertion order.
		lhm.put("_sign", Tools.getSign(lhm));
		controller.getData("https://203.0.113.10/user/myBalance.json", lhm);
	}
	
	/**
	 * Every method returns a fixed value: zero count, zero id and null item and view.
	 */
	class BalanceListAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return null;
		}
		
	}
}
