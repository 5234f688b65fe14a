/*
 * Shows a paged, pull-to-refresh list of service merchants in one category, and opens the detail
 * screen when a row is tapped. The category comes from the type extra and is sent as classId.
 * initView wires the list and requests page 1. A pull-down asks for page 1 again and replaces the
 * rows, while a pull-up asks for the next page and appends it. Each response ends in closePull,
 * which stops the pull indicators and stamps the time. The inner adapter reads the outer lists
 * field directly, so changing lists and calling notifyDataSetChanged is all it takes to redraw.
 */
package norrorel.help.customer.activity.home.fix;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity;
import norrorel.help.customer.application.MyApplication;
import norrorel.help.customer.dialog.SimpleHUD;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.refreshlayout.PullToRefreshBase;
import norrorel.help.customer.refreshlayout.PullToRefreshListView;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.Tools;

/**
 * 维修商户列表界面
 */

@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_fix_shop_list)
public class FixShopListActivity extends BaseActivity {

    @InjectView
    PullToRefreshListView ptr;
    @InjectView
    ImageView iv_nodata;

    /**
     * Every row shown, accumulated across pages; the adapter, its count and the click positions
     * all read this list.
     */
    private List<HashMap<String, String>> lists = new ArrayList<HashMap<String, String>>();
    /**
     * Replaced by each successful response; pull-up reads its size to decide whether another page
     * exists.
     */
    private List<HashMap<String, String>> pageList = new ArrayList<HashMap<String, String>>();//每次取的数据

    private ListView lv;
    private FixShopListAdapter adapter;

    /**
     * The page being requested, rolled back to loadedPage on failure: with page 3 shown, a pull-up
     * asks for 4, and if that fails page becomes 3 again.
     */
    private int page = 1;
    private int loadedPage = 1;// the last page the list shows
    /**
     * Set by any pull and never cleared here, so once a pull has happened, later requests skip the
     * blocking dialog. isDownRefresh marks that the next successful page replaces the rows.
     */
    private boolean isRefresh = false;
    private boolean isDownRefresh = false;
    /**
     * type is sent as classId. title names the screen, and the generic 服务 is used when it is
     * missing.
     */
    private String type = "";
    private String title = "";
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

    @Override
    public void initView() {
        type = getIntent().getExtras().getString("type");
        title=getIntent().getExtras().getString("title");
        if (Tools.isNull(title)){
            setTitle("服务");
        }else {
            setTitle(title);
        }

        initListView();
        getShopList();
    }

    /**
     * 获取商户列表
     */
    private void getShopList() {
        if (!isRefresh) {
            ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        }
        BaseGetDataController mController = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                Log.i("jsonStr", jsonStr);
                HashMap<String, Object> hashMap = JsonUtil.parseJsonFinal(jsonStr);
                // Only the code A0000 counts as success; any other code shows the server's msg and
                // restores the page number.
                if (Tools.formatString(hashMap.get("code")).equals("A0000")) {
                    pageList = (List<HashMap<String, String>>) hashMap.get("data");
                    loadedPage = page;
                    // Old rows are cleared only once a pull-down succeeds, so a failed pull-down
                    // keeps the previous rows.
                    if (isDownRefresh) {
                        lists.clear();
                        adapter.notifyDataSetChanged();
                        isDownRefresh = false;
                    }

                    lists.addAll(pageList);
                    // An empty result swaps the list for the no-data image; a later non-empty
                    // result swaps it back.
                    if (lists.size() == 0) {
                        ptr.setVisibility(View.GONE);
                        iv_nodata.setVisibility(View.VISIBLE);
                    } else {
                        ptr.setVisibility(View.VISIBLE);
                        iv_nodata.setVisibility(View.GONE);
                        // The adapter holds no copy of the rows, so a notify is enough to show the
                        // appended page.
                        adapter.notifyDataSetChanged();
                    }

                    closePull();
                } else {
                    // Undoes the pull-up increment, so the failed page is requested again on the
                    // next pull-up.
                    page = loadedPage;
                    isDownRefresh = false;
                    SimpleHUD.showInfoMessage(mContext, Tools.formatString(hashMap.get("msg")));
                    closePull();
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                page = loadedPage;
                isDownRefresh = false;
                closePull();
                SimpleHUD.showInfoMessage(mContext, getResources().getString(R.string.net_work_fail));
            }

        });

        // _sign is computed over the entries inserted before it, in insertion order, so classId
        // and any new parameter must come before it.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("_apiKey", "UANDROID");
        params.put("_udid", Tools.getDeviceID(mContext));
        params.put("_vApp", Tools.getVerName(mContext));
        params.put("authToken", sp.getString("authToken", ""));
        params.put("communityId", sp.getString("communityId", ""));
        params.put("page", page + "");
        params.put("classId", type);
        params.put("_sign", Tools.getSign(params));
        mController.getData("https://203.0.113.10/serviceshop/list.json", params);
    }

    /**
     * 初始化listview
     */
    private void initListView() {
        ptr.setPullLoadEnabled(true);
        // Turns off loading on scroll, so further pages load only through the pull-up gesture.
        ptr.setScrollLoadEnabled(false);//阻止自动加载更多
        lv = ptr.getRefreshableView();
        lv.setVerticalScrollBarEnabled(false);
        adapter = new FixShopListAdapter();
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the row's serviceId under the same key that FixShopDetailActivity reads
                // in initView.
                startActivity(new Intent(mContext, FixShopDetailActivity.class).putExtra("serviceId", lists.get(position).get("serviceId")));
            }
        });

        ptr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                isRefresh = true;
                // With nothing shown yet, pull-up retries page 1 instead of advancing.
                if (lists.size() == 0) {//加载当前page
                    page = 1;
                    getShopList();
                    return;
                }
                // pageList holds the last successful page; if it came back empty, no request is
                // sent and paging is marked finished.
                if (pageList.size() == 0) {
                    ptr.setHasMoreData(false);
                } else {
                    page = page + 1;
                    getShopList();
                    // Marked as having more data right after sending, before the result is known.
                    ptr.setHasMoreData(true);
                }
            }

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                page = 1;
                isDownRefresh = true;
                isRefresh = true;
                getShopList();
            }
        });

        setLastUpdateTime();
    }

    /**
     * 结束下拉和上拉
     */
    private void closePull() {
        ptr.onPullDownRefreshComplete();
        ptr.onPullUpRefreshComplete();
        setLastUpdateTime();
    }

    /**
     * 更新上啦下滑时间
     */
    private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        ptr.setLastUpdatedLabel(text);
    }

    /**
     * A time of zero gives an empty label; any other time is formatted as month-day hour:minute.
     */
    private String formatDateTime(long time) {
        if (0 == time) {
            return "";
        }
        return mDateFormat.format(new Date(time));
    }

    /**
     * Adapter
     */
    public class FixShopListAdapter extends BaseAdapter {

        /**
         * Row adapter with no state of its own; everything it shows comes from the enclosing
         * activity's lists.
         */
        public FixShopListAdapter() {
        }

        /**
         * The row count follows lists, so lists must change only on the UI thread and be followed
         * by notifyDataSetChanged.
         */
        public int getCount() {
            return lists.size();
        }

        /**
         * Returns the position rather than the row map; callers that need the row index into lists
         * themselves.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled row reuses the holder stored in its tag, so each view is looked up only
            // once, when the row is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.lv_fix_shop_list, null);
                viewHolder = new ViewHolder();
                viewHolder.iv_logo = (ImageView) convertView.findViewById(R.id.iv_logo);
                viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolder.tv_phone = (TextView) convertView.findViewById(R.id.tv_phone);
                viewHolder.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
                viewHolder.tv_no_sale = (TextView) convertView.findViewById(R.id.tv_no_sale);
                viewHolder.tv_on_sale = (TextView) convertView.findViewById(R.id.tv_on_sale);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            HashMap<String, String> data = lists.get(position);
            ImageLoader.getInstance().displayImage(data.get("serviceImage"), viewHolder.iv_logo, MyApplication.getInstance().getOptions(R.mipmap.load4b3));
            viewHolder.tv_title.setText(data.get("serviceName"));
            // The tv_phone view is given the business hours, not a phone number.
            viewHolder.tv_phone.setText(data.get("businessHours") + "");

            // Appending "" turns a missing value into the text null, so any status other than "1",
            // including a missing one, shows the closed label: "1" shows tv_on_sale, and "0" or
            // null shows tv_no_sale.
            String businessStatus = data.get("businessStatus") + "";
            if (businessStatus.equals("1")) {
                viewHolder.tv_on_sale.setVisibility(View.VISIBLE);
                viewHolder.tv_no_sale.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.tv_no_sale.setVisibility(View.VISIBLE);
                viewHolder.tv_on_sale.setVisibility(View.INVISIBLE);
            }


            return convertView;
        }


        /**
         * Caches the child views of one row, attached to the row through setTag.
         */
        class ViewHolder {
            ImageView iv_logo;
            TextView tv_title;
            TextView tv_phone;
            TextView tv_no_sale;
            TextView tv_on_sale;
            TextView tv_address;
        }

    }
}
