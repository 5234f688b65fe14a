/*
 * Shows the status history of one purchase order and offers two action buttons whose labels and
 * effects depend on a numeric status code. initView reads the order fields from the launching
 * Intent, sets up the buttons with updateOrderStatus and loads the history with getStatus. onClick
 * routes each button by orderStatus either to a dialog (call, cancel, delete) or to another screen
 * started for a result. onActivityResult then changes orderStatus, rebuilds the buttons, and may
 * notify other screens or close this one. The three network calls send the same signed parameters,
 * treat the code "A0000" as success, and use the type field to carry a confirmed cancel into the
 * next getStatus reply.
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

/**
 * The annotation places this layout inside the base screen's R.id.rl_body_main container, and the
 * fields marked with InjectView below are bound from it.
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_buy_order_status)
public class BuyOrderStatusActivity extends BaseActivity2 {

    /**
     * Both buttons send their clicks to onClick(View), which tells them apart by view id; their
     * text and visibility are rewritten by updateOrderStatus.
     */
    @InjectView(binders = { @InjectBinder(listeners = { OnClick.class }, method = "onClick") })
    TextView tv_cancel_order, tv_order_apply;
    @InjectView
    ListView lv_status;
    private BuyOrderStatusAdapter adapter;
    /**
     * Holds the rows from the last successful getStatus reply; each reply replaces the whole list
     * rather than adding to it.
     */
    private List<HashMap<String, String>> lists = new ArrayList<>(); // 订单状态明细
    private String orderNo = ""; // 订单编号
    /**
     * Only the exact string "1" turns the right button into a refund action for statuses 30 and
     * 40.
     */
    private String butlerRefund = ""; //业务方是否支持退款
    private String brotherPhone = ""; //业务方联系电话
    private String orderStatusLabel = "";
    /**
     * Compared with the literal "支付已超时！" so that an expired unpaid order shows a warning instead
     * of opening payment.
     */
    private String state = "";
    /**
     * Besides the listed values, the code also branches on 30 and 40, where the left button calls
     * the other party and the right one may request a refund.
     */
    private int orderStatus = 0;  //10:待支付；20：待派单；50：待评价 60：已评价；70；其他

    /**
     * Full order record from the caller; realPrice is read from it and it is passed on unchanged
     * to the payment screen.
     */
    private HashMap<String, Object> map = new HashMap<>();
    /**
     * Stays 1 once a cancel is confirmed, so every later successful getStatus reply also sets
     * orderStatus to 70.
     */
    private int type = 0;  // 0:获取订单状态；1:取消订单
    private String payment = "";
    /**
     * Sent to the payment screen under the key "orderPrice".
     */
    private String realPrice = "";  //实际支付款项

    @Override
    public void initView() {
        setTitle("订单状态");
        ApplicationManager.addChooseActivity(this);
        orderNo = getIntent().getStringExtra("orderNo");
        butlerRefund = getIntent().getStringExtra("butlerRefund");
        brotherPhone = getIntent().getStringExtra("brotherPhone");
        orderStatusLabel = getIntent().getStringExtra("orderStatusLabel");
        state = getIntent().getStringExtra("state");
        orderStatus = getIntent().getIntExtra("orderStatus", 0);
        payment = getIntent().getStringExtra("payment");
        // The "map" extra must be present, because the next line reads realPrice from it straight
        // away.
        map = (HashMap<String, Object>) getIntent().getSerializableExtra("map");
        realPrice = Tools.formatString(map.get("realPrice"));
        // Buttons are set from the passed-in status first so they are correct before the network
        // reply arrives; getStatus then fills the list asynchronously.
        updateOrderStatus();
        getStatus();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /*
    * 更新订单状态
    * */
    private void updateOrderStatus() {
        // Statuses 30 and 40 share one layout; for example orderStatus 40 with butlerRefund "0"
        // shows only the "联系小哥" button and hides the refund one.
        if (orderStatus == 30 || orderStatus == 40) {
            if (!Tools.isNull(butlerRefund) && butlerRefund.equals("1")) {
                tv_cancel_order.setVisibility(View.VISIBLE);
                tv_order_apply.setVisibility(View.VISIBLE);
                tv_cancel_order.setText("联系小哥");
                tv_order_apply.setTextColor(getResources().getColor(R.color.color_home_tab));
                tv_order_apply.setText("申请退款");
            } else {
                tv_cancel_order.setVisibility(View.VISIBLE);
                tv_order_apply.setVisibility(View.GONE);
                tv_cancel_order.setText("联系小哥");
            }
        } else if (orderStatus == 70) {
            tv_cancel_order.setVisibility(View.VISIBLE);
            tv_cancel_order.setText("删除订单");
            tv_order_apply.setVisibility(View.GONE);
        } else if (orderStatus == 50) {
            tv_order_apply.setText("去评价");
            tv_cancel_order.setVisibility(View.GONE);
            tv_order_apply.setVisibility(View.VISIBLE);
        } else if (orderStatus == 60) {
            tv_cancel_order.setText("删除订单");
            tv_order_apply.setText("查看评价");
            tv_cancel_order.setVisibility(View.VISIBLE);
            tv_order_apply.setVisibility(View.VISIBLE);
        } else if (orderStatus == 20) {
            tv_cancel_order.setVisibility(View.VISIBLE);
            tv_order_apply.setVisibility(View.GONE);
        } else {
            tv_cancel_order.setVisibility(View.VISIBLE);
            tv_order_apply.setVisibility(View.VISIBLE);
        }
    }


    /*
    * 点击事件
    * */
    public void onClick(View view) {
        // Returns early when isFastDoubleClick reports true, before any intent or bundle is built.
        if (Tools.Utils.isFastDoubleClick())
            return;
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        switch (view.getId()) {
            // The left button means call for 30/40, cancel for 10/20 and delete for 60/70; for 50
            // the click does nothing.
            case R.id.tv_cancel_order:  //取消订单
                if (orderStatus == 30 || orderStatus == 40) {
                    if (!Tools.isNull(brotherPhone)) {
                        showPhoneDialog(brotherPhone);
                    } else {
                        T.showToast(mContext, "暂无联系方式~");
                    }
                } else if (orderStatus == 10 || orderStatus == 20) {
                    showCancelOrder();
                } else if (orderStatus == 60 || orderStatus == 70) {
                    showDeleteOrder();
                }
                break;
            // Request codes 3 (refund), 2 (payment) and 1 (evaluation) must match the cases in
            // onActivityResult, which decides the new status from them.
            case R.id.tv_order_apply:   //申请退款
                if (orderStatus == 30 || orderStatus == 40) {
                    if (!Tools.isNull(butlerRefund) && butlerRefund.equals("1")) {
                        intent.setClass(mContext, RefundActivity.class);
                        bundle.putString("orderNo", orderNo);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 3);
                    }
                } else if (orderStatus == 10) {
                    // A status-10 order whose state is the timeout text gets a warning tip and no
                    // payment screen.
                    if (!Tools.isNull(state) && state.equals("支付已超时！")) {
                        T.showTips(R.mipmap.tips_warning, "支付已超时！", mContext);
                    } else {
                        // A fresh Bundle replaces the one made above, which had nothing in it yet.
                        bundle = new Bundle();
                        bundle.putSerializable("map", map);
                        bundle.putString("orderNo", orderNo);
                        bundle.putString("orderPrice", realPrice);  //实际支付款项
                        intent.putExtras(bundle);
                        intent.setClass(mContext, ChoosePayActivity.class);
                        startActivityForResult(intent, 2);
                    }
                } else if (orderStatus == 50) {
                    intent.setClass(mContext, EvaluateBuyActivity.class);
                    bundle.putString("orderNo", orderNo);
                    // Flags 1 and 2 share request code 1, so an OK result from either the write or
                    // the view screen sets the status to 60.
                    bundle.putInt("flag", 1);  //去评价
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1);
                } else if (orderStatus == 60) {
                    intent.setClass(mContext, EvaluateBuyActivity.class);
                    bundle.putString("orderNo", orderNo);
                    bundle.putInt("flag", 2);  //查看评价
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1);
                }
                break;
        }
    }


    /*
    * 拨打电话对话框
    * */
    private void showPhoneDialog(final String phone) {
        // The "稍后" button has an empty handler, so only "确定" places the call, using the number
        // passed in.
        new AlertDialog(mContext).builder().setTitle("温馨提示").setMsg("拨打" + phone +
                "？").setCancelable(true).setNegativeButton("稍后", new View.OnClickListener() {
            public void onClick(View v) {
            }
        }).setPositiveButton("确定", new View.OnClickListener() {
            public void onClick(View v) {
                Tools.callPhone(phone, mContext);
            }
        }).show();
    }


    private void showDeleteOrder() {
        // The dialog is three quarters of the screen width and a quarter of its height, e.g. 810
        // by 480 on a 1080 by 1920 screen.
        final CustomDialog dialog = new CustomDialog(
                mContext, MyApplication.screenWidth * 3 / 4, MyApplication.screenHeight / 4,
                R.layout.wind_del_dialog_xml, R.style.Theme_dialog);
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
                // The delete request is only started here; its outcome is handled later in
                // deleteOrder's callbacks, after this dialog is gone.
                deleteOrder();
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    private void showCancelOrder() {
        final CustomDialog dialog = new CustomDialog(
                mContext, MyApplication.screenWidth * 3 / 4, MyApplication.screenHeight / 4,
                R.layout.wind_del_dialog_xml, R.style.Theme_dialog);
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
                // type is set before the request so that the getStatus triggered by a successful
                // cancel knows to switch the status to 70.
                type = 1;
                cancelOrder();
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /*
        删除订单
    * */
    private void deleteOrder() {
        // Both callbacks send CLOSE_DIALOG first, so the loading indicator is hidden whether the
        // request succeeds or fails.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG); // 显示加载
        BaseGetDataController getContent = new BaseGetDataController(mContext,
                new OnDataGetListener() {
                    @Override
                    public void onGetDataSucceed(ResponseEntity status) {
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG); // 隐藏加载
                        String jsonStr = status.getContentAsString();
                        Log.i("jsonStr", jsonStr);
                        HashMap<String, Object> map = JsonUtil.parseJsonFinal(jsonStr);
                        // Only the code "A0000" counts as success; any other reply shows the
                        // server's msg text.
                        if (Tools.formatString(map.get("code")).equals("A0000")) {
                            T.showTips(R.mipmap.gou, "订单删除成功！", mContext);
                            // RESULT_OK lets the calling screen know the order is gone before this
                            // one closes.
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
        // The LinkedHashMap keeps insertion order, and getSign runs before _sign is put, so the
        // signature covers only the five fields above it.
        LinkedHashMap<String, String> params2 = new LinkedHashMap<>();
        params2.put("_apiKey", "UANDROID");
        params2.put("_udid", Tools.getDeviceID(mContext));
        params2.put("_vApp", Tools.getVerName(mContext));
        params2.put("authToken", sp.getString("authToken", ""));
        params2.put("orderNo", orderNo);
        params2.put("_sign", Tools.getSign(params2));
        getContent.getData("https://203.0.113.10/shoporder/delete.json", params2);
    }


    /*
        取消订单
    * */
    private void cancelOrder() {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController getContent = new BaseGetDataController(mContext,
                new OnDataGetListener() {
                    @Override
                    public void onGetDataSucceed(ResponseEntity status) {
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        String jsonStr = status.getContentAsString();
                        Log.i("jsonStr", jsonStr);
                        HashMap<String, Object> map = JsonUtil.parseJsonFinal(jsonStr);
                        if (Tools.formatString(map.get("code")).equals("A0000")) {
                            T.showTips(R.mipmap.gou, "订单取消成功！", mContext);
                            // A successful cancel changes no buttons here; getStatus does that
                            // when its reply arrives with type 1.
                            getStatus();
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
        LinkedHashMap<String, String> params2 = new LinkedHashMap<>();
        params2.put("_apiKey", "UANDROID");
        params2.put("_udid", Tools.getDeviceID(mContext));
        params2.put("_vApp", Tools.getVerName(mContext));
        params2.put("authToken", sp.getString("authToken", ""));
        params2.put("orderNo", orderNo);
        params2.put("_sign", Tools.getSign(params2));
        // Uses the same five signed fields as deleteOrder and getStatus and differs only in the
        // endpoint.
        getContent.getData("https://203.0.113.10/shoporder/cancel.json", params2);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so backing out of the refund, payment or evaluation screens
        // leaves the status untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    try {
                        // After an evaluation the status becomes 60 and the history is reloaded to
                        // show the new step.
                        orderStatus = 60;   //已评价
                        updateOrderStatus();
                        getStatus();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    try {
                        // After payment the status becomes 20 and the two other order screens are
                        // told to refresh through their static listeners when these are set; the
                        // history here is not reloaded.
                        orderStatus = 20;   //待派单
                        updateOrderStatus();
                        if (BuyOrderActivity.getOnStatusApply() != null) { // 刷新订单状态
                            BuyOrderActivity.getOnStatusApply().onApplyMoreStatus();
                        }
                        if (BuyOrderDetailActivity.getOnMoreStatusApply() != null) { // 刷新订单状态
                            BuyOrderDetailActivity.getOnMoreStatusApply().onApplyMoreStatus();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    try {
                        // After a refund request this screen closes and passes RESULT_OK on to its
                        // own caller.
                        setResult(RESULT_OK);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        }
    }


    /*
        订单状态明细
    * */
    private void getStatus() {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController getContent = new BaseGetDataController(mContext,
                new OnDataGetListener() {
                    @Override
                    public void onGetDataSucceed(ResponseEntity status) {
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        String jsonStr = status.getContentAsString();
                        Log.i("jsonStr", jsonStr);
                        HashMap<String, Object> map = JsonUtil.parseJsonFinal(jsonStr);
                        if (Tools.formatString(map.get("code")).equals("A0000")) {
                            // Each reply builds a new adapter over the new list rather than
                            // updating the existing one.
                            lists = (List) map.get("data");
                            adapter = new BuyOrderStatusAdapter(mContext, lists);
                            lv_status.setAdapter(adapter);
                            // Only type 1 has a case; with type 0 the buttons keep the state set
                            // in initView or onActivityResult.
                            switch (type) {
                                case 1: // 取消订单
                                    orderStatus = 70;
                                    updateOrderStatus();
                                    break;
                            }
                        } else {
                            showToast(Tools.formatString(map.get("msg")));
                        }
                    }

                    @Override
                    public void onGetDataFailed(ResponseEntity status) {
                        ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        // On a network failure the list keeps its previous contents and only a
                        // toast is shown.
                        showToast(getResources().getString(R.string.net_work_fail));
                    }
                });
        LinkedHashMap<String, String> params2 = new LinkedHashMap<>();
        params2.put("_apiKey", "UANDROID");
        params2.put("_udid", Tools.getDeviceID(mContext));
        params2.put("_vApp", Tools.getVerName(mContext));
        params2.put("authToken", sp.getString("authToken", ""));
        params2.put("orderNo", orderNo);
        params2.put("_sign", Tools.getSign(params2));
        // Called from initView, after a successful cancel and after an evaluation returns, each
        // time sending a new signed request.
        getContent.getData("https://203.0.113.10/shoporder/statusList.json", params2);
    }

    /*
    * 刷新数据
    * */
    public interface onRefreshStatus {
        void onRefreshDataStatus();
    }


    /*
    * 刷新当前订单状态
    * */
    public interface onMoreStatusApply {
        void onApplyMoreStatus();
    }

}
