/*
 * Collects a contact name, phone, house detail and a sex choice, then posts them to the
 * add-address service. initView seeds the sex choice from the stored "sex" value and the area
 * label from the stored community name. rightClick validates the form and calls save only when
 * every check passes. save sends a signed parameter map and finishes the activity when the
 * response code is "A0000". onClick and changeSex keep the sex field and the two option icons in
 * step.
 */
package norrorel.help.customer.activity.personal;

import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;

import java.util.HashMap;
import java.util.LinkedHashMap;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity2;
import norrorel.help.customer.dialog.SimpleHUD;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.Tools;

/**
 * excerpt: 添加地址
 */
@InjectLayer(value = R.layout.activity_add_address, parent = R.id.rl_body_main)
public class AddAddressActivity extends BaseActivity2 {

	/**
	 * All three views route clicks to onClick; tv_area has no case there, so tapping it changes
	 * nothing.
	 */
	@InjectView(binders = @InjectBinder(method = "onClick", listeners = {OnClick.class }))
	TextView tv_man;
	@InjectView(binders = @InjectBinder(method = "onClick", listeners = {OnClick.class }))
	TextView tv_woman;
	@InjectView(binders = @InjectBinder(method = "onClick", listeners = {OnClick.class }))
	TextView tv_area;
	
	@InjectView
	EditText et_name,et_phone,et_address;
	
	/**
	 * Holds "1" or "2" and is sent as msMr; changeSex only highlights an option for these two
	 * values.
	 */
	private String sex =  "1";
	
	@Override
	public void initView() {
		setTitle("新增地址");
		setRightButtonResources("保存");
		// A stored "0" is mapped to "1" so one option starts selected; for example stored "0"
		// becomes "1" and tv_man gets the selected icon.
		sex = sp.getString("sex", "1");
		if(sex.equals("0")){
			sex =  "1";
		}
		changeSex(sex);
		// Shows the stored community name, or empty if none; save sends the matching stored
		// communityId.
		tv_area.setText(sp.getString("communityName", ""));
	}
	
	public void rightClick() {
		super.rightClick();
		// Checks run in order and stop at the first failure, so a blank phone reports as missing
		// before its format is tested.
		if(Tools.isNull(et_name.getText().toString())){
			SimpleHUD.showInfoMessage(mContext, "请填写姓名");
		}else if(Tools.isNull(et_phone.getText().toString())){
			SimpleHUD.showInfoMessage(mContext, "请填写您的联系方式");
		}else if(Tools.isNull(et_address.getText().toString())){
			SimpleHUD.showInfoMessage(mContext, "请填写门牌号等详细信息");
		}else if(!Tools.validatePhone(et_phone.getText().toString())){
			SimpleHUD.showInfoMessage(mContext, "请填写正确的手机号码");
		}else{
			save();
		}
		
	}

	private void save() {
		// Each callback sends CLOSE_DIALOG before anything else, so the dialog closes on success,
		// server error and network failure alike.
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
						// Any code other than "A0000" shows the server's msg and keeps the form
						// open for correction.
						if (Tools.formatString(map.get("code")).equals("A0000")) {
							SimpleHUD.showSuccessMessage(mContext, "添加地址成功");
							finish();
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
		lhm.put("linkman", et_name.getText().toString());
		lhm.put("msMr", sex);//sex =1表示先生,sex =2表示女士
		lhm.put("phone", et_phone.getText().toString());
		lhm.put("house", et_address.getText().toString());
		// The sign is computed over the entries inserted so far, whose order LinkedHashMap keeps,
		// so _sign is not part of its own input and any field added after this line would not be
		// covered.
		lhm.put("_sign", Tools.getSign(lhm));
		controller.getData("https://203.0.113.10/user/addAddress.json", lhm);
	}
	
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.tv_woman:
			sex = "2";
			changeSex(sex);
			break;
		case R.id.tv_man:
			sex =  "1";
			changeSex(sex);
			break;
		}
	}
	
	/**
	 * The parameter shadows the field, so callers pass the value to draw.
	 */
	private void changeSex(String sex){
		if(sex.equals("1")){//sex =1表示先生,sex =2表示女士
			Tools.modifyTextViewDrawable(mContext, tv_man, R.mipmap.select_sel_1x ,0);
			Tools.modifyTextViewDrawable(mContext, tv_woman, R.mipmap.select_def_1x ,0);
		}else if(sex.equals("2")){
			Tools.modifyTextViewDrawable(mContext, tv_woman, R.mipmap.select_sel_1x ,0);
			Tools.modifyTextViewDrawable(mContext, tv_man, R.mipmap.select_def_1x ,0);
		}
	}
}
