/*
 * Lets a customer request a refund for one order, named by the "orderNo" intent extra. On start
 * checkrefund loads the refund details into the three text views. The send-code button asks the
 * server for a verification code and, once the server confirms, starts a 60-second countdown. A
 * Timer drives that countdown, and its ticks go through mHandler so the button changes on the UI
 * thread. The confirm button submits the order number with the entered code, and an accepted
 * refund returns RESULT_OK and closes the screen.
 */
package norrorel.help.customer.activity.order;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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
import norrorel.help.customer.activity.BaseActivity2;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.T;
import norrorel.help.customer.utils.Tools;

@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_refund)
public class RefundActivity extends BaseActivity2 {

    @InjectView
    TextView tv_orderId;
    @InjectView
    TextView tv_content;
    @InjectView
    TextView tv_amount;
    @InjectView(binders = {@InjectBinder(listeners = OnClick.class, method = "onClick")})
    Button btn_sendCode;
    @InjectView(binders = {@InjectBinder(listeners = OnClick.class, method = "onClick")})
    Button btn_ok;
    @InjectView
    EditText et_code;

    /**
     * Replaced in initView by the intent extra, and every request sends it.
     */
    private String orderNo = "";
    /**
     * Seconds left in the countdown; the timer decrements it before each post and resets it to 60
     * when it reaches zero, so the next countdown starts full.
     */
    private int count = 60;
    /**
     * Task and timer are created by startCount and cancelled by handler case 11; the timer is also
     * cancelled in onDestroy.
     */
    private TimerTask tk;
    private Timer tm;

    @Override
    public void initView() {
        setTitle("申请退款");
        // Must be read before checkrefund, because that request puts the field into its
        // parameters.
        orderNo = getIntent().getStringExtra("orderNo");
        checkrefund();
    }

    public void onClick(View v) {
        // Read on every click but checked only for btn_ok; sending a code needs no input.
        String code = et_code.getText().toString().trim();
        switch (v.getId()) {
            case R.id.btn_sendCode:
                sendCode(orderNo);
                break;
            case R.id.btn_ok:
                // An empty code shows a toast and sends nothing; refund() re-reads and trims the
                // field itself when it builds its parameters.
                if (Tools.isNull(code)) {
                    T.showToast(mContext, "请输入验证码");
                } else {
                    refund();
                }
                break;
        }
    }

    /**
     * 验证码按钮倒计时：0 显示剩余秒数，11 恢复按钮
     */
    private Handler mHandler = new Handler() {
        @Override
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

    private void sendCode(String orderNo) {
        // Each callback path sends CLOSE_DIALOG first, so the progress dialog closes on both
        // success and network failure.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                Log.i("jsonStr", jsonStr);
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                // Only the code "A0000" counts as success; any other code shows the server's "msg"
                // text.
                if (Tools.formatString(data.get("code")).equals("A0000")) {
                    showToast("验证码发送成功");
                    // The countdown starts only after the server confirms the send, so a failed
                    // send leaves the button usable.
                    startCount();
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
        // Insertion order is kept, and "_sign" is put last, after getSign has been handed the map
        // holding every other parameter.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("_apiKey", "UANDROID");
        params.put("_udid", Tools.getDeviceID(mContext));
        params.put("_vApp", Tools.getVerName(mContext));
        params.put("authToken", sp.getString("authToken", ""));
        params.put("orderNo", orderNo);
        params.put("_sign", Tools.getSign(params));
        controller.getData("https://203.0.113.10/sms/refundCode.json", params);

    }

    private void checkrefund() {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                Log.i("jsonStr", jsonStr);
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get("code")).equals("A0000")) {
                    // The nested "data" object is cast to a HashMap, which relies on
                    // JsonUtil.parseJsonFinal returning nested objects as maps.
                    HashMap<String, Object> item = (HashMap<String, Object>) data.get("data");
                    // This local shadows the field, so the label shows the order number the server
                    // returned.
                    String orderNo = Tools.formatString(item.get("orderNo"));
                    String refundContent = Tools.formatString(item.get("refundContent"));
                    String refundPrice = Tools.formatString(item.get("refundPrice"));
                    tv_orderId.setText("订单号：" + orderNo);
                    tv_content.setText("退款内容：" + refundContent);
                    tv_amount.setText("退款金额：" + refundPrice);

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
        controller.getData("https://203.0.113.10/shoporder/checkrefund.json", params);
    }

    private void refund() {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                Log.i("jsonStr", jsonStr);
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get("code")).equals("A0000")) {
                    showToast(Tools.formatString(data.get("msg")));
                    // RESULT_OK tells the launching screen the refund was accepted before this one
                    // finishes.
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
        params.put("code", et_code.getText().toString().trim());
        params.put("_sign", Tools.getSign(params));
        controller.getData("https://203.0.113.10/shoporder/refund.json", params);
    }

    private void startCount() {
        // The old timer is cancelled first so two timers never decrement count at the same time.
        if (tm != null)
            tm.cancel();
        tm = new Timer();
        tk = new TimerTask() {

            @Override
            public void run() {

                // Trace from count = 60: the first run decrements to 59 and shows "59秒", and later
                // runs show 58 down to 1. On the 60th run count hits 0, so message 11 restores the
                // button and count goes back to 60.
                Message msg = mHandler.obtainMessage();
                count--;
                if(count>0){
                    msg.arg1 = count;
                    msg.what = 0;
                    msg.obj = count;
                    mHandler.sendMessage(msg);
                }
                else{
                    mHandler.sendEmptyMessage(11);
                    count = 60;
                }
            }
        };
        // Zero delay makes the first tick immediate, and later ticks come every 1000 ms on the
        // timer's own thread.
        tm.schedule(tk, 0, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer thread so it no longer posts countdown messages after the activity is
        // destroyed.
        if (tm != null)
            tm.cancel();
    }
}
