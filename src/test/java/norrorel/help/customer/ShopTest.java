/*
 * Covers buying from shops through real activities. Tests log in, change maps in the server's
 * shops table when a case needs it, open screens with Backend, and then read both the views and
 * the ShopCarDB rows for user "1". Rows are found by having the adapter build each view, so rows
 * scrolled off screen can still be checked and tapped. A shop menu can be opened at a product, and
 * the cart can be read for the community stored in preferences. CheckoutTest reuses the
 * package-private helpers, so their signatures are shared.
 */
package norrorel.help.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static norrorel.help.customer.Backend.text;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import norrorel.help.customer.activity.PhotoActivitySelect;
import norrorel.help.customer.activity.home.daimai.ProductDetailActivity;
import norrorel.help.customer.activity.home.daimai.ShopDetailActivity;
import norrorel.help.customer.activity.home.daimai.ShopListActivity;
import norrorel.help.customer.activity.home.daimai.ShopMenuActivity;
import norrorel.help.customer.customview.NXHooldeView;
import norrorel.help.customer.customview.PhotoView;
import norrorel.help.customer.db.ShopCarDB;
import norrorel.help.customer.entity.Product;
import norrorel.help.customer.refreshlayout.PullToRefreshListView;

/** Buying from shops: shop lists, banners, a shop's menu, the local cart, product and shop details. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
	@Before
	public void setUp() {
		Backend.start();
		// Every test runs logged in, and cart() reads rows for user id "1".
		Backend.login();
	}

	@After
	public void tearDown() {
		Backend.stop();
	}

	@Test
	@Config(qualifiers = "h800dp") // both rows fit, so the list is at its end for the pull-up
	public void browseShopsThenSortAndFilterStartAgainAtPage1() {
		ShopListActivity a = Backend.open(ShopListActivity.class, new Intent().putExtra("tid", "1"));
		PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.ptr);
		assertEquals("快餐熟食", text(a, R.id.tv_fenlei));
		// The default order puts 老王快餐 before 二号快餐.
		assertEquals(Arrays.asList("老王快餐", "二号快餐"), shops(ptr));
		// The map returned by shop() sits in the server's table, so this distance shows up in the
		// next request: the distance sort below.
		shop("7").put("distance", "100m");
		pullUp(ptr); // page 2: no more shops
		pick(a, R.id.tv_sort, 1); // 距离最近
		assertEquals(Arrays.asList("二号快餐", "老王快餐"), shops(ptr));
		pullUp(ptr);
		// Entry 4 of the category drop-down. The list starts again at page 1 with only that
		// category's one shop.
		pick(a, R.id.tv_fenlei, 4);
		assertEquals("便利店", text(a, R.id.tv_fenlei));
		assertEquals(Arrays.asList("邻家便利店"), shops(ptr));
	}

	@Test
	@Config(qualifiers = "h800dp") // the last row fits, so the list is at its end for the pull-up
	public void aFailedLoadMoreLoadsThatPageOnTheNextPullUp() {
		// Each copy keeps shop 1's fields and gets a distinct id from 100 to 109, so the copies
		// are separate rows.
		for (int i = 0; i < 10; i++) { // 12 shops of class 1: pages of 10 and 2
			Map<String, Object> s = new HashMap<String, Object>(shop("1"));
			s.put("shopId", "" + (100 + i));
			Backend.server.table("shops").add(s);
		}
		ShopListActivity a = Backend.open(ShopListActivity.class, new Intent().putExtra("tid", "1"));
		PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.ptr);
		assertEquals(10, shops(ptr).size());
		Backend.offline(a, true); // the network is down
		assertEquals(10, shops(ptr).size());
		Backend.pull(a, true);
		// 10 + 2 = 12: the pull after the failure fetches the page that failed, so no shop is lost
		// or shown twice.
		assertEquals(12, shops(ptr).size());
	}

	@Test
	public void categoryBannerAndShopRowOpenShops() {
		ShopListActivity a = Backend.open(ShopListActivity.class, new Intent().putExtra("tid", "1"));
		ViewPager vp = (ViewPager) a.findViewById(R.id.vp);
		assertEquals(2, ((ViewGroup) a.findViewById(R.id.ll_dian)).getChildCount()); // 二号快餐 (class 1), 家政 (all)
		// The page whose left edge equals the pager's scrollX is the one currently on screen.
		for (int i = 0; i < vp.getChildCount(); i++)
			if (vp.getChildAt(i).getLeft() == vp.getScrollX())
				Backend.tap(vp.getChildAt(i));
		// Backend.follow opens the activity that a started, so the banner's target shop appears as
		// the menu title.
		assertEquals("二号快餐", text(Backend.follow(a, ShopMenuActivity.class), R.id.tv_title));
		ListView lv = ((PullToRefreshListView) a.findViewById(R.id.ptr)).getRefreshableView();
		// performItemClick with a null view still calls the list's item listener for position 0,
		// the first shop.
		lv.performItemClick(null, 0, 0);
		assertEquals("老王快餐", text(Backend.follow(a, ShopMenuActivity.class), R.id.tv_title));
	}

	@Test
	public void bannerStopsTurningWhenTheListCloses() {
		ActivityController<ShopListActivity> c = Robolectric.buildActivity(ShopListActivity.class, new Intent().putExtra("tid", "1")).setup();
		Backend.settle();
		ViewPager vp = (ViewPager) c.get().findViewById(R.id.vp);
		int at = vp.getCurrentItem();
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		assertTrue(vp.getCurrentItem() != at); // turns every 5 s while open
		// After destroy the timer must stop: 15 s spans three 5 s turns in which the item would
		// otherwise change.
		c.pause().stop().destroy();
		at = vp.getCurrentItem();
		shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS);
		assertEquals(at, vp.getCurrentItem());
	}

	@Test
	@Config(qualifiers = "h320dp")
	public void shopMenuShowsCategoriesAndSectionsAndAClosedShopBlocksAdding() {
		ShopMenuActivity m = menu("1", null);
		assertEquals("本店营业时间：09:00-21:00", text(m, R.id.tv_time));
		ListView left = (ListView) m.findViewById(R.id.leftListview), right = (ListView) m.findViewById(R.id.pinnedListView);
		assertEquals(2, left.getAdapter().getCount());
		// row() fails the test if no row shows 饮料, so this checks that the section header is
		// built.
		assertNotNull(text(row(right, "饮料"), "饮料"));
		// Tapping category 1 scrolls the product list to that category's section.
		left.performItemClick(null, 1, 1);
		Backend.settle();
		assertEquals(3, right.getFirstVisiblePosition()); // header 招牌套餐, 2 products, then 饮料
		// line is hidden on the selected category and shown on the others.
		assertEquals(View.INVISIBLE, left.getChildAt(1).findViewById(R.id.line).getVisibility());
		assertEquals(View.VISIBLE, left.getChildAt(0).findViewById(R.id.line).getVisibility());

		// Shop 3 is closed: its add is refused with a toast, the bar shows the closed label, and
		// nothing reaches the cart.
		ShopMenuActivity closed = menu("3", null);
		Backend.tap(row(closed.findViewById(R.id.pinnedListView), "芝士蛋糕").findViewById(R.id.img_order_add));
		assertEquals("商店还未营业哦", ShadowToast.getTextOfLatestToast());
		assertEquals("商铺暂未营业", text(closed, R.id.tv_shop_car_status));
		assertTrue(cart().isEmpty());
	}

	@Test
	public void shopWithoutCategoriesOpensWithAnEmptyMenu() {
		// An empty category list must still open the menu, with no categories and the empty-cart
		// bar showing.
		shop("1").put("category", new ArrayList<Object>());
		ShopMenuActivity m = menu("1", null);
		assertEquals("本店营业时间：09:00-21:00", text(m, R.id.tv_time));
		assertEquals(0, ((ListView) m.findViewById(R.id.leftListview)).getAdapter().getCount());
		assertEquals(View.VISIBLE, m.findViewById(R.id.relative_bottom_null).getVisibility());
	}

	@Test
	public void addAndRemoveItemsUpdateCartAndBar() {
		ShopMenuActivity m = menu("1", null);
		final List<View> dots = new ArrayList<View>();
		((ViewGroup) m.getWindow().getDecorView()).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {
				dots.add(child);
			}

			public void onChildViewRemoved(View parent, View child) {
			}
		});
		add(m, "宫保鸡丁饭");
		assertTrue("flying dot", dots.get(0) instanceof NXHooldeView);
		add(m, "宫保鸡丁饭");
		add(m, "可乐");
		Backend.settle();
		assertEquals("3", text(m, R.id.tv_car_count));
		// Three items: 18 + 18 for two 宫保鸡丁饭 plus 3 for one 可乐 gives 39.0.
		assertEquals("39.0", text(m, R.id.tv_sum_price));
		// One subtraction leaves product 1 (宫保鸡丁饭) at 1 and product 3 (可乐) at 1.
		Backend.tap(row(m.findViewById(R.id.pinnedListView), "宫保鸡丁饭").findViewById(R.id.img_order_sub));
		assertEquals("2", text(m, R.id.tv_car_count));
		assertEquals("1", count("1"));
		assertEquals("1", count("3"));
	}

	@Test
	public void theSameProductInAnotherCommunityKeepsItsOwnCount() {
		add(menu("1", null), "宫保鸡丁饭");
		// 老王快餐 also serves 翠湖小区: its cart there counts on its own
		Backend.prefs().edit().putString("communityId", "2").putString("communityName", "翠湖小区").commit();
		ShopMenuActivity m = menu("1", null);
		add(m, "宫保鸡丁饭");
		add(m, "宫保鸡丁饭");
		add(m, "宫保鸡丁饭");
		Backend.tap(row(m.findViewById(R.id.pinnedListView), "宫保鸡丁饭").findViewById(R.id.img_order_sub));
		// In 翠湖小区, 3 adds minus 1 gives 2, separate from the 1 added in 阳光花园.
		assertEquals("2", count("1"));
		Backend.prefs().edit().putString("communityId", "1").putString("communityName", "阳光花园").commit();
		assertEquals("1", count("1"));
	}

	@Test
	public void openingAShopAtAProductAddsItOnce() {
		// Opening at product 9 adds it once and positions the list at row 1, where that product
		// sits.
		ShopMenuActivity m = menu("5", "9");
		assertEquals("1", count("9"));
		assertEquals("1", text(m, R.id.tv_car_count));
		assertEquals(1, ((ListView) m.findViewById(R.id.pinnedListView)).getFirstVisiblePosition());
	}

	@Test
	public void cartPopupChangesCounts() {
		ShopMenuActivity m = menu("1", null);
		add(m, "宫保鸡丁饭");
		add(m, "可乐");
		Backend.tap(m.findViewById(R.id.fl_car));
		View pop = popup().getContentView();
		// The popup's add raises product 1 to 2, and both counters read 3 (2 plus one 可乐).
		Backend.tap(cartLine(pop, 0).findViewById(R.id.tv_add));
		assertEquals("2", count("1"));
		assertEquals("3", text(pop, R.id.tv_car_count2));
		assertEquals("3", text(m, R.id.tv_car_count));
		Backend.tap(cartLine(pop, 1).findViewById(R.id.tv_sub));
		assertNull(count("3"));
		Backend.tap(cartLine(pop, 0).findViewById(R.id.tv_sub));
		// Two subtractions take product 1 from 2 to 0. The empty cart closes the popup and shows
		// the empty bar.
		Backend.tap(cartLine(pop, 0).findViewById(R.id.tv_sub));
		assertTrue(cart().isEmpty());
		assertFalse(popup().isShowing());
		assertEquals(View.VISIBLE, m.findViewById(R.id.relative_bottom_null).getVisibility());
	}

	@Test
	public void clearingTheCartEmptiesThisShopsRows() {
		ShopMenuActivity m = menu("1", null);
		add(m, "宫保鸡丁饭");
		// Product 8 goes into shop 5's cart; clearing from shop 1's menu must leave it.
		add(menu("5", null), "矿泉水");
		Backend.tap(m.findViewById(R.id.fl_car));
		Backend.tap(popup().getContentView().findViewById(R.id.tv_del));
		assertEquals("确定清空购物车吗？", text(ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)));
		Backend.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_commit));
		assertEquals(Arrays.asList("8"), pids(cart()));
		assertEquals(View.VISIBLE, m.findViewById(R.id.relative_bottom_null).getVisibility());
	}

	@Test
	public void shopListCartBarShowsAndClearsTheWholeCart() {
		add(menu("1", null), "宫保鸡丁饭");
		add(menu("5", null), "矿泉水");
		ShopListActivity a = Backend.open(ShopListActivity.class, new Intent().putExtra("tid", "1"));
		// The shop list bar covers every shop: 18 + 2 = 20.0.
		assertEquals("2", text(a, R.id.tv_car_count));
		assertEquals("20.0", text(a, R.id.tv_sum_price));
		Backend.tap(a.findViewById(R.id.fl_car));
		View pop = popup().getContentView();
		// One group per shop in the cart.
		assertEquals(2, ((ExpandableListView) pop.findViewById(R.id.lv)).getExpandableListAdapter().getGroupCount());
		Backend.tap(pop.findViewById(R.id.tv_del));
		Backend.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_commit));
		assertTrue(cart().isEmpty());
		assertEquals(View.VISIBLE, a.findViewById(R.id.relative_bottom_null).getVisibility());
	}

	@Test
	public void productDetailsAddToTheShopsCart() {
		ShopMenuActivity m = menu("1", null);
		Backend.tap(row(m.findViewById(R.id.pinnedListView), "宫保鸡丁饭"));
		ProductDetailActivity d = Backend.follow(m, ProductDetailActivity.class);
		assertEquals("宫保鸡丁饭", text(d, R.id.tv_title));
		assertEquals("￥18.00", text(d, R.id.tv_price));
		assertEquals("鸡丁、花生、米饭", text(d, R.id.tv_dec));
		// btn_add puts in the first unit and img_order_add the second, so 2 × 18.00 = 36.0.
		Backend.tap(d.findViewById(R.id.btn_add));
		Backend.tap(d.findViewById(R.id.img_order_add));
		Backend.settle();
		assertEquals("2", text(d, R.id.tv_order_num));
		assertEquals("36.0", text(d, R.id.tv_sum_price));
		Backend.tap(d.findViewById(R.id.iv_back));
		assertTrue(d.isFinishing());
		// The menu behind shows the units added on the detail screen.
		assertEquals("2", text(m, R.id.tv_car_count));
	}

	@Test
	public void shopDetailsPhotosAndCall() {
		ShopMenuActivity m = menu("1", null);
		Backend.tap(m.findViewById(R.id.rl_broadcast));
		ShopDetailActivity d = Backend.follow(m, ShopDetailActivity.class);
		assertEquals("老王快餐", text(d, R.id.tv_shop_title));
		assertEquals("家常快餐，现炒现卖", text(d, R.id.tv_dec));
		((AdapterView<?>) d.findViewById(R.id.mGridView2)).performItemClick(null, 1, 1);
		PhotoActivitySelect p = Backend.follow(d, PhotoActivitySelect.class);
		ViewPager vp = (ViewPager) p.findViewById(R.id.vp_photo);
		assertEquals(2, vp.getAdapter().getCount());
		assertEquals(1, vp.getCurrentItem());
		assertTrue(vp.getChildAt(0) instanceof PhotoView);
		assertEquals("2/2", text(p, R.id.tv_title));
		// The phone row asks first; only btn_commit starts the call intent.
		Backend.tap(d.findViewById(R.id.ll_mobile));
		Backend.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_commit));
		Intent call = shadowOf(d).getNextStartedActivity();
		assertEquals("tel:0571-88000001", call.getData().toString());
	}

	// ---------------------------------------------------------------- helpers (also used by CheckoutTest)

	static Map<String, Object> shop(String id) {
		for (Map<String, Object> s : Backend.server.table("shops"))
			if (id.equals(s.get("shopId")))
				return s;
		throw new AssertionError("no shop " + id);
	}

	/** The shop's menu, opened as a list row (or, with productId, as a search/like product line) opens it. */
	static ShopMenuActivity menu(String shopId, String productId) {
		Intent it = new Intent().putExtra("shopId", shopId);
		// A product open passes categoryId 6 with the productId.
		if (productId != null)
			it.putExtra("productId", productId).putExtra("categoryId", 6);
		return Backend.open(ShopMenuActivity.class, it);
	}

	static void add(ShopMenuActivity m, String product) {
		Backend.tap(row(m.findViewById(R.id.pinnedListView), product).findViewById(R.id.img_order_add));
	}

	/** The user's cart rows in the current community. */
	static List<Product> cart() {
		// A new ShopCarDB on each call reads the rows as the screens last wrote them.
		return new ShopCarDB(RuntimeEnvironment.getApplication()).getAllProductByUid("1");
	}

	/**
	 * The count string of pid's row, or null when the product has no row.
	 */
	static String count(String pid) {
		for (Product p : cart())
			if (p.getProductId().equals(pid))
				return p.getCount();
		return null;
	}

	static List<String> pids(List<Product> l) {
		List<String> r = new ArrayList<String>();
		for (Product p : l)
			r.add(p.getProductId());
		return r;
	}

	/** The row of the list showing s, built by its adapter as the list would. */
	static View row(View list, String s) {
		Adapter a = ((ListView) list).getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// A null convertView gives a freshly bound view even for rows off screen, which
			// findViewById on the list would miss.
			View v = a.getView(i, null, (ViewGroup) list);
			if (text(v, s) != null)
				return v;
		}
		// fail throws, so the return below is never reached.
		fail("no row " + s);
		return null;
	}

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static View cartLine(View pop, int i) {
		ExpandableListView lv = (ExpandableListView) pop.findViewById(R.id.lv);
		ExpandableListAdapter a = lv.getExpandableListAdapter();
		// Group 0 is the cart's first shop; isLastChild is true only for its final line, as the
		// list itself passes it.
		return a.getChildView(0, i, i == a.getChildrenCount(0) - 1, null, lv);
	}

	private static List<String> shops(PullToRefreshListView ptr) {
		List<String> l = new ArrayList<String>();
		ListView lv = ptr.getRefreshableView();
		// A hidden list counts as no shops, so an empty list reads as an empty result.
		if (ptr.getVisibility() == View.VISIBLE)
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				l.add(text(lv.getAdapter().getView(i, null, lv), R.id.tv_title));
		return l;
	}

	/** Opens the drop-down of the tab and picks an entry. */
	private static void pick(Activity a, int tab, int i) {
		Backend.tap(a.findViewById(tab));
		((ListView) popup().getContentView().findViewById(R.id.lv1)).performItemClick(null, i, i);
		Backend.settle();
	}

	/** A finger pulling the list up past the footer. */
	private static void pullUp(View ptr) {
		long t = SystemClock.uptimeMillis();
		// Down at y 600, then moves to 500 and 0, an upward drag of 600 px past the footer of a
		// list already at its end.
		float[] ys = { 600, 500, 0 };
		for (int i = 0; i < ys.length; i++)
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, ys[i], 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 0, 0));
		Backend.settle();
	}
}
