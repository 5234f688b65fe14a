/*
 * Exercises the Home tab of MainActivity and the screens it opens. That covers banners,
 * recommended tiles, special offers, hot shops, the guess-you-like list with pull-down refresh,
 * carousel timers, the service menu and its reordering, search, the in-app web page with its
 * JavaScript bridge, and applying for a community service. Most tests seed or change
 * Backend.server tables and open Home through home(). They reach into the list header through
 * head(), act on a view, and read the next started intent as a short string from describe(). The
 * helpers tap menu tiles across both menu pages, send pull-down and drag gestures, and space taps
 * apart.
 */
package norrorel.help.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static norrorel.help.customer.Backend.text;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import norrorel.help.customer.activity.MainActivity;
import norrorel.help.customer.activity.home.AllTypeActivity;
import norrorel.help.customer.activity.home.ApplyActivity;
import norrorel.help.customer.activity.home.HomeWebView;
import norrorel.help.customer.activity.home.OnSaleActivity;
import norrorel.help.customer.activity.home.SearchActivity;
import norrorel.help.customer.fragment.HomeFragment;
import norrorel.help.customer.refreshlayout.PullToRefreshListView;

/** Home tab jobs and applying for a community service. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Set by home(). Each call replaces it with a newly opened MainActivity, which next(main) and
	 * the finds then use.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		Backend.start();
	}

	@After
	public void tearDown() {
		Backend.stop();
	}

	@Test
	public void bannersOpenThePageOfTheirCode() {
		Backend.community();
		for (String code : "HS CW WX JZ GX".split(" "))
			Backend.server.table("banners").add(new HashMap<String, Object>(map("slot", "hometop", "contentUrl", code, "contentImage", "")));
		home();
		ViewPager vp = (ViewPager) head(R.id.vp);
		// Thirteen banners at 100 positions each gives 1300. Positions 0 to 12 land on the
		// thirteen in order, as the expected list shows.
		assertEquals(1300, vp.getAdapter().getCount());
		List<String> opened = new ArrayList<String>();
		for (int i = 0; i < 13; i++) {
			((View) vp.getAdapter().instantiateItem(vp, i)).performClick();
			opened.add(next(main));
		}
		// The last five entries are the added codes in order: HS, CW, WX and JZ open
		// FixShopListActivity with types 4, 2, 1 and 3, and GX opens WashShopListActivity. The
		// bridge test maps JZ and GX the same way.
		assertEquals(Arrays.asList("ShopMenuActivity shopId=1", "ShopListActivity tid=2", "OnSaleActivity",
				"HomeWebView href=" + Backend.server.url() + "/img/ad.png", "ExpressShopListActivity", "LoginActivity",
				"ApplyActivity type=1", "ApplyActivity type=2", "FixShopListActivity type=4", "FixShopListActivity type=2",
				"FixShopListActivity type=1", "FixShopListActivity type=3", "WashShopListActivity"), opened);
	}

	@Test
	public void recommendedTilesOpenTheirPages() {
		Backend.community();
		home();
		Backend.tap(head(R.id.iv_1));
		assertEquals("WashShopListActivity", next(main));
		Backend.tap(head(R.id.iv_2));
		assertEquals("ShopListActivity tid=5", next(main));
	}

	@Test
	public void specialOffersOpenAProduct() {
		Backend.community();
		home();
		Backend.tap(head(R.id.iv_3));
		OnSaleActivity sale = Backend.follow(main, OnSaleActivity.class);
		ListView lv = (ListView) sale.findViewById(R.id.lv);
		assertEquals(3, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("红豆奶茶", text(row, R.id.tv_order_product_title));
		assertEquals("仅剩 9 杯", text(row, R.id.tv_save));
		assertEquals("￥13.00", text(row, R.id.tv_old_price));
		assertEquals("￥9.90", text(row, R.id.tv_product_single_price));
		row.performClick();
		Intent detail = shadowOf(sale).getNextStartedActivity();
		assertEquals("ProductDetailActivity shopId=2 productId=5", describe(detail));
		assertEquals("10086", detail.getStringExtra("th"));
		assertEquals("1", detail.getStringExtra("businessStatus"));
		assertEquals("午后茶坊", detail.getStringExtra("shopName"));
	}

	@Test
	public void hotShopsFillEveryPageThreeToAPage() {
		Backend.community();
		// The sixth shop is the template for eight copies, ids 10 to 17, each named 热店 plus its id
		// and marked hot.
		Map<String, Object> shop6 = Backend.server.table("shops").get(5);
		for (int i = 10; i < 18; i++) {
			Map<String, Object> copy = new HashMap<String, Object>(shop6);
			copy.putAll(map("shopId", "" + i, "shopName", "热店" + i, "hot", "1"));
			Backend.server.table("shops").add(copy);
		}
		home();
		ViewPager vp = (ViewPager) head(R.id.vp_hot);
		// Four pages of three: with the copies added, the hot shops fill every page, and the last
		// page's third cell is the last copy, 热店17.
		assertEquals(4, vp.getAdapter().getCount());
		// The dot row under the pager holds one dot per page.
		assertEquals(4, ((ViewGroup) head(R.id.ll_dian2)).getChildCount());
		GridView last = (GridView) ((View) vp.getAdapter().instantiateItem(vp, 3)).findViewById(R.id.gv);
		assertEquals(3, last.getAdapter().getCount());
		View cell = last.getAdapter().getView(2, null, last);
		assertEquals("热店17", text(cell, R.id.tv_title));
		cell.performClick();
		Intent shop = shadowOf(main).getNextStartedActivity();
		assertEquals("ShopMenuActivity shopId=17", describe(shop));
		assertEquals("热店17", shop.getStringExtra("title"));
	}

	@Test
	public void guessYouLikeAndPullDownRefresh() {
		Backend.community();
		home();
		ListView lv = ((PullToRefreshListView) main.findViewById(R.id.ptr)).getRefreshableView();
		// The list adapter wraps the guess-you-like adapter behind the header views, so counts and
		// rows come from the wrapped one.
		ListAdapter like = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		assertEquals(3, like.getCount());
		View row = like.getView(0, null, lv);
		assertEquals("老王快餐", text(row, R.id.tv_shop_name));
		row.findViewById(R.id.rl_more).performClick();
		assertEquals("ShopMenuActivity shopId=1", describe(shadowOf(main).getNextStartedActivity()));
		GridView products = (GridView) row.findViewById(R.id.gv);
		assertEquals(3, products.getAdapter().getCount());
		// The second product of shop 1 opens its menu at productId 2 in category 1.
		products.performItemClick(null, 1, 1);
		Intent product = shadowOf(main).getNextStartedActivity();
		assertEquals("ShopMenuActivity shopId=1 productId=2", describe(product));
		assertEquals(1, product.getIntExtra("categoryId", 0));

		// pull down with the banners gone and a shop no longer liked: Home reloads, no carousel runs
		Iterator<Map<String, Object>> it = Backend.server.table("banners").iterator();
		while (it.hasNext())
			if ("hometop".equals(it.next().get("slot")))
				it.remove();
		// The first shop stops being liked, so after the refresh only two liked shops remain.
		Backend.server.table("shops").get(0).put("like", "0");
		pullDown();
		assertEquals(2, like.getCount());
		// With no hometop banners, the dot row is empty.
		assertEquals(0, ((ViewGroup) head(R.id.ll_dian)).getChildCount());
		// Idling 6 s, past the 5 s banner period, lets any banner timer left over from the earlier
		// load run with no banners to turn.
		shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);

		// an expired session sends the user to log in
		Backend.prefs().edit().putString("authToken", "expired").commit();
		pullDown();
		assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
		assertEquals("LoginActivity", next(main));
	}

	@Test
	public void carouselsStopWithTheHomeScreen() {
		Backend.community();
		Map<String, Object> shop6 = Backend.server.table("shops").get(5);
		// Four more hot shops give the hot pager a second page, so it has somewhere to turn.
		for (int i = 10; i < 14; i++) { // a second page of hot shops
			Map<String, Object> copy = new HashMap<String, Object>(shop6);
			copy.putAll(map("shopId", "" + i, "hot", "1"));
			Backend.server.table("shops").add(copy);
		}
		// Built through ActivityController so the test can destroy the activity below.
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
		Backend.settle();
		ViewPager banners = (ViewPager) head(R.id.vp), hot = (ViewPager) head(R.id.vp_hot);
		int banner = banners.getCurrentItem();
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		assertEquals(banner + 1, banners.getCurrentItem()); // turning every 5 s, hot shops every 3 s
		// Timeline: the banner turned at 5 s. After destroy, the hot pager holds still through 8
		// s. At 11 s the banner would have turned again at 10 s, so the unchanged banner+1 shows
		// both timers stopped.
		mc.pause().stop().destroy();
		int page = hot.getCurrentItem();
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		assertEquals(page, hot.getCurrentItem());
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		assertEquals(banner + 1, banners.getCurrentItem());
	}

	@Test
	public void serviceMenuTilesOpenTheirPagesOrLogin() {
		Backend.community();
		home();
		Map<String, String> opened = new LinkedHashMap<String, String>();
		// Fifteen titles cover both menu pages. The LinkedHashMap keeps tap order, so its toString
		// can be compared with one string.
		for (String title : "快餐熟食 下午茶 甜点饮品 小吃 快递 维修 便利店 零食 干洗 家政 物管 房屋出租 宠物 回收 全部".split(" ")) {
			menu(title);
			opened.put(title, next(main));
		}
		// No login in this test: 干洗, 物管 and 房屋出租 open LoginActivity, and the other tiles open
		// their screens.
		assertEquals("{快餐熟食=ShopListActivity tid=1, 下午茶=ShopListActivity tid=2, 甜点饮品=ShopListActivity tid=3, "
				+ "小吃=ShopListActivity tid=4, 快递=ExpressShopListActivity, 维修=FixShopListActivity type=1, "
				+ "便利店=ShopListActivity tid=5, 零食=ShopListActivity tid=6, 干洗=LoginActivity, "
				+ "家政=FixShopListActivity type=3, 物管=LoginActivity, 房屋出租=LoginActivity, "
				+ "宠物=FixShopListActivity type=2, 回收=FixShopListActivity type=4, 全部=AllTypeActivity}", opened.toString());
	}

	@Test
	public void reorderedMenuIsSavedAndShownOnHome() {
		Backend.community();
		home();
		menu("全部");
		AllTypeActivity all = Backend.follow(main, AllTypeActivity.class);
		GridView gv = (GridView) all.findViewById(R.id.gv);
		// long-press 快餐熟食 and drag it onto the third cell
		View from = gv.getChildAt(0), to = gv.getChildAt(2);
		touch(gv, MotionEvent.ACTION_DOWN, from);
		// The 1 s idle between down and move lets the long press take effect, so the move drags
		// the tile.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		touch(gv, MotionEvent.ACTION_MOVE, to);
		touch(gv, MotionEvent.ACTION_UP, to);
		// tv_right saves the order and closes the screen.
		Backend.tap(all.findViewById(R.id.tv_right));
		assertTrue(all.isFinishing());
		assertEquals(14, Backend.prefs().getInt("list_size", 0));
		home();
		// Worked example: dragging the first tile onto the third moves 快餐熟食 to third, and 下午茶 and
		// 甜点饮品 each move up one.
		assertEquals(Arrays.asList("下午茶", "甜点饮品", "快餐熟食", "小吃"), menuTitles().subList(0, 4));
	}

	@Test
	public void searchOpensAShopOrOneOfItsProducts() {
		Backend.community();
		home();
		Backend.tap(main.findViewById(R.id.iv_search));
		SearchActivity search = Backend.follow(main, SearchActivity.class);
		Backend.tap(search.findViewById(R.id.tv_search));
		// An empty keyword only raises the toast.
		assertEquals("请先输入关键字", ShadowToast.getTextOfLatestToast());
		((TextView) search.findViewById(R.id.query)).setText("奶茶");
		Backend.tap(search.findViewById(R.id.tv_search));
		Backend.settle();
		ListView lv = ((PullToRefreshListView) search.findViewById(R.id.ptr)).getRefreshableView();
		assertEquals(1, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("午后茶坊", text(row, R.id.tv_title));
		ViewGroup products = (ViewGroup) row.findViewById(R.id.ll_list0);
		// The matched shop shows two products. The second opens productId 5 in category 3.
		assertEquals(2, products.getChildCount());
		products.getChildAt(1).performClick();
		Intent product = shadowOf(search).getNextStartedActivity();
		assertEquals("ShopMenuActivity shopId=2 productId=5", describe(product));
		assertEquals(3, product.getIntExtra("categoryId", 0));
		lv.performItemClick(row, 0, 0);
		// Tapping the row itself opens the shop menu with no productId.
		assertEquals("ShopMenuActivity shopId=2", next(search));
	}

	@Test
	public void webPageOpensAppPagesThroughItsBridge() {
		Backend.community();
		home();
		((View) ((ViewPager) head(R.id.vp)).getAdapter().instantiateItem((ViewGroup) head(R.id.vp), 3)).performClick();
		HomeWebView web = Backend.follow(main, HomeWebView.class);
		WebView wb = (WebView) web.findViewById(R.id.wb);
		assertEquals(Backend.server.url() + "/img/ad.png", shadowOf(wb).getLastLoadedUrl());
		// The bridge object is registered on the WebView under the name renrinor.
		HomeWebView.WebAppInterface bridge = (HomeWebView.WebAppInterface) shadowOf(wb).getJavascriptInterface("renrinor");
		List<String> opened = new ArrayList<String>();
		// Each code is passed with its double quotes included.
		for (String code : new String[] { "\"DMSP2\"", "\"FWZC\"", "\"GX\"", "\"JZ\"" }) {
			bridge.openAppPage(code);
			opened.add(next(web));
		}
		assertEquals(Arrays.asList("ShopMenuActivity shopId=2", "LoginActivity", "WashShopListActivity",
				"FixShopListActivity type=3"), opened);
	}

	@Test
	public void webPageOpensOtherSitesInTheBrowserWithoutTheBridge() {
		Backend.community();
		home();
		((View) ((ViewPager) head(R.id.vp)).getAdapter().instantiateItem((ViewGroup) head(R.id.vp), 3)).performClick();
		HomeWebView web = Backend.follow(main, HomeWebView.class);
		WebView wb = (WebView) web.findViewById(R.id.wb);
		WebViewClient client = shadowOf(wb).getWebViewClient();
		String own = Backend.server.url() + "/img/shop1.png";
		// A URL on the app's own server returns true and loads in this WebView, with no activity
		// started.
		assertTrue(client.shouldOverrideUrlLoading(wb, own));
		assertEquals(own, shadowOf(wb).getLastLoadedUrl());
		assertNull(shadowOf(web).getNextStartedActivity());
		// a link to another site: the system browser opens it, this page stays
		assertTrue(client.shouldOverrideUrlLoading(wb, "http://example.com/news"));
		assertEquals(own, shadowOf(wb).getLastLoadedUrl());
		Intent browser = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.com/news", browser.getDataString());
		// a page of another site shown here gets no bridge
		HomeWebView other = Backend.open(HomeWebView.class, new Intent().putExtra("href", "http://example.com/"));
		WebView otherWb = (WebView) other.findViewById(R.id.wb);
		// A page from another site gets no renrinor bridge.
		assertNull(shadowOf(otherWb).getJavascriptInterface("renrinor"));
		// and its own links open in place
		assertTrue(shadowOf(otherWb).getWebViewClient().shouldOverrideUrlLoading(otherWb, "http://example.com/more"));
		assertEquals("http://example.com/more", shadowOf(otherWb).getLastLoadedUrl());
	}

	@Test
	public void applyToOpenACommunityService() {
		Backend.login();
		home();
		// After login, 物管 opens ApplyActivity instead of LoginActivity.
		menu("物管");
		ApplyActivity apply = Backend.follow(main, ApplyActivity.class);
		assertEquals(View.VISIBLE, apply.findViewById(R.id.btn_apply).getVisibility());
		assertEquals(View.GONE, apply.findViewById(R.id.btn_is_open).getVisibility());
		Backend.tap(apply.findViewById(R.id.btn_apply));
		Backend.settle();
		assertEquals("申请成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, apply.findViewById(R.id.btn_is_open).getVisibility());
		assertEquals(View.GONE, apply.findViewById(R.id.btn_apply).getVisibility());
		// The apply tap stored exactly one row in the server's applications table.
		assertEquals(1, Backend.server.table("applications").size());
		// applied: the next visit shows it as open
		ApplyActivity again = Backend.open(ApplyActivity.class, new Intent().putExtra("type", "1").putExtra("title", "物管"));
		assertEquals(View.VISIBLE, again.findViewById(R.id.btn_is_open).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.btn_apply).getVisibility());
	}

	// ---------------------------------------------------------------- helpers

	private void home() {
		main = Backend.open(MainActivity.class, null);
	}

	/** A view of Home's list header (banners, menu, tiles, hot shops). */
	private View head(int id) {
		// The header is reached through the private headView field of HomeFragment.onCityBack.
		View headView = ReflectionHelpers.getField(HomeFragment.onCityBack, "headView");
		return headView.findViewById(id);
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		// Keys and values alternate, so kv needs an even length; an odd one throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** The screen an intent opens, with its key extras. */
	private static String describe(Intent intent) {
		String c = intent.getComponent().getClassName();
		// Only the simple class name after the last dot is kept.
		StringBuilder sb = new StringBuilder(c.substring(c.lastIndexOf('.') + 1));
		Bundle b = intent.getExtras();
		// The keys are appended in this fixed order, and absent ones are skipped, e.g.
		// ShopMenuActivity shopId=2 productId=5. b is null when the intent has no extras.
		for (String k : "shopId tid type productId href".split(" "))
			if (b != null && b.get(k) != null)
				sb.append(' ').append(k).append('=').append(b.get(k));
		return sb.toString();
	}

	private static String next(Activity a) {
		// getNextStartedActivity removes the intent it returns, so repeated calls walk through the
		// started screens one by one.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		return describe(intent);
	}

	/** The menu grids of Home's two pages. */
	private List<GridView> menuGrids() {
		ViewPager vp = (ViewPager) head(R.id.vp_menu);
		List<GridView> l = new ArrayList<GridView>();
		for (int p = 0; p < 2; p++)
			l.add((GridView) ((View) vp.getAdapter().instantiateItem(vp, p)).findViewById(R.id.gv));
		return l;
	}

	private List<String> menuTitles() {
		List<String> l = new ArrayList<String>();
		for (GridView gv : menuGrids())
			for (int i = 0; i < gv.getAdapter().getCount(); i++)
				l.add((String) gv.getAdapter().getItem(i));
		return l;
	}

	/** Taps the menu tile with this title (spaced past the double-tap guard). */
	private void menu(String title) {
		for (GridView gv : menuGrids())
			for (int i = 0; i < gv.getAdapter().getCount(); i++)
				if (title.equals(gv.getAdapter().getItem(i))) {
					try {
						// Sleeping 520 ms before each tile tap keeps successive menu() calls at
						// least that far apart.
						Thread.sleep(520);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
					gv.performItemClick(gv.getAdapter().getView(i, null, gv), i, i);
					return;
				}
		// A title on neither page fails the test.
		throw new AssertionError("no tile " + title);
	}

	/** A finger pulling Home's list down past the trigger; then the answers settle. */
	private void pullDown() {
		View ptr = main.findViewById(R.id.ptr);
		long t = SystemClock.uptimeMillis();
		// The finger moves from y 100 to 500, a 400 px pull at x 50, over two moves.
		int[] ys = { 100, 130, 500, 500 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++)
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], 50, ys[i], 0));
		Backend.settle();
	}

	/** A touch of the grid at the centre of one of its cells. */
	private static void touch(GridView gv, int action, View cell) {
		long t = SystemClock.uptimeMillis();
		// The touch lands at the cell's centre from its layout bounds, e.g. left 0 and right 100
		// give x 50.
		gv.dispatchTouchEvent(MotionEvent.obtain(t, t, action, (cell.getLeft() + cell.getRight()) / 2f, (cell.getTop() + cell.getBottom()) / 2f, 0));
		// Idling after each event runs work it posted, such as the long-press check.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
