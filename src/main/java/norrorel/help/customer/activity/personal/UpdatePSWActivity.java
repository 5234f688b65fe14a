/*
 * Change-password screen. It checks the three fields locally, then sends the old and new passwords
 * with the saved auth token in a signed request. On success it closes the screens registered for
 * logout, opens LoginActivity, clears the saved login fields and tells MainActivity's logout
 * listener to refresh, so the user must sign in again with the new password.
 */
package norrorel.help.customer.activity.personal;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;

import java.util.HashMap;
import java.util.LinkedHashMap;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity2;
import norrorel.help.customer.activity.MainActivity;
import norrorel.help.customer.application.ApplicationManager;
import norrorel.help.customer.dialog.SimpleHUD;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.Tools;

@InjectLayer(value = R.layout.activity_update_psw, parent = R.id.rl_body_main)
public class UpdatePSWActivity extends BaseActivity2 {

	@InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
	Button btn;
	@InjectView
	EditText et_old_psw, et_psw, et_psw_again;

	@Override
	public void initView() {
		setTitle("修改密码");

		// Registering this screen means the `finishLogoutActivity()` call after a successful
		// change also closes it.
		ApplicationManager.addLogoutActivity(UpdatePSWActivity.this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn:
			String old = et_old_psw.getText().toString();
			String newp = et_psw.getText().toString();
			String p_again = et_psw_again.getText().toString();
			// The checks run in order: all three fields filled, then a new password of at least 6
			// characters, then both new entries equal. For example, "abc12" is rejected for length
			// before the match is checked.
			if (Tools.isNull(old) || Tools.isNull(newp)
					|| Tools.isNull(p_again)) {
				showToast("还有信息没填哦~");
			} else {
				if (newp.length() < 6) {
					showToast("密码不能低于6位");
					return;
				}
				if (!newp.equals(p_again)) {
					showToast("两次输入的新密码不一致");
					return;
				}

				updatePassword(old, newp);
			}
			break;
		}
	}

	/***
	 * 修改密码
	 */
	private void updatePassword(String old, String newp) {
		// The loading dialog is closed first in both callbacks.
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
							showToast("修改密码成功,请重新登录");
							
							// Registered screens are closed before the login screen opens, so the
							// stale logged-in screens are gone when the user signs in again.
							ApplicationManager.finishLogoutActivity();
							
							startAct(LoginActivity.class);
							// The same login fields that SettingActivity's logout clears are reset
							// here, with `userId` back to "0".
							edit.putString("authToken", "");
							edit.putString("phone", "");
							edit.putString("nickName", "");
							edit.putString("faceImg", "");
							edit.putString("userId", "0");
							edit.putString("balance", "");
							edit.commit();
							
							MainActivity.getLogoutListener().onLogoutRefresh();
							
						} else {
							SimpleHUD.showErrorMessage(mContext,
									Tools.formatString(data.get("msg")));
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
		// The old password is sent with the new one; a wrong old password comes back as a
		// non-"A0000" code and its `msg` is shown.
		params.put("oldPassword", old);
		params.put("newPassword", newp);
		params.put("authToken",
				sp.getString("authToken", ""));

		// Added last so the signature covers every other entry, including both passwords and the
		// token.
		params.put("_sign", Tools.getSign(params));

		controller.getData("https://203.0.113.10/user/changepsw.json", params);

	}

}
