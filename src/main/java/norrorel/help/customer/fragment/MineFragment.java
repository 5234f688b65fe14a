/*
 * Shows the user's profile page: avatar, nickname or phone, balance, coupon count, a message icon,
 * and rows that open other screens. A non-empty authToken in the userInfo preferences counts as
 * logged in. initViews fetches the profile and saves its fields into those preferences, and
 * initUserInfo fills the views from the preferences, so cached values appear before the reply
 * arrives. Each onResume refreshes the views, the message icon, the coupon count and the stored
 * support phone number. A broadcast receiver also updates the message icon while the fragment
 * lives.
 */
package norrorel.help.customer.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.pc.ioc.internet.ResponseEntity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.home.message.NewsActivity;
import norrorel.help.customer.activity.personal.BalanceActivity;
import norrorel.help.customer.activity.personal.MyAddressActivity;
import norrorel.help.customer.activity.personal.RedBagActivity;
import norrorel.help.customer.activity.personal.SettingActivity;
import norrorel.help.customer.activity.personal.SuggestionActivity;
import norrorel.help.customer.activity.personal.UserInfoActivity;
import norrorel.help.customer.application.MyApplication;
import norrorel.help.customer.customview.roundimageview.RoundedImageView;
import norrorel.help.customer.db.NorroRelMsgDB;
import norrorel.help.customer.dialog.CustomDialog;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.Tools;

public class MineFragment extends BaseFragment implements View.OnClickListener{

	private View rootView;
	private RelativeLayout rl_suggestion;
	private RelativeLayout rl_address;
	private RelativeLayout rl_info;
	private RelativeLayout rl_contact_us;
	private ImageView iv_setting;
	private LinearLayout ll_coupon;
	private LinearLayout ll_balance;
	private RoundedImageView riv_avatar;
	private TextView tv_coupon;
	private TextView tv_balance;
	private SharedPreferences.Editor edit;
	private TextView tv_nickname;
	private ImageView iv_xiaoxi;
	private NorroRelMsgDB msgDB;
	private MyBroadcastReceiver myReceiver;
	/**
	 * Starts empty and is replaced by the server's profile map. Until that reply arrives, lookups
	 * such as sex return null.
	 */
	private HashMap<String, String> map = new HashMap<>();

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// findViews must run before initViews because both use rootView, and the views they set
		// are read in onResume.
		rootView = inflater.inflate(R.layout.fc_mine, container,false); 
		findViews();
		initViews();
		return rootView;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Skips every refresh when not logged in, so the views keep their layout defaults.
		if(sp != null){
			String string = sp.getString("authToken", "");
			if(!Tools.isNull(string)){
				initUserInfo();
				// msgDB is created in initViews, which runs in onCreateView before the first
				// onResume. Any stored message gives a count above zero and switches the icon to
				// the has-messages image.
				int count = msgDB.getAllMessagesCount();
				if(count > 0){
					iv_xiaoxi.setImageResource(R.mipmap.xiaoxi_you_1x);
				}else{
					iv_xiaoxi.setImageResource(R.mipmap.xiaoxi_def_1x);
				}
				getCouponList();
				getContact();
			}
		}
	}
	/**
	 * Requests page 1 of type-1 red packets and shows how many entries that page holds. For
	 * example, 3 entries set tv_coupon to "3". getUserInfo also sets tv_coupon, so whichever reply
	 * arrives last decides the text.
	 */
	private void getCouponList(){
		BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
			@Override
			public void onGetDataSucceed(ResponseEntity status) {
				String jsonStr = status.getContentAsString();
				Log.i("jsonStr",jsonStr);
				HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
				// The count is updated only when the reply's code equals A0000. On any other code
				// or a failed request, the text is left as it was.
				if (Tools.formatString(data.get("code")).equals("A0000")) {
					List<HashMap<String, String>> redBag = (List<HashMap<String, String>>)data.get("data");
					if(redBag.size() == 0){
						tv_coupon.setText("0");
					}else{
						tv_coupon.setText(Tools.formatString(redBag.size()));
					}
				}
			}
			@Override
			public void onGetDataFailed(ResponseEntity status) {
			}
		});
		// The LinkedHashMap keeps insertion order for getSign. _sign is added last, so it is
		// computed over the other parameters only.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("_apiKey","UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		params.put("authToken", sp.getString("authToken",""));
		params.put("page","1");
		params.put("type","1");
		params.put("_sign", Tools.getSign(params));	
		controller.getData("https://203.0.113.1/user/myRedpacket.json", params);
	}
	@Override
	public void initViews() {
		// Opens the same preferences file as BaseFragment.onCreate, so sp still points at
		// userInfo.
		sp = mContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		msgDB = new NorroRelMsgDB(mContext);
		edit = sp.edit();
		String userId = sp.getString("authToken","");
		// The profile request is sent only when an authToken is stored.
		if(!Tools.isNull(userId)){
			getUserInfo();
		}
		// The same receiver object is reused, but registerReceiver runs on every initViews call,
		// which happens each time the view is created.
		if(myReceiver == null){
			myReceiver = new MyBroadcastReceiver();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("renrinor.com.xiaogemanager");
		getActivity().registerReceiver(myReceiver, filter);
	}
	private void getUserInfo(){
		BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
			@Override
			public void onGetDataSucceed(ResponseEntity status) {
				// Sent on both success and failure, so a progress dialog opened through
				// fc_mHandler is always closed.
				fc_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				String jsonStr = status.getContentAsString();
				Log.i("jsonStr",jsonStr);
				HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
				if (Tools.formatString(data.get("code")).equals("A0000")) {
					map = (HashMap<String, String>)data.get("data");
					tv_coupon.setText(map.get("redPacketNum"));
					// The profile is saved only if authToken is still non-empty when the reply
					// arrives.
					if(!Tools.isNull(sp.getString("authToken",""))){
						edit.putString("userId",map.get("userId"));
						edit.putString("phone",map.get("phone"));
						edit.putString("nickName",map.get("nickName"));
						edit.putString("faceImg",map.get("faceImg"));
						edit.putString("balance",map.get("balance"));
						edit.putString("sex",map.get("sex"));
						edit.putString("birthday",map.get("birthday"));
						edit.putString("address",map.get("address"));
						// commit writes synchronously, so initUserInfo right after reads the new
						// values.
						edit.commit();
						initUserInfo();
					}
				} else {
					showToast(Tools.formatString(data.get("msg")));
				}
			}

			@Override
			public void onGetDataFailed(ResponseEntity status) {
				fc_mHandler.sendEmptyMessage(CLOSE_DIALOG);
			}
		});
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("_apiKey","UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		// Uses the userId saved by an earlier reply. On the first request it is empty.
		params.put("userId", sp.getString("userId",""));
		params.put("authToken", sp.getString("authToken",""));
		params.put("_sign", Tools.getSign(params));
		controller.getData("https://203.0.113.1/user/info.json", params);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistered against the activity it was registered with in initViews.
		if(myReceiver != null){
			getActivity().unregisterReceiver(myReceiver);
		}
	}
	/**
	 * Repeats the onResume icon check whenever the broadcast action registered in initViews
	 * arrives, so the icon changes without a resume.
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(sp != null){
				String string = sp.getString("authToken", "");
				if(!Tools.isNull(string)){
					int count = msgDB.getAllMessagesCount();
					if(count > 0){
						iv_xiaoxi.setImageResource(R.mipmap.xiaoxi_you_1x);
					}else{
						iv_xiaoxi.setImageResource(R.mipmap.xiaoxi_def_1x);
					}
				}
			}
		}
	}
	private void initUserInfo() {
		// Loads the stored avatar URL, showing the add_touxiang_1x placeholder through the options
		// that MyApplication supplies.
		ImageLoader.getInstance().displayImage(sp.getString("faceImg", ""),riv_avatar,MyApplication.getInstance().getOptions(R.mipmap.add_touxiang_1x));
		// Falls back to the phone number when no nickname is stored.
		if(!Tools.isNull(sp.getString("nickName", ""))){
			tv_nickname.setText(sp.getString("nickName", ""));
		}else{
			tv_nickname.setText(sp.getString("phone", ""));
		}
		// Shows "0.00" until a balance has been saved.
		tv_balance.setText(sp.getString("balance", "0.00"));
	}
	@Override
	public void findViews() {
		rl_suggestion = (RelativeLayout) rootView.findViewById(R.id.rl_suggestion);
		rl_suggestion.setOnClickListener(this);
		rl_address = (RelativeLayout) rootView.findViewById(R.id.rl_address);
		rl_address.setOnClickListener(this);
		rl_info = (RelativeLayout) rootView.findViewById(R.id.rl_info);
		rl_info.setOnClickListener(this);
		rl_contact_us = (RelativeLayout) rootView.findViewById(R.id.rl_contact_us);
		rl_contact_us.setOnClickListener(this);
		iv_setting = (ImageView) rootView.findViewById(R.id.iv_setting);
		iv_setting.setOnClickListener(this);
		ll_coupon = (LinearLayout) rootView.findViewById(R.id.ll_coupon);
		ll_coupon.setOnClickListener(this);
		ll_balance = (LinearLayout) rootView.findViewById(R.id.ll_balance);
		ll_balance.setOnClickListener(this);
		riv_avatar = (RoundedImageView) rootView.findViewById(R.id.riv_avatar);
		riv_avatar.setOnClickListener(this);
		tv_balance = (TextView) rootView.findViewById(R.id.tv_balance);
		tv_coupon = (TextView) rootView.findViewById(R.id.tv_coupon);
		tv_nickname = (TextView) rootView.findViewById(R.id.tv_nickname);
		iv_xiaoxi = (ImageView) rootView.findViewById(R.id.iv_xiaoxi);
		iv_xiaoxi.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Taps that Tools.Utils.isFastDoubleClick reports as rapid repeats are ignored, so one tap
		// does not open a screen twice.
		if (!Tools.Utils.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.riv_avatar:
				startAct(UserInfoActivity.class);
				break;
			case R.id.iv_xiaoxi:
				startAct(NewsActivity.class);
				break;
			case R.id.iv_setting:
				startAct(SettingActivity.class);
				break;
			case R.id.ll_coupon:
				startAct(RedBagActivity.class);
				break;
			case R.id.ll_balance:
				startAct(BalanceActivity.class);
				break;
			case R.id.rl_info:
				Intent intent = new Intent(mContext, UserInfoActivity.class);
				// Adds the sex from the last server profile only when the preferences hold none.
				if(Tools.isNull(sp.getString("sex",""))){
					intent.putExtra("sex", map.get("sex"));
				}
				startActivity(intent);
				break;
			case R.id.rl_address:
				startAct(MyAddressActivity.class);
				break;
			case R.id.rl_suggestion:
				startAct(SuggestionActivity.class);
				break;
			case R.id.rl_contact_us:
				// The number comes from getContact's last saved reply. With none stored, a fixed
				// toast is shown instead of the dialog.
				String phone = sp.getString("contact", "");
				if(Tools.isNull(phone)){
					showToast("暂无客服热线");
				}else{
					showComfirmDialog(phone);
				}
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Fetches the config and saves its serviceCall value as "contact". The value is only read
	 * later, when rl_contact_us is tapped.
	 */
	private void getContact(){
		BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
			@Override
			public void onGetDataSucceed(ResponseEntity status) {
				String jsonStr = status.getContentAsString();
				Log.i("jsonStr",jsonStr);
				HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
				// Saves the number only when the code equals A0000, so a failed request keeps the
				// previous value.
				if (Tools.formatString(data.get("code")).equals("A0000")) {
					HashMap<String, String> eqpUserC = (HashMap<String, String>)data.get("data");
					String phone = eqpUserC.get("serviceCall");
					edit.putString("contact", phone);
					edit.commit();
				}
			}
			@Override
			public void onGetDataFailed(ResponseEntity status) {
			}
		});
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("_apiKey","UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		params.put("authToken", sp.getString("authToken",""));
		params.put("_sign", Tools.getSign(params));	
		controller.getData("https://203.0.113.1/basic/config.json", params);
	}
	/**
	 * 显示 拨打客服确认对话框
	 */
	private void showComfirmDialog(final String phone) {
		// The dialog is 3/4 of the screen width and 1/4 of its height. For a 1080×1920 screen,
		// that gives 810×480.
		final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4,
				MyApplication.screenHeight / 4, R.layout.wind_del_dialog_xml, R.style.Theme_dialog);
		Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
		Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);
		TextView tv_content = (TextView) dialog.findViewById(R.id.tv_content);
		tv_content.setText("拨打客服："+phone);

		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		btn_commit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Places the call through Tools.callPhone, then closes the dialog. Cancel only
				// closes it.
				Tools.callPhone(phone, mContext);
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
