/*
 * Shows the progress of one express order and the actions allowed at its current stage. initView
 * reads the order number, status code, payment type, courier phone and order map from the
 * launching intent, shows the one bottom action bar that matches the status, and loads the status
 * history from the server into the list. Clicks on the bar buttons go through onClick to dial,
 * cancel, delete, pay or evaluate. A successful cancel, or an evaluation that returns RESULT_OK,
 * rewrites status and reruns initBottom and getStatus. Each request wraps itself in SHOW_DIALOG
 * and CLOSE_DIALOG messages to the inherited handler.
 */
package norrorel.help.customer.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity2;
import norrorel.help.customer.adapter.BuyOrderStatusAdapter;
import norrorel.help.customer.application.ApplicationManager;
import norrorel.help.customer.application.MyApplication;
import norrorel.help.customer.dialog.CustomDialog;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.T;
import norrorel.help.customer.utils.Tools;

/**
 * The layout is inflated into the rl_body_main container that BaseActivity2 provides, so title and
 * body share one screen.
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_express_order_status)
public class ExpressOrderStatusActivity extends BaseActivity2 {

    /**
     * Each ll_status_* view is one bottom action bar; initBottom makes exactly one visible, chosen
     * by the status code.
     */
    @InjectView
    LinearLayout ll_status_10;
    @InjectView
    LinearLayout ll_status_2030;
    @InjectView
    LinearLayout ll_status_40;
    @InjectView
    LinearLayout ll_status_50;
    @InjectView
    LinearLayout ll_status_60;
    @InjectView
    LinearLayout ll_status_70;

    /**
     * The binder names the method onClick as a string, so renaming onClick(View) below silently
     * unbinds every button declared this way.
     */
    @InjectView(binders = {@InjectBinder(listeners = {OnClick.class}, method = "onClick")})
    TextView tv_phone1;
    @InjectView(binders = {@InjectBinder(listeners = {OnClick.class}, method = "onClick")})
    TextView tv_phone2;

    @InjectView(binders = {@InjectBinder(listeners = {OnClick.class}, method = "onClick")})
    TextView tv_cancel_order1;
    @InjectView(binders = {@InjectBinder(listeners = {OnClick.class}, method = "onClick")})
    TextView tv_cancel_order2;
    @InjectView(binders = {@InjectBinder(listeners = {OnClick.class}, method = "onClick")})
    TextView tv_cancel_order4;
    @InjectView(binders = {@InjectBinder(listeners = {OnClick.class}, method = "onClick")})
    TextView tv_apply;

    @InjectView(binders = {@InjectBinder(listeners = {OnClick.class}, method = "onClick")})
    TextView tv_select_pj;
    @InjectView(binders = {@InjectBinder(listeners = {OnClick.class}, method = "onClick")})
    TextView tv_qu_pj;

    @InjectView(binders = {@InjectBinder(listeners = {OnClick.class}, method = "onClick")})
    TextView tv_delete1;
    @InjectView(binders = {@InjectBinder(listeners = {OnClick.class}, method = "onClick")})
    TextView tv_delete2;

    /**
     * Filled only by getStatus; it stays empty until the status request succeeds.
     */
    @InjectView
    ListView lv_status;// 订单状态

    /**
     * A new adapter is created on each successful status load rather than refreshing this one.
     */
    private BuyOrderStatusAdapter adapter;
    private List<HashMap<String, String>> lists = new ArrayList<>();
    /**
     * Index order matters: initBottom maps status codes to positions 0 through 5 in this array.
     */
    private LinearLayout[] lls = new LinearLayout[6];
    private String orderNo = "";
    private String brotherPhone = "";
    /**
     * Starts from the intent extra, then is overwritten locally: 70 after a cancel, 60 after a
     * returned evaluation.
     */
    private int status = 0;
    private String paymentType = "";
    /**
     * Order details passed in by the caller; orderPrice is read from here and the whole map is
     * forwarded to the payment screen.
     */
    private HashMap<String, Object> map = new HashMap<>();

    @Override
    public void initView() {
        setTitle("订单状态");
        ApplicationManager.addChooseActivity(this);
        orderNo = getIntent().getStringExtra("orderNo");
        status = getIntent().getIntExtra("status", 0);
        paymentType = getIntent().getStringExtra("paymentType");
        brotherPhone = getIntent().getStringExtra("brotherPhone");
        // Unchecked cast; getSerializableExtra returns null when the extra is absent, which leaves
        // map null.
        map = (HashMap<String, Object>) getIntent().getSerializableExtra("map");
        initBottom();
        getStatus();
    }

    public void onClick(View view) {
        // Intent and bundle are created on every click but used only by the pay and evaluation
        // branches.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        switch (view.getId()) {
            case R.id.tv_phone1:
            case R.id.tv_phone2:
                showContactDialog(brotherPhone);
                break;
            case R.id.tv_cancel_order1:
            case R.id.tv_cancel_order2:
            case R.id.tv_cancel_order4:
                showComfirDialog(orderNo);
                break;
            case R.id.tv_delete1:
            case R.id.tv_delete2:
                showDeleteDialog(orderNo);
                break;
            case R.id.tv_apply:
                // When paymentType is "0" the pay button just closes this screen; any other value
                // opens ChoosePayActivity with the order number, price and map.
                if (paymentType.equals("0")) {
                    finish();
                } else {
                    intent.setClass(mContext, ChoosePayActivity.class);
                    bundle.putString("orderNo", orderNo);
                    bundle.putString("orderPrice", Tools.formatString(map.get("orderPrice")));
                    bundle.putSerializable("map", map);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
            case R.id.tv_select_pj:
                intent.setClass(mContext, ExpressEvaluateActivity.class);
                intent.putExtra("orderNo", orderNo);
                // The flag-0 launch expects no result, so nothing here changes when that screen
                // closes.
                intent.putExtra("flag", 0);
                startActivity(intent);
                break;
            case R.id.tv_qu_pj:
                intent.setClass(mContext, ExpressEvaluateActivity.class);
                intent.putExtra("orderNo", orderNo);
                intent.putExtra("flag", 1);
                // Only this flag-1 launch asks for a result; onActivityResult matches request code
                // 22 and moves the order to status 60.
                startActivityForResult(intent, 22);
                break;
        }
    }

    private void showComfirDialog(final String orderNo) {
        // Dialog size uses integer arithmetic on screen size: a 1080 by 1920 screen gives 1080*3/4
        // = 810 wide and 1920/4 = 480 tall.
        final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4, MyApplication.screenHeight / 4, R.layout.wind_del_dialog_xml, R.style.Theme_dialog);

        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);
        TextView tv_content = (TextView) dialog.findViewById(R.id.tv_content);

        tv_content.setText("确定要取消此订单吗？");

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btn_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The request starts before the dialog closes; its outcome arrives later through
                // the listener in cancleOrder.
                cancleOrder(orderNo);

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void showContactDialog(final String phone) {
        final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4, MyApplication.screenHeight / 4, R.layout.wind_del_dialog_xml, R.style.Theme_dialog);

        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);
        TextView tv_content = (TextView) dialog.findViewById(R.id.tv_content);

        tv_content.setText("现在拨打电话联系小哥？");

        // The shared dialog layout has its button labels replaced here, unlike the cancel and
        // delete dialogs, which keep the layout's defaults.
        btn_cancel.setText("稍后");
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btn_commit.setText("现在拨打");
        btn_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When Tools.isNull reports no phone, a toast replaces the call and the dialog
                // still closes.
                if (!Tools.isNull(phone)) {
                    Tools.callPhone(phone, mContext);
                } else {
                    T.showToast(mContext, "暂无联系方式");
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showDeleteDialog(final String orderNo) {
        final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4, MyApplication.screenHeight / 4, R.layout.wind_del_dialog_xml, R.style.Theme_dialog);
        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);
        TextView tv_content = (TextView) dialog.findViewById(R.id.tv_content);

        tv_content.setText("确定要删除此订单吗？");

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btn_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                deleteOrder(orderNo);

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * 删除订单
     */
    private void deleteOrder(final String orderNo) {
        // The loading dialog is closed in both the success and the failure callback, so every path
        // clears it.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                Log.i("jsonStr", jsonStr);
                HashMap<String, Object> hashMap = JsonUtil.parseJsonFinal(jsonStr);
                // Success means the response's code field, formatted as a string, equals "A0000";
                // any other code shows the server's msg text instead.
                if (Tools.formatString(hashMap.get("code")).equals("A0000")) {
                    showToast("删除订单成功");
                    // Reports RESULT_OK to whatever started this activity for a result before
                    // closing, since the order no longer exists.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    showToast(Tools.formatString(hashMap.get("msg")));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                showToast(getResources().getString(R.string.net_work_fail));
            }
        });
        // LinkedHashMap keeps insertion order, and _sign is computed over the five entries already
        // present, so it has to be added last and no parameter may follow it.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("_apiKey", "UANDROID");
        map.put("_udid", Tools.getDeviceID(mContext));
        map.put("_vApp", Tools.getVerName(mContext));
        map.put("authToken", sp.getString("authToken", ""));
        map.put("orderNo", orderNo);
        map.put("_sign", Tools.getSign(map));
        controller.getData("https://203.0.113.10/express/orderdelete.json", map);
    }

    /**
     * 取消订单
     */
    private void cancleOrder(final String orderNo) {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity state) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = state.getContentAsString();
                Log.i("jsonStr", jsonStr);
                HashMap<String, Object> hashMap = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(hashMap.get("code")).equals("A0000")) {
                    showToast("订单取消成功");
                    // Setting 70 makes initBottom show the last bar (index 5); getStatus then
                    // reloads the history so the list reflects the cancellation.
                    status = 70;
                    initBottom();
                    getStatus();
                    // The listener is fetched from ExpressOrderActivity and may be null, so the
                    // refresh is skipped when none is registered.
                    if (ExpressOrderActivity.getOnRefreshExp() != null) {
                        ExpressOrderActivity.getOnRefreshExp().onRefreshExpress();
                    }
                } else {
                    showToast(Tools.formatString(hashMap.get("msg")));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                showToast(getResources().getString(R.string.net_work_fail));
            }
        });
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("_apiKey", "UANDROID");
        map.put("_udid", Tools.getDeviceID(mContext));
        map.put("_vApp", Tools.getVerName(mContext));
        map.put("authToken", sp.getString("authToken", ""));
        map.put("orderNo", orderNo);
        map.put("_sign", Tools.getSign(map));
        controller.getData("https://203.0.113.10/express/ordercancel.json", map);
    }

    /**
     * 获取订单状态列表
     */
    private void getStatus() {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity state) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = state.getContentAsString();
                Log.i("jsonStr", jsonStr);
                HashMap<String, Object> hashMap = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(hashMap.get("code")).equals("A0000")) {
                    // The data field is cast to a list of string maps without checking; the old
                    // list is replaced, not merged.
                    lists = (List<HashMap<String, String>>) hashMap.get("data");
                    adapter = new BuyOrderStatusAdapter(mContext, lists);
                    lv_status.setAdapter(adapter);
                } else {
                    showToast(Tools.formatString(hashMap.get("msg")));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                showToast(getResources().getString(R.string.net_work_fail));
            }
        });
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("_apiKey", "UANDROID");
        map.put("_udid", Tools.getDeviceID(mContext));
        map.put("_vApp", Tools.getVerName(mContext));
        map.put("authToken", sp.getString("authToken", ""));
        map.put("orderNo", orderNo);
        map.put("_sign", Tools.getSign(map));
        // Sends the same signed parameter set as the cancel and delete requests, differing only in
        // the endpoint.
        controller.getData("https://203.0.113.10/shoporder/statusList.json", map);
    }

    private void initBottom() {
        // The array is refilled on every call, so it also works when initBottom runs again after a
        // cancel or evaluation.
        lls[0] = ll_status_10;
        lls[1] = ll_status_2030;
        lls[2] = ll_status_40;
        lls[3] = ll_status_50;
        lls[4] = ll_status_60;
        lls[5] = ll_status_70;
        // Any status not listed below leaves i at 0, so an unknown or missing code (the intent
        // default is 0) shows the status-10 bar.
        int i = 0;
        switch (status) {
            case 10:
                i = 0;
                break;
            // Statuses 20 and 30 share one bar: for example, status 30 gives i = 1 and shows
            // ll_status_2030.
            case 20:
            case 30:
                i = 1;
                break;
            case 40:
                i = 2;
                break;
            case 50:
                i = 3;
                break;
            case 60:
                i = 4;
                break;
            case 70:
                i = 5;
                break;
        }
        for (int j = 0; j < lls.length; j++) {
            if (j == i) {// 设置当前显示哪个bottom
                lls[j].setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps every hidden bar's space in the layout, so the
                // visible one keeps its position.
                lls[j].setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with request code 22 changes state; cancelled returns and other codes are
        // ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 22:
                    // Status 60 selects bar index 4, then the history is reloaded and the refresh
                    // listener, if any, is notified, as after a cancel.
                    status = 60;
                    initBottom();
                    getStatus();
                    if (ExpressOrderActivity.getOnRefreshExp() != null) {
                        ExpressOrderActivity.getOnRefreshExp().onRefreshExpress();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Single-method callback; this class calls onRefreshExpress on the object returned by
     * ExpressOrderActivity.getOnRefreshExp after a cancel or a returned evaluation.
     */
    public interface onRefreshExp {
        void onRefreshExpress();
    }
}
