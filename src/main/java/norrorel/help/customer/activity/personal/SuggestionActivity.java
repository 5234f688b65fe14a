/*
 * Feedback form: the title-bar right button submits the text typed in `edit_text`. Empty input
 * gets a prompt; otherwise a signed request carrying the user's auth token and the text is sent.
 * Success closes the screen, and any failure shows an error HUD.
 */
package norrorel.help.customer.activity.personal;

import android.util.Log;
import android.widget.EditText;

import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;

import java.util.HashMap;
import java.util.LinkedHashMap;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity2;
import norrorel.help.customer.dialog.SimpleHUD;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.Tools;

@InjectLayer(value = R.layout.activity_suggestion, parent = R.id.rl_body_main)
public class SuggestionActivity extends BaseActivity2 {

	@InjectView
	EditText edit_text;

	@Override
	public void initView() {
		setTitle("意见反馈");
		setRightButtonResources("提交");
	}

	@Override
	public void rightClick() {
		super.rightClick();

		// Empty input never reaches the network; the user is asked to type something first.
		if (Tools.isNull(edit_text.getText().toString())) {
			showToast("请先输入反馈内容");
		} else {
			feedback();
		}

	}

	private void feedback() {
		// The loading dialog shown here is closed first in both the success and the failure
		// callback.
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

						// Only code "A0000" counts as success and closes the screen; otherwise the
						// server's `msg` is shown and the text stays for another try.
						if (Tools.formatString(data.get("code")).equals(
								"A0000")) {
							showToast("反馈成功");
							finish();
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
		// An empty token is sent when none is saved, as after logout.
		params.put("authToken",
				sp.getString("authToken", ""));
		params.put("feedback", edit_text.getText().toString());

		// `_sign` covers every entry added before it, including the feedback text, so it is added
		// last.
		params.put("_sign", Tools.getSign(params));

		controller.getData("https://203.0.113.10/user/feedback.json", params);

	}

}
