/*
 * Shows one dry-cleaning order's status history and the actions allowed for its current numeric
 * status code. initView reads the order number, status, payment flag, price, courier phone and an
 * extra map from the launching Intent. It then sets up the three action buttons and loads the
 * status list from the server. Button taps lead to cancel or delete confirmations, payment or
 * evaluation screens, or a call prompt. When a cancel succeeds, or a payment or evaluation screen
 * returns OK, orderStatus is changed locally, the buttons and list are refreshed, and static
 * callbacks on WashOrderDetailActivity and WashOrderActivity are notified. The three network calls
 * use the same signed parameter set and show and hide a progress dialog through ac_mHandler.
 */
package norrorel.help.customer.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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
import norrorel.help.customer.dialog.AlertDialog;
import norrorel.help.customer.dialog.CustomDialog;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.T;
import norrorel.help.customer.utils.Tools;

/******
 * 干洗订单状态
 */

@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_was_order_status)
public class WasOrderStatusActivity extends BaseActivity2 {
    /**
     * Holds the status rows; getStatus gives it a new adapter after every successful load.
     */
    @InjectView
    ListView lv_status;
    /**
     * Also used for "去评价" at status 80 and "删除订单" at 90 and 100, so onClick checks orderStatus
     * rather than the label.
     */
    @InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
    TextView tv_cancel_order;
    /**
     * Also used for "查看评价" at status 90 as well as payment at 40.
     */
    @InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
    TextView tv_order_apply;
    @InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
    TextView tv_order_phone;
    /**
     * Replaced as a whole by the server's "data" list on each successful getStatus.
     */
    private List<HashMap<String, String>> lists = new ArrayList<HashMap<String, String>>();
    private BuyOrderStatusAdapter adapter;
    /**
     * initView replaces the starting values of these fields with Intent extras.
     */
    private String orderNo = "";
    private String brotherPhone = "";
    private String payment = "";
    /**
     * Drives both updateOrderStatus and onClick. It defaults to 0 when the extra is missing, and 0
     * matches no case, so the buttons keep their layout defaults.
     */
    private int orderStatus = 0;
    /**
     * Passed on unchanged to ChoosePayActivity under "map".
     */
    private HashMap<String, Object> map = new HashMap<String, Object>();
    /**
     * Sent to the payment screen as "orderPrice".
     */
    private String realPrice = "0";


    /**
     * The extras must be read before updateOrderStatus and getStatus, because both depend on
     * orderStatus or orderNo.
     */
    @Override
    public void initView() {
        setTitle("订单状态");
        ApplicationManager.addChooseActivity(WasOrderStatusActivity.this);
        orderNo = getIntent().getStringExtra("orderNo");
        payment = getIntent().getStringExtra("payment");
        brotherPhone = getIntent().getStringExtra("brotherPhone");
        orderStatus = getIntent().getIntExtra("orderStatus", 0);
        realPrice = getIntent().getStringExtra("realPrice");
        map = (HashMap<String, Object>) getIntent().getSerializableExtra("map");
        updateOrderStatus(orderStatus);
        getStatus();
    }

    /**
     * Sets visibility and text for each known code. 20 and 30 give the same result, as do 50, 60
     * and 70. A code with no case, such as 0, leaves every button as it was. Text is set only on
     * buttons made visible, so hidden buttons keep stale labels.
     */
    private void updateOrderStatus(int status) {
        switch (status) {
            case 10:
                tv_cancel_order.setVisibility(View.VISIBLE);
                tv_order_apply.setVisibility(View.GONE);
                tv_order_phone.setVisibility(View.GONE);
                tv_cancel_order.setText("取消订单");
                break;
            case 20:
                tv_cancel_order.setVisibility(View.VISIBLE);
                tv_order_apply.setVisibility(View.GONE);
                tv_order_phone.setVisibility(View.VISIBLE);
                tv_cancel_order.setText("取消订单");
                tv_order_phone.setText("联系小哥");
                break;
            case 30:
                tv_cancel_order.setVisibility(View.VISIBLE);
                tv_order_apply.setVisibility(View.GONE);
                tv_order_phone.setVisibility(View.VISIBLE);
                tv_cancel_order.setText("取消订单");
                tv_order_phone.setText("联系小哥");
                break;
            case 40:
                tv_cancel_order.setVisibility(View.VISIBLE);
                tv_order_apply.setVisibility(View.VISIBLE);
                tv_order_phone.setVisibility(View.VISIBLE);
                tv_cancel_order.setText("取消订单");
                tv_order_apply.setText("立即支付");
                tv_order_phone.setText("联系小哥");
                break;
            case 50:
                tv_cancel_order.setVisibility(View.GONE);
                tv_order_apply.setVisibility(View.GONE);
                tv_order_phone.setVisibility(View.VISIBLE);
                tv_order_phone.setText("联系小哥");
                break;
            case 60:
                tv_cancel_order.setVisibility(View.GONE);
                tv_order_apply.setVisibility(View.GONE);
                tv_order_phone.setVisibility(View.VISIBLE);
                tv_order_phone.setText("联系小哥");
                break;
            case 70:
                tv_cancel_order.setVisibility(View.GONE);
                tv_order_apply.setVisibility(View.GONE);
                tv_order_phone.setVisibility(View.VISIBLE);
                tv_order_phone.setText("联系小哥");
                break;
            case 80:
                //80-待评价
                tv_cancel_order.setVisibility(View.VISIBLE);
                tv_order_apply.setVisibility(View.GONE);
                tv_order_phone.setVisibility(View.GONE);
                tv_cancel_order.setText("去评价");
                break;
            case 90:
                //90-已评价
                tv_cancel_order.setVisibility(View.VISIBLE);
                tv_order_apply.setVisibility(View.VISIBLE);
                tv_order_phone.setVisibility(View.GONE);
                tv_cancel_order.setText("删除订单");
                tv_order_apply.setText("查看评价");
                break;
            case 100:
                //100-已取消
                tv_cancel_order.setVisibility(View.VISIBLE);
                tv_order_apply.setVisibility(View.GONE);
                tv_order_phone.setVisibility(View.GONE);
                tv_cancel_order.setText("删除订单");
                break;
        }
    }

    /**
     * Dispatches first on the tapped view, then on orderStatus, so one button runs different
     * actions at different statuses. The Intent and Bundle are built on every tap but used only on
     * the navigation branches.
     */
    public void onClick(View view) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        switch (view.getId()) {
            //取消订单和评价
            case R.id.tv_cancel_order:
                // Codes 10 to 40 cancel, 80 opens evaluation, and 90 and 100 delete. Any other
                // status does nothing here.
                switch (orderStatus) {
                    case 10:
                        //取消订单
                        showCancelOrder();
                        break;
                    case 20:
                        //取消订单
                        showCancelOrder();
                        break;
                    case 30:
                        //取消订单
                        showCancelOrder();
                        break;
                    case 40:
                        //取消订单
                        showCancelOrder();
                        break;
                    case 80:
                        //评价
                        intent.setClass(mContext, WasEvaluateActivity.class);
                        // flag 1 opens the evaluation screen for writing; the view-evaluation
                        // branch below passes flag 2.
                        bundle.putInt("flag", 1);
                        bundle.putString("orderNo", orderNo);
                        intent.putExtras(bundle);
                        // Request code 2 makes onActivityResult set the status to 90 when this
                        // screen returns RESULT_OK.
                        startActivityForResult(intent, 2);
                        break;
                    case 90:
                        //删除订单
                        showDeleteOrder();
                        break;
                    case 100:
                        //删除订单
                        showDeleteOrder();
                        break;

                }

                break;
            //立即支付和查看评价
            case R.id.tv_order_apply:
                switch (orderStatus) {
                    case 40:
                        // When payment equals "0", tapping pay just closes this screen instead of
                        // opening ChoosePayActivity.
                        if(payment.equals("0")){
                            finish();
                        }else{
                            intent.setClass(mContext, ChoosePayActivity.class);
                            bundle.putSerializable("map", map);
                            bundle.putString("orderNo", orderNo);
                            bundle.putString("orderPrice", realPrice);
                            intent.putExtras(bundle);
                            // Request code 1 makes onActivityResult set the status to 50 on
                            // RESULT_OK.
                            startActivityForResult(intent, 1);
                        }
                        break;
                    case 90:
                        //查看评价
                        intent.setClass(mContext, WasEvaluateActivity.class);
                        bundle.putInt("flag", 2);
                        bundle.putString("orderNo", orderNo);
                        intent.putExtras(bundle);
                        // This also uses request code 1, so a RESULT_OK from the view-evaluation
                        // screen goes through the payment-result branch and sets the status to 50.
                        startActivityForResult(intent, 1);
                        break;
                }
                break;
            //联系小哥
            case R.id.tv_order_phone:
                // When Tools.isNull reports the stored number as empty, a toast is shown instead
                // of the call prompt.
                if (!Tools.isNull(brotherPhone)) {
                    showPhoneDialog(brotherPhone);
                } else {
                    T.showToast(mContext, "暂无联系方式~");
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK changes anything; any other result code leaves the status and list alone.
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                //支付结果
                case 1:
                    try {
                        // The new status is set locally rather than read from the server.
                        // getStatus then reloads the history, and each static refresh listener is
                        // called only if its getter returns non-null.
                        orderStatus = 50;
                        updateOrderStatus(orderStatus);
                        getStatus();
                        //刷新订单状态----刷新页面
                        if (WashOrderDetailActivity.getOnRefreshData() != null)
                            WashOrderDetailActivity.getOnRefreshData().onRefreshOrderData();
                        if (WashOrderActivity.getOnRefreshData() != null)
                            WashOrderActivity.getOnRefreshData().onRefreshOrderData();
                    } catch (Exception e) {
                        // Any exception from the refresh or the callbacks is printed and
                        // swallowed, so the result is still consumed without crashing the screen.
                        e.printStackTrace();
                    }
                    break;

                //评价结果
                case 2:
                    try {
                        // After a successful evaluation, status 90 shows "删除订单" and "查看评价".
                        orderStatus = 90;
                        updateOrderStatus(orderStatus);
                        getStatus();
                        //刷新订单状态----刷新页面
                        if (WashOrderDetailActivity.getOnRefreshData() != null)
                            WashOrderDetailActivity.getOnRefreshData().onRefreshOrderData();
                        if (WashOrderActivity.getOnRefreshData() != null)
                            WashOrderActivity.getOnRefreshData().onRefreshOrderData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Sends a signed delete request. On code "A0000" it returns RESULT_OK to the caller and closes
     * this screen; otherwise it shows the server's msg. Both callbacks first close the progress
     * dialog opened at the start.
     */
    private void deleteOrder() {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                Log.i("jsonStr", jsonStr);
                // This local map hides the field of the same name, so the payment map is not
                // affected.
                HashMap<String, Object> map = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(map.get("code")).equals("A0000")) {
                    T.showTips(R.mipmap.gou, "订单删除成功！", mContext);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    showToast(Tools.formatString(map.get("msg")));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                showToast(getResources().getString(R.string.net_work_fail));
            }
        });
        // LinkedHashMap keeps insertion order, and _sign is computed last from the five entries
        // before it. Any parameter added after _sign is left out of the signature. authToken falls
        // back to "" when nothing is stored.
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        map.put("_apiKey", "UANDROID");
        map.put("_udid", Tools.getDeviceID(mContext));
        map.put("_vApp", Tools.getVerName(mContext));
        map.put("authToken", sp.getString("authToken", ""));
        map.put("orderNo", orderNo);
        map.put("_sign", Tools.getSign(map));
        controller.getData("https://203.0.113.10/dryclean/orderdelete.json", map);
    }

    /**
     * Only the positive button acts, dialing through Tools.callPhone; the negative listener is
     * empty.
     */
    private void showPhoneDialog(final String phone) {
        new AlertDialog(mContext).builder().setTitle("温馨提示").setMsg("拨打" + phone + "？")
                .setCancelable(true).setNegativeButton("稍后", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                    }
                }).setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.callPhone(phone, mContext);
            }
        }).show();
    }

    /*************
     * 删除订单弹窗
     */
    private void showDeleteOrder() {
        // Sized to three quarters of the screen width and a quarter of its height; for example, a
        // 1080×1920 screen gives 810×480.
        final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4,
                MyApplication.screenHeight / 4, R.layout.wind_del_dialog_xml, R.style.Theme_dialog);
        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);
        TextView tv_content = (TextView) dialog.findViewById(R.id.tv_content);
        tv_content.setText("确定要删除该订单吗？");
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        btn_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // deleteOrder only starts the request; success or failure is handled later in its
                // listener, after this dialog is dismissed.
                deleteOrder();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /*************
     * 取消订单弹窗
     */
    private void showCancelOrder() {
        // Uses the same layout and size as the delete dialog; only the message text differs.
        final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4,
                MyApplication.screenHeight / 4, R.layout.wind_del_dialog_xml, R.style.Theme_dialog);
        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);
        TextView tv_content = (TextView) dialog.findViewById(R.id.tv_content);
        tv_content.setText("确定要取消该订单吗？");
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        btn_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelOrder();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Sends the same parameters as deleteOrder to the cancel endpoint. On success it stays on this
     * screen, and the order moves to status 100.
     */
    private void cancelOrder() {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                Log.i("jsonStr", jsonStr);
                HashMap<String, Object> map = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(map.get("code")).equals("A0000")) {
                    T.showTips(R.mipmap.gou, "订单取消成功！", mContext);
                    // Moving to 100 leaves only "删除订单" visible. The two other activities are told
                    // through their cancel callbacks, not the refresh ones that onActivityResult
                    // uses.
                    orderStatus = 100;
                    updateOrderStatus(orderStatus);
                    getStatus();
                    //刷新订单状态----刷新页面
                    if (WashOrderDetailActivity.getOnCancelOrder() != null)
                        WashOrderDetailActivity.getOnCancelOrder().onCancelRefresh();
                    if (WashOrderActivity.getOnCancelOrder() != null)
                        WashOrderActivity.getOnCancelOrder().onCancelRefresh();
                } else {
                    showToast(Tools.formatString(map.get("msg")));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                showToast(getResources().getString(R.string.net_work_fail));
            }
        });
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        map.put("_apiKey", "UANDROID");
        map.put("_udid", Tools.getDeviceID(mContext));
        map.put("_vApp", Tools.getVerName(mContext));
        map.put("authToken", sp.getString("authToken", ""));
        map.put("orderNo", orderNo);
        map.put("_sign", Tools.getSign(map));
        controller.getData("https://203.0.113.10/dryclean/ordercancel.json", map);
    }

    /*******
     * 获取状态列表
     */
    private void getStatus() {
        // Fetches the status history for orderNo and replaces the list's data and adapter on
        // success. A non-"A0000" code shows msg and leaves the current rows in place.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                Log.i("jsonStr", jsonStr);
                HashMap<String, Object> map = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(map.get("code")).equals("A0000")) {
                    // The "data" entry is cast to a list of string maps without any check, so a
                    // reply of another shape fails here.
                    lists = (List<HashMap<String, String>>) map.get("data");
                    adapter = new BuyOrderStatusAdapter(mContext, lists);
                    lv_status.setAdapter(adapter);
                } else {
                    showToast(Tools.formatString(map.get("msg")));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                showToast(getResources().getString(R.string.net_work_fail));
            }
        });
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        map.put("_apiKey", "UANDROID");
        map.put("_udid", Tools.getDeviceID(mContext));
        map.put("_vApp", Tools.getVerName(mContext));
        map.put("authToken", sp.getString("authToken", ""));
        map.put("orderNo", orderNo);
        map.put("_sign", Tools.getSign(map));
        // Unlike cancel and delete, this request goes to the shoporder path.
        controller.getData("https://203.0.113.10/shoporder/statusList.json", map);
    }

    /**
     * A single no-argument callback that asks a listener to reload its order data.
     */
    public interface onRefreshData {
        void onRefreshOrderData();
    }

    public onCancelOrder onCancelOrder;

    /**
     * A single no-argument callback that asks a listener to refresh after an order is cancelled.
     */
    public interface onCancelOrder {
        void onCancelRefresh();
    }
}
