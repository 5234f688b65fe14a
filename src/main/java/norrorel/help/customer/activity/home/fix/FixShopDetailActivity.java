/*
 * Loads the details of one service merchant, chosen by the serviceId extra, and lets the user call
 * its phone number after confirming in a dialog. initView reads the id and sends a single request.
 * The success callback fills the logo, name, phone, hours, description and address views. The call
 * button reads the phone number back from its view. When the server sent no number, the view holds
 * a placeholder, and that placeholder blocks the dialog.
 */
package norrorel.help.customer.activity.home.fix;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.LinkedHashMap;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity;
import norrorel.help.customer.application.MyApplication;
import norrorel.help.customer.dialog.AlertDialog;
import norrorel.help.customer.dialog.SimpleHUD;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.Tools;

@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_fix_shop_detail)
public class FixShopDetailActivity extends BaseActivity {


    @InjectView
    ImageView iv_logo;
    @InjectView
    TextView tv_shop_title;
    @InjectView
    TextView tv_phone;
    @InjectView
    TextView tv_time;
    @InjectView
    TextView tv_dec;
    @InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
    Button btn_call;
    @InjectView
    TextView tv_address;

    /**
     * Overwritten in initView by the serviceId extra and sent as the serviceId request parameter.
     */
    private String serviceId = "";//商户id

    @Override
    public void initView() {
        setTitle("商户详情");
        serviceId = getIntent().getStringExtra("serviceId");
        getShopDetail();
    }

    /**
     * 获取商户详情
     */
    private void getShopDetail() {
        // The blocking dialog is shown on every load; both callbacks close it.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController mController = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                Log.i("jsonStr", jsonStr);
                HashMap<String, Object> hashMap = JsonUtil.parseJsonFinal(jsonStr);
                // Only the code A0000 fills the views; any other code shows the server's msg and
                // leaves the views as they were.
                if (Tools.formatString(hashMap.get("code")).equals("A0000")) {
                    HashMap<String, String> data = (HashMap<String, String>) hashMap.get("data");
                    ImageLoader.getInstance().displayImage(data.get("serviceImage"), iv_logo, MyApplication.getInstance().getOptions(R.mipmap.load4b3));
                    tv_shop_title.setText(data.get("serviceName"));
                    String phone = data.get("serviceContact");
                    String address = data.get("serviceAddress");
                    // When the number is missing, the placeholder 暂无 is shown. onClick matches
                    // this exact text, so the two strings must stay identical.
                    if (Tools.isNull(phone)) {
                        tv_phone.setText("暂无");
                    } else {
                        tv_phone.setText(phone);
                    }
                    tv_time.setText(data.get("businessHours"));
                    tv_dec.setText(data.get("serviceDescribe"));
                    // The address always carries the 地址： prefix, followed either by the value or
                    // by the same placeholder.
                    if(Tools.isNull(address)){
                        tv_address.setText("地址：暂无");
                    }else {
                        tv_address.setText("地址：" + address);
                    }

                } else {
                    SimpleHUD.showInfoMessage(mContext, Tools.formatString(hashMap.get("msg")));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                SimpleHUD.showInfoMessage(mContext, getResources().getString(R.string.net_work_fail));
            }

        });

        // _sign is computed over the entries inserted before it, in insertion order, so new
        // parameters belong above it.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("_apiKey", "UANDROID");
        params.put("_udid", Tools.getDeviceID(mContext));
        params.put("_vApp", Tools.getVerName(mContext));
        params.put("authToken", sp.getString("authToken", ""));
        params.put("communityId", sp.getString("communityId", ""));
        params.put("serviceId", serviceId);
        params.put("_sign", Tools.getSign(params));
        mController.getData("https://203.0.113.10/serviceshop/detail.json", params);
    }

    /**
     * Bound to btn_call through the InjectView binder. Fast repeated taps are ignored.
     */
    public void onClick(View v) {
        if (!Tools.Utils.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.btn_call:
                    String phoneNumber = tv_phone.getText().toString();
                    // The phone view's placeholder text means no number was loaded, so the user
                    // gets a toast instead of the dialog.
                    if(phoneNumber.equals("暂无")){
                        showToast("暂无联系方式");
                    }else {
                        showDialog(phoneNumber);
                    }

                    break;
            }
        }
    }

    /**
     * Builds a confirmation dialog; only the positive button dials, and the negative button's
     * listener does nothing.
     */
    private void showDialog(final String number) {
        AlertDialog dialog = new AlertDialog(mContext).builder();
        dialog.setTitle("提示");
        dialog.setMsg("确定拨打电话" + number + "吗？");
        dialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the number again before dialing and shows a message if it is missing.
                if (!Tools.isNull(number)) {
                    Tools.callPhone(number, mContext);
                } else {
                    SimpleHUD.showInfoMessage(mContext, "暂无联系方式");
                }
            }
        });
        dialog.show();
    }
}
