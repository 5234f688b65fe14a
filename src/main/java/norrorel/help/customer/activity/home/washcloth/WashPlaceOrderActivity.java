/*
 * Books a dry-cleaning order for products handed in through Intent extras. initView reads the
 * products, shows each one as a row and builds proList, then fetches the user's address. Taps on
 * the address, remark and time controls write the shared fields addressId, remark and time, either
 * from other screens through onActivityResult or from the time-slot popup. book() reads those
 * fields when the order is placed. It sends them with proList as a signed request, and on success
 * a dialog leads to WashOrderActivity and closes every activity registered with
 * ApplicationManager.
 */
package norrorel.help.customer.activity.home.washcloth;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity2;
import norrorel.help.customer.activity.home.daimai.RemarkActivity;
import norrorel.help.customer.activity.order.WashOrderActivity;
import norrorel.help.customer.activity.personal.ChooseAddressActivity;
import norrorel.help.customer.application.ApplicationManager;
import norrorel.help.customer.dialog.AlertDialog;
import norrorel.help.customer.dialog.SimpleHUD;
import norrorel.help.customer.entity.WashProduct;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.TimeUtils;
import norrorel.help.customer.utils.Tools;

@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_wash_place_order)
public class WashPlaceOrderActivity extends BaseActivity2 {

    @InjectView
    ImageView iv_address_more, iv_def, iv_sel;
    @InjectView
    TextView tv_name, tv_sex, tv_phone;
    @InjectView
    TextView tv_address;
    @InjectView(binders = {@InjectBinder(listeners = OnClick.class, method = "onClick")})
    TextView tv_no_address, tv_book;
    @InjectView
    TextView tv_remark, tv_time;
    @InjectView
    TextView tv_total_price;
    @InjectView(binders = {@InjectBinder(listeners = OnClick.class, method = "onClick")})
    LinearLayout ll_address, ll_list;
    @InjectView(binders = {@InjectBinder(listeners = OnClick.class, method = "onClick")})
    RelativeLayout rl_remark, rl_time;
    /**
     * Rebuilt each time the time popup opens; the radio-group listener in the popup notifies
     * whichever adapter this field holds at that moment.
     */
    private MyGridViewAdapter adapter;
    /**
     * Time slots for the popup grid, each map holding a "time" label and an "isChecked" flag that
     * marks the slot as selectable; replaced by TimeUtils.initTime() on each popup open and when
     * today is chosen.
     */
    private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    /**
     * One map per product, built in initProductList; book() serialises it to JSON as the
     * "products" parameter, so its keys are what the server receives.
     */
    private List<HashMap<String, String>> proList = new ArrayList<HashMap<String, String>>();
    private List<WashProduct> products = new ArrayList<WashProduct>();
    private final int REQUEST_CODE_REMARK = 101;
    private final int REQUEST_CODE_ADDRESS = 102;

    private String remark = "";
    private double sum_price = 0;
    /**
     * An empty addressId means no address is chosen and blocks booking; an empty time means
     * immediate delivery, otherwise it holds a year-month-day string plus a slot part built in the
     * popup.
     */
    private String addressId = "", drycleanId = "", time = "";

    @Override
    public void initView() {
        setTitle("干洗预约");
        // k is the number of products passed in, each under the key "p" plus its 1-based index;
        // with k = 2 the loop reads "p1" and "p2", and with the default 0 it reads none.
        int k = getIntent().getIntExtra("k", 0);
        // The total is shown exactly as String.valueOf renders it, so a sum of 25 appears as
        // "￥25.0".
        sum_price = getIntent().getDoubleExtra("sum", 0);
        drycleanId = getIntent().getStringExtra("drycleanId");
        tv_total_price.setText("￥" + String.valueOf(sum_price));
        for (int i = 1; i <= k; i++) {
            products.add((WashProduct) getIntent().getSerializableExtra("p" + i));
        }
        // Must run after the extras loop, because it iterates over products to build both the rows
        // and proList.
        initProductList();
        getMyAddress();
        ApplicationManager.addActivity(this);
    }

    /**
     * Loads the user's saved addresses and shows only the first entry, and only when its "current"
     * field is not "0"; otherwise the no-address prompt is shown and addressId keeps its previous
     * value.
     */
    private void getMyAddress() {
        // The loading dialog opens before the request, and each callback closes it first, whether
        // the call succeeds or fails.
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {

            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                Log.i("jsonStr", jsonStr);
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                // "A0000" is the success code this screen checks for; any other code shows the
                // server's "msg" text.
                if (Tools.formatString(data.get("code")).equals("A0000")) {
                    List<HashMap<String, String>> lists = (List<HashMap<String, String>>) data.get("data");
                    if (lists.size() == 0) {
                        ll_address.setVisibility(View.GONE);
                        tv_no_address.setVisibility(View.VISIBLE);
                    } else {
                        ll_address.setVisibility(View.VISIBLE);
                        tv_no_address.setVisibility(View.GONE);
                        HashMap<String, String> map = lists.get(0);
                        // A first entry whose "current" is "0" is treated the same as having no
                        // address at all.
                        if (map.get("current").equals("0")) {
                            ll_address.setVisibility(View.GONE);
                            tv_no_address.setVisibility(View.VISIBLE);
                        } else {
                            addressId = map.get("addressId");
                            tv_address.setText(map.get("communityAddress") + " " + map.get("communityName") + " " + map.get("house"));
                            tv_name.setText(map.get("linkman"));
                            // A "msMr" of "1" selects one salutation; every other value selects
                            // the other.
                            if (map.get("msMr").equals("1")) {
                                tv_sex.setText("先生");
                            } else {
                                tv_sex.setText("女士");
                            }
                            tv_phone.setText(map.get("phone"));
                            iv_address_more.setVisibility(View.VISIBLE);
                            iv_def.setVisibility(View.GONE);
                            iv_sel.setVisibility(View.GONE);
                        }
                    }
                } else {
                    SimpleHUD.showInfoMessage(mContext, Tools.formatString(data.get("msg")));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                SimpleHUD.showInfoMessage(mContext, getResources().getString(R.string.net_work_fail));
            }
        });
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("_apiKey", "UANDROID");
        params.put("_udid", Tools.getDeviceID(mContext));
        params.put("_vApp", Tools.getVerName(mContext));
        params.put("authToken", sp.getString("authToken", ""));
        params.put("communityId", sp.getString("communityId", ""));
        // The LinkedHashMap keeps insertion order, and the signature is computed from the
        // parameters put before it, so "_sign" has to be the last entry added.
        params.put("_sign", Tools.getSign(params));
        controller.getData("https://203.0.113.1/user/myAddress.json", params);
    }

    /**
     * Inflates one row per product into ll_list, showing the getter strings as they are, and adds
     * a matching map to proList; rows and maps stay in the same order as products.
     */
    private void initProductList() {
        for (int i = 0; i < products.size(); i++) {
            WashProduct p = products.get(i);
            View v = LayoutInflater.from(mContext).inflate(R.layout.layout_wash_order_detail, null);
            TextView tv_title = (TextView) v.findViewById(R.id.tv_title);
            TextView tv_single_price = (TextView) v.findViewById(R.id.tv_single_price);
            TextView tv_count = (TextView) v.findViewById(R.id.tv_count);
            TextView tv_sum_price = (TextView) v.findViewById(R.id.tv_sum_price);
            tv_title.setText(p.getdProductName());
            tv_single_price.setText(p.getPrice());
            tv_count.setText(p.getCount());
            tv_sum_price.setText(p.getSumPrice());
            ll_list.addView(v);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("dProductImage", p.getdProductImage());
            map.put("drycleanId", p.getDrycleanId());
            map.put("dProductId", p.getdProductId());
            map.put("dProductName", p.getdProductName());
            map.put("dProductPrice", p.getPrice());
            map.put("dClassId", p.getdClassId());
            map.put("count", p.getCount());
            map.put("drycleanName", p.getDrycleanName());
            proList.add(map);
        }
    }

    /**
     * Rapid repeat taps are ignored; a fresh Intent is created for each tap, but only the
     * navigation branches use it.
     */
    public void onClick(View v) {
        if (!Tools.Utils.isFastDoubleClick()) {
            Intent intent = new Intent();
            switch (v.getId()) {
                // The no-address prompt and the filled address block both open the address chooser
                // with the current addressId, and both results arrive under REQUEST_CODE_ADDRESS.
                case R.id.tv_no_address:
                    intent.setClass(mContext, ChooseAddressActivity.class);
                    intent.putExtra("addressId", addressId);
                    startActivityForResult(intent, REQUEST_CODE_ADDRESS);

                    break;
                case R.id.rl_time:

                    // The popup shows itself from its constructor, so no reference to it needs to
                    // be kept here.
                    new PopupWindows(mContext, v);
                    break;
                case R.id.rl_remark:
                    intent.setClass(mContext, RemarkActivity.class);
                    intent.putExtra("remark", remark);
                    startActivityForResult(intent, REQUEST_CODE_REMARK);
                    break;
                case R.id.tv_book:
                    // Booking is refused until an address has been chosen, either loaded in
                    // getMyAddress or returned by the chooser.
                    if (Tools.isNull(addressId)) {
                        SimpleHUD.showInfoMessage(mContext, "请选择地址");
                    } else {
                        book();
                    }
                    break;
                case R.id.ll_address:
                    intent.setClass(mContext, ChooseAddressActivity.class);
                    intent.putExtra("addressId", addressId);
                    startActivityForResult(intent, REQUEST_CODE_ADDRESS);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Places the order from the current field values; success only shows the confirmation dialog,
     * and failures leave the screen as it is so the user can retry.
     */
    private void book() {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {

            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                Log.i("jsonStr", jsonStr);
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get("code")).equals("A0000")) {
                    showDialog();
                } else {
                    SimpleHUD.showInfoMessage(mContext, Tools.formatString(data.get("msg")));
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                SimpleHUD.showInfoMessage(mContext, getResources().getString(R.string.net_work_fail));
            }
        });
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("_apiKey", "UANDROID");
        params.put("_udid", Tools.getDeviceID(mContext));
        params.put("_vApp", Tools.getVerName(mContext));
        params.put("authToken", sp.getString("authToken", ""));
        params.put("communityId", sp.getString("communityId", ""));
        params.put("drycleanId", drycleanId);
        params.put("addressId", addressId);
        // No chosen time means immediate delivery
        if (Tools.isNull(time)) {
            params.put("sendTime", "0");
        } else {
            // A chosen slot is sent as the number that TimeUtils.getStringTimeToLong returns for
            // the time string, appended to an empty string to make it text.
            params.put("sendTime", TimeUtils.getStringTimeToLong(time) + "");
        }
        params.put("note", remark);
        // Products are sent as the JSON form of proList, built once in initProductList.
        params.put("products", JsonUtil.fromList(proList));
        params.put("_sign", Tools.getSign(params));
        controller.getData("https://203.0.113.1/dryclean/place.json", params);
    }

    /**
     * Set from c each time the popup opens; c is created once with the activity, so this is the
     * year at creation time, and it is used only for today's slots.
     */
    String year;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_REMARK:
                    remark = data.getStringExtra("remark");
                    tv_remark.setText(remark);
                    break;
                case REQUEST_CODE_ADDRESS:
                    if (data != null) {
                        // The address block is filled straight from the returned extras without a
                        // new request, and it is made visible even if getMyAddress had hidden it.
                        addressId = data.getStringExtra("addressId");
                        ll_address.setVisibility(View.VISIBLE);
                        tv_no_address.setVisibility(View.GONE);
                        tv_address.setText(data.getStringExtra("address"));
                        tv_name.setText(data.getStringExtra("linkman"));
                        tv_sex.setText(data.getStringExtra("sex"));
                        tv_phone.setText(data.getStringExtra("phone"));
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Shows a confirmation that cannot be cancelled, with the support number taken from the
     * "contact" preference; its button opens the order list and then finishes all activities
     * registered with ApplicationManager, this one included, since initView registers it.
     */
    private void showDialog() {
        AlertDialog dialog = new AlertDialog(mContext).builder();
        String phone = sp.getString("contact", "");
        dialog.setMsg("已成功预约小哥，请耐心等待\n客服电话：" + phone).setCancelable(false).setPositiveButton("朕知道了", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAct(WashOrderActivity.class);
                ApplicationManager.finishAllActivity();
            }
        }).show();
    }

    /**
     * Renders list as grid cells; an isChecked of true gives a white background and false gives
     * the xml_bg colour, so unselectable slots look different.
     */
    private class MyGridViewAdapter extends BaseAdapter {

        private PopupWindows p;

        public MyGridViewAdapter(PopupWindows p) {
            this.p = p;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself rather than the slot map; the grid's click handler reads
            // list directly instead.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final Holder holder;
            // Recycled cells reuse the Holder stored in their tag, so findViewById runs only when
            // a cell is first inflated.
            if (view == null) {
                holder = new Holder();
                view = LayoutInflater.from(mContext).inflate(R.layout.cb_item, null);
                holder.cb_name = (TextView) view.findViewById(R.id.cb_name);
                holder.ll_bg = (LinearLayout) view.findViewById(R.id.ll_bg);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            HashMap<String, Object> map = list.get(i);
            boolean isChecked = Tools.formatBoolean(map.get("isChecked"));
            if (!isChecked) {
                holder.ll_bg.setBackgroundColor(getResources().getColor(R.color.xml_bg));
            } else {
                holder.ll_bg.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
            holder.cb_name.setText(Tools.formatString(map.get("time")));
            return view;
        }

        class Holder {
            TextView cb_name;
            LinearLayout ll_bg;
        }
    }

    /**
     * "MM-dd" gives month and day with two digits each; the popup joins it to a "yyyy" year with
     * "-" to build the date part of time.
     */
    SimpleDateFormat sDateFormat = new SimpleDateFormat("MM-dd");
    SimpleDateFormat yDateFormat = new SimpleDateFormat("yyyy");
    Calendar c = Calendar.getInstance();

    /**
     * Builds and shows a full-screen time picker as soon as it is constructed, with three day
     * buttons and a grid of slots. Tapping a selectable slot writes the label into tv_time and the
     * string into time, then dismisses; the immediate button clears time.
     */
    public class PopupWindows extends PopupWindow {

        public PopupWindows(Context mContext, View parent) {
            super(mContext);
            View view = View.inflate(mContext, R.layout.cb_main, null);
            LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
            TextView tv_now = (TextView) view.findViewById(R.id.tv_now);
            TextView tv_cancle = (TextView) view.findViewById(R.id.tv_cancle);
            final RadioGroup radio_group = (RadioGroup) view.findViewById(R.id.radio_group);
            GridView mGridView = (GridView) view.findViewById(R.id.mGridView);
            final RadioButton rb_after_tomorrow = (RadioButton) view.findViewById(R.id.rb_after_tomorrow);
            final RadioButton rb_tomorrow = (RadioButton) view.findViewById(R.id.rb_tomorrow);
            final RadioButton rb_today = (RadioButton) view.findViewById(R.id.rb_today);
            year = c.get(Calendar.YEAR) + "";

            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            // A non-null background together with outside-touchable lets a tap outside the content
            // or the back key dismiss the popup.
            setBackgroundDrawable(new BitmapDrawable());
            setFocusable(true);
            setOutsideTouchable(true);
            setContentView(view);
            showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            update();
            // The adapter reads the outer list field on every call, so assigning the new list from
            // initTime is enough for it to see fresh slots.
            list.clear();
            list = TimeUtils.initTime();
            adapter = new MyGridViewAdapter(this);
            mGridView.setAdapter(adapter);
            tv_now.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tv_time.setText("立即配送");
                    // Clearing time makes book() send "0" for sendTime.
                    time = "";
                    dismiss();
                }
            });
            tv_cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            // The three dates are computed once, when the popup opens; a popup left open past
            // midnight keeps the old dates.
            final String today = sDateFormat.format(TimeUtils.getNextDay(new Date(), 0));
            final String tomorrow = sDateFormat.format(TimeUtils.getNextDay(new Date(), 1));
            rb_tomorrow.setText("明天（" + tomorrow + "）");
            final String after_tomorrow = sDateFormat.format(TimeUtils.getNextDay(new Date(), 2));
            rb_after_tomorrow.setText("后天（" + after_tomorrow + "）");
            // tomorrow and the day after may fall in the next year
            final String year1 = yDateFormat.format(TimeUtils.getNextDay(new Date(), 1)), year2 = yDateFormat.format(TimeUtils.getNextDay(new Date(), 2));
            // The day buttons track the current day with setSelected rather than their checked
            // state, and the grid's click handler reads that selected flag, so each branch below
            // keeps exactly one button selected.
            rb_today.setSelected(true);
            radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.rb_today) {
                        // Choosing today restores today's availability from TimeUtils.initTime(),
                        // which undoes the all-true flags set by the later-day branches.
                        list.clear();
                        list = TimeUtils.initTime();
                        adapter.notifyDataSetChanged();
                        rb_today.setSelected(true);
                        rb_tomorrow.setSelected(false);
                        rb_after_tomorrow.setSelected(false);
                    } else if (checkedId == R.id.rb_tomorrow) {
                        // Every slot is available on later days
                        for (int i = 0; i < list.size(); i++) {
                            list.get(i).put("isChecked", true);
                        }
                        adapter.notifyDataSetChanged();
                        rb_today.setSelected(false);
                        rb_tomorrow.setSelected(true);
                        rb_after_tomorrow.setSelected(false);
                    } else if (checkedId == R.id.rb_after_tomorrow) {
                        // Same as tomorrow: every slot is made selectable, and only the
                        // selected-button flags differ.
                        for (int i = 0; i < list.size(); i++) {
                            list.get(i).put("isChecked", true);
                        }
                        adapter.notifyDataSetChanged();
                        rb_today.setSelected(false);
                        rb_tomorrow.setSelected(false);
                        rb_after_tomorrow.setSelected(true);
                    }
                }
            });
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Taps on a slot whose isChecked is false do nothing, and the popup stays
                    // open.
                    boolean isTimeEnable = Tools.formatBoolean(list.get(position).get("isChecked"));
                    if (isTimeEnable) {
                        // Looks at the first three children of the radio group and uses the one
                        // whose selected flag is set to choose which date prefix is written.
                        for (int i = 0; i < 3; i++) {
                            if (radio_group.getChildAt(i).isSelected()) {
                                switch (radio_group.getChildAt(i).getId()) {
                                    case R.id.rb_today:
                                        tv_time.setText("今天 " + list.get(position).get("time"));
                                        // The stored value is the year, "-", today's MM-dd, a
                                        // space, and whatever TimeUtils.subTimeString returns for
                                        // the slot label; the shown text instead uses the plain
                                        // label.
                                        time = year + "-" + today + " " + TimeUtils.subTimeString(String.valueOf(list.get(position).get("time")));
                                        break;
                                    case R.id.rb_tomorrow:
                                        tv_time.setText("明天 " + tomorrow + " " + list.get(position).get("time"));
                                        // Uses year1 rather than year so that a tomorrow falling
                                        // after 31 December gets the next year.
                                        time = year1 + "-" + tomorrow + " " + TimeUtils.subTimeString(String.valueOf(list.get(position).get("time")));
                                        break;
                                    case R.id.rb_after_tomorrow:
                                        tv_time.setText("后天 " + after_tomorrow + " " + list.get(position).get("time"));
                                        time = year2 + "-" + after_tomorrow + " " + TimeUtils.subTimeString(String.valueOf(list.get(position).get("time")));
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // The popup closes only after a selectable slot was tapped.
                        dismiss();
                    }
                }
            });
            // Animates only the inner panel; the full-screen popup itself appears without
            // animation.
            ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.popshow_anim));
        }
    }
}
