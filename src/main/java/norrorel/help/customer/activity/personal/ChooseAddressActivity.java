/*
 * Lists the user's addresses in a sticky-header list with two groups: addresses marked current and
 * all the others. onResume reloads from the server each time the screen shows, including on return
 * from AddAddressActivity, which the right button opens. Each reload rebuilds both lists and
 * pre-marks the address whose id matches the "addressId" extra. Tapping an item in group 0 marks
 * it and returns its details with RESULT_OK, then finishes. Taps in other groups are ignored.
 */
package norrorel.help.customer.activity.personal;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity2;
import norrorel.help.customer.adapter.ChooseAddressAdapter;
import norrorel.help.customer.customview.sticky.StickyListHeadersListView;
import norrorel.help.customer.dialog.SimpleHUD;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.Tools;

/**
 * excerpt: 选择地址
 */
@InjectLayer(value = R.layout.activity_choose_address, parent = R.id.rl_body_main)
public class ChooseAddressActivity extends BaseActivity2 {

	@InjectView
	StickyListHeadersListView listview;
	
	/**
	 * Holds addresses whose "current" is "1"; only these get an isCheck flag and can be returned.
	 */
	private List<HashMap<String, String>> deliverableAddresses = new ArrayList<HashMap<String, String>>();
	/**
	 * Holds addresses with any other "current" value; they are shown but cannot be chosen.
	 */
	private List<HashMap<String, String>> outOfRangeAddresses = new ArrayList<HashMap<String, String>>();
	private ChooseAddressAdapter adapter;
	@InjectView
	LinearLayout iv_nodata;
	/**
	 * Holds the id chosen earlier by the caller, which may be absent; it is checked with
	 * Tools.isNull before any comparison.
	 */
	private String addressId = "";
	
	@Override
	public void initView() {
		setTitle("选择地址");
		setRightButtonResources("新增");
		addressId = getIntent().getStringExtra("addressId");
		// Holds onto the adapter because the click callback reuses the field to refresh the list.
		adapter = new ChooseAddressAdapter(mContext, new ChooseAddressAdapter.onItemClcikListener() {
			@Override
			public void onItemClick(int groupIndex, int childIndex) {
				// Group 0 corresponds to the deliverable list because setList receives it first;
				// childIndex indexes straight into it.
				if(groupIndex == 0){
					// Exactly one entry ends with isCheck "1", the tapped one, and all others are
					// reset to "0".
					for (int i = 0; i < deliverableAddresses.size(); i++) {
						if(childIndex == i){
							deliverableAddresses.get(i).put("isCheck", "1");
						}else{
							deliverableAddresses.get(i).put("isCheck", "0");
						}
					}
					adapter.setList(deliverableAddresses, outOfRangeAddresses);
					adapter.notifyDataSetChanged();
					HashMap<String, String> map = deliverableAddresses.get(childIndex);
					Intent intent = new Intent();
					intent.putExtra("addressId", map.get("addressId"));
					// Joins the three parts with no separator; for example "A Road", "B Court" and
					// "12" give "A RoadB Court12".
					intent.putExtra("address",  map.get("communityAddress")
							+ map.get("communityName") + map.get("house"));
					intent.putExtra("linkman", map.get("linkman"));
					// Any msMr other than "1" is labelled "女士".
					if(map.get("msMr").equals("1")){//sex =1表示先生,sex =2表示女士
						intent.putExtra("sex", "先生");
					}else{
						intent.putExtra("sex", "女士");
					}
					intent.putExtra("phone", map.get("phone"));
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		// Sets the adapter with the still-empty lists so the list view has one before the first
		// response arrives.
		adapter.setList(deliverableAddresses, outOfRangeAddresses);
		listview.setAdapter(adapter);
	}
	
	public void rightClick() {
		startAct(AddAddressActivity.class);
	}
	
	protected void onResume() {
		super.onResume();
		// Reloading on every resume is what makes a newly added address appear after returning
		// from the add screen.
		getMyAddress();
	}
	
	private void getMyAddress(){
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
							List<HashMap<String, String>> lists = (List<HashMap<String, String>>) map.get("data");
							if(lists.size() == 0){
								// INVISIBLE keeps the empty-state view's layout space, whereas
								// GONE would release it.
								iv_nodata.setVisibility(View.VISIBLE);
							}else{
								iv_nodata.setVisibility(View.INVISIBLE);
							}
							// Clearing first stops repeated onResume loads from duplicating
							// entries.
							deliverableAddresses.clear();
							outOfRangeAddresses.clear();
							for (HashMap<String, String> address : lists) {
								// Each deliverable entry gets its isCheck reset from addressId, so
								// only the entry whose id matches starts selected.
								if(address.get("current").equals("1")){//1是有用的，0是无用的
									deliverableAddresses.add(address);
									if(!Tools.isNull(addressId)&&address.get("addressId").equals(addressId)){
										address.put("isCheck","1");//1是选中，0是不选中
									}else{
										address.put("isCheck","0");//1是选中，0是不选中
									}
								}else{
									outOfRangeAddresses.add(address);
								}
							}
							adapter.setList(deliverableAddresses, outOfRangeAddresses);
							adapter.notifyDataSetChanged();
						} else {
							SimpleHUD.showInfoMessage(mContext,Tools.formatString(map.get("msg")));
						}
					}
					@Override
					public void onGetDataFailed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						SimpleHUD.showInfoMessage(mContext,getResources().getString(R.string.net_work_fail));
					}
				});
		LinkedHashMap<String, String> lhm = new LinkedHashMap<String, String>();
		lhm.put("_apiKey", "UANDROID");
		lhm.put("_udid", Tools.getDeviceID(mContext));
		lhm.put("_vApp", Tools.getVerName(mContext));
		lhm.put("authToken", sp.getString("authToken", ""));
		lhm.put("communityId", sp.getString("communityId", ""));
		// The sign covers the five entries put before it, in insertion order.
		lhm.put("_sign", Tools.getSign(lhm));
		controller.getData("https://203.0.113.10/user/myAddress.json", lhm);
	}
}
