/*
 * Lets a logged-in user book an express pickup by choosing an address, a remark and a delivery
 * time, then posting the booking. initView reads the intent extras, and onResume loads the
 * server's default address while no address has been chosen. onClick sends the user to the address
 * or remark screens for a result, opens the time popup, or places the booking. onActivityResult,
 * the PopupWindows popup and the address loader all write into the shared fields addressId, remark
 * and time, which book() then sends. A successful booking shows a dialog that opens the order list
 * and closes this screen.
 */
package norrorel.help.customer.activity.home.express;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity2;
import norrorel.help.customer.activity.PricedescriptionActivity;
import norrorel.help.customer.activity.home.daimai.RemarkActivity;
import norrorel.help.customer.activity.order.ExpressOrderActivity;
import norrorel.help.customer.activity.personal.ChooseAddressActivity;
import norrorel.help.customer.activity.personal.LoginActivity;
import norrorel.help.customer.dialog.AlertDialog;
import norrorel.help.customer.dialog.SimpleHUD;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.TimeUtils;
import norrorel.help.customer.utils.Tools;

@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_express_book)
public class ExpressBookActivity extends BaseActivity2 {
	/**
	 * A new adapter is created each time the time popup opens, and the popup's radio listener
	 * notifies it after changing list.
	 */
	private MyGridViewAdapter adapter;
	/**
	 * Each entry holds a "time" label and an "isChecked" flag marking whether the slot can be
	 * picked; the popup replaces this list and the adapter reads it on every call.
	 */
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	@InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
	TextView tv_book, tv_no_address;
	@InjectView
	TextView tv_name, tv_phone, tv_address,tv_remark,tv_sex,tv_time;
	@InjectView(binders=@InjectBinder(listeners=OnClick.class,method="onClick"))
	LinearLayout ll_address;
	@InjectView
	ImageView iv_address_more,iv_def,iv_sel;
	@InjectView(binders=@InjectBinder(listeners=OnClick.class,method="onClick"))
	RelativeLayout rl_remark,rl_time;
	/**
	 * addressId stays empty until a default address is loaded or one is chosen; onResume and the
	 * book button both test it.
	 */
	private String expressId = "",title="",addressId="";
	private final int REQUEST_CODE_REMARK = 101,REQUEST_CODE_ADDRESS=102;
	/**
	 * An empty time means immediate delivery, which book() sends as sendTime "0".
	 */
	private String remark="",time="",priceImage="";
	SimpleDateFormat sDateFormat = new SimpleDateFormat("MM-dd");
	SimpleDateFormat yDateFormat = new SimpleDateFormat("yyyy");
	Calendar c = Calendar.getInstance();
	/**
	 * year is taken once when the activity is created and is used only for today's slots.
	 */
	String year = c.get(Calendar.YEAR)+"";
	@Override
	public void initView() {
		setRightButtonResources("价格说明");
		title = getIntent().getStringExtra("title");
		priceImage = getIntent().getStringExtra("priceImage");
		expressId = getIntent().getStringExtra("expressId");
		// Titles longer than 10 characters are cut to their first 11 characters plus "..."; for
		// example, a 12-character title loses its last character, while one of 10 or fewer is
		// shown whole.
		if(title.length()>10){
			title = title.substring(0, 11)+"...";
		}
		setTitle(title);
	}

	@Override
	public void rightClick() {
		super.rightClick();
		Bundle bundle = new Bundle();
		bundle.putString("priceImage", priceImage);
		startAct(PricedescriptionActivity.class, bundle);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// onActivityResult runs before onResume, so an address picked on ChooseAddressActivity is
		// already in addressId and the reload is skipped.
		if (Tools.isNull(addressId))// 已选的地址不被默认地址覆盖
			getMyAddress();
	}

	/**
	 * 获取我的收货地址
	 */
	private void getMyAddress() {
		// Both callbacks close the dialog shown here, whether the request succeeds or fails.
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {
					@SuppressWarnings({ "unchecked" })
					@Override
					public void onGetDataSucceed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						String jsonStr = status.getContentAsString();
						Log.i("jsonStr",jsonStr);
						HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
						// Only the code "A0000" is handled as success; any other code shows the
						// server's msg.
						if (Tools.formatString(data.get("code")).equals("A0000")) {
							List<HashMap<String, String>> lists =(List<HashMap<String, String>>) data.get("data");
							// An empty address list hides the address block and shows the
							// no-address prompt instead.
							if(lists.size()==0){
								ll_address.setVisibility(View.GONE);
								tv_no_address.setVisibility(View.VISIBLE);
							}else{
								ll_address.setVisibility(View.VISIBLE);
								tv_no_address.setVisibility(View.GONE);
								// Only the first entry is inspected; if its "current" is "0", it
								// is treated as having no default, the prompt is shown and
								// addressId stays empty.
								HashMap<String, String> map = lists.get(0);
								if(map.get("current").equals("0")){
									ll_address.setVisibility(View.GONE);
									tv_no_address.setVisibility(View.VISIBLE);
								}else{
									addressId = map.get("addressId");
									tv_address.setText(map.get("communityAddress") + " " + map.get("communityName") +" " 
											+ map.get("house"));
									tv_name.setText(map.get("linkman"));
									// A msMr of "1" shows 先生, and any other value shows 女士.
									if(map.get("msMr").equals("1")){//先生
										tv_sex.setText("先生");
									}else{//女士
										tv_sex.setText("女士");
									}
									tv_phone.setText(map.get("phone"));
									iv_address_more.setVisibility(View.VISIBLE);
									iv_def.setVisibility(View.GONE);
									iv_sel.setVisibility(View.GONE);
								}
							}
						}else {
							SimpleHUD.showInfoMessage(mContext,Tools.formatString(data.get("msg")));
						}
					}

					@Override
					public void onGetDataFailed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						SimpleHUD.showInfoMessage(mContext,getResources().getString(R.string.net_work_fail));
					}
				});
		// LinkedHashMap keeps insertion order, and getSign receives the map as filled so far,
		// which is why _sign is put last.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		// authToken falls back to an empty string when the user has not logged in.
		params.put("authToken", sp.getString("authToken", ""));
		params.put("communityId", sp.getString("communityId", ""));
		params.put("_sign", Tools.getSign(params));
		controller.getData("https://203.0.113.10/user/myAddress.json",params);
	}

	public void onClick(View v) {
		// Taps that Tools.Utils.isFastDoubleClick reports as too fast are ignored entirely.
		if (!Tools.Utils.isFastDoubleClick()) {
			Intent intent = new Intent();
			switch (v.getId()) {
			// The no-address prompt sends a user without a token to login first; the ll_address
			// case below skips that check.
			case R.id.tv_no_address:
				if(Tools.isNull(sp.getString("authToken", ""))){
					startAct(LoginActivity.class);
				}else{
					intent.setClass(mContext,ChooseAddressActivity.class);
					intent.putExtra("addressId",addressId);
					startActivityForResult(intent, REQUEST_CODE_ADDRESS);
				}
				break;
			case R.id.rl_time://预约时间
				// The popup shows itself from its constructor, so no reference to it is kept here.
				new PopupWindows(mContext,v);
				break;
			case R.id.rl_remark://添加备注
				intent.setClass(mContext,RemarkActivity.class);
				intent.putExtra("remark",remark);
				startActivityForResult(intent, REQUEST_CODE_REMARK);
				break;
			case R.id.tv_book://立即预约
				// Booking needs a token first and then a chosen address; either gap stops it
				// before any request.
				if(Tools.isNull(sp.getString("authToken", ""))){
					startAct(LoginActivity.class);
				}else{
					if(Tools.isNull(addressId)){
						SimpleHUD.showInfoMessage(mContext, "请选择地址");
					}else{
						book();
					}
				}
				break;
			case R.id.ll_address://选择地址
				intent.setClass(mContext,ChooseAddressActivity.class);
				intent.putExtra("addressId",addressId);
				startActivityForResult(intent, REQUEST_CODE_ADDRESS);
				break;
			}
		}
	}

	/**
	 * 预约
	 */
	private void book() {
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {
					@Override
					public void onGetDataSucceed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						String jsonStr = status.getContentAsString();
						Log.i("jsonStr",jsonStr);
						HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
						if (Tools.formatString(data.get("code")).equals("A0000")) {
							showDialog();
						}else {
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
		params.put("communityId", sp.getString("communityId", ""));
		params.put("expressId", expressId);
		params.put("addressId", addressId);
		// When time is set, it has the form year-MM-dd followed by the slot text from
		// TimeUtils.subTimeString, and it is converted by TimeUtils.getStringTimeToLong.
		if(Tools.isNull(time)){
			params.put("sendTime", "0");
		}else{
			params.put("sendTime", TimeUtils.getStringTimeToLong(time)+"");
		}
		params.put("note", remark);
		params.put("_sign", Tools.getSign(params));
		controller.getData("https://203.0.113.10/express/place.json",params);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored. The remark screen returns "remark", and the address
		// screen returns addressId plus display text for the address, linkman, sex and phone.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_REMARK:
				remark = data.getStringExtra("remark");
				tv_remark.setText(remark);
				break;
			case REQUEST_CODE_ADDRESS:
				addressId = data.getStringExtra("addressId");
				ll_address.setVisibility(View.VISIBLE);
				tv_no_address.setVisibility(View.GONE);
				tv_address.setText(data.getStringExtra("address"));
				tv_name.setText(data.getStringExtra("linkman"));
				tv_sex.setText(data.getStringExtra("sex"));
				tv_phone.setText(data.getStringExtra("phone"));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 提示dialog
	 */
	private void showDialog() {
		// The contact phone comes from preferences, falling back to an empty string.
		AlertDialog dialog = new AlertDialog(mContext).builder();
		String phone = sp.getString("contact","");
		// The dialog cannot be cancelled, so its button is the only way out; it opens the order
		// list and finishes this screen.
		dialog.setMsg("已成功预约小哥，请耐心等待"+"\n"+"客服电话："+phone).setCancelable(false).setPositiveButton("朕知道了", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAct(ExpressOrderActivity.class);
				finish();
			}
		}).show();
	}
	/**
	 * 初始化GridView的选择PopupWindows
	 */
	public class PopupWindows extends PopupWindow {
		/**
		 * Builds a full-screen, focusable popup with day buttons and a grid of time slots; picking
		 * an available slot writes tv_time and time and then dismisses the popup.
		 */
		public PopupWindows(Context mContext, View parent) {
			super(mContext);
			View view = View.inflate(mContext, R.layout.cb_main, null);
			LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
			TextView tv_now = (TextView) view.findViewById(R.id.tv_now),tv_cancle = (TextView) view.findViewById(R.id.tv_cancle);
			RadioGroup radio_group = (RadioGroup) view.findViewById(R.id.radio_group);
			GridView mGridView = (GridView) view.findViewById(R.id.mGridView);
			RadioButton rb_after_tomorrow = (RadioButton) view.findViewById(R.id.rb_after_tomorrow),rb_tomorrow = (RadioButton) view.findViewById(R.id.rb_tomorrow),
					rb_today = (RadioButton) view.findViewById(R.id.rb_today);
			this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			// A background drawable is set along with outside-touchable so that touches outside
			// the content can dismiss the window.
			this.setBackgroundDrawable(new BitmapDrawable());
			this.setFocusable(true);
			this.setOutsideTouchable(true);
			this.setContentView(view);
			this.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			this.update();
			// Each opening resets the slots to today's list, so a tomorrow or day-after view is
			// not carried over between openings.
			list.clear();
			list = TimeUtils.initTime();
			adapter = new MyGridViewAdapter(PopupWindows.this);
			mGridView.setAdapter(adapter);
			// tv_now给监听
			tv_now.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					tv_time.setText("立即配送");
					time = "";
					dismiss();
				}
			});
			tv_cancle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			// The three dates are today, tomorrow and the day after, formatted as MM-dd.
			String today = sDateFormat.format(TimeUtils.getNextDay(new Date(), 0));
			String tomorrow =sDateFormat.format(TimeUtils.getNextDay(new Date(), 1));
			rb_tomorrow.setText("明天（"+tomorrow+"）");
			String after_tomorrow =sDateFormat.format(TimeUtils.getNextDay(new Date(), 2));
			rb_after_tomorrow.setText("后天（"+after_tomorrow+"）");
			// tomorrow and the day after may fall in the next year
			String year1 = yDateFormat.format(TimeUtils.getNextDay(new Date(), 1)), year2 = yDateFormat.format(TimeUtils.getNextDay(new Date(), 2));
			// Item clicks test isSelected rather than the checked state, so each branch of the
			// listener below sets the selected flag on all three buttons.
			rb_today.setSelected(true);
			// radio_group选中状态改变监听
			radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group,
						int checkedId) {
					// Today reloads the per-slot isChecked values from TimeUtils.initTime, while
					// tomorrow and the day after mark every slot as available.
					if(checkedId == R.id.rb_today){
						list.clear();
						list = TimeUtils.initTime();
						adapter.notifyDataSetChanged();
						rb_today.setSelected(true);
						rb_tomorrow.setSelected(false);
						rb_after_tomorrow.setSelected(false);
					}else if(checkedId == R.id.rb_tomorrow){
						for (int i = 0; i < list.size(); i++) {
							list.get(i).put("isChecked", true);
						}
						adapter.notifyDataSetChanged();
						rb_today.setSelected(false);
						rb_tomorrow.setSelected(true);
						rb_after_tomorrow.setSelected(false);
					}else if(checkedId == R.id.rb_after_tomorrow){
						for (int i = 0; i < list.size(); i++) {
							list.get(i).put("isChecked", true);
						}
						adapter.notifyDataSetChanged();
						rb_today.setSelected(false);
						rb_tomorrow.setSelected(false);
						rb_after_tomorrow.setSelected(true);
					}
				}
			});
			//时间gridview的点击事件
			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// A slot whose isChecked is false does nothing and leaves the popup open.
					if(Tools.formatBoolean(list.get(position).get("isChecked"))){
						// This scans the group's first three children for the one marked selected
						// and builds the label and time for that day.
						for (int i = 0; i < 3; i++) {
							if(radio_group.getChildAt(i).isSelected()){
								switch (radio_group.getChildAt(i).getId()) {
								case R.id.rb_today:
									tv_time.setText("今天 "+list.get(position).get("time"));
									// For today, time becomes year, "-", the MM-dd date, a space
									// and the trimmed slot text.
									time = year+"-"+today+ " " + TimeUtils.subTimeString(String.valueOf(list.get(position).get("time")));
									break;
								case R.id.rb_tomorrow:
									tv_time.setText("明天 "+ tomorrow+" "+list.get(position).get("time"));
									time = year1+"-"+tomorrow + " " + TimeUtils.subTimeString(String.valueOf(list.get(position).get("time")));
									break;
								case R.id.rb_after_tomorrow:
									tv_time.setText("后天 "+ after_tomorrow+" "+list.get(position).get("time"));
									time = year2+"-"+after_tomorrow + " " + TimeUtils.subTimeString(String.valueOf(list.get(position).get("time")));
									break;
								}
							}
						}
						// The popup closes after any available slot is picked, whichever day was
						// matched.
						dismiss();
					}
				}
			});
			// The slide-in animation runs on the inner panel, not on the full-screen window.
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,R.anim.popshow_anim));
		}
	}

	/**
	 * The adapter reads the outer list on every call, so reassigning list and then calling
	 * notifyDataSetChanged shows the new slots.
	 */
	private class MyGridViewAdapter extends BaseAdapter {
		private PopupWindows p;

		public MyGridViewAdapter(PopupWindows p) {
			this.p = p;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem returns the position itself rather than the slot map.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {
			final Holder holder;
			// New rows are inflated once and keep their views in a Holder tag; recycled rows reuse
			// it.
			if (view == null) {
				holder = new Holder();
				view = LayoutInflater.from(mContext).inflate(R.layout.cb_item, null);
				holder.cb_name = (TextView) view.findViewById(R.id.cb_name);
				holder.ll_bg = (LinearLayout) view.findViewById(R.id.ll_bg);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			HashMap<String, Object> map = list.get(i);
			boolean isChecked = Tools.formatBoolean(map.get("isChecked"));
			// Unavailable slots are painted with the xml_bg colour, and available ones are painted
			// white.
			if (!isChecked) {
				holder.ll_bg.setBackgroundColor(getResources().getColor(R.color.xml_bg));
			} else {
				holder.ll_bg.setBackgroundColor(Color.parseColor("#FFFFFF"));
			}
			holder.cb_name.setText(Tools.formatString(map.get("time")));
			return view;
		}
		class Holder {
			TextView cb_name;
			LinearLayout ll_bg;
		}
	}
}
