/*
 * Signs a user in with phone and password and, on success, saves the returned account fields into
 * two preference stores before closing. initView starts the push service, prefills the phone field
 * from the phone last saved in sp2, and ties the clear control to the field's text. onClick opens
 * the register or forgot-password screens or, after validation, calls Login. Login posts the
 * signed request and handles the response.
 */
package norrorel.help.customer.activity.personal;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;
import com.igexin.sdk.PushManager;

import java.util.HashMap;
import java.util.LinkedHashMap;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity;
import norrorel.help.customer.application.ApplicationManager;
import norrorel.help.customer.db.ShopCarDB;
import norrorel.help.customer.dialog.SimpleHUD;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.Tools;

@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_login)
public class LoginActivity extends BaseActivity {

	@InjectView(binders = @InjectBinder(listeners = { OnClick.class }, method = "onClick"))
	Button btn_login;

	@InjectView
	EditText et_psw;

	@InjectView
	EditText et_tel;

	@InjectView(binders = @InjectBinder(listeners = { OnClick.class }, method = "onClick"))
	LinearLayout ll_del;
	/**
	 * Created in initView; the login success callback uses it to call copyCarFromUid.
	 */
	private ShopCarDB shopCarDB;
	@InjectView(binders = @InjectBinder(listeners = { OnClick.class }, method = "onClick"))
	TextView tv_forget;

	@InjectView(binders = @InjectBinder(listeners = { OnClick.class }, method = "onClick"))
	TextView tv_register;

	@Override
	public void initView() {
		setTitle("登录");
		PushManager.getInstance().initialize(this);
		ApplicationManager.addChooseActivity(this);
		shopCarDB = new ShopCarDB(mContext);
		// The prefill reads sp2, the store the success callback writes the phone into, so the last
		// signed-in number reappears. The clear control is shown by hand here because the text
		// watcher is attached only afterwards and does not see this setText.
		String username = sp2.getString("phone", "");
		if (!Tools.isNull(username)) {
			ll_del.setVisibility(View.VISIBLE);
			et_tel.setText(username);
			et_tel.setSelection(username.length());
			et_tel.requestFocus();
		}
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

	public void onClick(View v) {
		// Clicks that Tools.Utils.isFastDoubleClick reports as a rapid repeat fall into the empty
		// branch and are ignored, so a double tap does not send two login requests.
		if (Tools.Utils.isFastDoubleClick()) {

		} else {
			switch (v.getId()) {
			case R.id.ll_del:
				et_tel.setText("");
				break;
			case R.id.tv_register:
				startAct(RegisterActivity.class);
				break;
			case R.id.tv_forget:
				startAct(ForgetPSWActivity.class);
				break;
			case R.id.btn_login:
				String tel = Tools.getText(et_tel);
				String psw = Tools.getText(et_psw);
				if (tel.equals("") || psw.equals("")) {
					SimpleHUD.showInfoMessage(mContext, "手机号或密码不能为空");
				} else if (!Tools.validatePhone(tel)) {
					SimpleHUD.showInfoMessage(mContext, "请填写正确的手机号码");
				} else {
					Login(tel, psw);
				}
				break;
			}
		}

	}

	private void Login(String tel, String psw) {
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);

		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {

					@Override
					public void onGetDataSucceed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);

						String jsonStr = status.getContentAsString();
						HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
						if (Tools.formatString(data.get("code")).equals("A0000")) {
							showToast("登录成功");
							// The data field is cast straight to a string map. Each value read
							// from it is stored as-is in the editor, and commit writes the values
							// before the screen finishes.
							HashMap<String, String> item = (HashMap<String, String>) data.get("data");
							edit.putString("authToken", item.get("authToken"));
							edit.putString("phone", item.get("phone"));
							edit.putString("nickName", item.get("nickName"));
							edit.putString("faceImg", item.get("faceImg"));
							edit.putString("userId", item.get("userId"));
							edit.putString("balance", item.get("balance"));
							edit.commit();
							// Only the phone goes into the second store, which is the one initView
							// reads to prefill the field next time.
							edit2.putString("phone", item.get("phone"));
							edit2.commit();
							shopCarDB.copyCarFromUid();
							
							String userId = item.get("userId");
							// Registers the returned userId as this device's push alias.
							PushManager.getInstance().bindAlias(mContext, userId);
							
							finish();
						} else {
							SimpleHUD.showInfoMessage(mContext,Tools.formatString(data.get("msg")));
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
		params.put("password", psw);
		// Signed after the other entries are put, so the signature covers phone and password as
		// well as the app fields.
		params.put("_sign", Tools.getSign(params));

		controller.getData("https://203.0.113.10/user/login.json", params);
	}

}
