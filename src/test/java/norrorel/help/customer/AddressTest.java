/*
 * Runs address scenarios under Robolectric as a logged-in user: listing, swipe-to-delete, adding
 * and editing from the Mine tab, and choosing an address for an express booking. Each result is
 * checked against both the shown rows and the Backend.server addresses table. Some screens are
 * built as ActivityController objects so a pause and resume can make them load their data again
 * after a change.
 */
package norrorel.help.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static norrorel.help.customer.Backend.text;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import norrorel.help.customer.activity.MainActivity;
import norrorel.help.customer.activity.home.express.ExpressBookActivity;
import norrorel.help.customer.activity.personal.AddAddressActivity;
import norrorel.help.customer.activity.personal.ChooseAddressActivity;
import norrorel.help.customer.activity.personal.EditAddressActivity;
import norrorel.help.customer.activity.personal.MyAddressActivity;
import norrorel.help.customer.customview.SwipeListView;
import norrorel.help.customer.fragment.MineFragment;

/** Address jobs: my addresses from the Mine tab, and choosing one for a booking. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {
	/**
	 * This controller is set by myAddresses. The add and edit tests resume it so that the list is
	 * loaded again.
	 */
	private ActivityController<MyAddressActivity> list;

	@Before
	public void setUp() {
		Backend.start();
		Backend.login();
	}

	@After
	public void tearDown() {
		Backend.stop();
	}

	@Test
	public void addressesAreListedAndDeletedBySwipe() {
		SwipeListView slv = myAddresses();
		assertEquals("张三 李四 王五", names(slv));
		assertEquals("幸福路88号 阳光花园 3栋201", text(slv.getChildAt(0), R.id.tv_address));
		View row = slv.getChildAt(0);
		// The gesture goes from near the right edge to near the left edge along the middle of the
		// first row. This is a leftward swipe that reveals the row's delete view.
		int y = row.getTop() + row.getHeight() / 2;
		touch(slv, MotionEvent.ACTION_DOWN, slv.getWidth() - 10, y);
		touch(slv, MotionEvent.ACTION_MOVE, slv.getWidth() / 2, y);
		touch(slv, MotionEvent.ACTION_MOVE, 10, y);
		touch(slv, MotionEvent.ACTION_UP, 10, y);
		// One second of looper time lets the row's scroll settle before its scrollX is compared
		// with the width of the revealed area.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(slv.getRightViewWidth(), row.getScrollX());
		Backend.tap(row.findViewById(R.id.tv_delete));
		toast("删除成功");
		Backend.settle();
		assertEquals("李四 王五", names(slv));
		String ids = "";
		for (Map<String, Object> a : Backend.server.table("addresses"))
			ids += a.get("addressId");
		// Ids are joined with no separator. "23" means only ids 2 and 3 are left after the first
		// row, id 1, was deleted.
		assertEquals("23", ids);
	}

	@Test
	public void addressIsAdded() {
		SwipeListView slv = myAddresses();
		AddAddressActivity add = Backend.follow(tap(list.get(), R.id.tv_right), AddAddressActivity.class);
		// The area field is already filled in before anything is typed into the form.
		assertEquals("阳光花园", text(add.getWindow().getDecorView(), R.id.tv_area));
		type(add, R.id.et_name, "赵六");
		type(add, R.id.et_phone, "13800138009");
		type(add, R.id.et_address, "9栋909");
		tap(add, R.id.tv_woman);
		tap(add, R.id.tv_right);
		toast("添加地址成功");
		assertTrue(add.isFinishing());
		// Pausing and resuming the list makes it fetch the addresses again, which shows the new
		// row.
		list.pause().resume();
		Backend.settle();
		// The new address is appended at index 3 of the server table but is shown third in the
		// list. The list order therefore comes from the response, not from the order the rows were
		// added.
		assertEquals("张三 李四 赵六 王五", names(slv));
		Map<String, Object> a = Backend.server.table("addresses").get(3);
		// communityId, msMr and house are read from the stored row. msMr is "2" because the woman
		// option was tapped.
		assertEquals("1 2 9栋909", a.get("communityId") + " " + a.get("msMr") + " " + a.get("house"));
	}

	@Test
	public void addressIsEdited() {
		SwipeListView slv = myAddresses();
		EditAddressActivity edit = Backend.follow(tap(slv.getChildAt(1), R.id.iv_edit), EditAddressActivity.class);
		assertEquals("李四", ((EditText) edit.findViewById(R.id.et_name)).getText().toString());
		type(edit, R.id.et_address, "5栋502");
		tap(edit, R.id.tv_man);
		tap(edit, R.id.tv_right);
		toast("修改地址成功");
		assertTrue(edit.isFinishing());
		list.pause().resume();
		Backend.settle();
		assertEquals("幸福路88号 阳光花园 5栋502", text(slv.getChildAt(1), R.id.tv_address));
		assertEquals("先生", text(slv.getChildAt(1), R.id.tv_sex));
	}

	@Test
	public void addressIsChosenForABooking() {
		Intent in = new Intent().putExtra("expressId", "1").putExtra("title", "顺丰速运");
		ExpressBookActivity book = Backend.open(ExpressBookActivity.class, in);
		ChooseAddressActivity choose = Backend.follow(tap(book, R.id.ll_address), ChooseAddressActivity.class);
		ListView sections = (ListView) choose.findViewById(R.id.listview);
		assertEquals("可选收货地址", text(sections.getChildAt(0), R.id.text1));
		assertEquals("不在配送范围内", text(sections.getChildAt(1), R.id.text1));
		ListView usable = (ListView) sections.getChildAt(0).findViewById(R.id.lv);
		ListView other = (ListView) sections.getChildAt(1).findViewById(R.id.lv);
		assertEquals("张三 李四", names(usable));
		assertEquals("王五", names(other));
		// Tapping a row in the out-of-range section must not finish the chooser. Only a usable row
		// returns a result.
		Backend.tap(other.getChildAt(0));
		assertTrue(!choose.isFinishing());
		Backend.tap(usable.getChildAt(1));
		assertTrue(choose.isFinishing());
		Intent r = shadowOf(choose).getResultIntent();
		// The second usable row is address id 3. Its result extras carry the full address, the
		// linkman, the sex label and the phone number.
		assertEquals("3 幸福路88号阳光花园5栋102 李四 女士 13800138001", r.getStringExtra("addressId") + " " + r.getStringExtra("address") + " "
				+ r.getStringExtra("linkman") + " " + r.getStringExtra("sex") + " " + r.getStringExtra("phone"));
	}

	@Test
	public void choosingAgainShowsNoAddressesOnceTheyAreDeleted() {
		Intent in = new Intent().putExtra("expressId", "1").putExtra("title", "顺丰速运");
		ExpressBookActivity book = Backend.open(ExpressBookActivity.class, in);
		tap(book, R.id.ll_address);
		// The chooser is built from the booking's started intent as a controller, so that it can
		// be paused and resumed later.
		ActivityController<ChooseAddressActivity> choose = Robolectric.buildActivity(ChooseAddressActivity.class,
				shadowOf(book).getNextStartedActivity()).setup();
		Backend.settle();
		ListView sections = (ListView) choose.get().findViewById(R.id.listview);
		assertEquals("张三 李四", names((ListView) sections.getChildAt(0).findViewById(R.id.lv)));
		// the user deletes both addresses of this community (ids 1, 3), then comes back to the list
		Backend.server.table("addresses").remove(2);
		Backend.server.table("addresses").remove(0);
		choose.pause().resume();
		Backend.settle();
		assertEquals("", names((ListView) sections.getChildAt(0).findViewById(R.id.lv)));
		// An empty usable section shows a placeholder text, found here by its text.
		assertTrue(text(sections.getChildAt(0), "暂无地址").isShown());
		assertEquals("王五", names((ListView) sections.getChildAt(1).findViewById(R.id.lv)));
		// and the last one too
		Backend.server.table("addresses").clear();
		choose.pause().resume();
		Backend.settle();
		// When no section has any address, the screen-wide no-data image is shown.
		assertEquals(View.VISIBLE, choose.get().findViewById(R.id.iv_nodata).getVisibility());
		assertEquals("", names((ListView) sections.getChildAt(0).findViewById(R.id.lv)));
		assertEquals("", names((ListView) sections.getChildAt(1).findViewById(R.id.lv)));
	}

	// ---------------------------------------------------------------- helpers

	/** Mine tab → 我的地址, kept as a controller so the list can be resumed. */
	private SwipeListView myAddresses() {
		MainActivity main = Backend.open(MainActivity.class, null);
		Backend.tap(main.findViewById(R.id.btn_me));
		Backend.settle();
		View mine = null;
		for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof MineFragment)
				mine = f.getView();
		Backend.tap(mine.findViewById(R.id.rl_address));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(MyAddressActivity.class.getName(), next.getComponent().getClassName());
		list = Robolectric.buildActivity(MyAddressActivity.class, next).setup();
		Backend.settle();
		return (SwipeListView) list.get().findViewById(R.id.slv);
	}

	/** The linkman of each shown row. */
	private static String names(ListView lv) {
		String s = "";
		// Only laid-out children are read, so rows outside the list's visible area are not
		// counted.
		for (int i = 0; i < lv.getChildCount(); i++)
			s += (i > 0 ? " " : "") + text(lv.getChildAt(i), R.id.tv_name);
		return s;
	}

	private static void touch(View v, int action, float x, float y) {
		// Each event gets the current time for both the down time and the event time. The event is
		// recycled once it has been dispatched.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static Activity tap(Activity a, int id) {
		Backend.tap(a.findViewById(id));
		return a;
	}

	private static Activity tap(View row, int id) {
		Backend.tap(row.findViewById(id));
		// The row's context is returned as the Activity so that Backend.follow can read the next
		// started screen from it.
		return (Activity) row.getContext();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static void toast(final String text) {
		Backend.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest toast is compared, so a later toast replaces an earlier one
				// before it can be matched.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}
}
