/*
 * Checks how pushed messages move through the app. push builds the broadcast for the app's push
 * receiver, with a JSON payload holding title, msgType, dataType, data and content, and idles the
 * main looper so the broadcast is handled before the next assertion. The tests read the outcome
 * from the NorroRelMsgDB message database, the notification manager's shadow, the badge drawables
 * on the main tabs, or the screens that rows and notifications start. In these tests msgType 2
 * marks order messages and 1 system or account ones, and for order rows the data field arrives as
 * the orderNo extra. Backend.login runs before each test and Backend.stop after it.
 */
package norrorel.help.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static norrorel.help.customer.Backend.text;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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

import norrorel.help.customer.activity.MainActivity;
import norrorel.help.customer.activity.OrderMessgaeActivity;
import norrorel.help.customer.activity.SystemActivity;
import norrorel.help.customer.activity.SystemDetailsActivity;
import norrorel.help.customer.activity.home.message.NewsActivity;
import norrorel.help.customer.activity.home.washcloth.WashShopListActivity;
import norrorel.help.customer.activity.order.BuyOrderDetailActivity;
import norrorel.help.customer.activity.order.ExpressOrderDetailActivity;
import norrorel.help.customer.activity.order.WashOrderDetailActivity;
import norrorel.help.customer.activity.personal.RedBagActivity;
import norrorel.help.customer.db.NorroRelMsgDB;
import norrorel.help.customer.refreshlayout.PullToRefreshListView;

/** Push messages: saved with a badge and a notification, the message centre, its two lists, and the app opened from a notification. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
	/**
	 * Application context, taken after the login setup; push and notification use it for
	 * broadcasts and for the notification manager.
	 */
	private Context app;

	@Before
	public void setUp() {
		Backend.start();
		Backend.login();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		Backend.stop();
	}

	@Test
	public void pushIsSavedNotifiedAndTurnsTheBadgesOn() {
		MainActivity main = Backend.open(MainActivity.class, null);
		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tab_content);
		// Children 0 and 1 of tab_content each hold their own iv_xiaoxi badge, and a single push
		// must turn both on.
		ImageView home = (ImageView) tabs.getChildAt(0).findViewById(R.id.iv_xiaoxi);
		ImageView mine = (ImageView) tabs.getChildAt(1).findViewById(R.id.iv_xiaoxi);
		assertFalse(badgeOn(home));
		push("2", "1", "KD920", "快递已取件");
		assertTrue(badgeOn(home));
		assertTrue(badgeOn(mine));
		assertEquals("快递已取件", new NorroRelMsgDB(app).getByUidMessage("2").getMsgTitle());
		// The notification text is the payload's msgContent, which push builds as the title
		// followed by 的内容.
		assertEquals("快递已取件的内容", shadowOf(notification("快递已取件")).getContentText());
		// the same push again is not saved twice
		push("2", "1", "KD920", "快递已取件");
		assertEquals(1, new NorroRelMsgDB(app).getAllMessagesCount());
	}

	@Test
	public void messageCentreShowsCategoriesAndMarksThemRead() {
		push("1", "1", "notice1", "欢迎使用");
		push("2", "1", "DM930", "订单已接单");
		// Built with a controller instead of Backend.open so that later in the test the same
		// MainActivity instance can be paused and resumed.
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
		Backend.settle();
		Backend.tap(mc.get().findViewById(R.id.btn_me));
		Backend.tap(((ViewGroup) mc.get().findViewById(R.id.tab_content)).getChildAt(1).findViewById(R.id.iv_xiaoxi));
		NewsActivity news = Backend.follow(mc.get(), NewsActivity.class);
		assertEquals("欢迎使用", text(news, R.id.tv_system_msg));
		assertEquals("订单已接单", text(news, R.id.tv_order_msg));
		// The count is for order messages only: one here, then two after the next push, which the
		// already open NewsActivity must show without being reopened.
		assertEquals("1", text(news, R.id.tv_order_count));
		push("2", "1", "KD940", "快递已送达");
		assertEquals("快递已送达", text(news, R.id.tv_order_msg));
		assertEquals("2", text(news, R.id.tv_order_count));
		Backend.tap(news.findViewById(R.id.rl_order));
		Backend.follow(news, OrderMessgaeActivity.class);
		// Opening the order list drops getMessagesCount for type 2 to zero, while the single type
		// 1 message still counts until its own list is opened.
		assertEquals(0, new NorroRelMsgDB(app).getMessagesCount("2"));
		assertEquals(1, new NorroRelMsgDB(app).getMessagesCount("1"));
		Backend.tap(news.findViewById(R.id.rl_system));
		Backend.follow(news, SystemActivity.class);
		// back on Main the badge is off
		mc.pause().resume();
		assertFalse(badgeOn((ImageView) ((ViewGroup) mc.get().findViewById(R.id.tab_content)).getChildAt(0).findViewById(R.id.iv_xiaoxi)));
	}

	@Test
	public void accountMessagesOpenWhatTheyPointTo() {
		// dataType and data decide where an account message leads: dataType 2 (RB1) is expected to
		// open RedBagActivity, GX the wash shop list, and notice2 the details screen showing the
		// message content.
		push("1", "2", "RB1", "红包到账");
		push("1", "1", "notice2", "系统维护");
		push("1", "1", "GX", "干洗上新");
		SystemActivity sys = Backend.open(SystemActivity.class, null);
		ListView list = list(sys);
		assertEquals(3, list.getAdapter().getCount());
		// Rows are found by title, so the test does not depend on the order in which the list
		// sorts the messages.
		click(list, indexOf(list, "干洗上新"));
		Backend.follow(sys, WashShopListActivity.class);
		click(list, indexOf(list, "红包到账"));
		Backend.follow(sys, RedBagActivity.class);
		click(list, indexOf(list, "系统维护"));
		SystemDetailsActivity details = Backend.follow(sys, SystemDetailsActivity.class);
		assertEquals("系统维护的内容", text(details, R.id.tv_content));
	}

	@Test
	public void orderMessagesOpenTheOrder() {
		push("2", "1", "DM930", "代买订单");
		push("2", "1", "KD940", "快递订单");
		push("2", "1", "GX950", "干洗订单");
		OrderMessgaeActivity om = Backend.open(OrderMessgaeActivity.class, null);
		ListView list = list(om);
		// Each entry holds a row title, the detail activity class expected for it and the orderNo
		// it must carry; here the DM, KD and GX prefixes lead to three different detail screens.
		String[][] routes = { { "代买订单", BuyOrderDetailActivity.class.getName(), "DM930" },
				{ "快递订单", ExpressOrderDetailActivity.class.getName(), "KD940" },
				{ "干洗订单", WashOrderDetailActivity.class.getName(), "GX950" } };
		for (String[] r : routes) {
			click(list, indexOf(list, r[0]));
			// getNextStartedActivity removes the intent it returns, so each pass of the loop sees
			// only the activity started by its own click.
			Intent next = shadowOf(om).getNextStartedActivity();
			assertEquals(r[1], next.getComponent().getClassName());
			assertEquals(r[2], next.getStringExtra("orderNo"));
		}
	}

	@Test
	public void pullingUpTheOrderMessagesEndsAtOnce() {
		push("2", "1", "DM930", "代买订单");
		OrderMessgaeActivity om = Backend.open(OrderMessgaeActivity.class, null);
		PullToRefreshListView ptr = (PullToRefreshListView) om.findViewById(R.id.ptr);
		// With only one message a pull-up must end at once: after a second the view at child 2 of
		// the refresh layout shows its idle label again, the list is back at translation 0, and it
		// still has one row.
		Backend.pull(om, true);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals("上拉加载更多", text(ptr.getChildAt(2)));
		assertEquals(0f, list(om).getTranslationY(), 0f);
		assertEquals(1, list(om).getAdapter().getCount());
	}

	@Test
	public void longPressDeletesAMessage() {
		// two messages saved at once: deleting one leaves the other
		push("2", "1", "DM930", "代买订单");
		push("2", "1", "DM931", "代买订单二");
		OrderMessgaeActivity om = Backend.open(OrderMessgaeActivity.class, null);
		ListView list = list(om);
		assertEquals(View.INVISIBLE, om.findViewById(R.id.iv_nodata).getVisibility());
		// Deleting list row 0 must remove the message at database index 0, so the one at index 1
		// is recorded first and later checked to be the only one left.
		String kept = new NorroRelMsgDB(app).getByUidTypeMessage("2").get(1).getData();
		// The long-click listener is called directly with a null view; it must return true and
		// open a confirm dialog whose btn_commit deletes the row.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
		Backend.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_commit));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(kept, new NorroRelMsgDB(app).getByUidTypeMessage("2").get(0).getData());
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
		Backend.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_commit));
		assertEquals(0, list.getAdapter().getCount());
		// iv_nodata starts INVISIBLE while rows exist and becomes VISIBLE once the last row is
		// gone.
		assertEquals(View.VISIBLE, om.findViewById(R.id.iv_nodata).getVisibility());
		assertEquals(0, new NorroRelMsgDB(app).getByUidTypeMessage("2").size());
	}

	@Test
	public void notificationOpensTheOrderAndALaterOneItsOwnTarget() {
		push("2", "1", "GX930", "干洗订单");
		// getSavedIntent reads the intent wrapped in the notification's PendingIntent, so building
		// Main with it acts as tapping the notification from a cold start.
		Intent first = shadowOf(notification("干洗订单").contentIntent).getSavedIntent();
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class, first).setup();
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		Intent next = shadowOf(mc.get()).getNextStartedActivity();
		assertEquals(WashOrderDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("GX930", next.getStringExtra("orderNo"));
		// a red-packet notification tapped while Main is alive
		push("1", "2", "RB2", "红包到账");
		// newIntent hands the second notification's intent to the Main that is already running,
		// which is a different path from starting it.
		mc.newIntent(shadowOf(notification("红包到账").contentIntent).getSavedIntent());
		shadowOf(Looper.getMainLooper()).idle();
		Backend.follow(mc.get(), RedBagActivity.class);
	}

	@Test
	public void orderNotificationOfAnotherKindOpensNothing() {
		// WX is not one of the order kinds routed in the other tests, so Main is expected to start
		// nothing and stay open.
		push("2", "1", "WX960", "维修订单");
		Intent tapped = shadowOf(notification("维修订单").contentIntent).getSavedIntent();
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class, tapped).setup();
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertNull(shadowOf(mc.get()).getNextStartedActivity());
		assertFalse(mc.get().isFinishing());
	}

	/** What the push SDK hands the app's receiver: action GET_MSG_DATA with the JSON payload. */
	private void push(String msgType, String dataType, String data, String title) {
		Intent it = new Intent("com.igexin.sdk.action.norrorel.help.customer");
		it.putExtra("action", 10001);
		// The title is used both as msgTitle and inside msgContent, which lets notification and
		// details text be traced back to one call. Values are inserted without escaping, so they
		// must not contain quotes.
		it.putExtra("payload", String.format("{\"msgTitle\":\"%s\",\"msgType\":\"%s\",\"dataType\":\"%s\",\"data\":\"%s\","
				+ "\"msgContent\":\"%s的内容\",\"addTime\":\"2024-05-01 10:00:00\"}", title, msgType, dataType, data, title).getBytes());
		app.sendBroadcast(it);
		// Idling runs the receiver and anything it posts, so the database, badges and
		// notifications are updated when push returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the first posted notification whose content title equals title, and fails the test
	 * if none matches.
	 */
	private Notification notification(String title) {
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			if (title.equals(shadowOf(n).getContentTitle()))
				return n;
		throw new AssertionError("no notification " + title);
	}

	private static boolean badgeOn(ImageView iv) {
		// The badge counts as on only when the icon was created from xiaoxi_you_1x; any other
		// resource counts as off.
		return shadowOf(iv.getDrawable()).getCreatedFromResId() == R.mipmap.xiaoxi_you_1x;
	}

	private static ListView list(Activity a) {
		// The screens here share the ptr id for their PullToRefreshListView; the rows live in its
		// inner ListView.
		return ((PullToRefreshListView) a.findViewById(R.id.ptr)).getRefreshableView();
	}

	private static int indexOf(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh by the adapter and compared by tv_title; if no row matches,
			// the test fails with the missing title.
			View row = list.getAdapter().getView(i, null, list);
			if (title.equals(((TextView) row.findViewById(R.id.tv_title)).getText().toString()))
				return i;
		}
		throw new AssertionError("no row " + title);
	}

	private static void click(ListView list, int i) {
		// performItemClick returns true only when an item click listener ran; idling afterwards
		// lets any started screen or posted work finish.
		assertTrue(list.performItemClick(null, i, i));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
