/*
 * Drives the community screens end to end under Robolectric. Each test runs between
 * Backend.start() and Backend.stop(), opens MainActivity or CommunityActivity, acts on views, and
 * then checks views, stored preferences, push tags and toasts. The first test supplies a GPS
 * location and a geocoder answer, then follows the first-run prompt to the community list. The
 * second changes the community from Home through a search. The third checks the list after a
 * cleared search and a trip away from the screen. The helpers find and click locate a row by its
 * visible text and tap it the way the list would.
 */
package norrorel.help.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static norrorel.help.customer.Backend.text;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.amap.api.location.AMapLocationClient;
import com.igexin.sdk.PushManager;

import norrorel.help.customer.activity.MainActivity;
import norrorel.help.customer.activity.home.CommunityActivity;
import norrorel.help.customer.fragment.HomeFragment;

/** Community and location jobs: locate, choose a community, search one, change it from Home. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
	@Before
	public void setUp() {
		Backend.start();
	}

	@After
	public void tearDown() {
		Backend.stop();
	}

	@Test
	public void locatesTheDeviceThenTheUserChoosesTheNearestCommunity() {
		// a fix next to 金色家园 (community 3) and its street address
		Context app = RuntimeEnvironment.getApplication();
		// The location permission is granted before anything asks for it; the test does not cover
		// the refused case.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.2899);
		fix.setLongitude(120.1301);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Geocoder geocoder = new Geocoder(app);
		Address a = new Address(Locale.CHINA);
		a.setAddressLine(0, "中国浙江省杭州市西湖区文三路200号");
		shadowOf(geocoder).setFromLocation(Arrays.asList(a));
		// The geocoder carrying the canned address goes into AMapLocationClient's static geocoder
		// field, so the address asserted below comes from the line set above.
		ReflectionHelpers.setStaticField(AMapLocationClient.class, "geocoder", geocoder);

		final MainActivity main = Backend.open(MainActivity.class, null);
		// This is checked right after opening and before waiting on the location, so the prompt
		// appears without a community having been chosen.
		assertEquals("请先选择您所在的小区", ShadowToast.getTextOfLatestToast());
		// Polls until tv_address is non-empty, because the located address is not yet there when
		// open returns.
		Backend.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(main, R.id.tv_address).length() > 0;
			}
		});
		// Worked example: the address line 中国浙江省杭州市西湖区文三路200号 is shown without its leading 中国浙江省.
		assertEquals("杭州市西湖区文三路200号", text(main, R.id.tv_address));
		// The latitude is stored as text, as the same 30.2899 that was set on the location.
		assertEquals("30.2899", Backend.prefs().getString("lat", ""));
		CommunityActivity c = Backend.follow(main, CommunityActivity.class);
		// On this first-run path the back arrow is INVISIBLE. The second test opens the list from
		// Home and expects it VISIBLE.
		assertEquals(View.INVISIBLE, c.findViewById(R.id.left_back).getVisibility());
		// nearest first: the located community, then the nearby ones
		View located = find(c.findViewById(R.id.listview), "金色家园");
		// The lookup goes through the parent because find returns the TextView, not the row. The
		// refresh icon sits beside the located community's name.
		assertEquals(View.VISIBLE, ((ViewGroup) located.getParent()).findViewById(R.id.iv_refresh).getVisibility());
		assertTrue(find(c.findViewById(R.id.listview), "阳光花园") != null);
		// Choosing the row stores communityId 3, retitles Home and closes the list, as the next
		// asserts and the isFinishing check show.
		click(located);
		assertEquals("3", Backend.prefs().getString("communityId", ""));
		assertEquals("金色家园", text(main, R.id.tv_address));
		// Home reloaded for community 3: its seven banners (the eighth is for community 1 only)
		View head = ReflectionHelpers.getField(HomeFragment.onCityBack, "headView");
		// The banner pager reports 100 positions per banner, so seven banners give 700. HomeTest
		// sees 1300 for thirteen.
		assertEquals(700, ((ViewPager) head.findViewById(R.id.vp)).getAdapter().getCount());
		assertTrue(c.isFinishing());
	}

	@Test
	public void changesTheCommunityFromHomeBySearchingItsName() {
		Backend.community();
		MainActivity main = Backend.open(MainActivity.class, null);
		assertEquals("阳光花园", text(main, R.id.tv_address));
		Backend.tap(main.findViewById(R.id.tv_address));
		CommunityActivity c = Backend.follow(main, CommunityActivity.class);
		assertEquals(View.VISIBLE, c.findViewById(R.id.left_back).getVisibility());
		EditText query = (EditText) c.findViewById(R.id.query);
		// A search with an empty query only raises the toast; it leaves the list as it is.
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("请先输入关键字", ShadowToast.getTextOfLatestToast());
		// refresh on the located row drops a typed keyword and reloads the nearby list
		View refresh = ((ViewGroup) find(c.findViewById(R.id.listview), "阳光花园").getParent()).findViewById(R.id.iv_refresh);
		query.setText("翠湖");
		Backend.tap(refresh);
		Backend.settle();
		// The typed keyword 翠湖 is gone after the refresh, and 金色家园 from the nearby list is back on
		// screen.
		assertEquals("", query.getText().toString());
		assertTrue(find(c.findViewById(R.id.listview), "金色家园") != null);

		query.setText("翠湖");
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Backend.settle();
		ListView results = (ListView) c.findViewById(R.id.lv_search);
		assertEquals(View.VISIBLE, results.getVisibility());
		assertEquals(1, results.getAdapter().getCount());
		// find only matches shown views under the results list, so null means the nearby community
		// 阳光花园 isn't among the one 翠湖 result.
		assertNull(find(results, "阳光花园"));
		// a search that finds nothing leaves no rows of the last one
		query.setText("无此小区");
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Backend.settle();
		assertEquals(View.VISIBLE, c.findViewById(R.id.iv_nodata).getVisibility());
		// Zero rows alongside iv_nodata shows the previous search's row was cleared, not merely
		// hidden.
		assertEquals(0, results.getAdapter().getCount());
		query.setText("翠湖");
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Backend.settle();
		click(find(results, "翠湖小区"));
		assertEquals("2", Backend.prefs().getString("communityId", ""));
		// Choosing community 2 also sets a push tag built from its id, community_2.
		assertEquals("community_2", PushManager.getInstance().getTags()[0].getName());
		assertEquals("翠湖小区", text(main, R.id.tv_address));
		assertTrue(c.isFinishing());
	}

	@Test
	public void clearedSearchLeavesTheWholeListOnReturn() {
		Backend.community();
		// Built through ActivityController rather than Backend.open, so the lifecycle can be
		// driven by hand below.
		ActivityController<CommunityActivity> cc = Robolectric.buildActivity(CommunityActivity.class).setup();
		Backend.settle();
		CommunityActivity c = cc.get();
		EditText query = (EditText) c.findViewById(R.id.query);
		query.setText("翠湖");
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Backend.settle();
		Backend.tap(c.findViewById(R.id.search_clear));
		assertEquals("", query.getText().toString());
		// back to the screen: every nearby community, not only the last search's
		cc.pause().stop().restart().start().resume();
		Backend.settle();
		assertTrue(find(c.findViewById(R.id.listview), "阳光花园") != null);
		assertTrue(find(c.findViewById(R.id.listview), "金色家园") != null);
	}

	/** The shown TextView with this text under root, or null. */
	static TextView find(View root, String text) {
		// isShown rejects views that are hidden themselves or under a hidden ancestor, so rows in
		// a GONE list don't match.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown())
			return (TextView) root;
		// The search is depth first, so the first shown match in child order is returned.
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView t = find(((ViewGroup) root).getChildAt(i), text);
				if (t != null)
					return t;
			}
		return null;
	}

	/** Taps the view's row: the nearest clickable ancestor, or the list item that holds it; then lets Home reload. */
	static void click(View v) {
		View row = v;
		// The climb stops at the first view with a click listener, or at a direct child of a
		// ListView, so a plain text inside a list row ends at the row.
		while (!row.hasOnClickListeners() && !(row.getParent() instanceof ListView))
			row = (View) row.getParent();
		if (row.hasOnClickListeners()) {
			Backend.tap(row);
		} else {
			ListView lv = (ListView) row.getParent();
			int pos = lv.getPositionForView(row);
			// The assertion fails if the list has no item-click listener to take the tap.
			assertTrue(lv.performItemClick(row, pos, lv.getItemIdAtPosition(pos)));
		}
		// Settling after every tap lets the Home reload finish before the caller's asserts.
		Backend.settle();
	}
}
