/*
 * Registers a new account with a phone number, SMS code and password, then logs in with the same
 * credentials. onClick validates the input and calls sendCode or register. A successful sendCode
 * starts a one-second Timer whose task decrements count and posts messages to mHandler, which
 * keeps the send button disabled and shows the seconds left until the countdown ends. A successful
 * register calls Login, which saves the returned profile to shared preferences, copies the cart,
 * binds the push alias to the user id and finishes the activity. Every request adds the same fixed
 * fields plus a _sign computed last over all the parameters.
 */
package norrorel.help.customer.activity.personal;

import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;
import com.igexin.sdk.PushManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity;
import norrorel.help.customer.application.ApplicationManager;
import norrorel.help.customer.db.ShopCarDB;
import norrorel.help.customer.dialog.SimpleHUD;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.Tools;

/**
 * 注册界面
 * 
 */
@InjectLayer(value = R.layout.activity_register, parent = R.id.rl_body_main)
public class RegisterActivity extends BaseActivity {
	@InjectView
	EditText et_code, et_tel,et_psw,et_psw_again;
	/**
	 * Clicks on these views are routed by name to the private onClick method.
	 */
	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	Button btn_sendCode,btn_register;
	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	LinearLayout ll_del;
	/**
	 * Seconds left in the resend cooldown; reset to 60 when it reaches zero so that the next send
	 * starts a fresh countdown.
	 */
	private int count = 60;
	private ShopCarDB shopCarDB;
	@Override
	public void initView() {
		setTitle("注册");
		// Push is initialized here so that Login can later bind the user id as an alias.
		PushManager.getInstance().initialize(this);
		shopCarDB = new ShopCarDB(mContext);
		et_tel.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable edt) {
				// The clear button ll_del is shown only while the phone field has text.
				if(edt.length()> 0){
					ll_del.setVisibility(View.VISIBLE);
				}
				else{
					ll_del.setVisibility(View.GONE);
				}
			}
		});
	}
	private void onClick(View v){
		switch (v.getId()) {
		case R.id.ll_del:
			et_tel.setText("");
			break;
		case R.id.btn_sendCode:
			String tel = et_tel.getText().toString();
			// The phone is checked for emptiness first and then for format with
			// Tools.validatePhone; only a valid number triggers the SMS request.
			if(tel.equals("")){
				SimpleHUD.showInfoMessage(mContext, "手机号码还没填写哦");
			}
			else{
				if(!Tools.validatePhone(tel)){
					SimpleHUD.showInfoMessage(mContext, "请填写正确的手机号码");
				}
				else{
					sendCode(tel);
				}
			}
			break;
		case R.id.btn_register:
			String code = Tools.getText(et_code);
			String mobile = Tools.getText(et_tel);
			String psw = Tools.getText(et_psw);
			String psw2 = Tools.getText(et_psw_again);
			// Checks run in this order: all four fields filled, phone format, a password of at
			// least 6 characters, then both passwords equal. The first failure shows its message
			// and stops, so a 5-character password that also mismatches reports only the length.
			if(mobile.equals("") || code.equals("") || psw.equals("") || psw2.equals("")){
				SimpleHUD.showInfoMessage(mContext, "请把信息填写完整");
			}
			else{
				if(!Tools.validatePhone(mobile)){
					SimpleHUD.showInfoMessage(mContext, "请填写正确的手机号码");
				}
				else{
					if(psw.length() < 6){
						SimpleHUD.showInfoMessage(mContext, "密码不能低于6位");
					}
					else{
						if(!psw.equals(psw2)){
							SimpleHUD.showInfoMessage(mContext, "两次输入的密码不一致");
						}
						else{
							register(mobile,code,psw);
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}

	private void register(String mobile, String code, String psw) {
		
		// The dialog opened here is closed in both callbacks, on success or failure.
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		
		BaseGetDataController dataController = new BaseGetDataController(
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
							SimpleHUD.showSuccessMessage(mContext, "注册成功");
							// After a successful registration, the app logs in straight away with
							// the same mobile and psw taken from onClick.
							Login(mobile,psw);
						} else {
							SimpleHUD.showErrorMessage(mContext, Tools.formatString(data
									.get("msg")));
						}
					}

					@Override
					public void onGetDataFailed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						SimpleHUD.showErrorMessage(mContext, "网络不给力");
					}

				});
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		params.put("phone", mobile);
		params.put("code", code);
		params.put("password", psw);
		// _sign is put last so that it covers every parameter added before it.
		params.put("_sign", Tools.getSign(params));
		dataController.getData("https://203.0.113.10/user/register.json", params);
		
	}

	private void sendCode(String tel) {
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		
		BaseGetDataController controller = new BaseGetDataController(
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
							SimpleHUD.showSuccessMessage(mContext, "验证码发送成功");
							// The countdown starts only after the server confirms the send, so a
							// failed send leaves the button enabled.
							startCount();
						} else {
							SimpleHUD.showErrorMessage(mContext, Tools.formatString(data
									.get("msg")));
						}
					}

					@Override
					public void onGetDataFailed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						SimpleHUD.showErrorMessage(mContext, "网络不给力");
					}

				});
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		params.put("phone", tel);
		params.put("type", "1");
		params.put("_sign", Tools.getSign(params));
		controller.getData("https://203.0.113.10/user/sms.json", params);
	}
	private Timer tm;

	private TimerTask tk;

	/**
	 * Each successful send creates a new Timer whose first tick runs immediately. count goes 60→59
	 * at once, so the button shows 59 seconds; after the tick that brings it to 0, message 11
	 * re-enables the button and count returns to 60.
	 */
	private void startCount() {
		tm = new Timer();
		tk = new TimerTask() {
			public void run() {
				Message msg = mHandler.obtainMessage();
				// The timer thread only computes the number; the button changes happen in
				// mHandler, which is created with the activity and so runs on the main thread's
				// looper.
				count--;
				if (count > 0) {
					msg.arg1 = count;
					msg.what = 0;
					msg.obj = count;
					mHandler.sendMessage(msg);
				} else {
					mHandler.sendEmptyMessage(11);
					count = 60;
				}
			};
		};
		tm.schedule(tk, 0, 1000);

	}

	/**
	 * Message 0 shows the seconds left and keeps the button disabled; message 11 restores the
	 * button's enabled state, background and text.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				btn_sendCode.setEnabled(false);
				btn_sendCode.setBackgroundResource(R.drawable.shape_round_fill_with_gray);
				btn_sendCode.setText(msg.arg1 + "秒");
				break;
			case 11:
				btn_sendCode.setEnabled(true);
				btn_sendCode.setBackgroundResource(R.drawable.shape_round_solid_bg);
				btn_sendCode.setText("发送验证码");
				// Cancelling here stops the ticks; without it the task would keep running and
				// count down again from 60.
				tk.cancel();
				tm.cancel();
				break;
			}
		};
	};
	private void Login(String phone,String pwd) {
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		
		BaseGetDataController controller = new BaseGetDataController(
				mContext, new OnDataGetListener() {

					@Override
					public void onGetDataSucceed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						String jsonStr = status.getContentAsString();
						HashMap<String, Object> data = JsonUtil
								.parseJsonFinal(jsonStr);
						if (Tools.formatString(data.get("code")).equals(
								"A0000")) {
							showToast("登录成功");
							HashMap<String, String> item = (HashMap) data
									.get("data");
							// The profile fields are committed to edit's preferences, and the
							// phone is also committed separately to edit2.
							edit.putString("authToken", item.get("authToken"));
							edit.putString("phone", item.get("phone"));
							edit.putString("nickName", item.get("nickName"));
							edit.putString("faceImg", item.get("faceImg"));
							edit.putString("userId", item.get("userId"));
							edit.putString("balance", item.get("balance"));
							edit.commit();
							edit2.putString("phone", item.get("phone"));
							edit2.commit();
							shopCarDB.copyCarFromUid();
							
							String userId = item.get("userId");
							// The server's userId becomes the push alias for this device.
							PushManager.getInstance().bindAlias(mContext, userId);
							
							ApplicationManager.finishChooseActivity();
							finish();
						} else {
							// On a login failure the server's message is shown and the screen
							// stays open, even though registration succeeded.
							SimpleHUD.showInfoMessage(mContext, Tools.formatString(data
									.get("msg")));
						}
					}

					@Override
					public void onGetDataFailed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						SimpleHUD.showInfoMessage(mContext, getResources().getString(R.string.net_work_fail));
					}

				});
		// Login sends only phone and password along with the same fixed fields and the trailing
		// _sign used by the other requests.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		params.put("phone", phone);
		params.put("password", pwd);
		params.put("_sign", Tools.getSign(params));
		controller.getData("https://203.0.113.10/user/login.json", params);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// tm is null if no code was ever sent; cancelling it on destroy stops the ticks from
		// posting to a finished screen.
		if (tm != null) {
			tm.cancel();
		}
	}
}
