/*
 * Builds a home screen made of a pull-to-refresh list of shops, with a header holding an
 * auto-advancing banner pager, a two-page service menu grid, three recommendation images and a
 * paged hot-shop strip. On creation it reads the stored community id from the shared preferences
 * sp; without one it starts a single location fix and opens the community picker, otherwise it
 * fetches banners, recommendations, liked shops and hot shops. Each fetch signs its parameters,
 * parses the JSON reply and treats code "A0000" as success. The runnables r and r2, posted on
 * mHandler and mHandler2, advance the two pagers and repost themselves. These are cancelled before
 * every full refetch (pull-down or onRefreshCity) and in onDestroyView.
 */
package norrorel.help.customer.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.android.pc.ioc.internet.ResponseEntity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.home.AllTypeActivity;
import norrorel.help.customer.activity.home.ApplyActivity;
import norrorel.help.customer.activity.home.CommunityActivity;
import norrorel.help.customer.activity.home.HomeWebView;
import norrorel.help.customer.activity.home.OnSaleActivity;
import norrorel.help.customer.activity.home.SearchActivity;
import norrorel.help.customer.activity.home.daimai.ShopListActivity;
import norrorel.help.customer.activity.home.daimai.ShopMenuActivity;
import norrorel.help.customer.activity.home.express.ExpressShopListActivity;
import norrorel.help.customer.activity.home.fix.FixShopListActivity;
import norrorel.help.customer.activity.home.houserent.HouseRentActivity;
import norrorel.help.customer.activity.home.message.NewsActivity;
import norrorel.help.customer.activity.home.washcloth.WashShopListActivity;
import norrorel.help.customer.activity.personal.LoginActivity;
import norrorel.help.customer.adapter.HomeHotGridAdapter;
import norrorel.help.customer.adapter.HomeLikeListAdapter;
import norrorel.help.customer.adapter.ImageAdapter;
import norrorel.help.customer.adapter.MenuGridAdapter;
import norrorel.help.customer.application.MyApplication;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.refreshlayout.PullToRefreshBase;
import norrorel.help.customer.refreshlayout.PullToRefreshListView;
import norrorel.help.customer.utils.Constant;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.SwitchAnimationUtil;
import norrorel.help.customer.utils.Tools;

/**
 * The fragment is its own click, location and community callback listener, and onCreateView stores
 * it in the static onCityBack field.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener,
        AMapLocationListener, CommunityActivity.onCityBack {
    /**
     * Banner pager, started on a high item index so the shown banner and its dot are derived with
     * a modulo over the banner count.
     */
    private ViewPager vp;// 广告vp
    /**
     * Set to true by the first pull-down and cleared nowhere in this class, so from then on every
     * fetch, including those from onRefreshCity, skips SHOW_DIALOG.
     */
    private boolean isRefresh = false;// 是否由下拉刷新加载
    /**
     * Adapter for the two-page menu; onResume rebuilds both pages through it after initData fills
     * the arrays.
     */
    private MenuAdapter menuAdapter = new MenuAdapter();
    /**
     * One dot per hot-shop page of three entries; rebuilt by initHotDot and driven by
     * setSelectVp2.
     */
    private List<ImageView> iv_vp2 = new ArrayList<>();
    private String communityId = "";// 小区ID
    private String communityName = "";// 小区名称
    // 广告
    private List<HashMap<String, String>> banners = new ArrayList<>();
    private ImageAdapter imageAdapter;
    private List<ImageView> iv_vp = new ArrayList<>();// 广告
    /**
     * Delay between banner steps of r, and the first delay after homeBanImage posts it.
     */
    private int times = 5000;// 图片轮动的间隔（单位毫秒）
    /**
     * Delay between hot-page steps of r2, and the first delay after initHotDot posts it.
     */
    private int hot_times = 3000;// 图片轮动的间隔（单位毫秒）
    /**
     * Request code used only when the address text opens the community picker for a result.
     */
    private final int REQUEST_CODE_COMMUNITY = 10;
    private View rootView;
    private ImageView iv_1, iv_2, iv_3;// 最新推荐的图片
    private TextView tv_address;
    private LinearLayout ll_dian, ll_dian2;
    private PullToRefreshListView ptr;
    private ListView lv;
    private HomeLikeListAdapter adapter;
    private HomeHotGridAdapter hotGridAdapter;
    private ImageView iv_search;
    /**
     * Pictures and titles of the first menu page, eight cells, filled by initData from stored
     * entries or from built-in defaults.
     */
    private int[] pics1 = new int[8];
    /**
     * Second menu page, seven cells; initData always puts the "全部" cell last at slot 6.
     */
    private int[] pics2 = new int[7];
    private String[] titles1 = new String[8];
    private String[] titles2 = new String[7];
    private View headView;
    private ViewPager vp_hot;
    /**
     * Hot-shop entries from the last successful reply; r2 computes the page count from its size.
     */
    private List<HashMap<String, String>> lists2 = new ArrayList<>();
    private ImageView iv_menu_banner1, iv_menu_banner2;
    private ViewPager vp_menu;
    /**
     * Liked-shop rows shown in the list below the header.
     */
    private List<HashMap<String, Object>> lists = new ArrayList<>();

    /**
     * Created anew on every showMapWithLocationClient call and stopped after the first fix.
     */
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    /**
     * False until the first delayed onResume pass has run, then true; each new MenuGridAdapter
     * receives the value current at page creation.
     */
    private boolean isLoading = false;
    /**
     * Format of the last-updated label on the refresh header: month-day and hour:minute.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
    /**
     * Hot page index computed by the page listener from the current item; initHotDot reselects
     * this page after new data arrives.
     */
    private int index = 0;
    /**
     * Set to this fragment in onCreateView and handed out by getOnCityBack.
     */
    public static CommunityActivity.onCityBack onCityBack;
    public ImageView iv_xiaoxi;
    /**
     * The three recommendation slots from the last reply, each holding at least contentImage and
     * contentUrl; clicks on iv_1, iv_2 and iv_3 route them through recommendGoFor.
     */
    private HashMap<String, String> left = new HashMap<>();
    private HashMap<String, String> right_top = new HashMap<>();
    private HashMap<String, String> rigth_down = new HashMap<>();
    /**
     * mHandler runs the delayed menu setup from onResume and the banner runnable r; mHandler2 runs
     * only the hot-shop runnable r2.
     */
    private Handler mHandler = new Handler();
    private Handler mHandler2 = new Handler();

    /**
     * Order matters: findViews builds headView before initListView adds it as a list header, and
     * initViews runs last because it writes to tv_address and may start fetches whose callbacks
     * fill the list adapter.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setPhoneStatus();
        rootView = inflater.inflate(R.layout.fc_home, container, false);
        // Plays the entry animation chosen by Constant.mType on the whole root view.
        new SwitchAnimationUtil().startAnimation(rootView, Constant.mType);
        findViews();
        initListView();
        initViews();
        onCityBack = this;
        return rootView;
    }

    /**
     * Starts a high-accuracy fix with a 50000 ms interval; onLocationChanged stops the client
     * after the first callback, so the interval only applies if no callback arrives.
     */
    private void showMapWithLocationClient() {
        locationClient = new AMapLocationClient(getActivity());
        locationOption = new AMapLocationClientOption();
        // 设置定位模式为高精度模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置定位间隔,单位毫秒
        locationOption.setInterval(50000);
        //设置定位监听
        locationClient.setLocationListener(this);
        // 设置定位参数
        locationClient.setLocationOption(locationOption);
        // 启动定位
        locationClient.startLocation();
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // Stores lat, lng and, when present, address in sp, then commits once after all puts so
        // the three values are written together.
        SharedPreferences.Editor editor = sp.edit();
        //获取定位经纬度
        editor.putString("lat", Tools.formatString(location.getLatitude()));
        editor.putString("lng", Tools.formatString(location.getLongitude()));
        //获取定位地址
        String address = Tools.formatString(location.getAddress());
        if (!Tools.isNull(address)) {
            editor.putString("address", address);
            // Shows the address without its first five characters, e.g. "abcdefgh" becomes "fgh".
            tv_address.setText(address.substring(5));
        } else {
            tv_address.setText("获取位置失败");
        }
        editor.commit();
        // Stopping here makes this a one-shot fix: the first callback ends location updates.
        if (locationClient != null) {
            locationClient.stopLocation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The 50 ms delay runs initData and the menu refresh after the view is resumed.
        // notifyDataSetChanged recreates both menu pages because getItemPosition returns
        // POSITION_NONE. isLoading is set only afterwards, so the first pass hands false to the
        // grid adapters and later passes hand true.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initData();
                menuAdapter.setLoading(isLoading);
                menuAdapter.notifyDataSetChanged();
                isLoading = true;
            }
        }, 50);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels pending auto-advance steps so neither runnable touches the pagers after the view
        // is gone.
        mHandler.removeCallbacks(r);
        mHandler2.removeCallbacks(r2);
    }

    @Override
    public void findViews() {
        ptr = (PullToRefreshListView) rootView.findViewById(R.id.ptr);
        iv_search = (ImageView) rootView.findViewById(R.id.iv_search);
        iv_search.setOnClickListener(this);
        tv_address = (TextView) rootView.findViewById(R.id.tv_address);
        tv_address.setOnClickListener(this);
        iv_xiaoxi = (ImageView) rootView.findViewById(R.id.iv_xiaoxi);
        iv_xiaoxi.setOnClickListener(this);
        headView = LayoutInflater.from(mContext).inflate(
                R.layout.layout_home_headerview, null);
        vp = (ViewPager) headView.findViewById(R.id.vp);
        ll_dian = (LinearLayout) headView.findViewById(R.id.ll_dian);
        vp_menu = (ViewPager) headView.findViewById(R.id.vp_menu);
        vp_menu.setAdapter(menuAdapter);
        iv_menu_banner1 = (ImageView) headView
                .findViewById(R.id.iv_menu_banner1);
        iv_menu_banner2 = (ImageView) headView
                .findViewById(R.id.iv_menu_banner2);
        vp_menu.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    iv_menu_banner1.setImageResource(R.mipmap.banner_on);
                    iv_menu_banner2.setImageResource(R.mipmap.banner_off);
                } else if (position == 1) {
                    iv_menu_banner1.setImageResource(R.mipmap.banner_off);
                    iv_menu_banner2.setImageResource(R.mipmap.banner_on);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        iv_1 = (ImageView) headView.findViewById(R.id.iv_1);
        iv_1.setOnClickListener(this);
        iv_2 = (ImageView) headView.findViewById(R.id.iv_2);
        iv_2.setOnClickListener(this);
        iv_3 = (ImageView) headView.findViewById(R.id.iv_3);
        iv_3.setOnClickListener(this);
        vp_hot = (ViewPager) headView.findViewById(R.id.vp_hot);
        hotGridAdapter = new HomeHotGridAdapter(mContext);
        vp_hot.setAdapter(hotGridAdapter);
        ll_dian2 = (LinearLayout) headView.findViewById(R.id.ll_dian2);
    }

    /**
     * Sets FLAG_TRANSLUCENT_STATUS on the host activity's window, so it affects the whole activity
     * and not only this fragment.
     */
    public void setPhoneStatus() {
        //透明状态栏
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        window.setAttributes(winParams);
    }

    @Override
    public void initViews() {
        // With no stored community id, it starts a location fix, shows a toast and opens the
        // community picker as a plain activity. In that case nothing is fetched here. Otherwise it
        // shows the stored community name and fires all four requests.
        communityId = sp.getString("communityId", "");
        communityName = sp.getString("communityName", "");
        if (Tools.isNull(communityId)) {
            showMapWithLocationClient();
            Tools.Toast(mContext, "请先选择您所在的小区");
            startActivity(new Intent(mContext, CommunityActivity.class));
        } else {
            tv_address.setText(communityName);
            getBanner();
            getRecommend();
            getLike();
            getHot();
        }
    }

    /**
     * Only pull-down refresh is enabled; pull-up and scroll loading are switched off and the item
     * click listener does nothing.
     */
    private void initListView() {
        ptr.setPullLoadEnabled(false);
        ptr.setScrollLoadEnabled(false);
        lv = ptr.getRefreshableView();
        lv.setVerticalScrollBarEnabled(false);
        lv.addHeaderView(headView);
        lv.setDivider(getResources().getDrawable(R.color.transparent));
        lv.setDividerHeight(0);
        adapter = new HomeLikeListAdapter(mContext);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
            }
        });
        ptr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // Both runnables are cancelled before refetching. homeBanImage cancels r again
                // itself, but initHotDot posts r2 without cancelling, so skipping this would leave
                // two r2 chains stepping the hot pager.
                if (mHandler != null) {
                    mHandler.removeCallbacks(r);
                }
                if (mHandler2 != null) {
                    mHandler2.removeCallbacks(r2);
                }
                // From here on, fetches no longer send SHOW_DIALOG, since the pull header already
                // shows progress.
                isRefresh = true;
                getBanner();
                getRecommend();
                getLike();
                getHot();
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
            }
        });
        // Seeds the last-updated label with the current time before any refresh has happened.
        setLastUpdateTime();
    }

    /**
     * Called only from the liked-shop callbacks, so the pull header closes when that one request
     * ends, whatever the state of the other three.
     */
    private void closePull() {
        ptr.onPullDownRefreshComplete();
        ptr.onPullUpRefreshComplete();
        setLastUpdateTime();
    }

    private void setLastUpdateTime() {
        String text = formatDateTime(System.currentTimeMillis());
        ptr.setLastUpdatedLabel(text);
    }

    /**
     * A time of 0 gives an empty label; any other value is formatted with mDateFormat, e.g. MM-dd
     * HH:mm.
     */
    private String formatDateTime(long time) {
        return (0 == time) ? "" : mDateFormat.format(new Date(time));
    }

    /**
     * Same check as initViews, but without the toast and without fetching anything when a
     * community is already stored.
     */
    public void checkCommunity() {
        communityId = sp.getString("communityId", "");
        communityName = sp.getString("communityName", "");
        if (Tools.isNull(communityId)) {
            showMapWithLocationClient();
            Intent intent = new Intent();
            intent.setClass(mContext, CommunityActivity.class);
            startActivity(intent);
        }
    }

    public static CommunityActivity.onCityBack getOnCityBack() {
        return onCityBack;
    }

    /**
     * Only changes the message icon when a userId is stored. size above zero shows the unread icon
     * and zero or less shows the default one. Without a userId the icon is left as it is.
     */
    public void onRefreshDot(int size) {
        if (sp != null) {
            String userId = sp.getString("userId", "");
            if (!Tools.isNull(userId)) {
                if (size > 0) {
                    iv_xiaoxi.setImageResource(R.mipmap.xiaoxi_you_1x);
                } else {
                    iv_xiaoxi.setImageResource(R.mipmap.xiaoxi_def_1x);
                }
            }
        }
    }

    /**
     * Every fetch follows the same pattern: SHOW_DIALOG unless refreshing, CLOSE_DIALOG on both
     * success and failure. A non-"A0000" code shows the server's msg as a toast.
     */
    private void getHot() {
        if (!isRefresh) {
            fc_mHandler.sendEmptyMessage(SHOW_DIALOG);
        }
        BaseGetDataController dc = new BaseGetDataController(mContext,
                new OnDataGetListener() {
                    @Override
                    public void onGetDataSucceed(ResponseEntity entity) {
                        fc_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        @SuppressWarnings("static-access")
                        String jsonStr = entity.getContentAsString();
                        Log.i("jsonStr", jsonStr);
                        HashMap<String, Object> lb_result = JsonUtil
                                .parseJsonFinal(jsonStr);
                        if (Tools.formatString(lb_result.get("code")).equals(
                                "A0000")) {
                            // Expects "data" to be a list of string maps; each three consecutive
                            // entries fill one hot page.
                            lists2 = (List<HashMap<String, String>>) lb_result
                                    .get("data");
                            initHotDot(lists2);
                        } else {
                            showToast(Tools.formatString(lb_result.get("msg")));
                        }
                    }

                    @SuppressWarnings("static-access")
                    @Override
                    public void onGetDataFailed(ResponseEntity entity) {
                        fc_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                    }
                });
        // LinkedHashMap keeps insertion order, and _sign is computed over the four entries already
        // put and added last. Any parameter inserted after the _sign line would not be covered by
        // the signature.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("_apiKey", "UANDROID");
        params.put("_udid", Tools.getDeviceID(mContext));
        params.put("_vApp", Tools.getVerName(mContext));
        params.put("communityId", sp.getString("communityId", ""));
        params.put("_sign", Tools.getSign(params));
        dc.getData("https://203.0.113.10/multiple/hotshop.json", params);
    }

    // 初始化热门
    private void initHotDot(List<HashMap<String, String>> lists2) {
        // 加载vp指示器小圆点--开始
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mParams.setMargins(8, 0, 8, 0);
        ll_dian2.removeAllViews();
        iv_vp2.clear();
        int tag;
        // The page count is the entry count divided by three, rounded up: 7 entries give 2 + 1 = 3
        // pages, 6 give 2, and 0 gives none.
        if (lists2.size() % 3 == 0) {
            tag = lists2.size() / 3;
        } else {
            tag = (lists2.size() / 3) + 1;
        }
        for (int i = 0; i < tag; i++) {
            ImageView iv = new ImageView(mContext);
            iv.setImageResource(R.mipmap.banner_off);
            iv.setLayoutParams(mParams);
            iv_vp2.add(iv);
            ll_dian2.addView(iv_vp2.get(i));
        }
        // 加载vp指示器小圆点--结束
        setSelectVp2(0);
        // Each call adds another listener to vp_hot; every added listener recolours the same dots,
        // so the end result of a page change is the same.
        vp_hot.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                int vp_position = vp_hot.getCurrentItem();
                // Records the selected page for later reselection. The dot loop itself compares
                // against position, not index.
                index = vp_position % iv_vp2.size();
                for (int i = 0; i < iv_vp2.size(); i++) {
                    if (i == position) {
                        iv_vp2.get(i).setImageResource(R.mipmap.banner_on);
                    } else {
                        iv_vp2.get(i).setImageResource(R.mipmap.banner_off);
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        hotGridAdapter.setLists(lists2);
        hotGridAdapter.notifyDataSetChanged();
        vp_hot.setCurrentItem(index);
        // Starts the hot-page cycle; it keeps reposting itself until removed.
        mHandler2.postDelayed(r2, hot_times);
    }

    /**
     * Unlike the other fetches, it also sends authToken. Code "E1111" shows the msg and opens the
     * login screen. Every branch, including failure, calls closePull.
     */
    private void getLike() {
        if (!isRefresh) {
            fc_mHandler.sendEmptyMessage(SHOW_DIALOG);
        }
        BaseGetDataController dc = new BaseGetDataController(mContext,
                new OnDataGetListener() {
                    @Override
                    public void onGetDataSucceed(ResponseEntity entity) {
                        fc_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        @SuppressWarnings("static-access")
                        String jsonStr = entity.getContentAsString();
                        Log.i("jsonStr", jsonStr);
                        HashMap<String, Object> lb_result = JsonUtil
                                .parseJsonFinal(jsonStr);
                        if (Tools.formatString(lb_result.get("code")).equals(
                                "A0000")) {
                            // Replaces the adapter's rows wholesale; there is no paging, since
                            // pull-up loading is disabled.
                            lists = (List<HashMap<String, Object>>) lb_result
                                    .get("data");
                            adapter.setLists(lists);
                            adapter.notifyDataSetChanged();
                            closePull();
                        } else if (Tools.formatString(lb_result.get("code"))
                                .equals("E1111")) {
                            showToast(Tools.formatString(lb_result.get("msg")));
                            startAct(LoginActivity.class);
                            closePull();
                        } else {
                            showToast(Tools.formatString(lb_result.get("msg")));
                            closePull();
                        }
                    }

                    @SuppressWarnings("static-access")
                    @Override
                    public void onGetDataFailed(ResponseEntity entity) {
                        fc_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        closePull();
                    }
                });
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("_apiKey", "UANDROID");
        params.put("_udid", Tools.getDeviceID(mContext));
        params.put("_vApp", Tools.getVerName(mContext));
        params.put("communityId", sp.getString("communityId", ""));
        params.put("authToken", sp.getString("authToken", ""));
        params.put("_sign", Tools.getSign(params));
        dc.getData("https://203.0.113.10/multiple/likeshop.json", params);
    }

    /**
     * The reply's data object carries three maps under "left", "rigthtop" and "rigthdown". Their
     * contentImage URLs are loaded into iv_1..iv_3. The left image uses the default display
     * options and the two right images use the load16b9 placeholder.
     */
    private void getRecommend() {
        if (!isRefresh) {
            fc_mHandler.sendEmptyMessage(SHOW_DIALOG);
        }
        BaseGetDataController dc = new BaseGetDataController(mContext,
                new OnDataGetListener() {
                    @Override
                    public void onGetDataSucceed(ResponseEntity entity) {
                        fc_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        @SuppressWarnings("static-access")
                        String jsonStr = entity.getContentAsString();
                        Log.i("jsonStr", jsonStr);
                        HashMap<String, Object> lb_result = JsonUtil
                                .parseJsonFinal(jsonStr);
                        if (Tools.formatString(lb_result.get("code")).equals(
                                "A0000")) {
                            HashMap<String, Object> data = (HashMap<String, Object>) lb_result
                                    .get("data");
                            left = (HashMap<String, String>) data.get("left");
                            right_top = (HashMap<String, String>) data
                                    .get("rigthtop");
                            rigth_down = (HashMap<String, String>) data
                                    .get("rigthdown");
                            ImageLoader.getInstance().displayImage(
                                    left.get("contentImage"), iv_1,
                                    MyApplication.getInstance().getOptions());
                            ImageLoader.getInstance().displayImage(
                                    right_top.get("contentImage"), iv_2,
                                    MyApplication.getInstance().getOptions(R.mipmap.load16b9));
                            ImageLoader.getInstance().displayImage(
                                    rigth_down.get("contentImage"), iv_3,
                                    MyApplication.getInstance().getOptions(R.mipmap.load16b9));
                        } else {
                            showToast(Tools.formatString(lb_result.get("msg")));
                        }
                    }

                    @SuppressWarnings("static-access")
                    @Override
                    public void onGetDataFailed(ResponseEntity entity) {
                        fc_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                    }
                });
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("_apiKey", "UANDROID");
        params.put("_udid", Tools.getDeviceID(mContext));
        params.put("_vApp", Tools.getVerName(mContext));
        params.put("communityId", sp.getString("communityId", ""));
        params.put("_sign", Tools.getSign(params));
        dc.getData("https://203.0.113.10/multiple/threepic.json", params);
    }

    /**
     * On success it stores the list in banners and rebuilds the banner pager and its dots through
     * ads.
     */
    private void getBanner() {
        if (!isRefresh) {
            fc_mHandler.sendEmptyMessage(SHOW_DIALOG);
        }
        BaseGetDataController dc = new BaseGetDataController(mContext,
                new OnDataGetListener() {
                    @Override
                    public void onGetDataSucceed(ResponseEntity entity) {
                        fc_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                        @SuppressWarnings("static-access")
                        String jsonStr = entity.getContentAsString();
                        Log.i("jsonStr", jsonStr);
                        HashMap<String, Object> lb_result = JsonUtil
                                .parseJsonFinal(jsonStr);
                        if (Tools.formatString(lb_result.get("code")).equals(
                                "A0000")) {
                            banners = (List<HashMap<String, String>>) lb_result
                                    .get("data");
                            ads();
                        } else {
                            showToast(Tools.formatString(lb_result.get("msg")));
                        }
                    }

                    @SuppressWarnings("static-access")
                    @Override
                    public void onGetDataFailed(ResponseEntity entity) {
                        fc_mHandler.sendEmptyMessage(CLOSE_DIALOG);
                    }
                });
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("_apiKey", "UANDROID");
        params.put("_udid", Tools.getDeviceID(mContext));
        params.put("_vApp", Tools.getVerName(mContext));
        params.put("communityId", sp.getString("communityId", ""));
        params.put("_sign", Tools.getSign(params));
        dc.getData("https://203.0.113.10/multiple/hometop.json", params);
    }

    /**
     * A new ImageAdapter is set on every successful banner reply, so the pager starts from a fresh
     * adapter each time.
     */
    private void ads() {
        imageAdapter = new ImageAdapter(mContext, banners);
        vp.setAdapter(imageAdapter);
        homeBanImage(banners);
    }

    /**
     * Cancels r first so only one banner chain runs, and builds one dot per banner. With no
     * banners it returns before selecting a dot or posting r, so r never runs with an empty dot
     * list.
     */
    private void homeBanImage(List<HashMap<String, String>> imgs) {
        // 加载vp指示器小圆点--开始
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mParams.setMargins(8, 0, 8, 0);
        mHandler.removeCallbacks(r);
        ll_dian.removeAllViews();
        iv_vp.clear();
        for (int i = 0; i < imgs.size(); i++) {
            ImageView iv = new ImageView(mContext);
            iv.setImageResource(R.mipmap.banner_on);
            iv.setLayoutParams(mParams);
            iv_vp.add(iv);
            ll_dian.addView(iv_vp.get(i));
        }
        // 加载vp指示器小圆点--结束
        // 没有banner时不设置指示点和自动轮播
        if (iv_vp.isEmpty()) {
            return;
        }
        setSelectVp(0);
        imageAdapter.setList(imgs);
        imageAdapter.notifyDataSetChanged();
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                int vp_position = vp.getCurrentItem();
                int i = vp_position % iv_vp.size();
                setSelectVp(i);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // Starts mid-range so the user can swipe backward. With 4 banners it shows item 40, and 40
        // % 4 = 0, which matches dot 0 selected just above.
        vp.setCurrentItem(imgs.size() * 10);
        mHandler.postDelayed(r, times);
    }

    /**
     * 轮动广告
     */
    private Runnable r = new Runnable() {
        @Override
        public void run() {
            int position = vp.getCurrentItem();
            if (position >= banners.size() * 100 - banners.size() * 10) {
                position = banners.size() * 10 - 1;
            }
            int vp_position = position + 1;
            int i = vp_position % iv_vp.size();
            setSelectVp(i);
            vp.setCurrentItem(vp_position);
            mHandler.postDelayed(r, times);
        }
    };
    // 轮动热门，每页三个
    private Runnable r2 = new Runnable() {
        @Override
        public void run() {
            int list_size;
            if (lists2.size() % 3 == 0) {
                list_size = lists2.size() / 3;
            } else {
                list_size = lists2.size() / 3 + 1;
            }
            int position = vp_hot.getCurrentItem();
            if (position == list_size - 1) {
                position = 0;
            } else {
                position += 1;
            }
            setSelectVp2(position);
            vp_hot.setCurrentItem(position);
            mHandler2.postDelayed(r2, hot_times);
        }
    };

    /**
     * Lights exactly one banner dot; an index outside the list leaves all dots off.
     */
    public void setSelectVp(int index) {
        for (int i = 0; i < iv_vp.size(); i++) {
            if (i == index) {
                iv_vp.get(i).setImageResource(R.mipmap.banner_on);
            } else {
                iv_vp.get(i).setImageResource(R.mipmap.banner_off);
            }
        }
    }

    /**
     * Same rule as setSelectVp, applied to the hot-page dots.
     */
    public void setSelectVp2(int index) {
        for (int i = 0; i < iv_vp2.size(); i++) {
            if (i == index) {
                iv_vp2.get(i).setImageResource(R.mipmap.banner_on);
            } else {
                iv_vp2.get(i).setImageResource(R.mipmap.banner_off);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // 防止快速双击
        if (Tools.Utils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
        // Opens the community picker for a result under REQUEST_CODE_COMMUNITY, unlike initViews
        // which opens it without one.
        case R.id.tv_address:// 切换小区
            Intent it = new Intent();
            it.setClass(mContext, CommunityActivity.class);
            startActivityForResult(it, REQUEST_CODE_COMMUNITY);
            break;
        case R.id.iv_xiaoxi:// 消息
            // The login check reads authToken even though the local is named userId. Without a
            // token it opens the login screen instead of the message screen.
            String userId = sp.getString("authToken", "");
            if (!Tools.isNull(userId)) {
                Intent it2 = new Intent();
                it2.setClass(mContext, NewsActivity.class);
                startActivityForResult(it2, 101);
            } else {
                startAct(LoginActivity.class);
            }
            break;
        case R.id.iv_search:// 搜索
            startAct(SearchActivity.class);
            break;
        case R.id.iv_1:
            recommendGoFor(left);
            break;
        case R.id.iv_2:
            recommendGoFor(right_top);
            break;
        case R.id.iv_3:
            recommendGoFor(rigth_down);
            break;
        default:
            break;
        }
    }

    /**
     * 最新推荐跳转
     */
    private void recommendGoFor(HashMap<String, String> map) {
        Intent it = new Intent();
        Bundle bundle = new Bundle();
        String contentUrl = map.get("contentUrl");
        if (!Tools.isNull(contentUrl)) {
            if (contentUrl.startsWith("DMSP")) {
                contentUrl = contentUrl.substring(4);
                it.putExtra("shopId", contentUrl);
                it.setClass(mContext, ShopMenuActivity.class);
                startActivity(it);
            } else if (contentUrl.startsWith("DMDP")) {
                contentUrl = contentUrl.substring(4);
                it.putExtra("tid", contentUrl);
                it.setClass(mContext, ShopListActivity.class);
                startActivity(it);
            } else if (contentUrl.startsWith("TH")) {
                it.setClass(mContext, OnSaleActivity.class);
                startActivity(it);
            } else if (contentUrl.startsWith("http")) {
                String ads_title = Tools.formatString(map.get("contentTitle"));
                bundle.putString("href", contentUrl);
                bundle.putString("ads_title", ads_title);
                it.putExtras(bundle);
                it.setClass(mContext, HomeWebView.class);
                startActivity(it);
            } else if (contentUrl.startsWith("KD")) {
                it.setClass(mContext, ExpressShopListActivity.class);
                // Only the FWZC branch checks authToken here; the WG and LDB branches open
                // ApplyActivity without a login check, unlike their menu counterparts.
                startActivity(it);
            } else if (contentUrl.startsWith("FWZC")) {
                if (!Tools.isNull(sp.getString("authToken", ""))) {
                    it.setClass(mContext, HouseRentActivity.class);
                    startActivity(it);
                } else {
                    startAct(LoginActivity.class);
                }
            } else if (contentUrl.startsWith("WG")) {
                it.setClass(mContext, ApplyActivity.class);
                bundle.putString("type", "1");
                bundle.putString("title", "物管");
                it.putExtras(bundle);
                startActivity(it);
            } else if (contentUrl.startsWith("HS")) {
                bundle.putString("type", "4");
                bundle.putString("title", "回收");
                it.setClass(mContext, FixShopListActivity.class);
                it.putExtras(bundle);
                startActivity(it);
            } else if (contentUrl.startsWith("CW")) {
                bundle.putString("type", "2");
                bundle.putString("title", "宠物");
                it.setClass(mContext, FixShopListActivity.class);
                it.putExtras(bundle);
                startActivity(it);
            } else if (contentUrl.startsWith("WX")) {
                bundle.putString("type", "1");
                bundle.putString("title", "维修");
                it.setClass(mContext, FixShopListActivity.class);
                it.putExtras(bundle);
                startActivity(it);
            } else if (contentUrl.startsWith("JZ")) {
                bundle.putString("type", "3");
                bundle.putString("title", "家政");
                it.setClass(mContext, FixShopListActivity.class);
                it.putExtras(bundle);
                startActivity(it);
            } else if (contentUrl.startsWith("LDB")) {
                it.setClass(mContext, ApplyActivity.class);
                bundle.putString("type", "2");
                bundle.putString("title", "邻里帮");
                it.putExtras(bundle);
                startActivity(it);
            } else if (contentUrl.startsWith("GX")) {
                it.setClass(mContext, WashShopListActivity.class);
                startActivity(it);
            }
        }
    }

    /**
     * Fixed two-page menu pager. Each page is a GridView with its own MenuGridAdapter.
     */
    private class MenuAdapter extends PagerAdapter {
        private boolean isLoading;

        /**
         * Only pages created after this call see the new flag, which is why onResume sets it
         * before notifyDataSetChanged.
         */
        public void setLoading(boolean isLoading) {
            this.isLoading = isLoading;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        /**
         * Page 0 shows pics1/titles1 and page 1 shows pics2/titles2; the arrays are read at
         * creation time, so later changes need a rebuild.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(mContext).inflate(
                    R.layout.layout_home_vp_menu, container, false);
            GridView gv = (GridView) view.findViewById(R.id.gv);
            MenuGridAdapter mAdapter = new MenuGridAdapter(mContext, isLoading);
            if (position == 0) {
                mAdapter.setPics(pics1);
                mAdapter.setTitles(titles1);
                gv.setAdapter(mAdapter);
            } else if (position == 1) {
                mAdapter.setPics(pics2);
                mAdapter.setTitles(titles2);
                gv.setAdapter(mAdapter);
            }
            gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    // 防止快速双击
                    if (Tools.Utils.isFastDoubleClick()) {
                        return;
                    }
                    // Dispatch goes by the visible title text, not by grid position. Titles loaded
                    // from sp by initData must match these literals exactly, or the cell does
                    // nothing.
                    TextView tv = (TextView) view.findViewById(R.id.tv_title);
                    String text = tv.getText().toString();
                    Intent intent = new Intent();
                    // The four food categories, the convenience store and snacks all open
                    // ShopListActivity, with tid values 1 to 6 in the order listed.
                    if (text.equals("快餐熟食")) {
                        intent.setClass(mContext, ShopListActivity.class);
                        intent.putExtra("tid", "1");
                        startActivity(intent);
                    } else if (text.equals("下午茶")) {
                        intent.setClass(mContext, ShopListActivity.class);
                        intent.putExtra("tid", "2");
                        startActivity(intent);
                    } else if (text.equals("甜点饮品")) {
                        intent.setClass(mContext, ShopListActivity.class);
                        intent.putExtra("tid", "3");
                        startActivity(intent);
                    } else if (text.equals("小吃")) {
                        intent.setClass(mContext, ShopListActivity.class);
                        intent.putExtra("tid", "4");
                        startActivity(intent);
                    } else if (text.equals("快递")) {
                        startAct(ExpressShopListActivity.class);
                    } else if (text.equals("干洗")) {
                        if (Tools.isNull(sp.getString("authToken", ""))) {
                            startAct(LoginActivity.class);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("type", "3");
                            bundle.putString("title", text);
                            startAct(ApplyActivity.class, bundle);
                        }
                    } else if (text.equals("便利店")) {
                        intent.setClass(mContext, ShopListActivity.class);
                        intent.putExtra("tid", "5");
                        startActivity(intent);
                    } else if (text.equals("零食")) {
                        intent.setClass(mContext, ShopListActivity.class);
                        intent.putExtra("tid", "6");
                        startActivity(intent);
                    } else if (text.equals("邻里帮")) {
                        if (Tools.isNull(sp.getString("authToken", ""))) {
                            startAct(LoginActivity.class);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("type", "2");
                            bundle.putString("title", text);
                            startAct(ApplyActivity.class, bundle);
                        }
                    } else if (text.equals("维修")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "1");
                        bundle.putString("title", text);
                        startAct(FixShopListActivity.class, bundle);
                    } else if (text.equals("家政")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "3");
                        bundle.putString("title", text);
                        startAct(FixShopListActivity.class, bundle);
                    } else if (text.equals("物管")) {
                        if (Tools.isNull(sp.getString("authToken", ""))) {
                            startAct(LoginActivity.class);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("type", "1");
                            bundle.putString("title", text);
                            startAct(ApplyActivity.class, bundle);
                        }
                    } else if (text.equals("房屋出租")) {
                        if (Tools.isNull(sp.getString("authToken", ""))) {
                            startAct(LoginActivity.class);
                        } else {
                            startAct(HouseRentActivity.class);
                        }
                    } else if (text.equals("宠物")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "2");
                        bundle.putString("title", text);
                        startAct(FixShopListActivity.class, bundle);
                    } else if (text.equals("回收")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "4");
                        bundle.putString("title", text);
                        startAct(FixShopListActivity.class, bundle);
                    } else if (text.equals("全部")) {
                        startActivity(new Intent(mContext, AllTypeActivity.class));
                    }
                }
            });
            ((ViewPager) container).addView(view, 0);
            return view;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and recreate both pages,
            // which is how new menu arrays and the loading flag reach the grids.
            return PagerAdapter.POSITION_NONE;
        }
    }

    /**
     * With a stored list_size, entries 0..7 fill the first page and entries 8 and up fill the
     * second at slot i - 8. Slot 6 of page two is then overwritten with "全部". So with 14 stored
     * entries, entries 8..13 fill slots 0..5. Slots beyond the stored count keep their earlier
     * values.
     */
    private void initData() {
        int size = sp.getInt("list_size", 0);
        if (size != 0) {
            for (int i = 0; i < size; i++) {
                if (i < 8) {
                    pics1[i] = sp.getInt("pic" + i, 0);
                    titles1[i] = sp.getString("title" + i, "");
                } else {
                    pics2[i - 8] = sp.getInt("pic" + i, 0);
                    titles2[i - 8] = sp.getString("title" + i, "");
                }
            }
            pics2[6] = R.mipmap.quanbu_1x;
            titles2[6] = "全部";
        } else {
            // With no stored list, both pages get the built-in defaults: eight cells and seven
            // cells, with "全部" last.
            pics1 = new int[] { R.mipmap.kuaican_1x, R.mipmap.xiawucha_1x,
                    R.mipmap.tiandian_1x, R.mipmap.xiaochi_1x,
                    R.mipmap.kuaidi_1x, R.mipmap.weixiu_1x,
                    R.mipmap.bianlidian_1x, R.mipmap.linshi_1x };
            pics2 = new int[] { R.mipmap.ganxi_1x, R.mipmap.jiazhen_1x,
                    R.mipmap.wuguan_1x, R.mipmap.fangwuchuzu_1x,
                    R.mipmap.chongwu_1x, R.mipmap.huishou_1x,
                    R.mipmap.quanbu_1x };
            titles1 = new String[] { "快餐熟食", "下午茶", "甜点饮品", "小吃", "快递",
                    "维修", "便利店", "零食" };
            titles2 = new String[] { "干洗", "家政", "物管", "房屋出租", "宠物", "回收",
                    "全部" };
        }
    }

    /**
     * Called through the community callback. It shows the stored community name, cancels both
     * auto-advance chains and refetches all four sources. If a pull-down has ever happened, no
     * loading dialog is sent because isRefresh stays true.
     */
    @Override
    public void onRefreshCity() {
        tv_address.setText(sp.getString("communityName", ""));
        if (mHandler != null) {
            mHandler.removeCallbacks(r);
        }
        if (mHandler2 != null) {
            mHandler2.removeCallbacks(r2);
        }
        getBanner();
        getRecommend();
        getLike();
        getHot();
    }
}
