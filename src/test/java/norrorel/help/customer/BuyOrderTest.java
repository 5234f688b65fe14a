/*
 * Drives the buy-order screens against the in-process stub server under Robolectric. Each test
 * logs in the seeded user, reaches the list through the main screen's order tab, and moves to the
 * detail and status screens by clicking rows and following the intents they start. Server state is
 * read and changed directly through Backend.server. Results of finished child screens are not
 * delivered on their own: passBack and receiveResult hand them to the starting screen, and
 * Backend.settle then lets the reload requests they trigger finish. Rows are bound fresh from the
 * adapter, so assertions see what the list would draw without scrolling.
 */
package norrorel.help.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static norrorel.help.customer.Backend.text;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import norrorel.help.customer.activity.MainActivity;
import norrorel.help.customer.activity.order.BuyOrderActivity;
import norrorel.help.customer.activity.order.BuyOrderDetailActivity;
import norrorel.help.customer.activity.order.BuyOrderStatusActivity;
import norrorel.help.customer.activity.order.ChoosePayActivity;
import norrorel.help.customer.activity.order.EvaluateBuyActivity;
import norrorel.help.customer.activity.order.RefundActivity;
import norrorel.help.customer.refreshlayout.PullToRefreshListView;

/** Buy (DM) orders: list, detail, status timeline, cancel, pay, runner, refund, rating, delete. */
@RunWith(RobolectricTestRunner.class)
public class BuyOrderTest {
	@Before
	public void setUp() {
		// The server must be running before login, because login asks it for the seeded phone's
		// token.
		Backend.start();
		Backend.login();
	}

	@After
	public void tearDown() {
		// Besides stopping the server, this closes the cart and message databases' static handles
		// so the next test does not reuse them.
		Backend.stop();
	}

	@Test
	public void listShowsEachOrderWithItsButtons() {
		// Each seeded order's status decides its row's button pair; a null right-hand label in
		// buttons means tv_order_apply is hidden.
		BuyOrderActivity a = list();
		View r10 = row(a, "DM910");
		assertEquals("待支付", text(r10, R.id.tv_status));
		assertEquals("￥" + Backend.server.order("DM910").get("realPrice"), text(r10, R.id.tv_price));
		assertEquals(Backend.server.order("DM910").get("sureCode"), text(r10, R.id.tv_code));
		buttons(r10, "取消订单", "立即支付");
		buttons(row(a, "DM920"), "取消订单", null);
		buttons(row(a, "DM930"), "联系小哥", "申请退款");
		buttons(row(a, "DM950"), "去评价", null);
		buttons(row(a, "DM960"), "删除订单", "查看评价");
		buttons(row(a, "DM970"), "删除订单", null);
		// The hint next to the confirm code opens an alert, read here as the latest dialog.
		Backend.tap(r10.findViewById(R.id.tv_what_code));
		assertTrue(text(ShadowDialog.getLatestDialog().findViewById(R.id.alert_msg)).contains("“确认码”是用来确认收到货物"));
	}

	@Test
	public void detailShowsTheOrderAndItsPayCountdown() {
		BuyOrderActivity a = list();
		Map<String, Object> o = Backend.server.order("DM910");
		BuyOrderDetailActivity d = detail(a, "DM910");
		assertEquals("订单已提交", text(d, R.id.tv_status));
		ListView shops = (ListView) d.findViewById(R.id.listview);
		assertEquals(((List<?>) o.get("products")).size(), shops.getAdapter().getCount());
		ListView items = (ListView) shops.getAdapter().getView(0, null, shops).findViewById(R.id.listview);
		View item = items.getAdapter().getView(0, null, items);
		assertEquals("宫保鸡丁饭 x2", text(item, R.id.tv_productName) + " " + text(item, R.id.tv_productName_count));
		assertEquals("￥3.00 ￥" + o.get("realPrice"), text(d, R.id.tv_paotui_price) + " " + text(d, R.id.tv_order_price));
		assertEquals("少放辣", text(d, R.id.tv_remarks));
		assertTrue(text(d, R.id.tv_address).startsWith(o.get("shippingLinkman") + " "));
		assertEquals("等待付款后分配", text(d, R.id.tv_send_member));
		assertEquals(View.VISIBLE, d.findViewById(R.id.rl_code).getVisibility());
		assertEquals(o.get("sureCode"), text(d, R.id.tv_code));
		// placed 5 minutes ago; times are to the minute, so a minute turning meanwhile takes one more
		assertTrue(text(d, R.id.tv_time), text(d, R.id.tv_time).matches("2[345]:\\d\\d"));
		// The detail screen reuses the row's button ids, so buttons can search the whole window
		// instead of a row.
		buttons(root(d), "取消订单", "立即支付");
		d = detail(a, "DM930");
		// DM930 has a courier, looked up through the order's butlerId, so the detail shows that
		// courier's name instead of the waiting text shown for DM910.
		assertEquals(courier("DM930").get("name"), text(d, R.id.tv_send_member));
		assertEquals("支付宝支付", text(d, R.id.tv_payment));
		assertEquals(View.GONE, d.findViewById(R.id.ll_order_time).getVisibility());
	}

	@Test
	public void statusScreenShowsTheTimeline() {
		BuyOrderStatusActivity s = status(detail(list(), "DM930"));
		ListView lv = (ListView) s.findViewById(R.id.lv_status);
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals("小哥已接单", lastStep(s));
		buttons(root(s), "联系小哥", "申请退款");
	}

	@Test
	public void cancelFromListAndStatusScreen() {
		// The cancel confirmation only sends the request; the row changes after the list reloads,
		// hence waitText rather than a direct read. The stored status becomes "70".
		BuyOrderActivity a = list();
		Backend.tap(row(a, "DM910").findViewById(R.id.tv_cancel_order));
		confirm();
		waitText(a, "DM910", R.id.tv_cancel_order, "删除订单");
		assertEquals("70", Backend.server.order("DM910").get("orderStatus"));
		// detail works on the reloaded list because position searches the current adapter.
		BuyOrderStatusActivity s = status(detail(a, "DM920"));
		Backend.tap(s.findViewById(R.id.tv_cancel_order));
		confirm();
		waitText(s, null, R.id.tv_cancel_order, "删除订单");
		assertEquals("70", Backend.server.order("DM920").get("orderStatus"));
	}

	@Test
	public void payStartsChoosePayAndActsOnItsResult() {
		// The pay button starts ChoosePayActivity from three places: list row, detail and status
		// screen. payIntent consumes the started intent each time, so every tap is checked before
		// the next one.
		BuyOrderActivity a = list();
		Backend.tap(row(a, "DM910").findViewById(R.id.tv_order_apply));
		payIntent(a, "DM910");
		BuyOrderDetailActivity d = detail(a, "DM910");
		Backend.tap(d.findViewById(R.id.tv_order_apply));
		payIntent(d, "DM910");
		BuyOrderStatusActivity s = status(d);
		Backend.tap(s.findViewById(R.id.tv_order_apply));
		Intent pay = payIntent(s, "DM910");
		// The server status is changed before the OK result arrives, so the reloads that result
		// triggers read the paid state.
		Backend.server.setStatus("DM910", 20);
		shadowOf(s).receiveResult(pay, Activity.RESULT_OK, null);
		// The status screen hides its pay button at once, while the detail and the list only
		// change after reloading.
		assertEquals(View.GONE, s.findViewById(R.id.tv_order_apply).getVisibility());
		waitText(d, null, R.id.tv_status, "支付成功");
		waitText(a, "DM910", R.id.tv_status, "待派单");
		// past 30 minutes
		Backend.tap(row(a, "DM911").findViewById(R.id.tv_order_apply));
		assertEquals("支付已超时！", ShadowToast.getTextOfLatestToast());
		d = detail(a, "DM911");
		assertEquals("支付已超时！", text(d, R.id.tv_time_desc));
		Backend.tap(d.findViewById(R.id.tv_order_apply));
		assertEquals("支付已超时！", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(d).getNextStartedActivity());
	}

	@Test
	public void listShowsEachOrderOnceWhenPaidFromDetailAndBackOnTheList() {
		BuyOrderActivity a = list();
		// Row count before paying; the detail's result and the list's own resume both reload the
		// list, and the count staying equal shows the rows were not added twice.
		int n = lv(a).getAdapter().getCount();
		BuyOrderDetailActivity d = detail(a, "DM910");
		Backend.tap(d.findViewById(R.id.tv_order_apply));
		Intent pay = payIntent(d, "DM910");
		Backend.server.setStatus("DM910", 20);
		shadowOf(d).receiveResult(pay, Activity.RESULT_OK, null); // the detail has the list reload
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(a); // back on the list while it reloads
		Backend.settle();
		assertEquals(n, lv(a).getAdapter().getCount());
		assertEquals("待派单", text(row(a, "DM910"), R.id.tv_status));
	}

	@Test
	public void callTheRunner() {
		BuyOrderActivity a = list();
		String phone = (String) courier("DM940").get("phone");
		// For DM940 the left button calls the courier; it opens a dialog showing the number, and
		// its positive button starts ACTION_CALL with a tel: URI.
		Backend.tap(row(a, "DM940").findViewById(R.id.tv_cancel_order));
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals("拨打" + phone + "？", text(dlg.findViewById(R.id.alert_msg)));
		Backend.tap(dlg.findViewById(R.id.alert_btn_pos));
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + phone, call.getDataString());
	}

	@Test
	public void refundWithTheSmsCodeClosesStatusAndDetail() {
		BuyOrderDetailActivity d = detail(list(), "DM930");
		BuyOrderStatusActivity s = status(d);
		Backend.tap(s.findViewById(R.id.tv_order_apply));
		final RefundActivity r = Backend.follow(s, RefundActivity.class);
		assertEquals("订单号：DM930", text(r, R.id.tv_orderId));
		assertEquals("退款金额：" + Backend.server.order("DM930").get("realPrice"), text(r, R.id.tv_amount));
		// Confirming without a code only shows a toast.
		Backend.tap(r.findViewById(R.id.btn_ok));
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		Backend.tap(r.findViewById(R.id.btn_sendCode));
		// The code request runs on a background thread, so the test waits until the stub server
		// has recorded a code for the phone.
		Backend.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Backend.server.lastSmsCode(Backend.PHONE) != null;
			}
		});
		((EditText) r.findViewById(R.id.et_code)).setText(Backend.server.lastSmsCode(Backend.PHONE));
		Backend.tap(r.findViewById(R.id.btn_ok));
		// finished also checks that the refund screen ended with RESULT_OK.
		finished(r);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("退款成功"));
		assertEquals("已退款", Backend.server.order("DM930").get("orderStatusLabel"));
		// The refund result goes to the status screen, which finishes and passes its own result to
		// the detail, which then finishes too.
		passBack(r, s);
		passBack(s, d);
		assertTrue(d.isFinishing());
	}

	@Test
	public void rateFromStatusScreenThenViewTheRating() {
		BuyOrderActivity a = list();
		final BuyOrderStatusActivity s = status(detail(a, "DM950"));
		Backend.tap(s.findViewById(R.id.tv_order_apply));
		final EvaluateBuyActivity e = Backend.follow(s, EvaluateBuyActivity.class);
		// The rating form starts at 5 stars with empty text; a rating of 2 is refused until text
		// is entered.
		assertEquals(5f, ((RatingBar) e.findViewById(R.id.rb_bar1)).getRating(), 0);
		assertEquals("", text(e, R.id.et_text));
		assertEquals(View.VISIBLE, e.findViewById(R.id.ll_shop2).getVisibility());
		((RatingBar) e.findViewById(R.id.rb_bar1)).setRating(2);
		Backend.tap(e.findViewById(R.id.tv_commit));
		assertEquals("星级三级以下必须填写评价哦", ShadowToast.getTextOfLatestToast());
		((EditText) e.findViewById(R.id.et_text)).setText("送得太慢");
		Backend.tap(e.findViewById(R.id.tv_commit));
		finished(e);
		// Submitting the rating sets the stored status to "60".
		assertEquals("60", Backend.server.order("DM950").get("orderStatus"));
		passBack(e, s);
		Backend.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "已评价".equals(lastStep(s));
			}
		});
		buttons(root(s), "删除订单", "查看评价");
		// Calling onResume stands in for returning to the list, which makes it reload and show the
		// new button label.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(a); // back on the list
		waitText(a, "DM950", R.id.tv_order_apply, "查看评价");
		Backend.tap(row(a, "DM950").findViewById(R.id.tv_order_apply));
		EvaluateBuyActivity v = Backend.follow(a, EvaluateBuyActivity.class);
		assertEquals("送得太慢", text(v, R.id.et_text));
		assertEquals(2f, ((RatingBar) v.findViewById(R.id.rb_bar1)).getRating(), 0);
		assertEquals(View.GONE, v.findViewById(R.id.tv_commit).getVisibility());
	}

	@Test
	public void deleteFromListDetailAndStatusScreen() {
		BuyOrderActivity a = list();
		// Deleting from a list row only removes the row; deleting from a detail or status screen
		// finishes that screen.
		Backend.tap(row(a, "DM970").findViewById(R.id.tv_cancel_order));
		confirm();
		Backend.waitFor(gone(a, "DM970"));
		assertEquals("1", Backend.server.order("DM970").get("deleted"));
		BuyOrderDetailActivity d = detail(a, "DM960");
		Backend.tap(d.findViewById(R.id.tv_cancel_order));
		confirm();
		finished(d);
		assertEquals("1", Backend.server.order("DM960").get("deleted"));
		// DM920 is moved to status 70 first so its status screen offers deletion on the left
		// button.
		Backend.server.setStatus("DM920", 70);
		d = detail(a, "DM920");
		BuyOrderStatusActivity s = status(d);
		Backend.tap(s.findViewById(R.id.tv_cancel_order));
		confirm();
		finished(s);
		passBack(s, d);
		assertTrue(d.isFinishing());
		assertEquals("1", Backend.server.order("DM920").get("deleted"));
	}

	// ---------------------------------------------------------------- helpers

	/** Main → Order tab → 代买订单, with its rows loaded. */
	private BuyOrderActivity list() {
		// Backend.open already settles the main screen's requests; the rows still load
		// asynchronously after the list screen opens, hence the wait.
		MainActivity main = Backend.open(MainActivity.class, null);
		Backend.tap(main.findViewById(R.id.btn_order));
		Backend.tap(main.findViewById(R.id.rl_daimai));
		final BuyOrderActivity a = Backend.follow(main, BuyOrderActivity.class);
		Backend.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv(a).getAdapter().getCount() > 0;
			}
		});
		return a;
	}

	private static BuyOrderDetailActivity detail(Activity list, String orderNo) {
		ListView lv = lv(list);
		int i = position(list, orderNo);
		// The clicked view is a freshly bound row, and position doubles as the item id.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		BuyOrderDetailActivity d = Backend.follow(list, BuyOrderDetailActivity.class);
		// The detail fills from a server request, so it counts as ready once it shows the order
		// number.
		waitText(d, null, R.id.tv_order_number, orderNo);
		return d;
	}

	/** The detail's "查看更多状态" → status screen with its timeline loaded. */
	private static BuyOrderStatusActivity status(BuyOrderDetailActivity d) {
		Backend.tap(d.findViewById(R.id.tv_more_status));
		final BuyOrderStatusActivity s = Backend.follow(d, BuyOrderStatusActivity.class);
		Backend.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The timeline adapter is only set once its request answers, so a null adapter
				// means not loaded yet.
				return ((ListView) s.findViewById(R.id.lv_status)).getAdapter() != null;
			}
		});
		return s;
	}

	private static Intent payIntent(Activity from, String orderNo) {
		// getNextStartedActivity removes the intent it returns, so each call sees the next start.
		// The price extra must equal the server's realPrice, and the map extra must carry the same
		// order number.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(ChoosePayActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(orderNo, i.getStringExtra("orderNo"));
		Map<String, Object> o = Backend.server.order(orderNo);
		assertEquals(o.get("realPrice"), i.getStringExtra("orderPrice"));
		assertEquals(orderNo, ((Map<?, ?>) i.getSerializableExtra("map")).get("orderNo"));
		return i;
	}

	private static Map<String, Object> courier(String orderNo) {
		// Linear scan of the couriers table by id; null when the order has no matching courier.
		String id = (String) Backend.server.order(orderNo).get("butlerId");
		for (Map<String, Object> c : Backend.server.table("couriers"))
			if (c.get("id").equals(id))
				return c;
		return null;
	}

	private static void confirm() {
		// Taps the commit button of the most recently shown dialog, the confirmation a delete or
		// cancel tap opened.
		Backend.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_commit));
	}

	private static void finished(final Activity a) {
		Backend.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
		// Waits for finishing first because the screen finishes only after its request answers.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	/** The finished screen's result handed to the screen that started it. */
	private static void passBack(Activity done, Activity to) {
		// Uses the finished screen's own intent so Robolectric can match it to the
		// startActivityForResult call that launched it.
		shadowOf(to).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		Backend.settle();
	}

	private static Callable<Boolean> gone(final Activity list, final String orderNo) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return position(list, orderNo) < 0;
			}
		};
	}

	/** Waits until view id shows text: in the list row orderNo, or on the screen (orderNo null). */
	private static void waitText(final Activity a, final String orderNo, final int id, final String text) {
		Backend.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// row returns null while the order is missing from the list, for example
				// mid-reload, so null counts as not yet.
				View v = orderNo == null ? root(a) : row(a, orderNo);
				return v != null && text.equals(text(v, id));
			}
		});
	}

	/** Title of the status timeline's last (current) step. */
	private static String lastStep(Activity s) {
		ListView lv = (ListView) s.findViewById(R.id.lv_status);
		// Binds the last adapter position; with three steps, as DM930 has, that is index 2.
		return text(lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv), R.id.tv_status_title);
	}

	private static ListView lv(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.ptr)).getRefreshableView();
	}

	/** The bound row of orderNo (as the list would draw it), or null. */
	private static View row(Activity a, String orderNo) {
		int i = position(a, orderNo);
		// A null convertView makes the adapter build a new row on every call, so repeated lookups
		// share no view state.
		return i < 0 ? null : lv(a).getAdapter().getView(i, null, lv(a));
	}

	private static int position(Activity a, String orderNo) {
		ListView lv = lv(a);
		// Items are maps keyed by orderNo; -1 means absent, which row and gone rely on.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (orderNo.equals(((Map<?, ?>) lv.getAdapter().getItem(i)).get("orderNo")))
				return i;
		return -1;
	}

	private static void buttons(View row, String left, String right) {
		assertEquals(left, text(row, R.id.tv_cancel_order));
		View apply = row.findViewById(R.id.tv_order_apply);
		assertEquals(right == null ? View.GONE : View.VISIBLE, apply.getVisibility());
		if (right != null)
			assertEquals(right, text(apply));
	}

	private static View root(Activity a) {
		// The decor view covers the whole window, including the bottom button bar.
		return a.getWindow().getDecorView();
	}

}
