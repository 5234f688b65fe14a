/*
 * Shows the butler's rating and comment for one order, either as an editable form (flag 1) or
 * read-only (flag 2); the order number and mode come from intent extras. initView sets up the
 * views for the mode and then always calls getComment, which fills in the name, avatar, text and
 * stars from the server. In add mode a commit click checks the rating and text and calls
 * addcomment. addcomment posts the butler fields plus fixed empty shop fields, asks the listener
 * held by WashOrderActivity to refresh, and closes with RESULT_OK.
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
import norrorel.help.customer.utils.T;
import norrorel.help.customer.utils.Tools;

/**
 * 功能描述：管家评论页。星级1-2级，必须填写评论，需要弹窗提示
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_was_evaluate)
public class WasEvaluateActivity extends BaseActivity2 {
    @InjectView
    RatingBar rb_bar1;
    @InjectView
    RoundedImageView riv;

    @InjectView
    EditText et_text;

    @InjectView(binders = {@InjectBinder(listeners = OnClick.class, method = "onClick")})
    TextView tv_commit;
    @InjectView(binders = {@InjectBinder(listeners = OnClick.class, method = "onClick")})
    TextView tv_name;

    private String orderNo = "";

    // 当前变量 1：代表添加评论 2：查看评论
    private int flag = 0;
    private String butlerName = "";

    /**
     * The listener refreshes the order list after a comment is added; addcomment reaches it
     * through WashOrderActivity.getWasEvaluateOrder().
     */
    public interface onWasEvaluateOrder {
        public void onWasEvaluateRefresh();//刷新订单列表
    }

    public onWasEvaluateOrder onWasEvaluateOrder;

    @Override
    public void initView() {

        orderNo = getIntent().getStringExtra("orderNo");
        flag = getIntent().getIntExtra("flag", 0);
        switch (flag) {
            case 1:
                setTitle("添加评论");
                // Five stars is only the starting value; getComment replaces it when the server
                // returns a butlerStar.
                rb_bar1.setRating(5);
                tv_commit.setVisibility(View.VISIBLE);
                break;
            case 2:
                setTitle("查看评论");
                tv_commit.setVisibility(View.GONE);
                // Read-only mode: the text box cannot take focus, and the rating bar only displays
                // its value.
                et_text.setFocusable(false);
                rb_bar1.setIsIndicator(true);
                break;
        }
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
                if (Tools.formatString(data.get("code")).equals("A0000")) {
                    // The "data" object is read as a string map, and each value goes through
                    // Tools.formatString before use.
                    HashMap<String, String> map = (HashMap<String, String>) data.get("data");
                    butlerName = Tools.formatString(map.get("butlerName"));
                    String butlerStar = Tools.formatString(map.get("butlerStar"));
                    String butlerImg = Tools.formatString(map.get("butlerFaceimg"));
                    String butlerComment = Tools.formatString(map.get("butlerComment"));
                    if (!Tools.isNull(butlerName)) {
                        tv_name.setText(butlerName);
                    } else {
                        tv_name.setText("");
                    }
                    // An empty avatar URL shows the placeholder directly; otherwise ImageLoader
                    // loads the image asynchronously with options built on the same placeholder.
                    if (!Tools.isNull(butlerImg)) {
                        // 加载头像
                        ImageLoader.getInstance().displayImage(butlerImg, riv, MyApplication.getInstance().getOptions(R.mipmap.add_touxiang_1x));
                    } else {
                        riv.setImageResource(R.mipmap.add_touxiang_1x);
                    }
                    // With no stored comment, view mode shows placeholder text, while add mode
                    // leaves the box untouched for the user to fill in.
                    if (!Tools.isNull(butlerComment)) {
                        et_text.setText(butlerComment);
                    } else if (flag == 2) {
                        et_text.setText("暂无评价");
                    }
                    // Only a non-empty star value replaces the rating, so add mode keeps its
                    // default of 5 when none is stored.
                    if (!Tools.isNull(butlerStar)) {
                        rb_bar1.setRating(Float.valueOf(butlerStar));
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
        params.put("orderNo", orderNo);
        params.put("_sign", Tools.getSign(params));
        controller.getData("https://203.0.113.10/shoporder/getcomment.json", params);
    }

    public void onClick(View v) {
        // Rapid repeat taps are dropped here, so one tap cannot submit the comment twice.
        if (!Tools.Utils.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.tv_commit:
                    float butlerStar = rb_bar1.getRating();
                    String butlerComment = et_text.getText().toString();
                    // A rating of 0 is rejected; a rating of 2.0 with an empty comment is rejected
                    // by the next check, and 3.0 with an empty comment passes.
                    if (butlerStar == 0) {
                        SimpleHUD.showInfoMessage(mContext, "请选择星级评价");
                        return;
                    }
                    if (butlerStar <= 2 && Tools.isNull(butlerComment)) {
                        SimpleHUD.showInfoMessage(mContext, "星级三级以下必须填写评价哦");
                        return;
                    }

                    // The shop fields are fixed empty values with stars "0"; only the butler
                    // rating and comment come from the user.
                    String shop1Id = "";
                    String shop1Star = "0";
                    String shop1Comment = "";
                    String shop2Id = "";
                    String shop2Star = "0";
                    String shop2Comment = "";
                    String shop1Name = "";
                    String shop2Name = "";

                    // Concatenating the float gives text such as "4.0" for four stars.
                    addcomment("" + butlerStar, butlerComment, shop1Id, shop1Star, shop1Comment, shop2Id, shop2Star, shop2Comment, shop1Name, shop2Name);
                    break;
            }
        }
    }

    private void addcomment(String butlerStar, String butlerComment, String shop1Id, String shop1Star, String shop1Comment, String shop2Id, String shop2Star, String shop2Comment, String shop1Name, String shop2Name) {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                Log.i("jsonStr", jsonStr);
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get("code")).equals("A0000")) {
                    T.showTips(R.mipmap.gou, "评价成功！", mContext);
                    // The static listener may be unset, so it is called only when present.
                    if (WashOrderActivity.getWasEvaluateOrder() != null) {
                        WashOrderActivity.getWasEvaluateOrder().onWasEvaluateRefresh();
                    }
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
        params.put("butlerStar", butlerStar);
        params.put("butlerComment", butlerComment);
        params.put("shop1Id", shop1Id);
        params.put("shop1Star", shop1Star);
        params.put("shop1Comment", shop1Comment);
        params.put("shop2Id", shop2Id);
        params.put("shop2Star", shop2Star);
        params.put("shop2Comment", shop2Comment);
        params.put("shop1Name", shop1Name);
        params.put("shop2Name", shop2Name);
        // "_sign" goes in last, after every field it has to cover is already in the map.
        params.put("_sign", Tools.getSign(params));
        controller.getData("https://203.0.113.10/shoporder/addcomment.json", params);
    }
}
