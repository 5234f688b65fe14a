/*
 * Lets a customer add or view the star ratings and text comments for one order: one for a butler
 * and one each for up to two shops. initView reads the order number and a mode flag from the
 * launching Intent, sets up adding (flag 1) or read-only viewing (flag 2), then calls getComment,
 * which fills the views and stores the shop ids and names in fields. onClick checks the three
 * ratings and, if they pass, hands them with those stored shop fields to addcomment, which posts
 * them and closes the screen with RESULT_OK on success. A submit therefore carries the server's
 * shop ids only after getComment has succeeded.
 */
package norrorel.help.customer.activity.order;

import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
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
 * Inflated into the rl_body_main container of the base layout; views with a click binder route
 * taps to onClick.
 */
@InjectLayer(value = R.layout.activity_buy_evaluate, parent = R.id.rl_body_main)
public class EvaluateBuyActivity extends BaseActivity2 {
    /**
     * Taps on tv_name, tv_shop_name and tv_shop_name2 also reach onClick, but its switch acts only
     * on tv_commit, so they have no effect there.
     */
    @InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick")) TextView tv_name;
    @InjectView RoundedImageView riv;
    /**
     * rb_bar1 with et_text rates the butler, rb_bar2 with et_dec the first shop, and rb_bar3 with
     * et_dec2 the second shop; onClick and getComment rely on this pairing.
     */
    @InjectView RatingBar rb_bar1;
    @InjectView EditText et_text;
    @InjectView RatingBar rb_bar2;
    @InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick")) TextView tv_shop_name;
    @InjectView EditText et_dec;
    @InjectView RatingBar rb_bar3;
    @InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick")) TextView tv_shop_name2;
    @InjectView EditText et_dec2;
    @InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick")) TextView tv_commit;
    @InjectView LinearLayout ll_shop2;

    /**
     * Overwritten in initView by getStringExtra, which yields null rather than this empty default
     * when the extra is absent.
     */
    private String orderNo = "";
    /**
     * Any other value, including the default 0 when the extra is missing, skips both setups in
     * initView, but getComment still runs.
     */
    private int flag = 0;//1添加，2查看
    /**
     * Set only by a successful getComment and passed unchanged to addcomment; until then they are
     * empty strings.
     */
    private String shop1Id = "";
    private String shop2Id = "";
    private String shop1Name = "";
    private String shop2Name = "";

    @Override public void initView() {
        orderNo = getIntent().getStringExtra("orderNo");
        flag = getIntent().getIntExtra("flag", 0);
        switch (flag) {
            case 1:
                setTitle("添加评论");
                // Add mode starts every bar at five stars, so untouched bars pass validation; this
                // also keeps the second shop's bar, which onClick checks even when its section is
                // hidden, from blocking submit unless the server returns a lower shop2Star.
                rb_bar1.setRating(5.0f);
                rb_bar2.setRating(5.0f);
                rb_bar3.setRating(5.0f);
                tv_commit.setVisibility(View.VISIBLE);
                break;
            case 2:
                setTitle("查看评论");
                tv_commit.setVisibility(View.GONE);
                // Making the fields unfocusable and the bars indicator-only, with the submit
                // button gone, leaves nothing editable in view mode.
                et_text.setFocusable(false);
                et_dec.setFocusable(false);
                et_dec2.setFocusable(false);
                rb_bar1.setIsIndicator(true);
                rb_bar2.setIsIndicator(true);
                rb_bar3.setIsIndicator(true);
                break;
        }
        // Runs in both modes; in add mode it is the only source of the shop ids and names that
        // addcomment sends.
        getComment();
    }

    /**
     * Checks the butler, first shop and second shop ratings in that order and stops at the first
     * failure with a prompt: a zero rating asks for stars, and a rating of 2 or less needs
     * non-empty text. Every addcomment call below has the same arguments; the nesting only decides
     * whether one is reached. Example: ratings 5, 2, 4 with empty first-shop text stop at the
     * first shop with the must-write prompt; filling that text lets it submit.
     */
    public void onClick(View v) {
        // Taps that isFastDoubleClick flags are dropped.
        if (!Tools.Utils.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.tv_commit:
                    float rating1 = rb_bar1.getRating();
                    float rating2 = rb_bar2.getRating();
                    float rating3 = rb_bar3.getRating();
                    String content1 = et_text.getText().toString();
                    String content2 = et_dec.getText().toString().trim();
                    String content3 = et_dec2.getText().toString().trim();
                    // The threshold compares floats, so any rating above 2.0, such as 2.5 if the
                    // bar allows half steps, needs no text.
                    if (rating1 == 0) {
                        SimpleHUD.showInfoMessage(mContext, "请选择星级评价");
                    } else if (rating1 <= 2) {
                        if (Tools.isNull(content1)) {
                            SimpleHUD.showInfoMessage(mContext, "星级三级以下必须填写评价哦");
                        } else {
                            if (rating2 == 0) {
                                SimpleHUD.showInfoMessage(mContext, "请选择星级评价");
                            } else if (rating2 <= 2) {
                                if (Tools.isNull(content2)) {
                                    SimpleHUD.showInfoMessage(mContext, "星级三级以下必须填写评价哦");
                                } else {
                                    if (rating3 == 0) {
                                        SimpleHUD.showInfoMessage(mContext, "请选择星级评价");
                                    } else if (rating3 <= 2) {
                                        if (Tools.isNull(content3)) {
                                            SimpleHUD.showInfoMessage(mContext, "星级三级以下必须填写评价哦");
                                        } else {
                                            // Ratings become strings by concatenation, so 4.0f is
                                            // sent as "4.0".
                                            addcomment(rating1 + "", content1, shop1Id, rating2 + "", content2, shop2Id, rating3 + "", content3, shop1Name, shop2Name);
                                        }
                                    } else {
                                        addcomment(rating1 + "", content1, shop1Id, rating2 + "", content2, shop2Id, rating3 + "", content3, shop1Name, shop2Name);
                                    }
                                }
                            } else {
                                if (rating3 == 0) {
                                    SimpleHUD.showInfoMessage(mContext, "请选择星级评价");
                                } else if (rating3 <= 2) {
                                    if (Tools.isNull(content3)) {
                                        SimpleHUD.showInfoMessage(mContext, "星级三级以下必须填写评价哦");
                                    } else {
                                        addcomment(rating1 + "", content1, shop1Id, rating2 + "", content2, shop2Id, rating3 + "", content3, shop1Name, shop2Name);
                                    }
                                } else {
                                    addcomment(rating1 + "", content1, shop1Id, rating2 + "", content2, shop2Id, rating3 + "", content3, shop1Name, shop2Name);
                                }
                            }
                        }
                    } else {
                        if (rating2 == 0) {
                            SimpleHUD.showInfoMessage(mContext, "请选择星级评价");
                        } else if (rating2 <= 2) {
                            if (Tools.isNull(content2)) {
                                SimpleHUD.showInfoMessage(mContext, "星级三级以下必须填写评价哦");
                            } else {
                                if (rating3 == 0) {
                                    SimpleHUD.showInfoMessage(mContext, "请选择星级评价");
                                } else if (rating3 <= 2) {
                                    if (Tools.isNull(content3)) {
                                        SimpleHUD.showInfoMessage(mContext, "星级三级以下必须填写评价哦");
                                    } else {
                                        addcomment(rating1 + "", content1, shop1Id, rating2 + "", content2, shop2Id, rating3 + "", content3, shop1Name, shop2Name);
                                    }
                                } else {
                                    addcomment(rating1 + "", content1, shop1Id, rating2 + "", content2, shop2Id, rating3 + "", content3, shop1Name, shop2Name);
                                }
                            }
                        } else {
                            if (rating3 == 0) {
                                SimpleHUD.showInfoMessage(mContext, "请选择星级评价");
                            } else if (rating3 <= 2) {
                                if (Tools.isNull(content3)) {
                                    SimpleHUD.showInfoMessage(mContext, "星级三级以下必须填写评价哦");
                                } else {
                                    addcomment(rating1 + "", content1, shop1Id, rating2 + "", content2, shop2Id, rating3 + "", content3, shop1Name, shop2Name);
                                }
                            } else {
                                addcomment(rating1 + "", content1, shop1Id, rating2 + "", content2, shop2Id, rating3 + "", content3, shop1Name, shop2Name);
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Shows the loading dialog, then requests the order's existing comment; both callbacks close
     * the dialog first. On the success code it copies the butler and shop values into the views
     * and the shop fields; any other code toasts the server's msg.
     */
    private void getComment() {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                Log.i("jsonStr", jsonStr);
                // The parsed response carries code, msg and, on success, a nested data map read
                // below.
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                String code = Tools.formatString(data.get("code"));
                if (code.equals("A0000")) {
                    HashMap<String, Object> map = (HashMap<String, Object>) data.get("data");
                    String butlerUserId = Tools.formatString(map.get("butlerUserId"));
                    String butlerName = Tools.formatString(map.get("butlerName"));
                    String butlerStar = Tools.formatString(map.get("butlerStar"));
                    String butlerFaceimg = Tools.formatString(map.get("butlerFaceimg"));
                    String butlerComment = Tools.formatString(map.get("butlerComment"));
                    //管家
                    if (!Tools.isNull(butlerName)) {
                        tv_name.setText(butlerName);
                    } else {
                        tv_name.setText("");
                    }
                    if (!Tools.isNull(butlerFaceimg)) {
                        ImageLoader.getInstance().displayImage(butlerFaceimg, riv, MyApplication.getInstance().getOptions(R.mipmap.add_touxiang_1x));
                    } else {
                        riv.setImageResource(R.mipmap.add_touxiang_1x);
                    }
                    // An empty butler comment shows a placeholder only in view mode, so add mode
                    // leaves the field blank for typing.
                    if (!Tools.isNull(butlerComment)) {
                        et_text.setText(butlerComment);
                    } else if (flag == 2) {
                        et_text.setText("暂无评价");
                    }
                    // A missing star keeps the rating already on the bar: five in add mode, the
                    // bar's initial value in view mode.
                    if (!Tools.isNull(butlerStar)) {
                        rb_bar1.setRating(Float.valueOf(butlerStar));
                    }
                    //店铺1
                    shop1Id = Tools.formatString(map.get("shop1Id"));
                    shop1Name = Tools.formatString(map.get("shop1Name"));
                    String shop1Star = Tools.formatString(map.get("shop1Star"));
                    String shop1Comment = Tools.formatString(map.get("shop1Comment"));
                    if (!Tools.isNull(shop1Name)) {
                        tv_shop_name.setText(shop1Name);
                    } else {
                        tv_shop_name.setText("");
                    }
                    if (!Tools.isNull(shop1Comment)) {
                        et_dec.setText(shop1Comment);
                    } else {
                        et_dec.setText("");
                    }
                    if (!Tools.isNull(shop1Star)) {
                        rb_bar2.setRating(Float.valueOf(shop1Star));
                    }
                    //店铺2
                    shop2Id = Tools.formatString(map.get("shop2Id"));
                    shop2Name = Tools.formatString(map.get("shop2Name"));
                    String shop2Star = Tools.formatString(map.get("shop2Star"));
                    String shop2Comment = Tools.formatString(map.get("shop2Comment"));
                    // The second shop section is shown only when the server names a second shop,
                    // but its star and comment are still loaded and shop2Id is still sent,
                    // possibly empty.
                    if (Tools.isNull(shop2Name)) {
                        ll_shop2.setVisibility(View.GONE);
                    } else {
                        ll_shop2.setVisibility(View.VISIBLE);
                    }
                    if (!Tools.isNull(shop2Star)) {
                        rb_bar3.setRating(Float.valueOf(shop2Star));
                    }
                    if (!Tools.isNull(shop2Name)) {
                        tv_shop_name2.setText(shop2Name);
                    } else {
                        tv_shop_name2.setText("");
                    }
                    if (!Tools.isNull(shop2Comment)) {
                        et_dec2.setText(shop2Comment);
                    } else {
                        et_dec2.setText("");
                    }
                } else {
                    String msg = Tools.formatString(data.get("msg"));
                    showToast(msg);
                }
            }

            @Override public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                showToast(getResources().getString(R.string.net_work_fail));
            }
        });
        // LinkedHashMap keeps insertion order; _sign is added last, so getSign receives the map
        // while it holds every other entry.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("_apiKey", "UANDROID");
        params.put("_udid", Tools.getDeviceID(mContext));
        params.put("_vApp", Tools.getVerName(mContext));
        // The token comes from the inherited shared preferences and is sent as an empty string
        // when none is stored.
        params.put("authToken", sp.getString("authToken",""));
        params.put("orderNo", orderNo);
        params.put("_sign", Tools.getSign(params));//参数签名
        // The outcome arrives in one of the two listener callbacks above.
        controller.getData("https://203.0.113.1/shoporder/getcomment.json", params);
    }

    /**
     * On the success code shows a tip, sets RESULT_OK so the caller can tell a comment was added,
     * and finishes; any other code leaves the screen open with the server's msg so the user can
     * try again.
     */
    private void addcomment(String butlerStar, String butlerComment, String shop1Id, String shop1Star, String shop1Comment, String shop2Id, String shop2Star, String shop2Comment, String shop1Name, String shop2Name) {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                Log.i("jsonStr", jsonStr);
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                String code = Tools.formatString(data.get("code"));
                if (code.equals("A0000")) {
                    T.showTips(R.mipmap.gou, "评价成功！", mContext);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    String msg = Tools.formatString(data.get("msg"));
                    showToast(msg);
                }
            }

            @Override public void onGetDataFailed(ResponseEntity status) {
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
        params.put("_sign", Tools.getSign(params));//参数签名
        controller.getData("https://203.0.113.1/shoporder/addcomment.json", params);
    }

}
