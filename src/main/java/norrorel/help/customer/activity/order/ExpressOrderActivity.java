/*
 * Shows the user's express orders in a pull-to-refresh list that the server returns one page at a
 * time, and lets each row cancel, delete, track, rate or pay for an order. Every request goes
 * through BaseGetDataController with a signed parameter map. Its listener parses the JSON, checks
 * the response code, and then updates the shared lists, pageList, page and refresh flags. Callers
 * set page, isDownRefresh and isRefresh before calling getOrderList, because the request and its
 * callback depend on them. Cancel and delete reload from page one when they succeed, and the
 * instance is stored in a static field so it can be asked to reload.
 */
package norrorel.help.customer.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity2;
import norrorel.help.customer.activity.home.HomeWebView;
import norrorel.help.customer.adapter.ExpressOrderListAdapter;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.refreshlayout.PullToRefreshBase;
import norrorel.help.customer.refreshlayout.PullToRefreshListView;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.Tools;

@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_express_order)
public class ExpressOrderActivity extends BaseActivity2 implements ExpressOrderStatusActivity.onRefreshExp {
    @InjectView
    PullToRefreshListView ptr;
    private ListView lv;
    private ExpressOrderListAdapter adapter;
    /**
     * Every row loaded so far. The adapter receives this same list, and item clicks index into it
     * by position.
     */
    private List<HashMap<String, Object>> lists = new ArrayList<HashMap<String, Object>>();
    /**
     * Rows from the most recent successful page only. Pull-up treats an empty page as the end of
     * the data.
     */
    private List<HashMap<String, Object>> pageList = new ArrayList<HashMap<String, Object>>();
    /**
     * One-based page number sent as the "page" parameter. Pull-up raises it, and each refresh path
     * resets it to 1.
     */
    private int page = 1;
    /**
     * While true, getOrderList skips showing the loading dialog. The pull gestures, onResume and
     * successful cancel or delete all set it.
     */
    private boolean isRefresh = false;
    @InjectView
    ImageView iv_nodata;
    /**
     * Marks that the next page-1 response should replace the list instead of appending to it. The
     * success callback clears it after the replace.
     */
    private boolean isDownRefresh = false;
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

    @Override
    public void initView() {
        setTitle("快递订单");
        initListView();
        // Registered after the list is set up, so a reload requested through the static field
        // finds the adapter and pull view ready.
        onRefreshExp = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to this screen reloads from page one and replaces the rows, so changes made
        // on screens opened from here appear.
        page = 1;
        isDownRefresh = true;
        isRefresh = true;
        getOrderList();
    }

    private void getOrderList() {
        // 刷新时不显示加载对话框
        if (!isRefresh) ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        // Captured when the request is sent, not when it returns. For example, a page-2 load keeps
        // appending even if a pull-down sets isDownRefresh while it is in flight.
        final boolean downRefresh = isDownRefresh && page == 1; // 每次刷新的应答各自替换列表
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {

            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                Log.i("jsonStr", jsonStr);
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                // Only a response whose code matches this value updates the list. Any other code
                // shows the server's msg text and just ends the pull animation.
                if (Tools.formatString(data.get("code")).equals("A0000")) {
                    pageList = (List<HashMap<String, Object>>) data.get("data");
                    if (downRefresh) {
                        // Clears the rows and notifies the adapter before the new page is added,
                        // so the list never mixes new rows with old ones.
                        lists.clear();
                        adapter.notifyDataSetChanged();
                        isDownRefresh = false;
                    }
                    lists.addAll(pageList);
                    // If no rows remain after merging, the list is hidden and the no-data image is
                    // shown. Pulling to reload is then unavailable until the screen resumes or a
                    // reload is triggered.
                    if (lists.size() == 0) {
                        ptr.setVisibility(View.GONE);
                        iv_nodata.setVisibility(View.VISIBLE);
                    } else {
                        ptr.setVisibility(View.VISIBLE);
                        iv_nodata.setVisibility(View.GONE);
                        adapter.setLists(lists);
                        adapter.notifyDataSetChanged();
                    }
                    closePull();//关闭刷新
                } else {
                    showToast(Tools.formatString(data.get("msg")));
                    closePull();//关闭刷新
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                closePull();//关闭刷新
                showToast(getResources().getString(R.string.net_work_fail));
            }
        });
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("_apiKey", "UANDROID");
        params.put("_udid", Tools.getDeviceID(mContext));
        params.put("_vApp", Tools.getVerName(mContext));
        params.put("authToken", sp.getString("authToken", ""));
        params.put("page", page + "");
        // The sign is computed from the map holding the entries added before it, so it must stay
        // the last entry. LinkedHashMap keeps the entries in the order they were added.
        params.put("_sign", Tools.getSign(params));
        controller.getData("https://203.0.113.10/express/myorder.json", params);
    }

    // 取消订单
    private void cancleOrder(String orderNo) {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {

            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                Log.i("jsonStr", jsonStr);
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get("code")).equals("A0000")) {
                    showToast("订单取消成功");
                    isRefresh = true;
                    isDownRefresh = true;
                    page = 1;
                    getOrderList();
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
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("_apiKey", "UANDROID");
        params.put("_udid", Tools.getDeviceID(mContext));
        params.put("_vApp", Tools.getVerName(mContext));
        params.put("authToken", sp.getString("authToken", ""));
        params.put("orderNo", orderNo);
        params.put("_sign", Tools.getSign(params));
        controller.getData("https://203.0.113.10/express/ordercancel.json", params);
    }

    // 删除订单
    private void deleteOrder(String orderNo) {
        ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {

            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                Log.i("jsonStr", jsonStr);
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                if (Tools.formatString(data.get("code")).equals("A0000")) {
                    showToast("删除订单成功");
                    isRefresh = true;
                    isDownRefresh = true;
                    page = 1;
                    getOrderList();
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
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("_apiKey", "UANDROID");
        params.put("_udid", Tools.getDeviceID(mContext));
        params.put("_vApp", Tools.getVerName(mContext));
        params.put("authToken", sp.getString("authToken", ""));
        params.put("orderNo", orderNo);
        params.put("_sign", Tools.getSign(params));
        controller.getData("https://203.0.113.10/express/orderdelete.json", params);
    }

    private void initListView() {
        ptr.setPullLoadEnabled(true);
        // More rows load only through the pull-up gesture, not automatically when scrolling
        // reaches the bottom.
        ptr.setScrollLoadEnabled(false);
        lv = ptr.getRefreshableView();
        lv.setVerticalScrollBarEnabled(false);
        adapter = new ExpressOrderListAdapter(mContext);
        adapter.setmOnOrdercancelListener(new ExpressOrderListAdapter.onOrdercancelListener() {

            @Override
            public void onOrdercancel(String orderNo) {
                cancleOrder(orderNo);
            }
        });
        adapter.setMonCheckExpressListener(new ExpressOrderListAdapter.onCheckExpressListener() {

            @Override
            public void onCheckExpress(String orderNo, String expressName) {
                checkExpress(orderNo, expressName);
            }
        });
        adapter.setmOnOrderDeleteListener(new ExpressOrderListAdapter.onOrderDeleteListener() {

            @Override
            public void onOrderDelete(String orderNo) {
                deleteOrder(orderNo);
            }
        });
        adapter.setOnOrderApplyListener(new ExpressOrderListAdapter.onOrderApplyListener() {

            @Override
            public void onOrderApply(int flag, HashMap<String, Object> item) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // Flags 0 and 1 both open the evaluate screen and pass the flag through. Flag 2
                // opens payment with the order number, the formatted realPrice and the whole row
                // map.
                switch (flag) {
                    case 0:// 评价
                        intent.setClass(mContext, ExpressEvaluateActivity.class);
                        intent.putExtra("orderNo", item.get("orderNo") + "");
                        intent.putExtra("flag", 0);
                        break;
                    case 1:
                        intent.setClass(mContext, ExpressEvaluateActivity.class);
                        intent.putExtra("orderNo", item.get("orderNo") + "");
                        intent.putExtra("flag", 1);
                        break;
                    case 2:// 立即支付
                        intent.setClass(mContext, ChoosePayActivity.class);
                        bundle.putString("orderNo", item.get("orderNo") + "");
                        bundle.putString("orderPrice", Tools.formatString(item.get("realPrice")));
                        bundle.putSerializable("map", item);
                        intent.putExtras(bundle);
                        break;
                }
                startActivityForResult(intent, 20);
            }
        });
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(mContext, ExpressOrderDetailActivity.class);
                // The position is used directly as an index into lists, which is the same list the
                // adapter was given.
                intent.putExtra("orderNo", lists.get(position).get("orderNo") + "");
                intent.putExtra("payment", lists.get(position).get("payment") + "");
                startActivityForResult(intent, 20);
            }
        });
        ptr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                isRefresh = true;
                // With no rows yet, pull-up acts as a first load. Otherwise an empty last page
                // stops further requests. For example, after page 3 returns 0 rows, the next pull
                // calls setHasMoreData(false) and sends nothing.
                if (lists.size() == 0) {
                    page = 1;
                    getOrderList();
                } else {
                    if (pageList.size() == 0) {
                        ptr.setHasMoreData(false);
                    } else {
                        // 上拉加载,页数+1
                        page++;
                        getOrderList();
                        ptr.setHasMoreData(true);
                    }
                }
            }

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resets to page one and marks a replace, so the response swaps out all the rows
                // instead of appending to them.
                page = 1;
                isDownRefresh = true;
                isRefresh = true;
                getOrderList();
            }
        });
        // Shows a time on the pull header before the first request has finished.
        setLastUpdateTime();
    }

    // 查看物流
    private void checkExpress(String orderNo, String expressName) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The express name and order number are added to the query string as given. The page opens
        // in HomeWebView under the "href" and "ads_title" keys.
        String url = "https://m.kuaidi100.com/index_all.html?type=" + expressName + "&postid=" + orderNo;
        bundle.putString("href", url);
        bundle.putString("ads_title", "查看物流");
        intent.putExtras(bundle);
        intent.setClass(mContext, HomeWebView.class);
        startActivity(intent);
    }

    // 关闭刷新
    private void closePull() {
        // Both directions are ended because this is called after every list request, whichever
        // gesture started it.
        ptr.onPullDownRefreshComplete();
        ptr.onPullUpRefreshComplete();
        setLastUpdateTime();
    }

    private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        ptr.setLastUpdatedLabel(text);
    }

    private String formatDateTime(long time) {
        // A zero time gives an empty label. setLastUpdateTime always passes the current time, so
        // it never takes this branch.
        if (0 == time) {
            return "";
        }
        return mDateFormat.format(new Date(time));
    }

    /**
     * Static reference to the live instance, set in initView. It lets code outside this activity
     * trigger onRefreshExpress without holding the activity itself.
     */
    public static ExpressOrderStatusActivity.onRefreshExp onRefreshExp;

    public static ExpressOrderStatusActivity.onRefreshExp getOnRefreshExp() {
        return onRefreshExp;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points to this instance, so a newer instance's registration is
        // not lost when an older one is destroyed.
        if (onRefreshExp == this) onRefreshExp = null;
    }

    @Override
    public void onRefreshExpress() {
        // Reloads page one and replaces the rows. It leaves isRefresh unchanged, so the loading
        // dialog appears only if isRefresh is currently false.
        isDownRefresh = true;
        page = 1;
        getOrderList();
    }
}
