/*
 * Drives the app's launch path under the Robolectric runner with native graphics on a 360x640dp
 * xhdpi screen. It covers a first start, where the guide pager comes before the main screen, and a
 * later start that goes straight to main. Each test runs after Backend.start and Backend.community
 * and ends with Backend.stop. The isFirstRun flag in the isPosition preferences separates the two
 * paths: the first test expects the guide's start button to set it to true, and the second sets it
 * beforehand. The shot helper saves each screen reached as a PNG.
 */
package norrorel.help.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import norrorel.help.customer.activity.LoadingActivity;
import norrorel.help.customer.activity.MainActivity;
import norrorel.help.customer.activity.WecomeActivity;

/** The app started as its launcher starts it, with a screenshot of each screen it reaches (target/screenshots). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchTest {
	@Before
	public void setUp() {
		Backend.start();
		Backend.community();
	}

	@After
	public void tearDown() {
		Backend.stop();
	}

	@Test
	public void firstStartShowsTheGuideThenMain() throws Exception {
		LoadingActivity loading = Backend.open(LoadingActivity.class, null);
		shot(loading, "1_loading");
		// Runs main-looper work posted up to three seconds ahead; the next assertion requires the
		// loading screen to be finishing by then.
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		assertTrue(loading.isFinishing());
		WecomeActivity guide = Backend.follow(loading, WecomeActivity.class);
		shot(guide, "2_guide");
		ViewPager pager = (ViewPager) guide.findViewById(R.id.vp_guide);
		// Jumps to the last guide page without animation, then idles so the pager lays out the
		// pages it keeps as children.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		shadowOf(Looper.getMainLooper()).idle();
		View start = null;
		// Several pages can be children at once, so the loop keeps the btn_start that is visible;
		// if none is visible, start stays null.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View b = pager.getChildAt(i).findViewById(R.id.btn_start);
			if (b.getVisibility() == View.VISIBLE)
				start = b;
		}
		Backend.tap(start);
		// This stored flag is the state the second test sets by hand to skip the guide.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("isPosition", 0).getBoolean("isFirstRun", false));
		MainActivity main = Backend.follow(guide, MainActivity.class);
		shot(main, "3_main_home");
	}

	@Test
	public void laterStartGoesStraightToMain() {
		// commit writes synchronously, so the flag is stored before the loading screen opens.
		RuntimeEnvironment.getApplication().getSharedPreferences("isPosition", 0).edit().putBoolean("isFirstRun", true).commit();
		LoadingActivity loading = Backend.open(LoadingActivity.class, null);
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		Backend.follow(loading, MainActivity.class);
	}

	/**
	 * Draws the window's decor view into an ARGB bitmap and writes it as name.png under
	 * target/screenshots, creating the folder when needed. The width check ties the capture to the
	 * configured screen: 360dp at the xhdpi scale of 2 gives 720 pixels.
	 */
	static void shot(Activity a, String name) throws Exception {
		View decor = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(b));
		File dir = new File("target/screenshots");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		assertEquals(720, b.getWidth());
	}
}
