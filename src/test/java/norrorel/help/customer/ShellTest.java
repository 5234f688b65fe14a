/*
 * Drives the app's outer shell under Robolectric through the Backend helper, with every test
 * bracketed by Backend.start and Backend.stop. Tests open activities with Backend.open, tap views,
 * and advance the main looper by hand so that delayed posts, toasts and animations run when the
 * test chooses. Tab tests check both the login redirect and which child of tab_content is visible.
 * Back tests give key events explicit times so the two-second window is exact. Update tests edit
 * the server's config row before each new MainActivity opens, and the manifest sweep opens every
 * declared activity with one shared extras Intent and checks injected fields by reflection.
 */
package norrorel.help.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectPLayer;
import com.android.pc.ioc.inject.InjectView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import norrorel.help.customer.activity.MainActivity;
import norrorel.help.customer.activity.home.CommunityActivity;
import norrorel.help.customer.activity.personal.AboutActivity;
import norrorel.help.customer.activity.personal.LoginActivity;
import norrorel.help.customer.application.ApplicationManager;

/** The shell: bottom tabs, Back on Main, the left-edge swipe, and every declared screen opening with its views. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
	@Before
	public void setUp() {
		// Started in every setUp and stopped in tearDown; JUnit runs @After even when a test
		// fails, so each start is matched by one stop.
		Backend.start();
		Backend.community();
	}

	@After
	public void tearDown() {
		Backend.stop();
	}

	@Test
	public void tabsNeedALoginForOrderAndMine() {
		// Opened before any login, so the Order and Me tabs are expected to redirect rather than
		// switch.
		MainActivity main = Backend.open(MainActivity.class, null);
		for (int id : new int[] { R.id.btn_order, R.id.btn_me }) {
			Backend.tap(main.findViewById(id));
			// getNextStartedActivity also removes the intent it returns, so the null check at the
			// end only sees activities started after login.
			assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
			// The home tab stays selected and child 0 of tab_content stays the only visible child.
			assertTabShown(main, R.id.btn_home, 0);
		}
		Backend.login();
		Backend.tap(main.findViewById(R.id.btn_order));
		// The child indexes do not follow the button order: Order shows child 2 and Me shows child
		// 1.
		assertTabShown(main, R.id.btn_order, 2);
		Backend.tap(main.findViewById(R.id.btn_me));
		assertTabShown(main, R.id.btn_me, 1);
		Backend.tap(main.findViewById(R.id.btn_home));
		assertTabShown(main, R.id.btn_home, 0);
		// Once logged in, tab taps switch in place and start no activity.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void backOnHomeTwiceLeavesAndElsewhereReturnsHome() {
		Backend.login();
		MainActivity main = Backend.open(MainActivity.class, null);
		Backend.tap(main.findViewById(R.id.btn_me));
		// Back on the Me tab only returns to home; the explicit event times set the spacing
		// between presses exactly.
		back(main, 10000);
		assertTabShown(main, R.id.btn_home, 0);
		assertFalse(main.isFinishing());
		back(main, 20000);
		// The first Back on home shows this toast; the press at 20000 opens the window.
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		back(main, 22500); // more than 2 s later: asks again
		assertFalse(main.isFinishing());
		// 24000 − 22500 = 1500 ms, which is inside the 2 s window opened by the previous press, so
		// the activity finishes.
		back(main, 24000);
		assertTrue(main.isFinishing());
	}

	@Test
	public void updatePromptBackAndAFailedDownload() {
		// The config map is edited in place, so each put affects only the MainActivity instances
		// opened after it.
		Map<String, Object> config = Backend.server.table("config").get(0);
		config.put("newVersionName", "2.0");
		// an optional update: Back closes the prompt only
		MainActivity main = Backend.open(MainActivity.class, null);
		// A null earlier means any dialog that holds tv_title is accepted.
		Dialog prompt = updatePrompt(null);
		prompt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(prompt.isShowing());
		assertFalse(main.isFinishing());
		// its download fails (nothing listens there): the progress goes away
		config.put("updateType", "1");
		config.put("downloadUrl", "http://127.0.0.1:1/customer.apk");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A fresh Main is opened so that its prompt reflects the updateType and downloadUrl just
		// set.
		final MainActivity again = Backend.open(MainActivity.class, null);
		// The first prompt is passed in because ShadowDialog keeps returning it as the latest
		// dialog until a new one shows.
		Dialog download = updatePrompt(prompt);
		Backend.tap(download.findViewById(R.id.btn_commit));
		// Each poll advances the looper 100 ms so the failed download's callbacks can run; the
		// wait ends once sv_box is gone from the activity.
		Backend.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
				return again.findViewById(R.id.sv_box) == null;
			}
		});
		// a forced update: Back leaves
		config.put("isForced", "1");
		MainActivity forced = Backend.open(MainActivity.class, null);
		// On a forced prompt Back finishes the Main behind it, unlike the optional prompt above.
		updatePrompt(download).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(forced.isFinishing());
	}

	@Test
	public void aClosedScreenIsNoLongerKeptToBeClosedWithItsFlow() {
		// The activity is built directly rather than through Backend.open, so the controller is
		// kept and the lifecycle can be driven through destroy.
		ActivityController<CommunityActivity> c = Robolectric.buildActivity(CommunityActivity.class).setup();
		Backend.settle();
		// The screen must join ApplicationManager.community as soon as it is created.
		assertTrue(ApplicationManager.community.contains(c.get()));
		Backend.tap(c.get().findViewById(R.id.left_back));
		assertTrue(c.get().isFinishing());
		// isFinishing alone is not enough to drop the screen; membership is checked only after
		// destroy has run.
		c.pause().stop().destroy();
		assertFalse(ApplicationManager.community.contains(c.get()));
	}

	@Test
	public void swipeFromTheLeftEdgeClosesTheScreen() {
		AboutActivity about = Backend.open(AboutActivity.class, null);
		View decor = about.getWindow().getDecorView();
		// The decor must be laid out, or a width of 0 would put both swipes at x = 0.
		int w = decor.getWidth();
		assertTrue(w > 0);
		swipe(decor, w / 2, w); // starting mid-screen: no slide
		assertFalse(about.isFinishing());
		// The swipe starts 2 px from the left edge and ends at 60% of the width, so it counts as
		// an edge slide.
		swipe(decor, 2, w * 0.6f);
		assertTrue(about.isFinishing());
	}

	/** Every activity of the manifest, opened with the extras its callers pass: content set, injected views found. */
	@Test
	public void everyDeclaredActivityOpensWithItsViews() throws Exception {
		// Logged in, so that screens needing a user open their own content.
		Backend.login();
		// One template Intent holds every extra. Each string key gets "1" so that getStringExtra
		// callers find a value.
		Intent extras = new Intent();
		for (String key : new String[] { "orderNo", "shopId", "productId", "title", "type", "phone", "sex", "remark",
				"addressId", "addressid", "linkman", "brotherPhone", "address", "shopName", "orderType", "drycleanId",
				"tid", "th", "summary", "state", "serviceId", "realPrice", "paymentType", "packeId", "orderStatusLabel",
				"orderPrice", "name", "house", "expressId", "coupon", "content", "communityid", "community",
				"butlerRefund", "businessStatus", "ads_title", "payment" })
			extras.putExtra(key, "1");
		// Later puts replace the loop's "1": orderNo gets a full order number, and the image keys
		// get URLs served by the server.
		extras.putExtra("orderNo", "DM930");
		extras.putExtra("href", Backend.server.url() + "/img/download.png");
		extras.putExtra("priceImage", Backend.server.url() + "/img/download.png");
		ArrayList<String> imgs = new ArrayList<String>();
		imgs.add(Backend.server.url() + "/img/download.png");
		extras.putExtra("imgs", imgs);
		// Typed extras for keys that are read as a list, a map or an int. Android returns null
		// when an int stored under a key is read back as a String.
		extras.putExtra("map", new HashMap<String, Object>());
		extras.putExtra("Id", 0);
		extras.putExtra("flag", 1);
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ActivityInfo[] all = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
				PackageManager.GET_ACTIVITIES).activities;
		// Stops an empty or partial manifest from letting the sweep pass with nothing checked.
		assertTrue(all.length > 60);
		List<String> faults = new ArrayList<String>();
		for (ActivityInfo info : all) {
			// Failures are collected instead of thrown, so one run reports every broken screen.
			try {
				Class<?> c = Class.forName(info.name);
				// new Intent(extras) copies the template, so setClass changes only the copy.
				Activity a = Robolectric.buildActivity(c.asSubclass(Activity.class),
						new Intent(extras).setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
				Backend.settle();
				// the photo picker stand-in has no layout of its own
				if (c.getName().startsWith("norrorel.") && ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount() == 0)
					faults.add(info.name + ": no content view");
				// a screen with a whole layer of its own (no parent) has none of its base frame's views
				InjectLayer layer = c.getAnnotation(InjectLayer.class);
				boolean framed = layer != null && layer.parent() != -1;
				// The walk goes from the screen class up to, but not including, Activity; the null
				// check ends it if Activity is never reached.
				for (Class<?> k = c; k != Activity.class && k != null; k = k.getSuperclass())
					for (Field f : framed || !k.isAnnotationPresent(InjectPLayer.class) ? k.getDeclaredFields() : new Field[0]) {
						InjectView iv = f.getAnnotation(InjectView.class);
						// Fields with no explicit id and no id resource matching their name are
						// skipped, since no view id can be found for them.
						if (iv == null || (iv.id() == -1 && a.getResources().getIdentifier(f.getName(), "id", a.getPackageName()) == 0))
							continue;
						f.setAccessible(true);
						if (f.get(a) == null)
							faults.add(info.name + "." + f.getName() + " not injected");
					}
			} catch (Throwable e) {
				// Throwable rather than Exception, so Errors such as NoClassDefFoundError are
				// recorded too.
				faults.add(info.name + " failed to open: " + e);
			}
		}
		// The fault list is the failure message, so it names every failing screen.
		assertTrue(faults.toString(), faults.isEmpty());
	}

	/**
	 * The tab must be selected, and exactly the child at index child is VISIBLE; every other child
	 * must not be VISIBLE.
	 */
	private static void assertTabShown(MainActivity main, int tab, int child) {
		assertTrue(main.findViewById(tab).isSelected());
		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tab_content);
		for (int i = 0; i < tabs.getChildCount(); i++)
			assertEquals("tab view " + i, i == child, tabs.getChildAt(i).getVisibility() == View.VISIBLE);
	}

	/** The update prompt of the Main opened last, 2 s after its start (not the earlier one). */
	private static Dialog updatePrompt(final Dialog earlier) {
		// Advancing 2 s lets the delayed prompt post run; the poll then covers any request still
		// in flight.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		Backend.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// tv_title marks the update layout, so other dialogs that show in the meantime do
				// not match.
				return d != null && d != earlier && d.findViewById(R.id.tv_title) != null;
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	private static void back(Activity a, long time) {
		// Both the down time and the event time are the given value, which lets tests space
		// presses independently of the clock.
		a.dispatchKeyEvent(new KeyEvent(time, time, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger from x0 to x1 at mid height in 10 moves over 200 ms, then the slide settles. */
	private static void swipe(View decor, float x0, float x1) {
		long t = SystemClock.uptimeMillis();
		float y = decor.getHeight() / 2;
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		for (int i = 1; i <= 10; i++)
			decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x1, y, 0));
		// 500 ms lets the slide settle and any finish it triggers run.
		shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
	}
}
