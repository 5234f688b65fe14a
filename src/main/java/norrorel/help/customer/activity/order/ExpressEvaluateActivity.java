/*
 * Lets a customer add or view a single star rating and comment for one order's butler. initView
 * reads the order number and a flag (0 view, 1 add) from the Intent, sets the title, the bar and
 * the submit button, then calls getComment. A successful response is stored in map and initData
 * fills the views from it. In add mode onClick checks the rating and text, and commit posts them,
 * finishing with RESULT_OK on success.
 */
package norrorel.help.customer.activity.order;

import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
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
import norrorel.help.customer.activity.BaseActivity2;
import norrorel.help.customer.application.MyApplication;
import norrorel.help.customer.customview.roundimageview.RoundedImageView;
import norrorel.help.customer.dialog.SimpleHUD;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.Tools;

/**
 * Only tv_commit is bound to onClick.
 */
@InjectLayer(value = R.layout.activity_express_evaluate, parent = R.id.rl_body_main)
public class ExpressEvaluateActivity extends BaseActivity2 {

    @InjectView RoundedImageView riv;
    @InjectView TextView tv_name;
    @InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick")) TextView tv_commit;
    @InjectView RatingBar rb_bar1;
    @InjectView EditText et_text;

    private String orderNo = "";//订单号
    /**
     * Replaced by the data map of a successful getComment and read by initData; before then it is
     * empty, so lookups return null.
     */
    private HashMap<String, String> map = new HashMap<>();
    /**
     * The default 0 makes a missing extra open view mode; a value other than 0 or 1 sets neither
     * mode and leaves the submit button as the layout defines it.
     */
    private int flag;//0查看 1添加评论
    private int starNum = 0;//星数

    @Override
    public void initView() {
        orderNo = getIntent().getStringExtra("orderNo");
        flag = getIntent().getIntExtra("flag", 0);
        if (flag == 0) {
            setTitle("查看评价");
            rb_bar1.setIsIndicator(true);
            tv_commit.setVisibility(View.GONE);
        } else if (flag == 1) {
            setTitle("添加评价");
            rb_bar1.setIsIndicator(false);
        }
        // Called in both modes; in add mode it still supplies the butler's name and photo.
        getComment();
    }

    private void getComment() {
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
                    // Stored in the field before initData runs, because initData reads only this
                    // field.
                    map = (HashMap<String, String>) data.get("data");
                    initData();
                } else {
                    String msg = Tools.formatString(data.get("msg"));
                    showToast(msg);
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
        params.put("authToken",sp.getString("authToken",""));
        params.put("orderNo", orderNo);
        params.put("_sign", Tools.getSign(params));//参数签名
        controller.getData("https://203.0.113.1/shoporder/getcomment.json", params);
    }

    private void initData() {
        // Name and photo are set in both modes, straight from the map without empty checks.
        tv_name.setText(map.get("butlerName"));
        ImageLoader.getInstance().displayImage(map.get("butlerFaceimg"), riv, MyApplication.getInstance().getOptions(R.mipmap.add_touxiang_1x));
        // View mode shows a placeholder for an empty comment, disables the text field and loads
        // the saved stars; add mode only keeps the bar editable and leaves the user's input alone.
        if (flag == 0) {
            rb_bar1.setIsIndicator(true);
            String comment = map.get("butlerComment");
            if (Tools.isNull(comment)) {
                et_text.setText("暂无评价");
            } else {
                et_text.setText(comment);
            }
            et_text.setEnabled(false);
            String butlerStar = Tools.formatString(map.get("butlerStar"));
            // The star string is parsed as a float, so "4.0" shows four stars.
            rb_bar1.setRating(Float.valueOf(butlerStar));
        } else if (flag == 1) {
            rb_bar1.setIsIndicator(false);
        }
    }

    /**
     * A zero rating prompts for stars, 2 or below needs non-empty text, and anything above 2
     * submits directly. Example: one star with empty text shows the must-write prompt, while three
     * stars with empty text submit.
     */
    public void onClick(View v) {
        if (!Tools.Utils.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.tv_commit:
                    if (rb_bar1.getRating() == 0) {
                        SimpleHUD.showInfoMessage(mContext, "请选择星级评价");
                    } else {
                        if (rb_bar1.getRating() <= 2) {//星级三级以下必须填写评价
                            if (Tools.isNull(et_text.getText().toString())) {
                                SimpleHUD.showInfoMessage(mContext, "星级三级以下必须填写评价哦");
                            } else {
                                commit();
                            }
                        } else {
                            commit();
                        }
                    }
                    break;
            }
        }
    }

    private void commit() {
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
                    showToast("评价成功");
                    setResult(RESULT_OK);
                    finish();
                } else {
                    String msg = Tools.formatString(data.get("msg"));
                    showToast(msg);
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
        params.put("authToken", sp.getString("authToken",""));
        params.put("orderNo", orderNo);
        // The rating is sent as a string by concatenation, for example 3.0f as "3.0"; the comment
        // is sent untrimmed.
        params.put("butlerStar", rb_bar1.getRating() + "");
        params.put("butlerComment", et_text.getText().toString());
        // Added last, so getSign receives the map while it holds every other parameter, in
        // insertion order.
        params.put("_sign", Tools.getSign(params));//参数签名
        controller.getData("https://203.0.113.1/shoporder/addcomment.json", params);
    }

}
