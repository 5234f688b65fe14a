/*
 * Shows a category's shop list with paged pull-to-refresh, a banner carousel, category and sort
 * drop-downs, and a cart summary bar backed by a local database. initView reads the category id
 * from the intent and fires three independent requests (categories, first page of shops, banners).
 * Each request signs its parameters and hides the shared progress dialog on completion. The shop
 * list is driven by the page, loadedPage, isDownRefresh and order fields, which the pull gestures
 * and drop-downs change before calling getShopList. The cart totals are recomputed from the
 * database on every resume and whenever the cart pop-up changes a quantity or clears the cart.
 */
package norrorel.help.customer.activity.home.daimai;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity;
import norrorel.help.customer.activity.home.SearchActivity;
import norrorel.help.customer.activity.personal.LoginActivity;
import norrorel.help.customer.adapter.DaiMaiShopListAdapter;
import norrorel.help.customer.adapter.ImageAdapter;
import norrorel.help.customer.adapter.ShopCarExpandListAdapter;
import norrorel.help.customer.application.MyApplication;
import norrorel.help.customer.db.ShopCarDB;
import norrorel.help.customer.dialog.CustomDialog;
import norrorel.help.customer.dialog.SimpleHUD;
import norrorel.help.customer.entity.Product;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.refreshlayout.PullToRefreshBase;
import norrorel.help.customer.refreshlayout.PullToRefreshListView;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.NumberUtils;
import norrorel.help.customer.utils.Tools;

/**
 * @category 代买列表
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_shop_list)
public class ShopListActivity extends BaseActivity implements
		PopupWindow.OnDismissListener {

	@InjectView
	PullToRefreshListView ptr;

	@InjectView
	LinearLayout ll_dian;

	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	LinearLayout ll_sort;

	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	TextView tv_fenlei;

	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	TextView tv_sort;

	@InjectView
	ViewPager vp;

	@InjectView
	TextView tv_car_count;

	@InjectView
	TextView tv_sum_price;

	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	FrameLayout fl_car;
	
	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	Button btn_pay;

	@InjectView
	ImageView iv_nodata;
	
	@InjectView
	RelativeLayout relative_bottom;
	
	@InjectView
	RelativeLayout relative_bottom_null;

	/**
	 * Category id from the intent; sent as classId to the banner and list requests and matched
	 * against each category's classId to mark the current one. initTitle calls equals on it, so it
	 * must not be null.
	 */
	private String tid;
	private ImageAdapter imageAdapter;

	private List<HashMap<String, String>> typeList = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> shopList = new ArrayList<HashMap<String, String>>();
	/**
	 * Rows of the most recent successful page only; an empty value here tells the pull-up handler
	 * there is nothing more to load.
	 */
	private List<HashMap<String, String>> pageList = new ArrayList<HashMap<String, String>>();
	private DaiMaiShopListAdapter adapter;
	/**
	 * Page number sent with the next list request; it is raised before a pull-up load and set back
	 * to loadedPage if that load fails.
	 */
	private int page = 1;
	private int loadedPage = 1;// the last page the list shows
	/**
	 * Set by the first pull gesture and never cleared in this class, so only the initial list load
	 * shows the progress dialog.
	 */
	private boolean isRefresh = false;
	/**
	 * When true, the next successful list response replaces shopList instead of appending to it;
	 * it is cleared on success and on both failure paths.
	 */
	private boolean isDownRefresh = false;
	/**
	 * Index into sorts; sent as the order parameter and used by SortAdapter to highlight the
	 * active sort.
	 */
	private int order = 0;
	private String[] sorts = { "推荐排序", "距离最近", "口碑最好" };
	private ListView lv;
	private List<HashMap<String, String>> banners = new ArrayList<HashMap<String, String>>();
	/**
	 * One indicator dot per banner; its size is the modulus that maps a pager position to a dot.
	 */
	private List<ImageView> iv_vp = new ArrayList<ImageView>();
	/**
	 * Delay in milliseconds between automatic banner advances.
	 */
	private int times = 5000;
	private ShopCarDB shopCarDB;
	/**
	 * Total item quantity in the cart, summed over every product's count in initShopCar.
	 */
	private int count = 0;
	
	private List<Product> products = new ArrayList<Product>();
	
	/**
	 * Cart total last computed by initShopCar; stays at its previous value while the cart is
	 * empty.
	 */
	private double sum_price = 0.0;

	@Override
	public void initView() {
		// 请求后台需要
		tid = getIntent().getStringExtra("tid");
		// Titles exist only for ids "1" to "6"; any other id leaves the title unchanged.
		initTitle();

		setRightButtonResources(R.mipmap.search_bai_1x);
		shopCarDB = new ShopCarDB(mContext);
		// 初始化
		initListView();
		// 获取种类
		getType();
		// 获取列表
		getShopList();
		// 获取banner图
		getBanner();
	}

	private void initTitle() {
		if (tid.equals("1")) {
			setTitle("快餐熟食");
		} else if (tid.equals("2")) {
			setTitle("下午茶");
		} else if (tid.equals("3")) {
			setTitle("甜点饮品");
		} else if (tid.equals("4")) {
			setTitle("小吃");
		} else if (tid.equals("5")) {
			setTitle("便利店");
		} else if (tid.equals("6")) {
			setTitle("零食");
		}
	}

	private void getBanner() {
		// Shows the shared dialog; both callbacks send CLOSE_DIALOG so it is dismissed on success
		// and on failure.
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);

		BaseGetDataController controll = new BaseGetDataController(mContext,
				new OnDataGetListener() {

					@Override
					public void onGetDataSucceed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						String jsonStr = status.getContentAsString();
						Log.i("jsonStr", jsonStr);
						HashMap<String, Object> map = JsonUtil
								.parseJsonFinal(jsonStr);
						// Only the code "A0000" counts as success; any other code shows the
						// server's msg and leaves banners unchanged.
						if (Tools.formatString(map.get("code")).equals("A0000")) {

							banners = (List<HashMap<String, String>>) map
									.get("data");
							ads();

						} else {
							SimpleHUD.showInfoMessage(mContext, Tools
									.formatString(map.get("msg")));

						}
					}

					@Override
					public void onGetDataFailed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						SimpleHUD.showInfoMessage(mContext, getResources()
								.getString(R.string.net_work_fail));
					}
				});

		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		params.put("communityId", sp.getString("communityId", ""));
		params.put("classId", tid);
		// The signature is computed from the entries already in the ordered map, so _sign must be
		// the last entry added; a parameter put after it would not be covered.
		params.put("_sign", Tools.getSign(params));
		controll.getData("https://203.0.113.10/multiple/shoptop.json", params);

	}

	private void ads() {
		imageAdapter = new ImageAdapter(mContext, banners);
		vp.setAdapter(imageAdapter);
		homeBanImage(banners);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the cart on every resume so the bar reflects changes made on other screens, such
		// as the shop menu or the order page.
		initShopCar();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the carousel runnable, which otherwise keeps re-posting itself every five seconds
		// after the activity is gone.
		mHandler.removeCallbacks(r);
	}

	private void homeBanImage(List<HashMap<String, String>> imgs) {
		// 布局参数
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(5, 0, 5, 0);
		ll_dian.removeAllViews();
		// Dots are appended to iv_vp, and ll_dian is filled from iv_vp by the same index.
		for (int i = 0; i < imgs.size(); i++) {
			ImageView image = new ImageView(mContext);
			image.setImageResource(R.mipmap.banner_on);
			image.setLayoutParams(params);
			iv_vp.add(image);
			ll_dian.addView(iv_vp.get(i));
		}
		// 没有banner时不设置指示点和自动轮播
		if (iv_vp.isEmpty()) {
			// Returning here also keeps the runnable from ever taking a modulo by zero, because it
			// is only posted below.
			return;
		}
		iv_vp.get(0).setImageResource(R.mipmap.banner_off);
		imageAdapter.setList(imgs);
		imageAdapter.notifyDataSetChanged();
		vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				int position1 = vp.getCurrentItem();
				// Maps the pager's current position onto a dot index; with 3 banners, position 31
				// gives dot 1.
				int position = position1 % iv_vp.size();
				setSelectVp(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		// Starts well inside the page range so the user can swipe backwards; with 3 banners the
		// pager opens at item 30, which is dot 0.
		vp.setCurrentItem(imgs.size() * 10);
		mHandler.postDelayed(r, times);
	}

	/**
	 * Gives the dot at index the banner_on image and every other dot banner_off.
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

	private Handler mHandler = new Handler();
	private Runnable r = new Runnable() {
		public void run() {
			// 对页面的下标进行的操作
			int position = vp.getCurrentItem();
			// Wraps the carousel before it runs too far: with 3 banners the bound is 300 - 30 =
			// 270, so any position from 270 up is reset to 29, and the increment below moves it to
			// 30, which is dot 0 again.
			if (position >= banners.size() * 100 - banners.size() * 10) {
				position = banners.size() * 10 - 1;
			}
			position = position + 1;
			int position1 = position % iv_vp.size();
			setSelectVp(position1);
			vp.setCurrentItem(position);
			// Re-posts itself, so the carousel keeps advancing until onDestroy removes the
			// callback.
			mHandler.postDelayed(r, times);
		}
	};

	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");

	/**
	 * Requests the page held in page using the current tid and order, then either appends the rows
	 * or, when isDownRefresh is set, replaces the list with them.
	 */
	private void getShopList() {
		if (!isRefresh) {
			ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		}
		BaseGetDataController controll = new BaseGetDataController(mContext,
				new OnDataGetListener() {

					@Override
					public void onGetDataSucceed(ResponseEntity status) {

						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);

						String jsonStr = status.getContentAsString();
						Log.i("jsonStr", jsonStr);
						HashMap<String, Object> map = JsonUtil
								.parseJsonFinal(jsonStr);
						if (Tools.formatString(map.get("code")).equals("A0000")) {
							pageList = (List<HashMap<String, String>>) map
									.get("data");
							// Records the page just shown so a later failed load can roll page
							// back to it.
							loadedPage = page;

							if (isDownRefresh) {

								// Clears the old rows before the new page is added, so a pull-down
								// or a new category or sort shows only page one.
								shopList.clear();
								adapter.notifyDataSetChanged();
								isDownRefresh = false;
							}
							shopList.addAll(pageList);
							// An empty result after merging swaps the list for the no-data image,
							// and the empty list is not passed to the adapter.
							if (shopList.size() == 0) {
								ptr.setVisibility(View.GONE);
								iv_nodata.setVisibility(View.VISIBLE);
							} else {
								ptr.setVisibility(View.VISIBLE);
								iv_nodata.setVisibility(View.GONE);
								adapter.setLists(shopList);
								adapter.notifyDataSetChanged();
							}
							// Ends both the pull-down and pull-up animations whichever gesture
							// started the request, and stamps the update time.
							closePull();
						} else {
							// On a server error the page counter goes back to the last page shown,
							// so the next pull-up asks for the same page again.
							page = loadedPage;
							isDownRefresh = false;
							SimpleHUD.showInfoMessage(mContext, Tools
									.formatString(map.get("msg")));
							closePull();
						}
					}

					@Override
					public void onGetDataFailed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						page = loadedPage;
						isDownRefresh = false;
						SimpleHUD.showInfoMessage(mContext, getResources()
								.getString(R.string.net_work_fail));
						closePull();
					}
				});

		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		params.put("classId", tid);
		params.put("order", order + "");
		params.put("communityId", sp.getString("communityId", ""));
		params.put("page", page + "");
		params.put("_sign", Tools.getSign(params));
		controll.getData("https://203.0.113.10/shop/list.json", params);

	}

	private void getType() {
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController controll = new BaseGetDataController(mContext,
				new OnDataGetListener() {

					@Override
					public void onGetDataSucceed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						String jsonStr = status.getContentAsString();
						Log.i("jsonStr", jsonStr);
						HashMap<String, Object> map = JsonUtil
								.parseJsonFinal(jsonStr);
						if (Tools.formatString(map.get("code")).equals("A0000")) {
							typeList = (List<HashMap<String, String>>) map
									.get("data");
							// Sets the category tab label to the name of the entry whose classId
							// equals tid; if none matches, the label is left unchanged.
							for (HashMap<String, String> m : typeList) {
								if (tid.equals(m.get("classId"))) {
									tv_fenlei.setText(m.get("className"));

								}
							}
						} else {
							SimpleHUD.showInfoMessage(mContext, Tools
									.formatString(map.get("msg")));

						}

					}

					@Override
					public void onGetDataFailed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						SimpleHUD.showInfoMessage(mContext, getResources()
								.getString(R.string.net_work_fail));
					}
				});

		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		// Only the three client fields are signed here, since the category list takes no filters.
		params.put("_sign", Tools.getSign(params));
		controll.getData("https://203.0.113.10/shop/classList.json", params);
	}

	public void onClick(View v) {

		// Taps that arrive too soon after the previous one are ignored for every button.
		if (!Tools.Utils.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.btn_pay:
				// An empty stored auth token means the user is not logged in, so checkout opens
				// the login screen instead.
				if (Tools.isNull(sp.getString("authToken", ""))) {
					startAct(LoginActivity.class);
				} else {
					startAct(PlaceOrderActivity.class);
				}
				break;
			case R.id.fl_car:
				// The pop-up shows itself from its constructor, so creating it is enough.
				new PopupWindows(mContext , v);
				break;
			case R.id.tv_fenlei:
				// Highlights the tab while its drop-down is open; onDismiss restores the default
				// colour and icon.
				tv_fenlei.setTextColor(getResources().getColor(
						R.color.color_home_tab));
				Tools.modifyTextViewDrawable(mContext, tv_fenlei,
						R.mipmap.sort_sel_1x, 2);
				popType(v, 0);
				break;
			case R.id.tv_sort:
				tv_sort.setTextColor(getResources().getColor(
						R.color.color_home_tab));
				Tools.modifyTextViewDrawable(mContext, tv_sort,
						R.mipmap.sort_sel_1x, 2);
				popType(v, 1);
				break;
			}
		}
	}
	
	/**
	 * Groups cart products by shop for the expandable list: the first product's shop id starts
	 * group one, and the first different shop id found starts group two, so the result holds at
	 * most two groups.
	 */
	private List<List<Product>> getProductList() {
		List<List<Product>> list = new ArrayList<List<Product>>();
		
		// 购物车为空时没有分组
		if (products.isEmpty()) {
			// An empty cart yields no groups, and get(0) below would throw on an empty list.
			return list;
		}
		
		String sid1 = products.get(0).getShopId();
		String sid2 = "";
		
		for (int i = 0; i < products.size(); i++) {
			if (!sid1.equals(products.get(i).getShopId())) {
				sid2 = products.get(i).getShopId();
				break;
			}
		}
		
		// sid2 stays empty when every product belongs to the first shop, so the whole list becomes
		// the single group.
		if (Tools.isNull(sid2)) {
			list.add(products);
		} else {
			List<Product> list1 = new ArrayList<Product>();
			List<Product> list2 = new ArrayList<Product>();
			
			for (int i = 0; i < products.size(); i++) {
				Product p = products.get(i);
				// Products are matched by shop id, so each group keeps the order the products have
				// in the database list.
				if (p.getShopId().equals(sid1)) {
					list1.add(p);
				} else if (p.getShopId().equals(sid2)) {
					list2.add(p);
				}
			}
			list.add(list1);
			list.add(list2);
			
		}
		return list;
	}
	
	/**
	 * Reloads the cart for the stored user id (default "0"), sums the counts and, when the cart is
	 * not empty, the price-times-count totals; for example, prices "2.5" and "1" with counts "3"
	 * and "2" give count 5 and total 8.5.
	 */
	private void initShopCar() {
		products = shopCarDB.getAllProductByUid(sp.getString("userId", "0"));
		int sum_count = 0;
		for(int i =0; i<products.size(); i++) {
			Product p = products.get(i);
			// Counts and prices are stored as strings, so a value that does not parse throws here.
			sum_count += Integer.parseInt(p.getCount());
		}
		count = sum_count;
		
		// An empty cart shows the empty bar and hides the summary bar; the count and total labels
		// keep their last values.
		if(count == 0) {
			relative_bottom_null.setVisibility(View.VISIBLE);
			relative_bottom.setVisibility(View.INVISIBLE);
		}else {
			relative_bottom.setVisibility(View.VISIBLE);
			relative_bottom_null.setVisibility(View.INVISIBLE);
			tv_car_count.setText(count + "");
			double sum = 0;
			for (int i = 0; i < products.size(); i++) {
				Product p = products.get(i);
				double single = NumberUtils.mul(Double.parseDouble(p.getPrice()), Double.parseDouble(p.getCount()));
				sum = NumberUtils.add(sum, single);
			}
			sum_price = sum;
			tv_sum_price.setText(Tools.formatString(sum_price));
		}
	}
	
	
	
	/**
	 * Full-screen cart pop-up listing products grouped by shop, with its own count and total
	 * labels kept in step with the activity's bar.
	 */
	public class PopupWindows extends PopupWindow {

		public PopupWindows(Context mContext, View parent) {
			super(mContext);
			View view = View.inflate(mContext, R.layout.layout_shop_car_list,
					null);
			LinearLayout ll_popup = (LinearLayout) view
					.findViewById(R.id.ll_popup);
			LinearLayout ll_bg = (LinearLayout) view.findViewById(R.id.ll_bg);
			ExpandableListView lv = (ExpandableListView) view.findViewById(R.id.lv);
			TextView tv_del = (TextView) view.findViewById(R.id.tv_del);
			FrameLayout fl_car2 = (FrameLayout) view.findViewById(R.id.fl_car2);
			TextView tv_car_count2 = (TextView) view.findViewById(R.id.tv_car_count2);
			TextView tv_sum_price2 = (TextView) view.findViewById(R.id.tv_sum_price2);
			Button btn_pay2 = (Button) view.findViewById(R.id.btn_pay2);
			
			
			tv_car_count2.setText(count + "");
			tv_sum_price2.setText(sum_price + "");
			// Groups are built once here; the count-change listener rebuilds them from the
			// database after each quantity change.
			final List<List<Product>> lists = getProductList();
			final ShopCarExpandListAdapter shopCarExpandListAdapter = new ShopCarExpandListAdapter(mContext);
			shopCarExpandListAdapter.setLists(lists);
			lv.setAdapter(shopCarExpandListAdapter);
			shopCarExpandListAdapter.setmOnCountChangeListener(new ShopCarExpandListAdapter.onCountChangeListener(){

				@Override
				public void onCountChange() {
	        	// Reads the cart again because the adapter has already written the change to the
	        	// database.
	        	products = shopCarDB.getAllProductByUid(sp.getString("userId", "0"));
	        	if(products.size() == 0) {
		        	// Closes the pop-up once the last product is removed, then refreshes the
		        	// activity's bar to its empty state.
		        	PopupWindows.this.dismiss();
		        	initShopCar();
	        	} else {
		        	shopCarExpandListAdapter.setLists(getProductList());
		        	shopCarExpandListAdapter.notifyDataSetChanged();
		        	initShopCar();
		        	// These labels are set after initShopCar so they show the recomputed count and
		        	// total.
		        	tv_car_count2.setText(count + "");
		    		tv_sum_price2.setText(sum_price + "");
	        	}
				}
			
			});

			
			// Expands every group so all products are visible without tapping a shop header.
			for (int i = 0; i < lists.size(); i++) {
				lv.expandGroup(i);
			}
			
			
			
			setWidth(WindowManager.LayoutParams.MATCH_PARENT);
			setHeight(WindowManager.LayoutParams.MATCH_PARENT);
			// A background drawable is set alongside outside-touchable, so touches outside the
			// content can dismiss the window.
			setBackgroundDrawable(new BitmapDrawable());

			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			showAtLocation(parent, Gravity.TOP, 0, 0);
			update();

			tv_del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showComfirDialog();
				}
			});
			
			fl_car2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
					
				}
			});
			
			btn_pay2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Tools.isNull(sp.getString("authToken", ""))) {
						SimpleHUD.showInfoMessage(mContext, "你还没有登录哦");
						startAct(LoginActivity.class);
					}else {
						startAct(PlaceOrderActivity.class);
						// The pop-up stays open when the user is sent to log in, and closes only
						// when going on to the order page.
						dismiss();
						
					}
					
				}
			});
			
			// Consumes taps on the content panel so they do not reach ll_bg, whose listener would
			// close the pop-up.
			ll_popup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			ll_bg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.popshow_anim));
		}
		
		/**
		 * Asks before clearing; the dialog is three quarters of the screen width and a quarter of
		 * its height.
		 */
		private void showComfirDialog() {
			CustomDialog dialog = new CustomDialog(ShopListActivity.this.mContext,
					MyApplication.screenWidth * 3 / 4,
					MyApplication.screenHeight / 4,
					R.layout.wind_del_dialog_xml, R.style.Theme_dialog);
			Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
			Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);

			TextView tv_content = (TextView) dialog
					.findViewById(R.id.tv_content);
			tv_content.setText("确定清空购物车吗？");
			btn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			btn_commit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Deletes every cart row for the stored user, then refreshes the bar before
					// closing both windows.
					shopCarDB.deleteAlls(sp.getString("userId", "0"));
					initShopCar();
					PopupWindows.this.dismiss();
					dialog.dismiss();
					
				}

			});
			dialog.show();
		}

	}

	/**
	 * Drop-down under the tapped tab; a flag of 0 lists the categories from typeList, and a flag
	 * of 1 lists the entries of sorts.
	 */
	private void popType(View view, final int flag) {
		final PopupWindow popupWindow = new PopupWindow(mContext);
		View rootView = LayoutInflater.from(mContext).inflate(
				R.layout.layout_sort_item, null);
		ListView lv1 = (ListView) rootView.findViewById(R.id.lv1);
		final LinearLayout ll_bg = (LinearLayout) rootView
				.findViewById(R.id.ll_bg);

		final SortAdapter sortAdapter = new SortAdapter(flag);
		lv1.setAdapter(sortAdapter);
		if (flag == 0) {// 分类

			lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Switches the category to the tapped entry and restarts from page one; the
					// tid must be changed before initTitle and getShopList, which both read it.
					tid = typeList.get(position).get("classId");
					page = 1;
					initTitle();
					sortAdapter.notifyDataSetChanged();
					popupWindow.dismiss();
					tv_fenlei.setTextColor(getResources().getColor(
							R.color.title_14));
					Tools.modifyTextViewDrawable(mContext, tv_fenlei,
							R.mipmap.sort_def_1x, 2);
					tv_fenlei.setText(typeList.get(position).get("className"));
					// Makes the next successful response replace the current rows instead of
					// appending to them.
					isDownRefresh = true;
					getShopList();
				}
			});
		} else if (flag == 1) {// 排序

			lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The tapped row index becomes the sort order, so the rows of sorts must stay
					// in the order the server expects.
					order = position;
					page = 1;
					sortAdapter.notifyDataSetChanged();
					popupWindow.dismiss();
					tv_sort.setTextColor(getResources().getColor(
							R.color.title_14));
					Tools.modifyTextViewDrawable(mContext, tv_sort,
							R.mipmap.sort_def_1x, 2);
					tv_sort.setText(sorts[position]);
					isDownRefresh = true;
					getShopList();
				}
			});
		}

		ll_bg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setFocusable(true);
		// The activity resets both tab styles whenever any drop-down closes, including closes by a
		// tap outside or on the background.
		popupWindow.setOnDismissListener(this);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setContentView(rootView);
		popupWindow.showAsDropDown(view);
	}

	@Override
	public void onDismiss() {
		tv_fenlei.setTextColor(getResources().getColor(R.color.title_14));
		Tools.modifyTextViewDrawable(mContext, tv_fenlei,
				R.mipmap.sort_def_1x, 2);
		tv_sort.setTextColor(getResources().getColor(R.color.title_14));

		Tools.modifyTextViewDrawable(mContext, tv_sort,
				R.mipmap.sort_def_1x, 2);

	}

	private void initListView() {

		// Pull-up loading is turned on and load-on-scroll is turned off, so further pages load
		// only on an explicit pull-up gesture.
		ptr.setPullLoadEnabled(true);
		ptr.setScrollLoadEnabled(false);

		lv = ptr.getRefreshableView();
		lv.setVerticalScrollBarEnabled(false);

		adapter = new DaiMaiShopListAdapter(mContext);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				if (!Tools.Utils.isFastDoubleClick()) {
					Intent it = new Intent(mContext, ShopMenuActivity.class);
					// Positions index shopList directly, so it must hold the same rows the adapter
					// shows.
					it.putExtra("shopId", shopList.get(position).get("shopId"));
					it.putExtra("shopName", shopList.get(position).get("shopName"));
					startActivity(it);
				}
			}

		});

		ptr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				isRefresh = true;
				// With no rows at all a pull-up reloads page one; if the last page came back empty
				// it stops asking for more, and otherwise it requests the next page.
				if (shopList.size() == 0) {
					page = 1;
					getShopList();
				} else if (pageList.size() == 0) {
					ptr.setHasMoreData(false);
				} else {
					page++;
					getShopList();
					ptr.setHasMoreData(true);
				}
			}

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// A pull-down always restarts at page one and replaces the list once the response
				// arrives.
				page = 1;
				isDownRefresh = true;
				isRefresh = true;
				getShopList();
			}
		});
		// Stamps the refresh header with the time the list was set up.
		setLastUpdateTime();

	}

	private void closePull() {
		ptr.onPullDownRefreshComplete();
		ptr.onPullUpRefreshComplete();
		setLastUpdateTime();
	}

	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		ptr.setLastUpdatedLabel(text);
	}

	private String formatDateTime(long time) {
		// Zero is treated as no time and gives an empty label.
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}

	@Override
	public void rightClick() {
		startAct(SearchActivity.class);
	}

	/**
	 * Rows of the drop-down; flag selects whether it shows categories or sort orders, and the
	 * active one is drawn in the tab colour with its check mark visible.
	 */
	private class SortAdapter extends BaseAdapter {
		int flag = 0;

		public SortAdapter(int flag) {
			this.flag = flag;
		}

		@Override
		public int getCount() {
			return flag == 0 ? typeList.size() : sorts.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, since the click listeners read the row from typeList or
			// sorts by position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Holder holder;
			// Inflates a row only when no recycled view is offered and reuses the holder stored in
			// the tag otherwise.
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.lv_sort_item, null);
				holder.tv = (TextView) convertView.findViewById(R.id.tv);
				holder.iv = (ImageView) convertView.findViewById(R.id.iv);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			if (flag == 0) {
				// Marks the category whose classId equals tid, so after a selection it changes
				// once notifyDataSetChanged runs.
				if (tid.equals(typeList.get(position).get("classId"))) {
					holder.tv.setTextColor(getResources().getColor(
							R.color.color_home_tab));
					holder.iv.setVisibility(View.VISIBLE);
				} else {
					holder.tv.setTextColor(getResources().getColor(
							R.color.title_14));
					holder.iv.setVisibility(View.INVISIBLE);
				}
				holder.tv.setText(typeList.get(position).get("className"));
			} else if (flag == 1) {
				// Marks the row whose index equals the current order.
				if (order == position) {
					holder.tv.setTextColor(getResources().getColor(
							R.color.color_home_tab));
					holder.iv.setVisibility(View.VISIBLE);
				} else {
					holder.tv.setTextColor(getResources().getColor(
							R.color.title_14));
					holder.iv.setVisibility(View.INVISIBLE);
				}
				holder.tv.setText(sorts[position]);
			}
			return convertView;
		}

		/**
		 * Caches the row's label and check mark so a recycled row needs no further lookups.
		 */
		class Holder {
			TextView tv;
			ImageView iv;
		}

	}
}
