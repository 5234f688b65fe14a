/*
 * Shows a paged list of rent history rows fetched from a remote list endpoint, with pull-down to
 * reload from the first page and pull-up to append the next page. initView sets the title, wires
 * the pull-to-refresh list to its adapter, then fetches the first page. Every fetch goes through
 * getHistory, whose callback merges the returned page into the shared lists field and shows either
 * the list or a no-data image. The pull handlers set the isRefresh and isDownRefresh flags before
 * calling getHistory, and these flags decide whether a loading dialog appears and whether
 * accumulated rows are cleared.
 */
package norrorel.help.customer.activity.home.houserent;

import android.util.Log;
import android.view.View;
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
import norrorel.help.customer.adapter.RentHistoryListAdapter;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.refreshlayout.PullToRefreshBase;
import norrorel.help.customer.refreshlayout.PullToRefreshListView;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.Tools;

@InjectLayer(value = R.layout.activity_history_rent, parent = R.id.rl_body_main)
public class HistoryRentActivity extends BaseActivity2 {
    /**
     * lists holds every row shown so far across pages; pageList holds only the most recently
     * received page, which the pull-up handler checks to decide whether more data exists.
     */
    private List<HashMap<String, String>> lists = new ArrayList<HashMap<String, String>>();
    private List<HashMap<String, String>> pageList = new ArrayList<HashMap<String, String>>();
    /**
     * page is 1-based and is incremented by pull-up before the next fetch.
     */
    private int page = 1;
    /**
     * Once a pull sets this flag it is not cleared, so every later fetch skips the loading dialog.
     */
    private boolean isRefresh = false;
    /**
     * Marks a pending pull-down reload; the success or failure callback clears it.
     */
    private boolean isDownRefresh = false;
    private ListView lv;
    private RentHistoryListAdapter adapter;
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");// 上拉刷新时更新时间
    @InjectView
    PullToRefreshListView ptr;
    @InjectView
    ImageView iv_nodata;

    @Override
    public void initView() {
        setTitle("历史记录");
        initListView();
        getHistory();
    }

    private void getHistory() {
        // Only the initial load shows the dialog, because a pull already shows its own indicator.
        if (!isRefresh)
            ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
        BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {
            @Override
            public void onGetDataSucceed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                String jsonStr = status.getContentAsString();
                Log.i("jsonStr", jsonStr);
                HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
                // Only code "A0000" counts as success; any other code toasts msg and leaves the
                // rows unchanged.
                if (Tools.formatString(data.get("code")).equals("A0000")) {
                    pageList = (List<HashMap<String, String>>) data.get("data");
                    // Rows are cleared here when the response arrives rather than at pull time, so
                    // old rows stay visible until page 1 returns; page is reset so the next
                    // pull-up asks for page 2.
                    if (isDownRefresh) {
                        page = 1;
                        lists.clear();
                        adapter.notifyDataSetChanged();
                        isDownRefresh = false;
                    }
                    lists.addAll(pageList);
                    // For example, if the first page returns zero rows, lists stays empty, so the
                    // list is hidden and iv_nodata is shown.
                    if (lists.size() == 0) {
                        ptr.setVisibility(View.GONE);
                        iv_nodata.setVisibility(View.VISIBLE);
                    } else {
                        ptr.setVisibility(View.VISIBLE);
                        iv_nodata.setVisibility(View.GONE);
                        adapter.setLists(lists);
                        adapter.notifyDataSetChanged();
                    }
                    closePull();
                } else {
                    showToast(Tools.formatString(data.get("msg")));
                    closePull();
                }
            }

            @Override
            public void onGetDataFailed(ResponseEntity status) {
                ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                // Clearing the flag on failure means a later pull-up appends instead of wiping the
                // list.
                isDownRefresh = false;
                closePull();
                showToast(getResources().getString(
                        R.string.net_work_fail));
            }
        });

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("_apiKey", "UANDROID");
        params.put("_udid", Tools.getDeviceID(mContext));
        params.put("_vApp", Tools.getVerName(mContext));
        params.put("authToken", sp.getString("authToken", ""));
        // A pending pull-down always requests page 1, whatever page currently holds.
        params.put("page", (isDownRefresh ? 1 : page) + "");
        // The signature is added after all other parameters so it covers them; LinkedHashMap keeps
        // their insertion order.
        params.put("_sign", Tools.getSign(params));
        controller.getData("https://203.0.113.10/houserent/list.json", params);
    }

    private void initListView() {
        ptr.setPullLoadEnabled(true);
        ptr.setScrollLoadEnabled(false);
        lv = ptr.getRefreshableView();
        lv.setVerticalScrollBarEnabled(false);
        adapter = new RentHistoryListAdapter(mContext);
        lv.setAdapter(adapter);
        ptr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                isRefresh = true;
                // If nothing is loaded yet, pull-up reloads page 1 instead of advancing.
                if (lists.size() == 0) {
                    page = 1;
                    getHistory();
                } else {
                    // An empty last page is read as the end of data, so no request is made; for
                    // example, after page 3 returns no rows, the next pull-up only reports that
                    // there is no more data.
                    if (pageList.size() == 0) {
                        ptr.setHasMoreData(false);
                    } else {
                        page = page + 1;
                        getHistory();
                        ptr.setHasMoreData(true);
                    }
                }
            }

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                isDownRefresh = true;
                isRefresh = true;
                getHistory();

            }

        });
        setLastUpdateTime();
    }

    private void closePull() {
        // Both directions are completed because closePull is not told which pull started the
        // request.
        ptr.onPullDownRefreshComplete();
        ptr.onPullUpRefreshComplete();
        setLastUpdateTime();
    }

    /**
     * 将上拉刷新的时间显示出来
     */
    private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        ptr.setLastUpdatedLabel(text);
    }

    private String formatDateTime(long time) {
        // A zero time yields an empty label; the callers here always pass the current time.
        if (0 == time) {
            return "";
        }
        return mDateFormat.format(new Date(time));
    }

}
