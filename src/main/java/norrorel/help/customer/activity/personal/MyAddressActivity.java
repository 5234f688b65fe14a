/*
 * Lists the signed-in user's saved addresses in a swipe list and deletes an address when its
 * revealed right-hand control is tapped. getMyAddress fetches the list with the stored authToken
 * and communityId and hands it to the adapter. It runs on every onResume and again after each
 * successful delete, so the list reflects additions made on AddAddressActivity, which the title
 * bar's right button opens. lists holds the last fetched data and maps swipe positions back to
 * address ids.
 */
package norrorel.help.customer.activity.personal;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity2;
import norrorel.help.customer.adapter.AddressSwipeAdapter;
import norrorel.help.customer.customview.SwipeListView;
import norrorel.help.customer.dialog.SimpleHUD;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.Tools;

@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_my_address)
public class MyAddressActivity extends BaseActivity2 {

	@InjectView
	ImageView iv_nodata;
	/**
	 * Starts empty and is replaced wholesale by each successful fetch. The adapter is given the
	 * same list, so a position from the adapter indexes the same entry here.
	 */
	private List<HashMap<String, String>> lists = new ArrayList<HashMap<String, String>>();

	@InjectView
	SwipeListView slv;
	private AddressSwipeAdapter adapter;

	@Override
	public void initView() {
		setTitle("我的地址");

		setRightButtonResources("新增");
		adapter = new AddressSwipeAdapter(mContext, slv.getRightViewWidth(),
				new AddressSwipeAdapter.IOnItemRightClickListener() {
					@Override
					public void onRightClick(View v, int position) {
						// Closes the swiped row before sending the delete request, then looks up
						// the id from the entry at that position.
						slv.hiddenRight(slv.mPreItemView);
						String aid = lists.get(position).get("addressId");
						delAddress(aid);
					}
				});
		slv.setAdapter(adapter);

	}

	private void delAddress(String aid) {
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);

		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {

					@Override
					public void onGetDataSucceed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);

						String jsonStr = status.getContentAsString();
						Log.i("jsonStr", jsonStr);
						HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
						if (Tools.formatString(data.get("code")).equals("A0000")) {
							showToast("删除成功");
							// After a delete, the list is refetched rather than edited locally, so
							// what is shown comes from the server.
							getMyAddress();
						} else {
							SimpleHUD.showInfoMessage(mContext,Tools.formatString(data.get("msg")));
						}
					}

					@Override
					public void onGetDataFailed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						SimpleHUD.showInfoMessage(mContext,"网络不给力");
					}
				});

		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		params.put("authToken", sp.getString("authToken", ""));
		params.put("addressId", aid);
		params.put("_sign", Tools.getSign(params));

		controller.getData("https://203.0.113.10/user/deleteAddress.json", params);
	}

	@Override
	protected void onResume() {
		// Loading here rather than in initView also refreshes the list after returning from the
		// add screen.
		super.onResume();
		getMyAddress();
	}

	private void getMyAddress() {
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);

		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {

					@Override
					public void onGetDataSucceed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);

						String jsonStr = status.getContentAsString();
						Log.i("jsonStr", jsonStr);
						HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
						if (Tools.formatString(data.get("code")).equals("A0000")) {
							lists = (List<HashMap<String, String>>) data.get("data");
							// An empty result shows the no-data image. A non-empty one hides the
							// image as INVISIBLE, which keeps its layout space, and makes the list
							// visible.
							if (lists.size() == 0) {
								iv_nodata.setVisibility(View.VISIBLE);
							} else {
								iv_nodata.setVisibility(View.INVISIBLE);
								slv.setVisibility(View.VISIBLE);
							}
							adapter.setItem(lists);
							adapter.notifyDataSetChanged();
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

		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		params.put("authToken", sp.getString("authToken", ""));
		// communityId falls back to an empty string when none is stored; the signature below
		// covers it like the other entries.
		params.put("communityId", sp.getString("communityId", ""));
		params.put("_sign", Tools.getSign(params));

		controller.getData("https://203.0.113.10/user/myAddress.json", params);

	}

	@Override
	public void rightClick() {
		startAct(AddAddressActivity.class);
	}

}
