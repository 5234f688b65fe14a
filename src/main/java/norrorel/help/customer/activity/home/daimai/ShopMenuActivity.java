/*
 * Shows one shop's menu, with categories in a left list, their products in a sectioned
 * pinned-header list on the right, and a cart bar whose contents live in ShopCarDB. initView
 * checks the intent extras, attaches an empty adapter and calls getShopData. The response fills
 * categoryList and childList, can put one preselected product into the cart, and then calls
 * initMenu. initMenu binds both lists, keeps their highlighted category in step while scrolling,
 * and calls initShopCar. Adding or removing products, the detail screen's refresh callback and the
 * cart popup all end in initShopCar, which recomputes the shared count, products and sum_price
 * from the database.
 */
package norrorel.help.customer.activity.home.daimai;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity;
import norrorel.help.customer.activity.personal.LoginActivity;
import norrorel.help.customer.adapter.ShopCarExpandListAdapter;
import norrorel.help.customer.application.ApplicationManager;
import norrorel.help.customer.application.MyApplication;
import norrorel.help.customer.customview.NXHooldeView;
import norrorel.help.customer.customview.orderdishes.LeftListAdapter;
import norrorel.help.customer.customview.orderdishes.MainSectionedAdapter;
import norrorel.help.customer.customview.orderdishes.PinnedHeaderListView;
import norrorel.help.customer.db.ShopCarDB;
import norrorel.help.customer.dialog.CustomDialog;
import norrorel.help.customer.dialog.SimpleHUD;
import norrorel.help.customer.entity.Product;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.NumberUtils;
import norrorel.help.customer.utils.T;
import norrorel.help.customer.utils.Tools;

/**
 * The class implements both callback interfaces so that taps on the menu adapter's add and remove
 * buttons reach onProductAddOrSub, and ProductDetailActivity's refresh signal reaches
 * onFinishRefresh.
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_shop_menu)
public class ShopMenuActivity extends BaseActivity implements MainSectionedAdapter.onProductAddOrSubListener,
		ProductDetailActivity.onFinishRefreshListener {

	/**
	 * The binder sends clicks on this view, fl_car and btn_pay to the onClick method below, which
	 * tells them apart by view id.
	 */
	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = OnClick.class) })
	RelativeLayout rl_broadcast;
	@InjectView
	ListView leftListview;
	@InjectView
	PinnedHeaderListView pinnedListView;
	@InjectView
	RelativeLayout relative_bottom, relative_bottom_null;
	@InjectView
	TextView tv_car_count, tv_sum_price, tv_shop_car_status, tv_time;
	@InjectView(binders = {@InjectBinder(method = "onClick",listeners = OnClick.class)})
	Button btn_pay;
	@InjectView(binders = {@InjectBinder(method = "onClick",listeners = OnClick.class)})
	FrameLayout fl_car;

	/**
	 * A tap in the left list sets this to false so that the next onScroll, caused by that tap's
	 * setSelection, does not re-highlight a different category. That callback then sets it back to
	 * true.
	 */
	private boolean isScroll = true;

	// 商铺id
	private String shopId = "";
	/**
	 * The product to add to the cart once the menu loads. It is emptied only after the database
	 * save succeeds.
	 */
	private String productId = "";
	/**
	 * rightIndex is the found product's row inside its category. initMenu adds it to the section
	 * offset to scroll to that product.
	 */
	private int leftIndex = 0;
	private int rightIndex = 0;

	// 分类列表
	private List<HashMap<String, Object>> categoryList = new ArrayList<HashMap<String, Object>>();
	// 商品列表
	private List<List<HashMap<String, String>>> childList = new ArrayList<List<HashMap<String, String>>>();
	private MainSectionedAdapter sectionedAdapter;
	private LeftListAdapter adapter;
	/**
	 * The "data" object of the shop response. onClick reads summary and contact from it for the
	 * shop detail screen.
	 */
	private HashMap<String, Object> map = new HashMap<String, Object>();

	private NXHooldeView nxHooldeView;//抛物线
	/**
	 * The sum of the counts of the cart rows, not the number of distinct products.
	 */
	private int count = 0;// 购物车数量
	private List<Product> products = new ArrayList<Product>();// 购物车list
	private ShopCarDB shopCarDB;
	private double sum_price = 0;// 商品总价
	/**
	 * Starts as "2", the closed state, so adding is blocked and the closed bar shows until the
	 * server reports otherwise.
	 */
	private String businessStatus = "2";// 商铺营业状态  2、歇业
	private int categoryId = 0;
	private int categoryId1 = 0;
	/**
	 * The index of the category whose id matches the categoryId extra. It stays 0 when none
	 * matches, so the first category is selected.
	 */
	private int selectionId = 0;
	private int selectionLeftId = 0;
	
	// 定义接口的引用,用来自己接口方法刷新数据
	public static ProductDetailActivity.onFinishRefreshListener mOnFinishRefreshListener;

	@Override
	public void initView() {
		// Without a shopId the screen shows a toast and closes before any adapter or request is
		// set up.
		shopId = getIntent().getStringExtra("shopId");
		if (Tools.isNull(shopId)) {
			T.showToast(mContext, "店铺参数出现异常！");
			finish();
			return;
		}
		productId = getIntent().getStringExtra("productId");
		categoryId = getIntent().getIntExtra("categoryId", 0);
		// The title falls back from shopName to title to "店铺". A successful response later
		// replaces it with the server's shopName.
		String shopName = getIntent().getStringExtra("shopName");
		if (!Tools.isNull(shopName)) {
			setTitle(shopName);
		} else {
			String title = getIntent().getStringExtra("title");
			if (!Tools.isNull(title)) {
				setTitle(title);
			} else {
				setTitle("店铺");
			}
		}
		shopCarDB = new ShopCarDB(mContext);
		
		// Static reference that lets ProductDetailActivity reach this screen through
		// getFinishRefreshListener; it holds the latest instance until replaced or destroyed.
		mOnFinishRefreshListener = this;

		// The adapter is attached with the still-empty lists so the list has an adapter before
		// data arrives.
		sectionedAdapter = new MainSectionedAdapter(this, categoryList, childList);
		pinnedListView.setAdapter(sectionedAdapter);

		// 向acivity队列中添加当前activity;
		ApplicationManager.addActivity(this);
		// 向acivityChoose队列中添加当前activity;
		ApplicationManager.addChooseActivity(this);

		getShopData();
	}
	
	/**
	 * 购物车
	 */
	private void initShopCar() {
		// Reloads the cart from the database and recomputes the count and total. For example, rows
		// priced "3.5" × count "2" and "1" × "1" give count 3 and a total of 7 + 1 = 8. The counts
		// and prices are parsed from strings on each call.
		products = shopCarDB.getAllProduct(shopId);

		int sum_count = 0;
		for (int i = 0; i < products.size(); i++) {
			Product p = products.get(i);
			sum_count += Integer.parseInt(p.getCount());
		}

		count = sum_count;
		sectionedAdapter.setProducts(products);
		sectionedAdapter.notifyDataSetChanged();
		// The empty bar shows when the cart is empty or the shop is closed. Its status text
		// changes only in the closed case.
		if (count == 0 || businessStatus.equals("2")) {
			relative_bottom_null.setVisibility(View.VISIBLE);
			if (businessStatus.equals("2")) {
				tv_shop_car_status.setText("商铺暂未营业");
			}
			relative_bottom.setVisibility(View.INVISIBLE);
		} else {
			relative_bottom.setVisibility(View.VISIBLE);
			relative_bottom_null.setVisibility(View.INVISIBLE);
			tv_car_count.setText(count + "");
			double sum = 0;
			for (int i = 0; i < products.size(); i++) {
				Product p = products.get(i);
				// NumberUtils.mul and add are used for each price × count product and for the
				// running total.
				double single = NumberUtils.mul(Double.parseDouble(p.getPrice()), Double.parseDouble(p.getCount()));
				sum = NumberUtils.add(sum, single);
			}
			sum_price = sum;
			tv_sum_price.setText(Tools.formatString(sum_price));
		}
	}
	
	/**
	 * 获取店铺数据
	 */
	private void getShopData() {

		// Both callbacks send CLOSE_DIALOG, so the progress dialog closes on success and on
		// failure.
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);

		BaseGetDataController controller = new BaseGetDataController(mContext, new OnDataGetListener() {

			@Override
			public void onGetDataSucceed(ResponseEntity status) {
				// 取消显示消息并显示内容
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				String jsonStr = status.getContentAsString();
				Log.i("jsonStr", jsonStr);
				HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
				// "A0000" is the success code. Any other code shows the server's msg and leaves
				// the menu unbuilt.
				if (Tools.formatString(data.get("code")).equals("A0000")) {
					map = (HashMap<String, Object>) data.get("data");
					setTitle(""+Tools.formatString(map.get("shopName")));
					tv_time.setText("本店营业时间："+String.valueOf(map.get("businessHours")));
					businessStatus = ""+String.valueOf(map.get("businessStatus"));// 商铺营业状态  2、歇业
					// categoryList is replaced by the server's list, but sectionedAdapter keeps the
					// old one until initMenu calls setTypeList.
					categoryList = (List<HashMap<String, Object>>) map.get("category");
					// For each category this loop records selectionId on an id match (a later
					// match overrides an earlier one), appends the category's products, and
					// searches for the pending productId.
					for(int i=0;i<categoryList.size();i++){
						HashMap<String, Object> item = categoryList.get(i);
						categoryId1 = Tools.formatInt(item.get("categoryId"));
						if(categoryId == categoryId1){
							selectionId = i;
						}
						List<HashMap<String, String>> items = (List<HashMap<String, String>>)categoryList.get(i).get("products");
						// childList is appended to and never cleared, so it stays index-aligned
						// with categoryList only while it starts empty.
						childList.add(items);
						
						if(!Tools.isNull(productId)){
							for(int j=0;j<items.size();j++){
								HashMap<String, String> pmap = items.get(j);
								String pId = Tools.formatString(pmap.get("productId"));
								if(productId == pId){
									selectionLeftId = j;
								}
								// On a match, a one-item Product is built from the row and saved
								// unless the shop is closed. The break ends the search in this
								// category only; the outer loop carries on over the remaining
								// categories.
								if (pId.equals(productId)) {
									Product p = new Product();
									p.setShopId(pmap.get("shopId"));// 店铺ID
									p.setShopName(pmap.get("shopName"));// 店铺名称
									p.setCategoryId(pmap.get("categoryId"));// 类别id
									p.setProductId(pmap.get("productId"));// 商品id
									p.setProductName(pmap.get("productName"));// 商品名称
									p.setImg(pmap.get("productImage"));// 商品图片
									p.setPrice(pmap.get("productPrice"));// 商品价格
									p.setContent(pmap.get("productContent"));// 商品描述
									p.setDisPrice(pmap.get("specialPrice"));// 特价
									p.setCount("1");// 商品数量
									
									if (businessStatus.equals("2")) {
										SimpleHUD.showInfoMessage(mContext, "商店还未营业哦");
									} else {
										boolean isSuccess = shopCarDB.saveProduct(p);
										if(isSuccess){
											productId = "";
										}
									}
									leftIndex = i;
									rightIndex = j;
									break;
								}
							}
						}
					}
					
					// Called only after both lists are complete, because initMenu hands them to
					// the adapters and computes scroll offsets from them.
					initMenu();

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

		// The signature is computed from the parameters already put, so it has to be inserted
		// after all of them. LinkedHashMap keeps the insertion order.
		LinkedHashMap<String, String> params = new LinkedHashMap<>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));
		params.put("shopId", shopId);
		params.put("communityId", sp.getString("communityId", ""));
		params.put("_sign", Tools.getSign(params));
		controller.getData("https://203.0.113.10/shop/shopData.json", params);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void initMenu() {

		// The server's lists are pushed into the existing adapter, replacing the empty lists it
		// was created with.
		sectionedAdapter.setTypeList(categoryList);
		sectionedAdapter.setChildList(childList);
		sectionedAdapter.setBusinessStatus(businessStatus);
		sectionedAdapter.setmOnProductAddOrSubListener(this);
		sectionedAdapter.notifyDataSetChanged();

		initShopCar();
		
		// One flag per category with only selectionId set; a shop without categories has none.
		final boolean[] flagArray = new boolean[categoryList.size()];
		if (flagArray.length > 0)
			flagArray[selectionId] = true;
		// A section starts after every earlier section's items plus one header row each. With
		// sections of 3 and 5 items and selectionId 2, this gives (3+1)+(5+1) = 10, and rightIndex
		// is then added to reach the product.
		int rightSection = 0;
		for (int i = 0; i < selectionId; i++) {
			rightSection += sectionedAdapter.getCountForSection(i) + 1;
		}
		pinnedListView.setSelection(rightIndex+rightSection);
		
		adapter = new LeftListAdapter(this, categoryList, flagArray);
		leftListview.setAdapter(adapter);
		// A left tap flags only the tapped category and scrolls the right list to that section's
		// header, using the same offset sum as above.
		leftListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				isScroll = false;
				for (int i = 0; i < categoryList.size(); i++) {
					if (i == position) {
						flagArray[i] = true;
					} else {
						flagArray[i] = false;
					}
				}
				adapter.notifyDataSetChanged();
				int rightSection = 0;
				for (int i = 0; i < position; i++) {
					rightSection += sectionedAdapter.getCountForSection(i) + 1;
				}
				pinnedListView.setSelection(rightSection);
			}
		});

		pinnedListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// highlighted is the last highlighted section, topSection the current one.
			int highlighted = 0;
			int topSection = 0;

			@Override
			public void onScrollStateChanged(AbsListView arg0, int scrollState) {
				switch (scrollState) {
				// When scrolling stops at the very bottom or the very top, the left list is moved
				// to match.
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// 当停止滚动时
					if (pinnedListView.getLastVisiblePosition() == pinnedListView.getCount() - 1) {
						leftListview.setSelection(130);
					}
					if (pinnedListView.getFirstVisiblePosition() == 0) {
						leftListview.setSelection(0);
					}
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (isScroll) {
					for (int i = 0; i < childList.size(); i++) {
						// The category that contains the first visible right-hand row becomes the
						// only flagged one.
						if (i == sectionedAdapter.getSectionForPosition(pinnedListView.getFirstVisiblePosition())) {
							flagArray[i] = true;
							topSection = i;
						} else {
							flagArray[i] = false;
						}
					}
					// The left list is redrawn only when the top section actually changes, not on
					// every scroll callback.
					if (topSection != highlighted) {
						adapter.notifyDataSetChanged();
						highlighted = topSection;
						if (highlighted == leftListview.getLastVisiblePosition()) {
							leftListview.setSelection(0);
						}
						if (topSection == leftListview.getFirstVisiblePosition()) {
							leftListview.setSelection(0);
						}
						if (firstVisibleItem + visibleItemCount == totalItemCount - 1) {
							leftListview.setSelection(130);
						}
					}
				} else {
					isScroll = true;
				}
			}
		});
	}

	// 按钮点击监听
	public void onClick(View v) {
		// Clicks that come too quickly after the previous one are ignored for all three buttons.
		if(!Tools.Utils.isFastDoubleClick()){
			switch (v.getId()) {
			case R.id.rl_broadcast:
				Intent intent = new Intent(mContext, ShopDetailActivity.class);
				intent.putExtra("shopId", shopId);
				intent.putExtra("summary", ""+map.get("summary"));
				intent.putExtra("phone", ""+map.get("contact"));
				startActivity(intent);
				break;
			case R.id.fl_car:
				new PopupWindows(mContext, v);
				break;
			case R.id.btn_pay:
				// An empty authToken sends the user to login instead of the order screen.
				if (Tools.isNull(sp.getString("authToken", "")))
					startAct(LoginActivity.class);
				else {
					Bundle bundle = new Bundle();
					bundle.putString("shopId",shopId);
					startAct(PlaceOrderActivity.class,bundle);
				}
				break;
			}
		}
	}

	// 按店铺分组购物车商品
	private List<List<Product>> getProductList() {
		// Groups the cart by shopId into at most two lists: the first product's shop and the first
		// other shop found. It reads products.get(0), so it expects a non-empty cart.
		List<List<Product>> lists = new ArrayList<List<Product>>();
		String sid1 = products.get(0).getShopId();
		String sid2 = "";
		for (int i = 0; i < products.size(); i++) {
			if (!sid1.equals(products.get(i).getShopId())) {
				sid2 = products.get(i).getShopId();
				break;
			}
		}

		if (Tools.isNull(sid2)) {
			lists.add(products);
		} else {
			List<Product> lists1 = new ArrayList<Product>();
			List<Product> lists2 = new ArrayList<Product>();
			for (int i = 0; i < products.size(); i++) {
				Product p = products.get(i);
				if (p.getShopId().equals(sid1)) {
					lists1.add(p);
				} else if (p.getShopId().equals(sid2)){
					lists2.add(p);
				}
			}
			lists.add(lists1);
			lists.add(lists2);
		}
		return lists;
	}

	@Override
	public void onProductAddOrSub(boolean isAdd,Product p,View v) {
		// Adding is refused while the shop is closed. A successful save starts an animation that
		// runs from the tapped view to the cart counter.
		if (isAdd) {
			if (businessStatus.equals("2")) {
				SimpleHUD.showInfoMessage(mContext, "商店还未营业哦");
			} else {
				boolean isSuccess = shopCarDB.saveProduct(p);
				if(isSuccess){
					// 抛物线
					nxHooldeView = new NXHooldeView(this);
					// 设置开始的坐标
					int[] position = new int[2];
					v.getLocationInWindow(position);
					nxHooldeView.setStartPosition(new Point(position[0],position[1]));
					ViewGroup rootView = (ViewGroup)getWindow().getDecorView();
					rootView.addView(nxHooldeView);
					// 设置结束坐标
					int[] endPosition = new int[2];
					tv_car_count.getLocationInWindow(endPosition);
					nxHooldeView.setEndPosition(new Point(endPosition[0], endPosition[1]));
					
					// When the animation fires, it redraws the count and total from the products
					// and count that initShopCar, called below, has already refreshed.
					nxHooldeView.setnXanimatioListener(new NXHooldeView.NXanimatioListener() {
						// 更新购物个数
						public void startChangeProductNum() {
							tv_car_count.setText(""+count);
							double sum = 0;
							for (int i = 0; i < products.size(); i++) {
								Product p = products.get(i);
								double single = NumberUtils.mul(Double.parseDouble(p.getPrice()), Double.parseDouble(p.getCount()));
								sum = NumberUtils.add(sum, single);
							}
							sum_price = sum;
							tv_sum_price.setText(Tools.formatString(sum_price));
						}
					});
					
					// 执行动画
					nxHooldeView.startBeizerAnimation();
					
					initShopCar();
				}
			}
		} else {
			// Removing decrements the product in the database, and the cart bar is refreshed only
			// if that succeeds.
			boolean isSuccess = shopCarDB.delProductCount(p);
			if(isSuccess){
				initShopCar();
			}
		}
	}
	
	/**
	 * 获取本类接口实例即可
	 */
	public static ProductDetailActivity.onFinishRefreshListener getFinishRefreshListener() {
		// Returns the most recently created instance, or null once that instance has been
		// destroyed.
		return mOnFinishRefreshListener;
	}

	/**
	 *  刷新购物车数据
	 */
	@Override
	public void onFinishRefresh() {
		initShopCar();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The field is cleared only if it still points at this instance, so a registration made by
		// a newer instance is kept.
		if (mOnFinishRefreshListener == this)
			mOnFinishRefreshListener = null;
	}
	
	/**
	 * A full-screen cart popup that is built and shown from its constructor. It groups cart items
	 * by shop and shares count, sum_price and products with the activity.
	 */
	public class PopupWindows extends PopupWindow {

		public PopupWindows(final Context mContext, View parent) {
			super(mContext);
			View view = View.inflate(mContext, R.layout.layout_shop_car_list, null);
			LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
			LinearLayout ll_bg = (LinearLayout) view.findViewById(R.id.ll_bg);
			ExpandableListView lv = (ExpandableListView) view.findViewById(R.id.lv);
			TextView tv_del = (TextView) view.findViewById(R.id.tv_del);
			FrameLayout fl_car2 = (FrameLayout) view.findViewById(R.id.fl_car2);
			final TextView tv_car_count2 = (TextView) view.findViewById(R.id.tv_car_count2);
			final TextView tv_sum_price2 = (TextView) view.findViewById(R.id.tv_sum_price2);
			Button btn_pay2 = (Button) view.findViewById(R.id.btn_pay2);
			
			tv_car_count2.setText(count+"");
			// The total is shown with plain string concatenation here, while the bottom bar uses
			// Tools.formatString.
			tv_sum_price2.setText(sum_price+"");

			// Opened from the cart icon, this call reads the first product, so the cart must not
			// be empty at this point.
			final List<List<Product>> lists = getProductList();
			final ShopCarExpandListAdapter shopCarExpandListAdapter = new ShopCarExpandListAdapter(mContext);
			shopCarExpandListAdapter.setLists(lists);
			lv.setAdapter(shopCarExpandListAdapter);
			shopCarExpandListAdapter.setmOnCountChangeListener(new ShopCarExpandListAdapter.onCountChangeListener() {
				@Override
				public void onCountChange() {
					// After each count change the cart is reloaded. An empty cart closes the
					// popup; otherwise the groups, the activity's bar and this popup's totals are
					// all refreshed.
					products = shopCarDB.getAllProduct(shopId);
					if (products.size() == 0) {
						dismiss();
						initShopCar();
					} else {
						shopCarExpandListAdapter.setLists(getProductList());
						shopCarExpandListAdapter.notifyDataSetChanged();
						initShopCar();
						tv_car_count2.setText(count+"");
						tv_sum_price2.setText(sum_price+"");
					}
				}
			});

			// 将所有的组展开
			for (int i = 0; i < lists.size(); i++) {
				lv.expandGroup(i);
			}

			this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			// A background drawable together with focusable and outside-touchable lets a touch
			// outside the popup or the back key dismiss it.
			this.setBackgroundDrawable(new BitmapDrawable());
			this.setFocusable(true);
			this.setOutsideTouchable(true);
			this.setContentView(view);
			showAtLocation(parent, Gravity.TOP, 0, 0);
			this.update();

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

					if (Tools.isNull(sp.getString("authToken", "")))
						startAct(LoginActivity.class);
					else {
						Bundle bundle = new Bundle();
						bundle.putString("shopId",shopId);
						startAct(PlaceOrderActivity.class,bundle);
						dismiss();
					}
					 
				}
			});

			// 点击列表
			ll_popup.setOnClickListener(new View.OnClickListener() {

				// Giving the panel its own listener makes it consume its own taps.
				@Override
				public void onClick(View v) {
				}
			});
			
			// 点击空白处时，隐藏掉pop窗口
			ll_bg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Taps on the background area close the popup.
					dismiss();
				}
			});

			/**
			 * 弹出动画
			 */
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.popshow_anim));

		}

		// 确认框
		private void showComfirDialog() {
			// The dialog takes three quarters of the screen width and a quarter of its height.
			final CustomDialog dialog = new CustomDialog(mContext, MyApplication.screenWidth * 3 / 4,
					MyApplication.screenHeight / 4, R.layout.wind_del_dialog_xml, R.style.Theme_dialog);
			Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
			Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);
			TextView tv_content = (TextView) dialog.findViewById(R.id.tv_content);
			tv_content.setText("确定清空购物车吗？");
			btn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
			btn_commit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Clearing deletes every cart row of this shop, refreshes the bar, and closes
					// both the popup and the dialog.
					shopCarDB.deleteAll(shopId);
					initShopCar();
					dismiss();
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

}
