/*
 * Lets a user reset a forgotten password in two server calls: a verification code is requested for
 * the entered phone number, then the code, phone and new password are posted together. Clicks on
 * the send button, the clear control and the submit button all go through onClick, which validates
 * input before calling sendCode or updatePassword. A successful sendCode starts a Timer whose
 * background ticks post messages to mHandler. The handler disables the send button with a
 * shrinking seconds label and re-enables it when the count runs out. The activity closes itself
 * only after the password update succeeds.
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

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity;
import norrorel.help.customer.dialog.SimpleHUD;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.Tools;

/**
 * 忘记密码页面
 * 
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_forget_psw)
public class ForgetPSWActivity extends BaseActivity {

	@InjectView(binders = @InjectBinder(listeners = { OnClick.class }, method = "onClick"))
	Button btn_register;

	@InjectView(binders = @InjectBinder(listeners = { OnClick.class }, method = "onClick"))
	Button btn_sendCode;

	@InjectView
	EditText et_code;

	@InjectView
	EditText et_psw;

	@InjectView
	EditText et_psw_again;

	@InjectView
	EditText et_tel;

	@InjectView(binders = @InjectBinder(listeners = { OnClick.class }, method = "onClick"))
	LinearLayout ll_del;
	/**
	 * Seconds left in the resend countdown. It is decremented on the timer thread and reset to 60
	 * when a countdown ends, so the next countdown starts full.
	 */
	private int count = 60;
	private TimerTask tk;
	private Timer tm;

	/**
	 * Bound to the thread that creates the activity, so the timer's background ticks change the
	 * button only through messages. A message with what 0 shows the remaining seconds from arg1;
	 * what 11 restores the button and cancels both the task and the timer.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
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
				tk.cancel();
				tm.cancel();
				break;
			}
		}
	};

	@Override
	public void initView() {
		setTitle("忘记密码");

		// Shows the clear control only while the phone field has text, so it hides again once the
		// field is emptied, including by its own click.
		et_tel.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					ll_del.setVisibility(View.VISIBLE);
				} else {
					ll_del.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Shared click handler for all three bound views, dispatching on view id. Each branch
	 * validates locally and issues a network request only when every check passes.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_del:
			et_tel.setText("");
			break;
		case R.id.btn_sendCode:
			String tel = et_tel.getText().toString();
			if (tel.equals("")) {
				SimpleHUD.showInfoMessage(mContext, "手机号码还没填写哦");
			} else if (!Tools.validatePhone(tel)) {
				SimpleHUD.showInfoMessage(mContext, "请填写正确的手机号码");
			} else {
				sendCode(tel);
			}
			break;
		case R.id.btn_register:
			String code = Tools.getText(et_code);
			String mobile = Tools.getText(et_tel);
			String psw = Tools.getText(et_psw);
			String psw2 = Tools.getText(et_psw_again);

			// Checks run in order and stop at the first failure: all four fields filled, phone
			// format, at least six characters, then matching entries. For example, a psw of
			// "12345" fails the length check before the two entries are compared.
			if (mobile.equals("") || code.equals("") || psw.equals("") || psw2.equals("")) {
				SimpleHUD.showInfoMessage(mContext, "请把信息填写完整");
			} else if (!Tools.validatePhone(mobile)) {
				SimpleHUD.showInfoMessage(mContext, "请填写正确的手机号码");
			} else if (psw.length() < 6) {
				SimpleHUD.showInfoMessage(mContext, "密码不能低于6位");
			} else if (!psw.equals(psw2)) {
				SimpleHUD.showInfoMessage(mContext, "两次输入的密码不一致");
			} else {
				updatePassword(mobile, code, psw);
			}

			break;

		}

	}

	private void updatePassword(String mobile, String code, String psw) {
		// The loading dialog opens before the request and is closed first thing in both callbacks,
		// so it is dismissed whatever the outcome.
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);

		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {

					@Override
					public void onGetDataSucceed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);

						String jsonStr = status.getContentAsString();
						Log.i("jsonStr", jsonStr);
						HashMap<String, Object> data = JsonUtil
								.parseJsonFinal(jsonStr);
						// Only a code of A0000 counts as success; any other code shows the
						// server's msg text and leaves the form open for another attempt.
						if (Tools.formatString(data.get("code")).equals(
								"A0000")) {
							SimpleHUD.showSuccessMessage(mContext, "找回密码成功，请登录");
							finish();
						} else {
							SimpleHUD.showErrorMessage(mContext, Tools
									.formatString(data.get("msg")));
						}
					}

					@Override
					public void onGetDataFailed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						SimpleHUD.showErrorMessage(mContext, getResources()
								.getString(R.string.net_work_fail));
					}
				});

		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		params.put("phone", mobile);
		params.put("code", code);
		params.put("password", psw);
		// The signature is computed from the map as it stands, so it covers every entry put before
		// it. LinkedHashMap keeps that insertion order for both getSign and the request.
		params.put("_sign", Tools.getSign(params));

		controller.getData("https://203.0.113.10/user/findpsw.json", params);

	}

	private void sendCode(String tel) {
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);

		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {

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
							// The countdown starts only after the server accepts the request, so a
							// failed send leaves the button enabled for a retry.
							startCount();
						} else {
							showToast(Tools.formatString(data.get("msg")));
						}
					}

					@Override
					public void onGetDataFailed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						SimpleHUD.showInfoMessage(mContext,
								getResources().getString(R.string.net_work_fail));
					}
				});

		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		params.put("phone", tel);
		params.put("type", "2");
		params.put("_sign", Tools.getSign(params));

		controller.getData("https://203.0.113.10/user/sms.json", params);

	}

	private void startCount() {
		tm = new Timer();
		tk = new TimerTask() {
			public void run() {
				Message msg = mHandler.obtainMessage();
				count--;
				if (count > 0) { // 在倒计时期
					msg.arg1 = count;
					msg.what = 0;
					msg.obj = count;
					mHandler.sendMessage(msg); // 改变显示
				} else { // 倒计时结束
					mHandler.sendEmptyMessage(11);
					count = 60;
				}
			}
		};
		// A zero delay makes the first tick run at once: count goes from 60 to 59 and the button
		// reads 59 immediately. The tick at about 59 seconds brings count to 0, sends message 11
		// and resets count to 60.
		tm.schedule(tk, 0, 1000);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// tm is assigned only in startCount, so it stays null if no code was ever sent. Cancelling
		// it stops further ticks from posting to the handler after the activity is destroyed.
		if (tm != null) {
			tm.cancel();
		}
	}

}
