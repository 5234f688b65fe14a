/*
 * Shows one shop's detail page. It reads the shop id, phone and summary from the launching intent,
 * then requests the shop detail JSON from the server. The response fills the logo, name, star
 * rating, hours, open status, address and two image grids. initView wires the grid taps and starts
 * the request. Only the success callback replaces item, qualification and realScene, and only
 * after that are the adapters built and initData run, because all of them read those fields.
 * Tapping the phone row opens a confirm dialog that dials the number shown on screen.
 */
package norrorel.help.customer.activity.home.daimai;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity2;
import norrorel.help.customer.activity.PhotoActivitySelect;
import norrorel.help.customer.application.ApplicationManager;
import norrorel.help.customer.application.MyApplication;
import norrorel.help.customer.dialog.CustomDialog;
import norrorel.help.customer.dialog.SimpleHUD;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.Tools;

@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_shop_detail)
public class ShopDetailActivity extends BaseActivity2 {
    /**
     * The injector routes clicks on rl_title and ll_mobile to onClick. rl_title falls into the
     * default branch there, so clicking it does nothing in this class.
     */
    @InjectView(binders = {@InjectBinder(listeners = {OnClick.class}, method = "onClick")})
    RelativeLayout rl_title;
    @InjectView(binders = {@InjectBinder(listeners = {OnClick.class}, method = "onClick")})
    LinearLayout ll_mobile;

    @InjectView
    ImageView iv_logo;
    @InjectView
    ImageView iv_star1, iv_star2, iv_star3, iv_star4, iv_star5;
    @InjectView
    GridView mGridView1;
    @InjectView
    GridView mGridView2;
    @InjectView
    TextView tv_shop_title;
    @InjectView
    TextView tv_time;
    @InjectView
    TextView tv_on_sale;
    @InjectView
    TextView tv_no_sale;
    @InjectView
    TextView tv_address;
    @InjectView
    TextView tv_mobile;
    @InjectView
    TextView tv_dec;
    @InjectView
    TextView tv_zizhi, tv_shijing;

    /**
     * adapter1 backs the qualification grid and adapter2 the real-scene grid. Each is created only
     * when its list in the response is non-empty.
     */
    private MyGridViewAdapter adapter1, adapter2;

    //----------传参----------
    private String shopId = "";
    /**
     * phone and summary come from the intent, not from the detail response. initData shows them
     * exactly as passed.
     */
    private String phone = "";
    private String summary = "";
    //-------------------获取详情-----------
    private HashMap<String, Object> item = new HashMap<String, Object>();
    /**
     * These start as empty lists. The success callback replaces them with the lists parsed from
     * the response. The adapters and grid listeners read the fields when they run, so they see the
     * replaced lists.
     */
    private List<String> qualification = new ArrayList<String>();
    private List<String> realScene = new ArrayList<String>();

    @Override
    public void initView() {
        setTitle("商户详情");
        ApplicationManager.addChooseActivity(this);

        //----------获取传参---------
        shopId = getIntent().getStringExtra("shopId");
        phone = getIntent().getStringExtra("phone");
        summary = getIntent().getStringExtra("summary");

        // The tapped position is sent as "Id" together with the whole list, so PhotoActivitySelect
        // can open at the image that was tapped. qualification is read at tap time, so the list
        // assigned later in the success callback is the one passed.
        mGridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                intent.setClass(mContext, PhotoActivitySelect.class);
                bundle.putInt("Id", position);
                bundle.putSerializable("imgs", (Serializable) qualification);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        mGridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                intent.setClass(mContext, PhotoActivitySelect.class);
                bundle.putInt("Id", position);
                bundle.putSerializable("imgs", (Serializable) realScene);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // The request starts last, after both listeners are set, so the grids are wired before any
        // data can arrive.
        getShopDetail();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_mobile:
                // This local variable shadows the phone field. The number is read back from
                // tv_mobile, which initData fills from the intent extra, and it is trimmed before
                // use.
                String phone = tv_mobile.getText().toString().trim();
                showPhoneDialog(phone);
                break;
            default:
                break;
        }
    }

    //---------拨打电话------------
    private void showPhoneDialog(final String phone) {
        // The dialog is sized from the screen dimensions kept in MyApplication: three quarters of
        // the width and a quarter of the height. For example, a 1080 by 1920 screen gives an 810
        // by 480 dialog.
        final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4, MyApplication.screenHeight / 4, R.layout.wind_del_dialog_xml, R.style.Theme_dialog);
        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);
        TextView tv_content = (TextView) dialog.findViewById(R.id.tv_content);

        tv_content.setText("是否拨打" + phone);

        // 取消
        btn_cancel.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // 确定
        btn_commit.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty-number check runs on confirm, not before the dialog opens. So an empty
                // number still shows the prompt, and only the commit button reports that there is
                // no contact. The dialog is dismissed in both cases.
                if (!Tools.isNull(phone)) {
                    Tools.callPhone(phone, mContext);
                } else {
                    SimpleHUD.showInfoMessage(mContext, "暂无联系方式");
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    //-----------获取商户详情----------
    private void getShopDetail() {
        // This shows the progress dialog through the base handler. Both callbacks send
        // CLOSE_DIALOG as their first step, so the dialog closes whether the request succeeds or
        // fails.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        OnDataGetListener listener = new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                Log.i("jsonStr", jsonStr);
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                // Only the code "A0000" counts as success. Any other code shows the server's msg
                // text and leaves the page unfilled.
                if (Tools.formatString(data.get("code")).equals("A0000")) {
                    item = (HashMap<String, Object>) data.get("data");
                    qualification = (List<String>) item.get("qualification");
                    realScene = (List<String>) item.get("realScene");

                    // An empty list shows the placeholder text and hides its grid. Otherwise the
                    // placeholder is hidden and a fresh adapter is attached, which reads the list
                    // just assigned.
                    if (qualification.size() == 0) {
                        tv_zizhi.setVisibility(View.VISIBLE);
                        mGridView1.setVisibility(View.GONE);
                    } else {
                        tv_zizhi.setVisibility(View.GONE);
                        mGridView1.setVisibility(View.VISIBLE);
                        adapter1 = new MyGridViewAdapter(1);
                        mGridView1.setAdapter(adapter1);
                    }
                    if (realScene.size() == 0) {
                        tv_shijing.setVisibility(View.VISIBLE);
                        mGridView2.setVisibility(View.GONE);
                    } else {
                        tv_shijing.setVisibility(View.GONE);
                        mGridView2.setVisibility(View.VISIBLE);
                        adapter2 = new MyGridViewAdapter(2);
                        mGridView2.setAdapter(adapter2);
                    }

                    // initData runs only on success, after item has been replaced, because every
                    // field it shows comes from item or the intent values.
                    initData();
                } else {
                    SimpleHUD.showInfoMessage(mContext, Tools.formatString(data.get("msg")));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                SimpleHUD.showInfoMessage(mContext, getResources().getString(R.string.net_work_fail));
            }
        };

        BaseGetDataController controller = new BaseGetDataController(mContext, listener);
        // A LinkedHashMap keeps insertion order, so Tools.getSign receives the parameters in the
        // order they are put. _sign is added after the call, so it is not part of its own input.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("_apiKey", "UANDROID");
        params.put("_udid", Tools.getDeviceID(mContext));
        params.put("_vApp", Tools.getVerName(mContext));
        // The community id comes from shared preferences and falls back to an empty string when
        // none is stored.
        params.put("communityId", sp.getString("communityId", ""));
        params.put("shopId", shopId);
        params.put("_sign", Tools.getSign(params));
        controller.getData("https://203.0.113.10/shop/detail.json", params);
    }

    private void initData() {
        ImageLoader.getInstance().displayImage("" + item.get("shopLogo"), iv_logo, MyApplication.getInstance().getOptions(R.mipmap.load4b3));
        tv_shop_title.setText("" + item.get("shopName"));

        // The server's star value is divided by 10 to get a 0 to 5 scale. For example, 35 becomes
        // 3.5, which falls in the "star < 4" branch: three full stars and a half fourth. Whole
        // values hit the equality branches, and anything of 5 or more fills all five. Values below
        // 1, including 0, still show a half first star. Stars a branch does not set keep their
        // layout image.
        double star = Double.parseDouble(Tools.formatString(item.get("star"))) / 10;
        if (star < 1) {
            iv_star1.setImageResource(R.mipmap.star_half_1x);
        } else if (star == 1) {
            iv_star1.setImageResource(R.mipmap.star_sel_1x);
        } else if (star < 2) {
            iv_star1.setImageResource(R.mipmap.star_sel_1x);
            iv_star2.setImageResource(R.mipmap.star_half_1x);
        } else if (star == 2) {
            iv_star1.setImageResource(R.mipmap.star_sel_1x);
            iv_star2.setImageResource(R.mipmap.star_sel_1x);
        } else if (star < 3) {
            iv_star1.setImageResource(R.mipmap.star_sel_1x);
            iv_star2.setImageResource(R.mipmap.star_sel_1x);
            iv_star3.setImageResource(R.mipmap.star_half_1x);
        } else if (star == 3) {
            iv_star1.setImageResource(R.mipmap.star_sel_1x);
            iv_star2.setImageResource(R.mipmap.star_sel_1x);
            iv_star3.setImageResource(R.mipmap.star_sel_1x);
        } else if (star < 4) {
            iv_star1.setImageResource(R.mipmap.star_sel_1x);
            iv_star2.setImageResource(R.mipmap.star_sel_1x);
            iv_star3.setImageResource(R.mipmap.star_sel_1x);
            iv_star4.setImageResource(R.mipmap.star_half_1x);
        } else if (star == 4) {
            iv_star1.setImageResource(R.mipmap.star_sel_1x);
            iv_star2.setImageResource(R.mipmap.star_sel_1x);
            iv_star3.setImageResource(R.mipmap.star_sel_1x);
            iv_star4.setImageResource(R.mipmap.star_sel_1x);
        } else if (star < 5) {
            iv_star1.setImageResource(R.mipmap.star_sel_1x);
            iv_star2.setImageResource(R.mipmap.star_sel_1x);
            iv_star3.setImageResource(R.mipmap.star_sel_1x);
            iv_star4.setImageResource(R.mipmap.star_sel_1x);
            iv_star5.setImageResource(R.mipmap.star_half_1x);
        } else {
            iv_star1.setImageResource(R.mipmap.star_sel_1x);
            iv_star2.setImageResource(R.mipmap.star_sel_1x);
            iv_star3.setImageResource(R.mipmap.star_sel_1x);
            iv_star4.setImageResource(R.mipmap.star_sel_1x);
            iv_star5.setImageResource(R.mipmap.star_sel_1x);
        }

        tv_time.setText("" + item.get("businessHours"));
        // businessStatus 为 1 表示营业中
        if (("" + item.get("businessStatus")).equals("1")) {
            tv_on_sale.setVisibility(View.VISIBLE);
            // INVISIBLE, not GONE, keeps the hidden label's space, so the layout does not shift
            // when the status changes.
            tv_no_sale.setVisibility(View.INVISIBLE);
        } else {
            tv_no_sale.setVisibility(View.VISIBLE);
            tv_on_sale.setVisibility(View.INVISIBLE);
        }

        tv_address.setText("" + item.get("address"));
        // The phone and summary shown here are the intent values saved in initView, so they do not
        // depend on the response.
        tv_mobile.setText(phone);
        tv_dec.setText(summary);
    }

    /**
     * One adapter class serves both grids. flag 1 reads qualification, flag 2 reads realScene, and
     * any other value reports zero items and loads no image.
     */
    private class MyGridViewAdapter extends BaseAdapter {
        private int flag = 0;

        public MyGridViewAdapter(int flag) {
            this.flag = flag;
        }

        /**
         * The count is read from the field on each call, so it follows whichever list is currently
         * assigned.
         */
        @Override
        public int getCount() {
            if (flag == 1) {
                return qualification.size();
            } else if (flag == 2) {
                return realScene.size();
            } else {
                return 0;
            }
        }

        /**
         * getItem returns the position itself, not the image URL. Callers needing the URL must
         * index the list directly.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call and convertView is ignored. With a null parent,
            // the root layout params from gv_qualification are not applied.
            final View view = LayoutInflater.from(mContext).inflate(R.layout.gv_qualification, null);
            ImageView iv = (ImageView) view.findViewById(R.id.iv);

            if (flag == 1) {
                // The URL is taken from the list at this position. The count comes from the same
                // list, so the position stays in range while that list is unchanged.
                ImageLoader.getInstance().displayImage(qualification.get(position), iv, MyApplication.getInstance().getOptions(R.mipmap.load4b3));
            } else if (flag == 2) {
                ImageLoader.getInstance().displayImage(realScene.get(position), iv, MyApplication.getInstance().getOptions(R.mipmap.load4b3));
            }
            return view;
        }
    }

}
