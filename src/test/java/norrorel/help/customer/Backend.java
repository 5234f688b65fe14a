package norrorel.help.customer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import norrorel.help.customer.db.NorroRelMsgDB;
import norrorel.help.customer.refreshlayout.PullToRefreshListView;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.db.ShopCarDB;
import norrorel.help.customer.stub.StubServer;

/** Test helper: the stand-in server in-process, the seeded user's login, and waiting for the app. */
public final class Backend {
	public static final String PHONE = "13800138000";
	public static StubServer server;
	private static long lastTap;

	private Backend() {
	}

	public static StubServer start() {
		server = StubServer.start(0);
		System.setProperty("server.url", server.url());
		return server;
	}

	public static void stop() {
		if (server != null)
			server.stop();
		server = null;
		// The cart and message databases keep one static handle each, which would outlive this test's files
		for (Class<?> c : new Class<?>[] { ShopCarDB.class, NorroRelMsgDB.class }) {
			try {
				Field f = c.getDeclaredField("database");
				f.setAccessible(true);
				if (f.get(null) != null)
					((SQLiteDatabase) f.get(null)).close();
				f.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0);
	}

	/** The seeded user logged in, living in community 1, as LoginActivity and CommunityActivity leave the prefs. */
	public static void login() {
		prefs().edit().putString("authToken", server.token(PHONE)).putString("userId", "1").putString("phone", PHONE)
				.putString("nickName", "小王").putString("communityId", "1").putString("communityName", "阳光花园").commit();
	}

	/** A chosen community, nobody logged in. */
	public static void community() {
		prefs().edit().putString("communityId", "1").putString("communityName", "阳光花园").commit();
	}

	/** Runs the main looper until the condition holds (server answers arrive on background threads). */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!condition.call()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits for the latest dialog to be one that holds the given view (not the progress dialog of a request), and returns it. */
	public static Dialog dialog(final int id) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null;
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	/** A pull on the screen's list (up at its end, else down at its top) while the network is down. */
	public static void offline(Activity a, boolean up) {
		String url = System.getProperty("server.url");
		System.setProperty("server.url", "http://127.0.0.1:1");
		try {
			pull(a, up);
		} finally {
			System.setProperty("server.url", url);
		}
	}

	/** A finger pulling the screen's list (ptr) up at its end, else down at its top; then the answers settle. */
	public static void pull(Activity a, boolean up) {
		PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.ptr);
		ListView lv = ptr.getRefreshableView();
		lv.setSelection(up ? lv.getAdapter().getCount() - 1 : 0);
		settle();
		long t = SystemClock.uptimeMillis();
		float[] ys = up ? new float[] { 2000, 1900, 0, 0 } : new float[] { 0, 100, 2000, 2000 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++)
			ptr.onTouchEvent(MotionEvent.obtain(t, t, actions[i], 100, ys[i], 0));
		settle();
	}

	/** Lets the app's requests settle: runs the looper while any answer may still come, and until no request is under way. */
	public static void settle() {
		long end = System.currentTimeMillis() + 10000;
		for (int i = 0; i < 15 || requesting() && System.currentTimeMillis() < end; i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			if (i < 15)
				shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			else
				shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether a request thread of the app is still waiting for the server. */
	private static boolean requesting() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().startsWith(BaseGetDataController.class.getName()))
					return true;
		return false;
	}

	/** A user's tap: spaced past the app's double-tap guard (500 ms). */
	public static void tap(View v) {
		long wait = lastTap + 520 - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		lastTap = System.currentTimeMillis();
		assertTrue(v.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static <T extends Activity> T open(Class<T> c, Intent intent) {
		ActivityController<T> ac = Robolectric.buildActivity(c, intent == null ? new Intent() : intent);
		T a = ac.setup().get();
		settle();
		return a;
	}

	/** The text of a TextView: itself, or found by id in an activity or a view. */
	public static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	public static String text(Activity a, int id) {
		return text(a.findViewById(id));
	}

	public static String text(View parent, int id) {
		return text(parent.findViewById(id));
	}

	/** The first TextView under root showing s, or null. */
	public static TextView text(View root, String s) {
		List<View> l = new ArrayList<View>();
		l.add(root);
		for (int i = 0; i < l.size(); i++)
			if (l.get(i) instanceof TextView && s.equals(((TextView) l.get(i)).getText().toString()))
				return (TextView) l.get(i);
			else if (l.get(i) instanceof ViewGroup)
				for (int j = 0; j < ((ViewGroup) l.get(i)).getChildCount(); j++)
					l.add(((ViewGroup) l.get(i)).getChildAt(j));
		return null;
	}

	/** The activity the given one started last, started as the system would start it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", next != null);
		org.junit.Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
		return open(expected, next);
	}
}
