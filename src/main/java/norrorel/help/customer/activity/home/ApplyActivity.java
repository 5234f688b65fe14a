/*
 * Screen for applying to open a service for the user's community, with the service chosen by the
 * "type" extra. When the user is logged in, it first asks the server whether the service is
 * already open and shows either the apply button or the already-open button. Pressing apply
 * without a stored authToken leads to login; with one, it sends the apply request and switches the
 * buttons on success. Both requests send the same signed parameter set, and each raises a loading
 * dialog that its callbacks close.
 */
package norrorel.help.customer.activity.home;

import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;

import java.util.HashMap;
import java.util.LinkedHashMap;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity2;
import norrorel.help.customer.activity.personal.LoginActivity;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.Tools;

/**
 * 申请开通服务
 */

@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_apply)
public class ApplyActivity extends BaseActivity2 {
	@InjectView(binders = { @InjectBinder(listeners = { OnClick.class }, method = "onClick") })
	Button btn_apply;

	@InjectView(binders = { @InjectBinder(listeners = { OnClick.class }, method = "onClick") })
	Button btn_is_open;

	private String type = "";
	private String title = "";

	@Override
	public void initView() {
		// The type extra is forwarded unchanged as the "type" parameter of both requests; the
		// title extra only sets the header.
		type = getIntent().getExtras().getString("type");
		title = getIntent().getExtras().getString("title");
		if (Tools.isNull(title)) {
			setTitle("服务");
		} else {
			setTitle(title);
		}

		String authToken = sp.getString("authToken", "");
		// With no stored authToken the status check is skipped, so neither callback changes which
		// button is visible.
		if (Tools.isNull(authToken)) {

		} else {
			checkpropertyopen();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// Only btn_apply has a case here, so a click on btn_is_open reaches the switch but does
		// nothing.
		case R.id.btn_apply:
			if (!Tools.isNull(sp.getString("authToken", ""))) {

				applyOpen();
			} else {
				showToast("请先登录");
				startAct(LoginActivity.class);
			}

			break;
		}
	}

	/**
	 * 开通申请
	 */

	private void applyOpen() {

		// Paired with the CLOSE_DIALOG sent at the start of both callbacks, so the dialog closes
		// whether the request succeeds or fails.
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		final BaseGetDataController controller = new BaseGetDataController(
				mContext, new OnDataGetListener() {

					@Override
					public void onGetDataSucceed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						String jsonStr = status.getContentAsString();
						Log.i("jsonStr", jsonStr);
						HashMap<String, Object> data = JsonUtil
								.parseJsonFinal(jsonStr);
						String strcode = Tools.formatString(data.get("code"));
						// On code "A0000" the apply button is replaced by the already-open button;
						// any other code shows the server's msg text as a toast.
						if (strcode.equals("A0000")) {
							showToast("申请成功！");
							btn_apply.setVisibility(View.GONE);
							btn_is_open.setVisibility(View.VISIBLE);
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

		// A LinkedHashMap keeps the parameters in insertion order, and _sign is added last so it
		// is computed from all the entries put before it.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		params.put("authToken", sp.getString("authToken", ""));
		params.put("communityId", sp.getString("communityId", ""));
		params.put("type", type);
		params.put("_sign", Tools.getSign(params));
		controller.getData("https://203.0.113.10/basic/applypropertyopen.json", params);

	}

	/**
	 * 判断服务是否已经开通
	 */

	private void checkpropertyopen() {

		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		final BaseGetDataController controller = new BaseGetDataController(
				mContext, new OnDataGetListener() {

					@Override
					public void onGetDataSucceed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						String jsonStr = status.getContentAsString();
						Log.i("jsonStr", jsonStr);
						HashMap<String, Object> data = JsonUtil
								.parseJsonFinal(jsonStr);
						String strcode = Tools.formatString(data.get("code"));
						if (strcode.equals("A0000")) {
							// A data value of "0" shows the apply button; any other value shows
							// the already-open button instead.
							String str_isopen = Tools.formatString( data.get("data") );
							if (str_isopen.equals( "0" )) {
								btn_apply.setVisibility(View.VISIBLE);
							} else {
								btn_is_open.setVisibility(View.VISIBLE);
							}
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
		params.put("communityId", sp.getString("communityId", ""));
		params.put("type", type);
		params.put("_sign", Tools.getSign(params));
		controller.getData("https://203.0.113.10/basic/checkpropertyopen.json", params);

	}
}
