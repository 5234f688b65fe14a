/*
 * Exercises the service-shop lists and the house rent flow against the test backend, whose tables
 * the tests fill and read directly through Backend.server.table. Screens are reached from the
 * all-types menu by tile position, rows are rendered through the list adapters, and paging is
 * triggered with a pull-up gesture. The rent form is driven by filling its EditTexts, dragging its
 * wheel pickers and answering the photo picker with files written to the app's files folder.
 * Backend.start runs before each test and Backend.stop after. Each test sets up its own login,
 * community choice and the isHouse1 preference that skips the rent intro.
 */
package norrorel.help.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static norrorel.help.customer.Backend.text;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.finalteam.galleryfinal.PickerActivity;
import norrorel.help.customer.activity.home.AllTypeActivity;
import norrorel.help.customer.activity.home.fix.FixShopDetailActivity;
import norrorel.help.customer.activity.home.fix.FixShopListActivity;
import norrorel.help.customer.activity.home.houserent.HistoryRentActivity;
import norrorel.help.customer.activity.home.houserent.HouseRentActivity;
import norrorel.help.customer.refreshlayout.PullToRefreshListView;
import norrorel.help.customer.widget.WheelView;

/** Service shops (repair, pets, housekeeping, recycling) and house rent. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	@Before
	public void setUp() {
		Backend.start();
	}

	@After
	public void tearDown() {
		Backend.stop();
	}

	@Test
	public void findRepairShopPageOpenAndCall() {
		Backend.community();
		// services is the live table, so the ten copies of its first row are served as shops. The
		// first page then shows 10 rows and the next page raises the count to 12.
		List<Map<String, Object>> services = Backend.server.table("services");
		for (int i = 0; i < 10; i++) // a second page of repair shops
			services.add(new HashMap<String, Object>(services.get(0)));
		// Tile 5 of the all-types grid opens the repair shop list.
		FixShopListActivity list = menu(Backend.open(AllTypeActivity.class, null), 5, FixShopListActivity.class); // 维修
		ListView lv = ((PullToRefreshListView) list.findViewById(R.id.ptr)).getRefreshableView();
		assertEquals(10, lv.getAdapter().getCount());
		pullUp(list);
		assertEquals(12, lv.getAdapter().getCount());
		assertEquals("张师傅开锁", text(row(lv, 1), R.id.tv_title)); // closed
		assertEquals(View.VISIBLE, row(lv, 1).findViewById(R.id.tv_no_sale).getVisibility());

		FixShopDetailActivity detail = item(list, lv, 0, FixShopDetailActivity.class);
		assertEquals("万家维修", text(detail, R.id.tv_shop_title));
		assertEquals("地址：幸福路66号", text(detail, R.id.tv_address));
		// The call button asks for confirmation first; only the dialog's positive button starts
		// ACTION_CALL with the shop's number as a tel: URI.
		Backend.tap(detail.findViewById(R.id.btn_call));
		Backend.tap(ShadowDialog.getLatestDialog().findViewById(R.id.alert_btn_pos));
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13600000001", call.getDataString());

		detail = item(list, lv, 1, FixShopDetailActivity.class); // no phone, no address
		assertEquals("暂无", text(detail, R.id.tv_phone));
		assertEquals("地址：暂无", text(detail, R.id.tv_address));
		Backend.tap(detail.findViewById(R.id.btn_call));
		// Without a phone number the tap shows a toast and starts nothing.
		assertEquals("暂无联系方式", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void publishHouseForRent() throws Exception {
		Backend.login();
		// Tile 11 opens house rent. On a first visit an intro dialog shows, and confirming it
		// stores isHouse1 as 1, which the later tests preset so that no intro appears.
		HouseRentActivity rent = menu(Backend.open(AllTypeActivity.class, null), 11, HouseRentActivity.class); // 房屋出租
		Dialog intro = ShadowDialog.getLatestDialog();
		assertTrue(intro.isShowing());
		Backend.tap(intro.findViewById(R.id.tv_ok));
		assertEquals("1", Backend.prefs().getString("isHouse1", ""));

		Backend.tap(rent.findViewById(R.id.ll_hou));
		// The room-type popup holds three wheels. Dragging them to items 5, 1 and 2 is stored by
		// the server as houseType 五以上12 and shown in the history as 五室以上1厅2卫, so the second and
		// third wheels supply the digits 1 and 2.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View v = pop.getContentView();
		drag(v.findViewById(R.id.wheel_province), 5); // 五室以上
		drag(v.findViewById(R.id.wheel_city), 1);
		drag(v.findViewById(R.id.wheel_district), 2);
		Backend.tap(v.findViewById(R.id.ll_ok));
		assertTrue(!pop.isShowing());
		fill(rent, "翠苑一区", "120", "3500", "南北通透", "赵六", "13900139000");
		// Choosing tv_woman is what reaches the server as msMr 2, which the history shows as 女士
		// after the contact name.
		Backend.tap(rent.findViewById(R.id.tv_woman));

		pick(rent, rent.findViewById(R.id.ll_pic), 9); // 9 chosen, 8 kept: no "+" tile
		GridView gv = (GridView) rent.findViewById(R.id.gv_pic);
		assertEquals(View.VISIBLE, gv.getVisibility());
		assertEquals(8, gv.getAdapter().getCount());
		// Each getView call builds a row from the current data, so the second tap deletes whatever
		// sits at index 1 after the first removal.
		Backend.tap(gv.getAdapter().getView(0, null, gv).findViewById(R.id.iv_del));
		Backend.tap(gv.getAdapter().getView(1, null, gv).findViewById(R.id.iv_del));
		assertEquals(7, gv.getAdapter().getCount()); // 6 photos and "+"
		// Index 6 is now the add tile; its fiv opens the picker again, and one more photo gives 7,
		// which is still below the 8 kept before, so the add tile stays.
		pick(rent, gv.getAdapter().getView(6, null, gv).findViewById(R.id.fiv), 1);
		assertEquals(8, gv.getAdapter().getCount()); // 7 photos and "+"

		Backend.tap(rent.findViewById(R.id.tv_commit));
		// Backend.waitFor polls until the form is finishing; only then are the toast and the
		// stored row checked.
		Backend.waitFor(finished(rent));
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		Map<String, Object> h = Backend.server.table("houserent").get(0);
		assertEquals("翠苑一区", h.get("communityName"));
		assertEquals("五以上12", h.get("houseType"));
		assertEquals("2", h.get("msMr"));
		// housePic holds the uploaded pictures as one comma-separated string, one entry per kept
		// photo.
		assertEquals(7, ((String) h.get("housePic")).split(",").length);
		HistoryRentActivity history = Backend.follow(rent, HistoryRentActivity.class);
		ListView lv = ((PullToRefreshListView) history.findViewById(R.id.ptr)).getRefreshableView();
		assertEquals(1, lv.getAdapter().getCount());
		// Two spaces separate the room description from the area, as in 二室1厅1卫  80㎡ in the next
		// test.
		assertTrue(text(row(lv, 0), R.id.tv_house_type).startsWith("五室以上1厅2卫  "));
	}

	@Test
	public void pickedPhotosShowInTheForm() throws Exception {
		Backend.login();
		Backend.prefs().edit().putString("isHouse1", "1").commit();
		HouseRentActivity rent = Backend.open(HouseRentActivity.class, null);
		pick(rent, rent.findViewById(R.id.ll_pic), 1);
		GridView gv = (GridView) rent.findViewById(R.id.gv_pic);
		final android.widget.ImageView fiv = (android.widget.ImageView) gv.getAdapter().getView(0, null, gv).findViewById(R.id.fiv);
		// the picked file shows, not the placeholder that stays when the file can't be read
		Backend.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// load1b1 is the placeholder resource; any other drawable means the picked file
				// was decoded and shown.
				return fiv.getDrawable() != null && shadowOf(fiv.getDrawable()).getCreatedFromResId() != R.mipmap.load1b1;
			}
		});
	}

	@Test
	public void emptyRequiredFieldsShowTheirMessages() {
		Backend.login();
		Backend.prefs().edit().putString("isHouse1", "1").commit();
		HouseRentActivity rent = Backend.open(HouseRentActivity.class, null);
		assertNull(ShadowDialog.getLatestDialog()); // seen before: no intro
		// Each case leaves one field empty. In the first three cases the room type is also unset,
		// yet each shows its own message, so those checks come before the room-type check in the
		// fourth case.
		String[][] cases = { { "", "80", "2000", "王五", "13900139000", "小区名字不能为空哦" },
				{ "翠苑", "80", "2000", "", "13900139000", "联系人不能为空哦" },
				{ "翠苑", "80", "2000", "王五", "", "联系方式不能为空哦" },
				{ "翠苑", "80", "2000", "王五", "13900139000", "请把房屋的户型信息填写完整" } };
		for (String[] c : cases) {
			fill(rent, c[0], c[1], c[2], "", c[3], c[4]);
			Backend.tap(rent.findViewById(R.id.tv_commit));
			assertEquals(c[5], ShadowToast.getTextOfLatestToast());
		}
		// Tapping et_shi and confirming the popup without dragging keeps the first wheel item,
		// which sets the text to 一.
		Backend.tap(rent.findViewById(R.id.et_shi));
		Backend.tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_ok));
		assertEquals("一", text(rent, R.id.et_shi));
		// With the room type set, area, rent and phone are checked next; the seven-digit 1390013
		// fails the phone number check.
		String[][] more = { { "", "2000", "13900139000", "房屋的面积不能为空哦" }, { "80", "", "13900139000", "房屋的租金不能为空哦" },
				{ "80", "2000", "1390013", "请填写正确的手机号码" } };
		for (String[] c : more) {
			fill(rent, "翠苑", c[0], c[1], "", "王五", c[2]);
			Backend.tap(rent.findViewById(R.id.tv_commit));
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// None of the failed submits may reach the server, so the houserent table stays empty.
		assertTrue(Backend.server.table("houserent").isEmpty());
	}

	@Test
	public void myRentPostingsPage() {
		Backend.login();
		Backend.prefs().edit().putString("isHouse1", "1").commit();
		List<Map<String, Object>> rows = Backend.server.table("houserent");
		// Alternating key and value pairs copied into each row. houseType 二11 is expected to
		// render as 二室1厅1卫, and msMr 2 with linkman 王 as 王女士.
		String[] kv = { "userId", "1", "houseType", "二11", "houseArea", "80", "rentPrice", "2000", "describe", "精装", "linkman", "王",
				"msMr", "2", "phone", "13900139000", "housePic", "", "addTime", "2024-05-01 10:00" };
		// Thirteen rows are added, from 小区12 down to 小区0. The list shows user 1's twelve in that
		// order, ten on the first page and two after paging, and leaves out 小区0.
		for (int i = 12; i >= 0; i--) {
			Map<String, Object> h = new HashMap<String, Object>();
			for (int k = 0; k < kv.length; k += 2)
				h.put(kv[k], kv[k + 1]);
			h.put("communityName", "小区" + i);
			h.put("userId", i == 0 ? "2" : "1"); // the last one is someone else's
			rows.add(h);
		}
		HouseRentActivity rent = Backend.open(HouseRentActivity.class, null);
		Backend.tap(rent.findViewById(R.id.tv_right));
		HistoryRentActivity history = Backend.follow(rent, HistoryRentActivity.class);
		ListView lv = ((PullToRefreshListView) history.findViewById(R.id.ptr)).getRefreshableView();
		assertEquals(10, lv.getAdapter().getCount());
		View first = row(lv, 0);
		assertEquals("小区12", text(first, R.id.tv_community_name));
		assertEquals("2000元/月", text(first, R.id.tv_rent_price));
		assertEquals("二室1厅1卫  80㎡", text(first, R.id.tv_house_type));
		assertEquals("王女士  13900139000", text(first, R.id.tv_linkman));
		assertEquals("2024-05-01 10:00", text(first, R.id.tv_add_time));
		pullUp(history);
		assertEquals(12, lv.getAdapter().getCount());
		assertEquals("小区1", text(row(lv, 11), R.id.tv_community_name));
	}

	// ---------------------------------------------------------------- helpers

	/** Taps the tile at position of the all-types menu and opens the screen it starts. */
	private static <T extends Activity> T menu(AllTypeActivity all, int position, Class<T> expected) {
		AdapterView<?> gv = (AdapterView<?>) all.findViewById(R.id.gv);
		// The click passes a null view, so this works only while the grid's item listener uses
		// just the position.
		gv.performItemClick(null, position, position);
		return Backend.follow(all, expected);
	}

	/**
	 * Clicks list row position and returns what Backend.follow gives for the expected class
	 * started from the screen from.
	 */
	private static <T extends Activity> T item(Activity from, ListView lv, int position, Class<T> expected) {
		lv.performItemClick(null, position, position);
		return Backend.follow(from, expected);
	}

	private static View row(ListView lv, int position) {
		// Builds a fresh row view for position without a recycled view, so its text matches the
		// adapter's data at the moment of the call.
		return lv.getAdapter().getView(position, null, lv);
	}

	/** Pull-up gesture on the screen's list, scrolled to its end; waits for the next page. */
	private static void pullUp(Activity a) {
		final ListView lv = ((PullToRefreshListView) a.findViewById(R.id.ptr)).getRefreshableView();
		// The count is taken before the gesture, so the wait ends only once the adapter holds more
		// rows than before.
		final int before = lv.getAdapter().getCount();
		Backend.pull(a, true);
		Backend.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter().getCount() > before;
			}
		});
	}

	/** Drags a wheel up by the given number of items (36sp each). */
	private static void drag(View wheel, int items) {
		// Travel is items times 36sp in pixels. For example, at a scaled density of 1, five items
		// mean 180 pixels, from y 400 up to 220.
		float y = 400, dy = items * 36 * wheel.getResources().getDisplayMetrics().scaledDensity;
		long t = SystemClock.uptimeMillis();
		wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		// The move and the release come 500 and 1500 ms after the down event at the same end
		// point; the assertion then requires the wheel to rest exactly on items.
		wheel.onTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 50, y - dy, 0));
		wheel.onTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 50, y - dy, 0));
		assertEquals(items, ((WheelView) wheel).getCurrentItem());
	}

	private static void fill(Activity a, String community, String area, String rent, String dec, String name, String phone) {
		// Sets the six form fields in this fixed order; an empty string clears a field.
		int[] ids = { R.id.et_community, R.id.et_area, R.id.et_rent, R.id.et_dec, R.id.et_name, R.id.et_phone };
		String[] values = { community, area, rent, dec, name, phone };
		for (int i = 0; i < ids.length; i++)
			((EditText) a.findViewById(ids[i])).setText(values[i]);
	}

	/** Taps the add control, then answers the system picker of PickerActivity with count small image files. */
	private static void pick(Activity from, View add, int count) throws Exception {
		Backend.tap(add);
		PickerActivity picker = Backend.follow(from, PickerActivity.class);
		// The picker is expected to have asked the system for content with startActivityForResult;
		// answering that same request through receiveResult hands the files back to it.
		ShadowActivity.IntentForResult sys = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, sys.intent.getAction());
		ClipData clip = null;
		for (int i = 0; i < count; i++) {
			// Each file gets its own name p0, p1 and so on, and its bytes differ by index, so no
			// two files are the same.
			File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "p" + i + ".png");
			FileOutputStream out = new FileOutputStream(f);
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', (byte) i });
			out.close();
			ClipData.Item it = new ClipData.Item(Uri.fromFile(f));
			// ClipData takes its first item in the constructor and later ones through addItem;
			// with count 0, clip stays null.
			if (clip == null)
				clip = new ClipData("photos", new String[] { "image/png" }, it);
			else
				clip.addItem(it);
		}
		Intent data = new Intent();
		data.setClipData(clip);
		shadowOf(picker).receiveResult(sys.intent, Activity.RESULT_OK, data);
		shadowOf(Looper.getMainLooper()).idle();
		// After receiving the result the picker must finish itself, passing the files on to the
		// form.
		assertTrue(picker.isFinishing());
	}

	/**
	 * Condition for Backend.waitFor that becomes true once the activity is finishing.
	 */
	private static Callable<Boolean> finished(final Activity a) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		};
	}
}
