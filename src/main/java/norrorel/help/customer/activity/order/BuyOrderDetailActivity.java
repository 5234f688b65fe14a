/*
 * Shows one shopping order's details and drives what the customer can do with it next. Each time
 * the screen resumes, OrderDetailsInfo fetches the order and stores the response in map,
 * orderStatus, butlerRefund and brotherPhone. It then fills the views, starts or stops the payment
 * countdown and picks which of the two bottom buttons are visible. onClick reads that same state
 * to decide whether to dial, cancel, delete, refund, pay or review. Child screens return through
 * onActivityResult or the static callback fields, and either path reloads the details or closes
 * the screen.
 */
package norrorel.help.customer.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity2;
import norrorel.help.customer.application.MyApplication;
import norrorel.help.customer.customview.sticky.MultiListView;
import norrorel.help.customer.dialog.AlertDialog;
import norrorel.help.customer.dialog.CustomDialog;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.T;
import norrorel.help.customer.utils.Tools;

/**
 * The layout is injected into the base activity's body container, and the views below are found by
 * field name. The class also implements the two BuyOrderStatusActivity callbacks, so the status
 * screen can ask it to reload.
 */
@InjectLayer(value = R.layout.activity_buy_order_detail, parent = R.id.rl_body_main)
public class BuyOrderDetailActivity extends BaseActivity2 implements BuyOrderStatusActivity.onRefreshStatus, BuyOrderStatusActivity.onMoreStatusApply {
    /**
     * Each view bound with this binder sends its clicks to onClick. Views without a binder are
     * display-only.
     */
    @InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
    RelativeLayout rl_status_dec;
    @InjectView
    ImageView iv_status;

    @InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
    TextView tv_status;
    @InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
    TextView tv_status_dec;
    @InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
    TextView tv_time_desc;
    @InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
    TextView tv_time;
    @InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
    TextView tv_send_time;
    @InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
    TextView tv_paotui_price;
    @InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
    TextView tv_order_price;
    @InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
    TextView tv_old_price;
    @InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
    TextView tv_coupon_price;
    @InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
    TextView tv_payment;
    @InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
    TextView tv_remarks;
    @InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
    TextView tv_order_number;
    @InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
    TextView tv_address;
    @InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
    TextView tv_send_member;
    @InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
    TextView tv_more_status;
    @InjectView
    LinearLayout ll_btn;
    @InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
    TextView tv_cancel_order;
    @InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
    TextView tv_order_apply;
    @InjectView
    MultiListView listview;

    /**
     * Created once in initView and kept for the activity's life. Each reload only swaps its list
     * through setProducts.
     */
    private MyAdapter adapter;
    /**
     * Comes from the launching intent and is sent with every detail, cancel and delete request. It
     * is never reassigned from the response.
     */
    private String orderNo = "";
    /**
     * Filled from the response and only passed on to BuyOrderStatusActivity.
     */
    private String orderStatusLabel = "";
    /**
     * Compared with "1" to decide whether refund is offered for status 30 or 40, both when the
     * buttons are set up and when they are clicked.
     */
    private String butlerRefund = "";
    /**
     * Updated on each reload from the brother object and used as the number to dial. When it is
     * empty, a toast is shown instead.
     */
    private String brotherPhone = "";
    /**
     * Drives both the button setup after a load and the branch taken in onClick. It keeps the last
     * loaded value until the next response arrives.
     */
    private int orderStatus = 0;
    /**
     * Replaced wholesale by the response's data object, then passed as a Serializable extra to the
     * status and payment screens.
     */
    private HashMap<String, Object> map = new HashMap<String, Object>();
    private List<HashMap<String, Object>> products = new ArrayList<HashMap<String, Object>>();
    /**
     * Minute precision only, so the "now" value used for the timeout drops its seconds.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Current time, reparsed from the formatted string on each successful load.
     */
    private long time2 = 0;
    @InjectView
    LinearLayout ll_order_time;
    /**
     * Taken from the launching intent and only forwarded when the more-status link is tapped. The
     * displayed payment type comes from the response.
     */
    private String payment = "";
    /**
     * The timer and task are kept as fields so startCount, the timeout branch and onDestroy can
     * cancel whatever countdown is running.
     */
    private Timer tm;
    private TimerTask tk;
    /**
     * Overwritten by ProductAdapter with the price of each product row it binds, so it holds the
     * price of the last row drawn. The same-named locals in onClick and OrderDetailsInfo shadow
     * it.
     */
    private String realPrice = "";
    /**
     * Seconds left in the payment window. The timer task decrements it on a background thread, and
     * each new value is copied into a Message for display.
     */
    private long miss = 0;
    @InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
    RelativeLayout rl_code;
    @InjectView
    TextView tv_code;

    /**
     * Static so other screens can reach the live detail screen through the getters below. initView
     * points both fields at the current instance, and onDestroy clears them only if they still
     * point at it.
     */
    public static BuyOrderStatusActivity.onRefreshStatus onRefreshStatus;
    public static BuyOrderStatusActivity.onMoreStatusApply onMoreStatusApply;

    /**
     * Runs before onResume, so orderNo is set and the adapter is attached before the first detail
     * request.
     */
    @Override
    public void initView() {
        setTitle("订单详情");
        // If the extra is missing, orderNo becomes null and is sent as a null parameter.
        orderNo = getIntent().getStringExtra("orderNo");
        payment = getIntent().getStringExtra("payment");
        onRefreshStatus = this;
        onMoreStatusApply = this;
        adapter = new MyAdapter(products);
        listview.setAdapter(adapter);
    }

    /**
     * Reloads on every resume, including the return from any child screen, so the view always
     * reflects the latest server state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        OrderDetailsInfo(orderNo);
    }

    /**
     * The fast-double-click guard drops rapid repeat taps, so a child screen or request is not
     * started twice.
     */
    public void onClick(View v) {
        if (!Tools.Utils.isFastDoubleClick()) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            switch (v.getId()) {
                // Both status entries open the same screen with request code 2. An OK result there
                // closes this screen too.
                case R.id.rl_status_dec:
                    intent.setClass(mContext, BuyOrderStatusActivity.class);
                    // The countdown label text is forwarded so the status screen sees whether the
                    // payment timeout has already been shown.
                    String state1 = tv_time_desc.getText().toString().trim();
                    bundle.putString("orderNo", orderNo);
                    bundle.putString("orderStatusLabel", orderStatusLabel);
                    bundle.putString("butlerRefund", butlerRefund);
                    bundle.putString("brotherPhone", brotherPhone);
                    bundle.putString("state", state1);
                    bundle.putInt("orderStatus", orderStatus);
                    bundle.putSerializable("map", map);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 2);
                    break;
                case R.id.tv_more_status:
                    intent.setClass(mContext, BuyOrderStatusActivity.class);
                    String state = tv_time_desc.getText().toString().trim();
                    bundle.putString("orderNo", orderNo);
                    bundle.putString("orderStatusLabel", orderStatusLabel);
                    bundle.putString("butlerRefund", butlerRefund);
                    bundle.putString("brotherPhone", brotherPhone);
                    bundle.putString("state", state);
                    // Only this entry forwards the payment extra that came with the intent.
                    bundle.putString("payment", payment);
                    bundle.putInt("orderStatus", orderStatus);
                    bundle.putSerializable("map", map);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 2);
                    break;
                // The left button's action depends on the last loaded orderStatus, matching the
                // label set in OrderDetailsInfo. Any status not listed here does nothing.
                case R.id.tv_cancel_order:
                    // Statuses 30 and 40 dial brotherPhone after a confirm dialog.
                    if (orderStatus == 30 || orderStatus == 40) {//联系小哥
                        if (!Tools.isNull(brotherPhone))
                            showPhoneDialog(brotherPhone);
                        else
                            T.showToast(mContext, "暂无联系方式~");
                    } else if (orderStatus == 10 || orderStatus == 20) {//取消订单
                        showCancelOrder();
                    } else if (orderStatus == 60 || orderStatus == 70) {//删除订单
                        showDeleteOrder();
                    }
                    break;
                // Every branch here uses request code 1, whose OK result reloads details and
                // notifies the order list.
                case R.id.tv_order_apply:
                    if (orderStatus == 30 || orderStatus == 40) {//申请退款
                        // Refund only opens when butlerRefund is exactly "1". Otherwise the tap
                        // does nothing, and in that case the button is also hidden.
                        if (!Tools.isNull(butlerRefund) && butlerRefund.equals("1")) {
                            intent.setClass(mContext, RefundActivity.class);
                            bundle.putString("orderNo", orderNo);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 1);
                        }
                    } else if (orderStatus == 10) {//待付款 付款
                        // The countdown label doubles as the timeout flag. Once the handler or a
                        // load has written the timeout text, payment is refused.
                        String state2 = tv_time_desc.getText().toString().trim();
                        if (!Tools.isNull(state2)) {
                            if (state2.equals("支付已超时！")) {
                                T.showTips(R.mipmap.tips_warning, "支付已超时！", mContext);
                            } else {
                                // A fresh bundle is used. The amount sent is realPrice read from
                                // the latest response map, not the field of the same name.
                                bundle = new Bundle();
                                String realPrice = Tools.formatString(map.get("realPrice"));
                                bundle.putSerializable("map", map);
                                bundle.putString("orderNo", orderNo);
                                bundle.putString("orderPrice", realPrice);
                                intent.putExtras(bundle);
                                intent.setClass(mContext, ChoosePayActivity.class);
                                startActivityForResult(intent, 1);
                            }
                        } else {
                            // When the label is empty, payment proceeds exactly as in the
                            // non-timeout case.
                            bundle = new Bundle();
                            String realPrice = Tools.formatString(map.get("realPrice"));
                            bundle.putSerializable("map", map);
                            bundle.putString("orderNo", orderNo);
                            bundle.putString("orderPrice", realPrice);
                            intent.putExtras(bundle);
                            intent.setClass(mContext, ChoosePayActivity.class);
                            startActivityForResult(intent, 1);
                        }
                    } else if (orderStatus == 50) { //待评价
                        // Flag 1 opens the review screen to write a review. Flag 2, for status 60,
                        // opens it to view one.
                        intent.setClass(mContext, EvaluateBuyActivity.class);
                        bundle.putString("orderNo", orderNo);
                        bundle.putInt("flag", 1);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 1);
                    } else if (orderStatus == 60) { //查看评价
                        intent.setClass(mContext, EvaluateBuyActivity.class);
                        bundle.putString("orderNo", orderNo);
                        bundle.putInt("flag", 2);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 1);
                    }
                    break;
            }
        }
    }

    /**
     * Called after each successful load while the payment window is open. miss must already hold
     * the remaining seconds.
     */
    private void startCount() {
        // 停止上一次的倒计时，避免多个计时器同时递减
        if (tm != null)
            tm.cancel();
        if (tk != null)
            tk.cancel();
        // Timer runs its task on its own background thread, so the UI is updated only through
        // mHandler.
        tm = new Timer();
        tk = new TimerTask() {
            public void run() {
                Message msg = mHandler.obtainMessage();
                // The first run comes at once, with delay 0, so the label first shows miss - 1.
                // For miss = 1800 the first text is "29:59".
                miss--;
                msg.arg1 = (int) miss;
                msg.what = 0;
                mHandler.sendMessage(msg);
            }
        };
        // Ticks once a second until the handler cancels it at zero, or until onDestroy or the next
        // startCount cancels it.
        tm.schedule(tk, 0, 1000);
    }

    // 格式化每分每秒
    public String FormatMiss(int miss) {
        // Hours are discarded and each part is zero-padded to two digits. For example, 125 gives
        // 125 % 3600 / 60 = 2 and 125 % 60 = 5, so the result is "02:05". 3725 gives the same
        // "02:05".
        String mm;
        mm = (miss % 3600 / 60) > 9 ? "" + (miss % 3600 / 60) : "0"
                + (miss % 3600 / 60);
        String ss;
        ss = (miss % 3600 % 60) > 9 ? "" + (miss % 3600 % 60) : "0"
                + (miss % 3600 % 60);
        return mm + ":" + ss;
    }

    /**
     * Built with the no-argument constructor while the activity is created, so messages are
     * handled on the activity's own thread, where views may be changed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Any non-zero count, including a negative one, is only formatted. Only
                    // exactly zero switches the label to the timeout text and stops the timer.
                    if (msg.arg1 != 0) {
                        String formTime = FormatMiss(msg.arg1);
                        tv_time.setText(formTime);
                    } else {
                        tv_time_desc.setText("支付已超时！");
                        tv_time.setText("");
                        tm.cancel();
                        tk.cancel();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The dialog is sized to three quarters of the screen width and a quarter of its height. Only
     * the confirm button starts the cancel request.
     */
    private void showCancelOrder() {
        final CustomDialog dialog = new CustomDialog(mContext,
                MyApplication.screenWidth * 3 / 4,
                MyApplication.screenHeight / 4, R.layout.wind_del_dialog_xml,
                R.style.Theme_dialog);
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

    // 电话弹窗提醒
    private void showPhoneDialog(final String phone) {
        // The negative button only closes the dialog. The positive button hands the number to
        // Tools.callPhone.
        new AlertDialog(mContext).builder().setTitle("温馨提示").setMsg("拨打" + phone + "？").setCancelable(true)
                .setNegativeButton("稍后", new View.OnClickListener() {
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

    // 订单详情
    private void OrderDetailsInfo(String orderNo) {
        // The base activity's handler shows a loading dialog. Both the success and failure
        // callbacks close it before doing anything else.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                Log.i("jsonStr", jsonStr);
                // The response must parse to a map carrying a code. Any code other than A0000 only
                // shows the server's msg and leaves every field and view unchanged.
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                String code = Tools.formatString(data.get("code"));
                if (code.equals("A0000")) {
                    // Everything below reads from this map. It must contain currentStatus,
                    // products and brother objects, or the casts and lookups that follow fail.
                    map = (HashMap<String, Object>) data.get("data");
                    orderStatus = Tools.formatInt(map.get("orderStatus"));
                    // The countdown row is shown only for status 10, but the countdown itself runs
                    // for every status whose addTime is recent.
                    if (orderStatus == 10) {
                        ll_order_time.setVisibility(View.VISIBLE);
                    } else {
                        ll_order_time.setVisibility(View.GONE);
                    }
                    ll_btn.setVisibility(View.VISIBLE);
                    // The current time is formatted and parsed back, so it has the same minute
                    // precision as addTime before the two are subtracted.
                    Date curDate = new Date(System.currentTimeMillis());
                    String newTime = formatter.format(curDate);
                    time2 = Tools.getStringToGetTime(newTime);
                    orderStatusLabel = Tools.formatString(map.get("orderStatusLabel"));
                    butlerRefund = Tools.formatString(map.get("butlerRefund"));
                    String tipPrice = Tools.formatString(map.get("tipPrice"));
                    String realPrice = Tools.formatString(map.get("realPrice"));
                    String packeAccount = Tools.formatString(map.get("packeAccount"));
                    String shippingTime = Tools.formatString(map.get("shippingTime"));
                    String shippingPhone = Tools.formatString(map.get("shippingPhone"));
                    String shippingLinkman = Tools.formatString(map.get("shippingLinkman"));
                    String shippingMsMr = Tools.formatString(map.get("shippingMsMr"));
                    String shippingHouse = Tools.formatString(map.get("shippingHouse"));
                    String communityName = Tools.formatString(map.get("communityName"));
                    String communityAddress = Tools.formatString(map.get("communityAddress"));
                    String addTime = Tools.formatString(map.get("addTime"));
                    // This local shadows the field, so the order number shown comes from the
                    // response while later requests keep using the intent's value.
                    String orderNo = Tools.formatString(map.get("orderNo"));
                    String remarks = Tools.formatString(map.get("remarks"));
                    String sureCode = Tools.formatString(map.get("sureCode"));
                    // The code row is only ever made visible here, so once shown it stays visible
                    // for this activity instance.
                    if(!Tools.isNull(sureCode)) {
                        rl_code.setVisibility(View.VISIBLE);
                        tv_code.setText(sureCode);
                    }
                    // The 60 * 30 threshold and FormatMiss both treat the difference as seconds.
                    // For example, a difference of 600 leaves miss = 1200, shown first as "19:59".
                    long time1 = Tools.getStringToGetTime(addTime);
                    long sum = time2 - time1;
                    // When the window has passed, any running countdown is cancelled and the
                    // timeout text is written at once. That is the same text onClick checks before
                    // payment.
                    if (sum > 60 * 30) {//30分钟
                        tv_time_desc.setText("支付已超时！");
                        tv_time.setText("");
                        if (tm != null)
                            tm.cancel();
                        if (tk != null)
                            tk.cancel();
                    } else {
                        // Restarting through startCount cancels the previous timer, so repeated
                        // reloads on resume do not stack countdowns.
                        miss = 60 * 30 - sum;//30分钟
                        startCount();
                    }
                    // This int shadows the String payment field. A value outside 0 to 4 leaves the
                    // payment label as it was.
                    int payment = Tools.formatInt(map.get("payment"));
                    // The type string picks one of four icons. Any other type keeps the previous
                    // icon, and a missing type makes the equals call fail.
                    HashMap<String, String> type_status = (HashMap<String, String>) map.get("currentStatus");
                    String type = type_status.get("type");
                    if (type.equals("1")) {
                        iv_status.setImageResource(R.mipmap.zhuangtai_dindan_1x);
                    } else if (type.equals("2")) {
                        iv_status.setImageResource(R.mipmap.zhuangtai_ren_1x);
                    } else if (type.equals("3")) {
                        iv_status.setImageResource(R.mipmap.zhuangtai_zhifu_1x);
                    } else if (type.equals("4")) {
                        iv_status.setImageResource(R.mipmap.zhuangtai_wancheng_1x);
                    }
                    tv_status.setText(type_status.get("title"));
                    tv_status_dec.setText(type_status.get("subTitle"));
                    // The adapter keeps its own list reference, so it must be handed the new list
                    // before notifyDataSetChanged.
                    products = (List<HashMap<String, Object>>) map.get("products");
                    adapter.setProducts(products);
                    adapter.notifyDataSetChanged();
                    switch (payment) {
                        case 0:
                            tv_payment.setText("红包支付");
                            break;
                        case 1:
                            tv_payment.setText("支付宝支付");
                            break;
                        case 2:
                            tv_payment.setText("微信支付");
                            break;
                        case 3:
                            tv_payment.setText("哈特支付");
                            break;
                        case 4:
                            tv_payment.setText("线下收款");
                            break;
                    }
                    if (!Tools.isNull(remarks))
                        tv_remarks.setText(remarks);
                    else
                        tv_remarks.setText("无");
                    if (!Tools.isNull(orderNo))
                        tv_order_number.setText(orderNo);
                    else
                        tv_order_number.setText("");
                    // Parts are joined with spaces up to the community name, and the community
                    // address and house are appended without separators.
                    tv_address.setText(shippingLinkman + " " + shippingMsMr + " " + shippingPhone + " " + communityName
                            + communityAddress + shippingHouse);
                    if (!Tools.isNull(shippingTime))
                        tv_send_time.setText(shippingTime);
                    else
                        tv_send_time.setText("");
                    if (!Tools.isNull(tipPrice))
                        tv_paotui_price.setText("￥" + tipPrice);
                    else
                        tv_paotui_price.setText("￥0");
                    if (!Tools.isNull(realPrice)) {
                        tv_order_price.setText("￥" + realPrice);
                        tv_old_price.setText("￥" + realPrice);
                    } else {
                        tv_order_price.setText("￥0");
                        tv_old_price.setText("￥0");
                    }
                    // Shown as received, with no currency sign and no empty-value fallback, unlike
                    // the prices above.
                    tv_coupon_price.setText(packeAccount);
                    // The brother object must be present even before anyone is assigned. An empty
                    // name shows the waiting text, and an empty phone makes the contact button
                    // show a toast.
                    HashMap<String, Object> brother = (HashMap<String, Object>) map.get("brother");
                    String brotherName = Tools.formatString(brother.get("brotherName"));
                    if (!Tools.isNull(brotherName))
                        tv_send_member.setText(brotherName);
                    else
                        tv_send_member.setText("等待付款后分配");
                    brotherPhone = Tools.formatString(brother.get("brotherPhone"));
                    // Sets which bottom buttons show and what they say for each status. onClick
                    // must branch on the same status values for each label to match its action.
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
                            tv_status.setTextColor(mContext.getResources().getColor(R.color.color_home_tab));
                        }
                    } else if (orderStatus == 70) {//删除订单
                        tv_status.setTextColor(getResources().getColor(R.color.gray_9b));
                        tv_cancel_order.setVisibility(View.VISIBLE);
                        tv_cancel_order.setText("删除订单");
                        tv_order_apply.setVisibility(View.GONE);
                    } else if (orderStatus == 50) {//待评价
                        tv_status.setTextColor(getResources().getColor(R.color.gray_9b));
                        tv_order_apply.setText("去评价");
                        tv_cancel_order.setVisibility(View.GONE);
                        tv_order_apply.setVisibility(View.VISIBLE);
                    } else if (orderStatus == 60) {//已评价
                        tv_status.setTextColor(getResources().getColor(R.color.gray_9b));
                        tv_cancel_order.setText("删除订单");
                        tv_order_apply.setText("查看评价");
                        tv_cancel_order.setVisibility(View.VISIBLE);
                        tv_order_apply.setVisibility(View.VISIBLE);
                    } else if (orderStatus == 20) {
                        tv_cancel_order.setVisibility(View.VISIBLE);
                        tv_order_apply.setVisibility(View.GONE);
                    } else {
                        // Any other status, including 10, shows both buttons with their texts
                        // unchanged, and onClick treats status 10 as cancel and pay.
                        tv_cancel_order.setVisibility(View.VISIBLE);
                        tv_order_apply.setVisibility(View.VISIBLE);
                        tv_status.setTextColor(getResources().getColor(R.color.color_home_tab));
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
        // The same parameter set is built for the detail, cancel and delete requests.
        // LinkedHashMap keeps insertion order, and _sign is put last so it is computed over the
        // entries before it.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("_apiKey", "UANDROID");
        params.put("_udid", Tools.getDeviceID(mContext));
        params.put("_vApp", Tools.getVerName(mContext));
        params.put("authToken", sp.getString("authToken", ""));
        params.put("orderNo", orderNo);
        params.put("_sign", Tools.getSign(params));
        // The network call runs asynchronously. Its result arrives only through the listener
        // above.
        controller.getData("https://203.0.113.10/shoporder/detail.json", params);
    }

    // 取消订单
    private void cancelOrder() {
        // On success the order list is told to refresh and the details are reloaded, so the screen
        // stays open with the new status and buttons.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                Log.i("jsonStr", jsonStr);
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                String code = Tools.formatString(data.get("code"));
                if (code.equals("A0000")) {
                    T.showTips(R.mipmap.gou, "订单取消成功！", mContext);
                    // The list screen's callback is static and may be absent, so it is
                    // null-checked before use.
                    if (BuyOrderActivity.getRefreshDStatus() != null)
                        BuyOrderActivity.getRefreshDStatus().onRefreshDeleteStatus();
                    OrderDetailsInfo(orderNo);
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
        params.put("orderNo", orderNo);
        params.put("_sign", Tools.getSign(params));
        controller.getData("https://203.0.113.10/shoporder/cancel.json", params);
    }

    /**
     * Same dialog as showCancelOrder, differing only in its text and in starting the delete
     * request.
     */
    private void showDeleteOrder() {
        final CustomDialog dialog = new CustomDialog(mContext,
                MyApplication.screenWidth * 3 / 4,
                MyApplication.screenHeight / 4, R.layout.wind_del_dialog_xml,
                R.style.Theme_dialog);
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
                deleteOrder();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // 删除订单
    private void deleteOrder() {
        // Unlike cancel, a successful delete returns RESULT_OK to the caller and closes this
        // screen instead of reloading.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                Log.i("jsonStr", jsonStr);
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                String code = Tools.formatString(data.get("code"));
                if (code.equals("A0000")) {
                    T.showTips(R.mipmap.gou, "订单删除成功！", mContext);
                    setResult(RESULT_OK);
                    finish();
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
        params.put("orderNo", orderNo);
        params.put("_sign", Tools.getSign(params));
        controller.getData("https://203.0.113.10/shoporder/delete.json", params);
    }

    /**
     * Lets other screens reach the live detail screen. Returns null once that instance has been
     * destroyed, and never-set before the first initView.
     */
    public static BuyOrderStatusActivity.onRefreshStatus getOnRefreshStatus() {
        return onRefreshStatus;
    }

    /**
     * Called by the status screen through the static field, and simply reloads this order.
     */
    @Override
    public void onRefreshDataStatus() {
        OrderDetailsInfo(orderNo);
    }

    /**
     * Both timer objects are cancelled so the background task stops posting to mHandler after the
     * activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tm != null)
            tm.cancel();
        if (tk != null)
            tk.cancel();
        // Another detail screen may have replaced the static references already, so they are
        // cleared only when they still point at this one.
        if (onRefreshStatus == this)
            onRefreshStatus = null;
        if (onMoreStatusApply == this)
            onMoreStatusApply = null;
    }

    public static BuyOrderStatusActivity.onMoreStatusApply getOnMoreStatusApply() {
        return onMoreStatusApply;
    }

    /**
     * Only RESULT_OK is handled. Other results just leave the onResume reload to refresh the view.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request 1 covers refund, payment and review. The details are reloaded and the
                // order list's callback, if one is registered, is notified.
                case 1:
                    try {
                        OrderDetailsInfo(orderNo);
                        if (BuyOrderActivity.getOnApply() != null)
                            BuyOrderActivity.getOnApply().onApplyStatus();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // An OK result from the status screen closes this one and passes OK up to its own
                // caller.
                case 2:
                    try {
                        setResult(RESULT_OK);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Second callback from the status screen, also a plain reload.
     */
    @Override
    public void onApplyMoreStatus() {
        OrderDetailsInfo(orderNo);
    }

    /**
     * Outer list with one row per shop. Each shop's products go into a nested MultiListView with
     * its own adapter.
     */
    private class MyAdapter extends BaseAdapter {
        private List<HashMap<String, Object>> products;

        public MyAdapter(List<HashMap<String, Object>> products) {
            this.products = products;
        }

        public void setProducts(List<HashMap<String, Object>> products) {
            this.products = products;
        }

        @Override
        public int getCount() {
            // The list must not be null. It is whatever the last response's products value was.
            return products.size();
        }

        /**
         * Returns the position rather than the row map, so callers must read products directly.
         */
        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Rows are recycled through the Holder tag. The inner adapter is rebuilt on every bind, so
         * a recycled row always shows the products of its current shop.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Holder holder;
            if (view == null) {
                holder=new Holder();
                view = LayoutInflater.from(mContext).inflate(R.layout.products_item, null);
                holder.listview= (MultiListView) view.findViewById(R.id.listview);
                holder.tv_shop_name= (TextView) view.findViewById(R.id.tv_shop_name);
                view.setTag(holder);
            } else {
                holder= (Holder) view.getTag();
            }
            HashMap<String, Object> item = products.get(i);
            String shopName = Tools.formatString(item.get("shopName"));
            // This local shadows the adapter's field and holds the shop's own product list, not
            // the outer list of shops.
            List<HashMap<String, Object>> products = (List<HashMap<String, Object>>) item.get("products");
            if (!Tools.isNull(shopName))
                holder.tv_shop_name.setText(shopName);
            else
                holder.tv_shop_name.setText("暂无店铺");
            ProductAdapter adapter = new ProductAdapter(products);
            holder.listview.setAdapter(adapter);
            return view;
        }

        class Holder {
            TextView tv_shop_name;
            MultiListView listview;
        }
    }

    /**
     * Binds one shop's product rows: name, unit price and count.
     */
    private class ProductAdapter extends BaseAdapter {
        private List<HashMap<String, Object>> products;

        public ProductAdapter(List<HashMap<String, Object>> products) {
            this.products = products;
        }

        public void setProducts(List<HashMap<String, Object>> products) {
            this.products = products;
        }

        @Override
        public int getCount() {
            return products.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Holder holder;
            if (view == null) {
                holder=new Holder();
                view = LayoutInflater.from(mContext).inflate(R.layout.shop_item, null);
                holder.tv_productName= (TextView) view.findViewById(R.id.tv_productName);
                holder.tv_productName_count= (TextView) view.findViewById(R.id.tv_productName_count);
                holder.tv_productPrice= (TextView) view.findViewById(R.id.tv_productPrice);
                view.setTag(holder);
            } else {
                holder= (Holder) view.getTag();
            }
            HashMap<String, Object> item = products.get(i);
            String productName = Tools.formatString(item.get("productName"));
            // Writes into the activity's realPrice field rather than a local, so every bound row
            // overwrites it.
            realPrice = Tools.formatString(item.get("productPrice"));
            String count = Tools.formatString(item.get("count"));
            if (!Tools.isNull(productName))
                holder.tv_productName.setText(productName);
            else
                holder.tv_productName.setText("暂无店铺");
            if(!Tools.isNull(realPrice))
            holder.tv_productPrice.setText("￥" + realPrice);
            else
                holder.tv_productPrice.setText("￥0");
            // The count is shown as received. An empty count gives just "x".
            holder.tv_productName_count.setText("x" + count);
            return view;
        }

        class Holder {
            TextView tv_productName;
            TextView tv_productPrice;
            TextView tv_productName_count;
        }
    }

    /**
     * Implemented elsewhere and fetched through BuyOrderActivity.getRefreshDStatus. A successful
     * cancel calls it so the order list can refresh.
     */
    public interface onRefreshDStatus {
        void onRefreshDeleteStatus();
    }

    /**
     * Fetched through BuyOrderActivity.getOnApply and called after an OK result from refund,
     * payment or review.
     */
    public interface onApply {
        void onApplyStatus();
    }
}
