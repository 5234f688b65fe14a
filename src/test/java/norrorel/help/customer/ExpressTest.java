/*
 * Walks the express-delivery flows: listing companies behind a login gate, booking a pickup, the
 * order list with its per-status action bars, the order detail, and the status screen with rating
 * and deletion. Tests act through views, then read Backend.server tables and orders to check what
 * was sent or stored. Robolectric shadows catch started activities, and receiveResult feeds
 * results back by hand. The helpers reach the ListView inside the pull-to-refresh wrapper, find a
 * row by order number, space row taps apart and answer confirmation dialogs.
 */
package norrorel.help.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static norrorel.help.customer.Backend.text;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import norrorel.help.customer.activity.PricedescriptionActivity;
import norrorel.help.customer.activity.home.HomeWebView;
import norrorel.help.customer.activity.home.daimai.RemarkActivity;
import norrorel.help.customer.activity.home.express.ExpressBookActivity;
import norrorel.help.customer.activity.home.express.ExpressShopListActivity;
import norrorel.help.customer.activity.order.ChoosePayActivity;
import norrorel.help.customer.activity.order.ExpressEvaluateActivity;
import norrorel.help.customer.activity.order.ExpressOrderActivity;
import norrorel.help.customer.activity.order.ExpressOrderDetailActivity;
import norrorel.help.customer.activity.order.ExpressOrderStatusActivity;
import norrorel.help.customer.activity.personal.ChooseAddressActivity;
import norrorel.help.customer.activity.personal.LoginActivity;
import norrorel.help.customer.customview.PhotoView;
import norrorel.help.customer.refreshlayout.PullToRefreshBase;

/** Express jobs: companies, booking, orders, detail, status, rating. */
@RunWith(RobolectricTestRunner.class)
public class ExpressTest {
	@Before
	public void setUp() {
		Backend.start();
	}

	@After
	public void tearDown() {
		Backend.stop();
	}

	@Test
	public void chooseCompanyLoginGatedAndSeeItsPriceSheet() {
		Backend.community();
		ExpressShopListActivity list = Backend.open(ExpressShopListActivity.class, null);
		ListView lv = listOf(list);
		// Three companies are listed. The first is tapped twice: before login the tap opens
		// LoginActivity, and after Backend.login() it opens the booking screen.
		assertEquals(3, lv.getAdapter().getCount());
		click(lv, 0);
		Backend.follow(list, LoginActivity.class);
		Backend.login();
		click(lv, 0);
		ExpressBookActivity book = Backend.follow(list, ExpressBookActivity.class);
		assertEquals("1", book.getIntent().getStringExtra("expressId"));
		Backend.tap(book.findViewById(R.id.tv_right));
		PricedescriptionActivity price = Backend.follow(book, PricedescriptionActivity.class);
		// The price sheet URL is the server's own URL plus /img/price1.png, passed on as the
		// priceImage extra.
		assertEquals(Backend.server.url() + "/img/price1.png", price.getIntent().getStringExtra("priceImage"));
		assertTrue(price.findViewById(R.id.iv_image) instanceof PhotoView);
	}

	@Test
	public void bookPickupKeepsChosenAddressAndSendNowClearsSlot() {
		Backend.login();
		// Built through ActivityController so the test can pause and resume the screen around the
		// address result.
		ActivityController<ExpressBookActivity> c = Robolectric.buildActivity(ExpressBookActivity.class,
				new Intent().putExtra("expressId", "1").putExtra("title", "顺丰速运").putExtra("priceImage", "")).setup();
		final ExpressBookActivity book = c.get();
		// Waits for the default contact to fill tv_name, so the chosen address replaces something
		// already loaded.
		Backend.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(book, R.id.tv_name).length() > 0;
			}
		});
		// the address chosen in ChooseAddressActivity survives the onResume after it
		Backend.tap(book.findViewById(R.id.ll_address));
		Intent pick = shadowOf(book).getNextStartedActivity();
		assertEquals(ChooseAddressActivity.class.getName(), pick.getComponent().getClassName());
		// The result is delivered while paused and onResume runs after it, the same order as
		// returning from the picker. 老李 in tv_name shows that onResume kept the choice.
		c.pause();
		shadowOf(book).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("addressId", "3").putExtra("address", "三号楼")
				.putExtra("linkman", "老李").putExtra("sex", "先生").putExtra("phone", "13900000003"));
		c.resume();
		Backend.settle();
		assertEquals("老李", text(book, R.id.tv_name));
		// a slot first, then 立即配送 — the booking goes out with sendTime 0
		Backend.tap(book.findViewById(R.id.rl_time));
		View pop = latestPopup().getContentView();
		((RadioGroup) pop.findViewById(R.id.radio_group)).check(R.id.rb_tomorrow);
		GridView grid = (GridView) pop.findViewById(R.id.mGridView);
		// Tomorrow's tab, then the first slot, gives a time text starting with 明天. Null is a valid
		// view for performItemClick here.
		grid.performItemClick(null, 0, 0);
		assertTrue(text(book, R.id.tv_time).startsWith("明天"));
		Backend.tap(book.findViewById(R.id.rl_time));
		// The popup is read again because each tap on rl_time shows a new one.
		Backend.tap(latestPopup().getContentView().findViewById(R.id.tv_now));
		assertEquals("立即配送", text(book, R.id.tv_time));
		Backend.tap(book.findViewById(R.id.rl_remark));
		Intent remark = shadowOf(book).getNextStartedActivity();
		assertEquals(RemarkActivity.class.getName(), remark.getComponent().getClassName());
		// The remark comes back without a pause and resume, since only the address path is checked
		// across onResume.
		shadowOf(book).receiveResult(remark, Activity.RESULT_OK, new Intent().putExtra("remark", "易碎"));
		Backend.tap(book.findViewById(R.id.tv_book));
		Dialog d = Backend.dialog(R.id.alert_msg);
		assertTrue(((TextView) d.findViewById(R.id.alert_msg)).getText().toString().contains("已成功预约小哥"));
		// The test reads row 0 of the orders table. It holds address 3, the 立即配送 shipping text,
		// the remark as note, and status 10.
		Map<String, Object> o = Backend.server.table("orders").get(0);
		assertEquals("3", o.get("addressId"));
		assertEquals("立即配送", o.get("shippingTime"));
		assertEquals("易碎", o.get("note"));
		assertEquals("10", o.get("orderStatus"));
		// The positive button closes the booking screen and opens the order list.
		Backend.tap(d.findViewById(R.id.alert_btn_pos));
		assertTrue(book.isFinishing());
		Backend.follow(book, ExpressOrderActivity.class);
	}

	@Test
	public void listShowsEachStatusBarAndReloadsFromPageOneAfterCancelAndDelete() throws Exception {
		Backend.login();
		ExpressOrderActivity list = Backend.open(ExpressOrderActivity.class, null);
		ListView lv = listOf(list);
		// Seven orders are listed, KD910 to KD970.
		assertEquals(7, lv.getAdapter().getCount());
		// bars[i] is the action bar expected on the i-th order. The second and third share
		// ll_status_2030.
		int[] bars = {R.id.ll_status_10, R.id.ll_status_2030, R.id.ll_status_2030, R.id.ll_status_40, R.id.ll_status_50, R.id.ll_status_60,
				R.id.ll_status_70};
		// The first three rows show the pending-price text, the next three ￥12.00, and the last
		// only the ￥ sign.
		String[] prices = {"支付金额待确认", "支付金额待确认", "支付金额待确认", "￥12.00", "￥12.00", "￥12.00", "￥"};
		for (int i = 0; i < 7; i++) {
			// KD9 + (i + 1) + 0 spells KD910 for i = 0 and KD970 for i = 6.
			View row = row(lv, "KD9" + (i + 1) + "0");
			assertEquals(View.VISIBLE, row.findViewById(bars[i]).getVisibility());
			assertEquals(prices[i], text(row, R.id.tv_price));
		}
		// pull up: page 2 is empty, the list keeps its rows
		Field f = PullToRefreshBase.class.getDeclaredField("mListener");
		f.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener<ListView>) f.get(list.findViewById(R.id.ptr))).onPullUpToRefresh(null);
		Backend.settle();
		// Page 2 comes back empty, so the seven rows of page 1 stay.
		assertEquals(7, lv.getAdapter().getCount());
		// cancel, then delete — each reload starts at page 1
		Backend.tap(row(lv, "KD910").findViewById(R.id.tv_cancel_order));
		confirm("确定要取消此订单吗？");
		assertEquals("70", Backend.server.order("KD910").get("orderStatus"));
		// A cancelled order stays listed at status 70. Only the delete that follows drops the
		// count to 6.
		assertEquals(7, lv.getAdapter().getCount());
		Backend.tap(row(lv, "KD910").findViewById(R.id.tv_delete_order_2));
		confirm("确定要删除此订单吗？");
		assertEquals("1", Backend.server.order("KD910").get("deleted"));
		assertEquals(6, lv.getAdapter().getCount());
	}

	@Test
	public void rowCallsCourierTracksParcelAndPays() {
		Backend.login();
		ExpressOrderActivity list = Backend.open(ExpressOrderActivity.class, null);
		ListView lv = listOf(list);
		Backend.tap(row(lv, "KD920").findViewById(R.id.tv_contact));
		confirm("现在拨打电话联系小哥？");
		Intent call = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// Confirming starts an ACTION_CALL whose tel: number begins 137.
		assertTrue(call.getData().toString().startsWith("tel:137"));
		Backend.tap(row(lv, "KD950").findViewById(R.id.tv_what_code));
		HomeWebView web = Backend.follow(list, HomeWebView.class);
		// The tracking page is the public query URL with the company name and the order's
		// trackNumber from the server.
		assertEquals("https://m.kuaidi100.com/index_all.html?type=圆通速递&postid=" + Backend.server.order("KD950").get("trackNumber"),
				shadowOf((android.webkit.WebView) web.findViewById(R.id.wb)).getLastLoadedUrl());
		Backend.tap(row(lv, "KD940").findViewById(R.id.tv_pay));
		ShadowActivity.IntentForResult pay = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(ChoosePayActivity.class.getName(), pay.intent.getComponent().getClassName());
		assertEquals("KD940", pay.intent.getStringExtra("orderNo"));
		// The price is passed as 12.00, without the ￥ shown on the row.
		assertEquals("12.00", pay.intent.getStringExtra("orderPrice"));
	}

	@Test
	public void detailShowsOrderCancelsPaysAndDeletes() {
		Backend.login();
		ExpressOrderActivity list = Backend.open(ExpressOrderActivity.class, null);
		ListView lv = listOf(list);
		// position finds KD940's index, so the tap hits that order whatever the list order.
		click(lv, position(lv, "KD940"));
		ExpressOrderDetailActivity detail = Backend.follow(list, ExpressOrderDetailActivity.class);
		assertEquals("已计价", text(detail, R.id.tv_status));
		assertEquals("￥12.00", text(detail, R.id.tv_order_price));
		assertEquals("去支付", text(detail, R.id.tv_order_apply));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_contact).getVisibility());
		// pay: ChoosePayActivity for a result; RESULT_OK reloads the paid order
		Backend.tap(detail.findViewById(R.id.tv_order_apply));
		ShadowActivity.IntentForResult pay = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(ChoosePayActivity.class.getName(), pay.intent.getComponent().getClassName());
		assertEquals("12.00", pay.intent.getStringExtra("orderPrice"));
		assertEquals("KD940", ((Map<?, ?>) pay.intent.getSerializableExtra("map")).get("orderNo"));
		// The server moves to status 50 before the result is delivered, so the reload after
		// RESULT_OK reads the paid order. The button becomes 去评价 and the express-number row
		// appears.
		Backend.server.setStatus("KD940", 50);
		shadowOf(detail).receiveResult(pay.intent, Activity.RESULT_OK, null);
		Backend.settle();
		assertEquals("去评价", text(detail, R.id.tv_order_apply));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_express_no).getVisibility());
		// cancel, then delete a waiting order
		Intent open = new Intent().putExtra("orderNo", "KD910");
		// A second detail is opened directly for the waiting order KD910.
		detail = Backend.open(ExpressOrderDetailActivity.class, open);
		Backend.tap(detail.findViewById(R.id.tv_cancel_order));
		confirm("确定要取消该订单吗？");
		assertEquals("70", Backend.server.order("KD910").get("orderStatus"));
		// After the cancel, the same button is relabelled for deleting, so it is tapped again.
		assertEquals("删除订单", text(detail, R.id.tv_cancel_order));
		Backend.tap(detail.findViewById(R.id.tv_cancel_order));
		confirm("确定要删除该订单吗？");
		assertEquals("1", Backend.server.order("KD910").get("deleted"));
		assertTrue(detail.isFinishing());
		// Deleting closes the detail with RESULT_OK for whoever opened it.
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
	}

	@Test
	public void listShowsEachOrderOnceWhenPaidFromDetailAndBackOnTheList() {
		Backend.login();
		ExpressOrderActivity list = Backend.open(ExpressOrderActivity.class, null);
		ListView lv = listOf(list);
		click(lv, position(lv, "KD940"));
		ExpressOrderDetailActivity detail = Backend.follow(list, ExpressOrderDetailActivity.class);
		Backend.tap(detail.findViewById(R.id.tv_order_apply));
		ShadowActivity.IntentForResult pay = shadowOf(detail).getNextStartedActivityForResult();
		Backend.server.setStatus("KD940", 50);
		shadowOf(detail).receiveResult(pay.intent, Activity.RESULT_OK, null); // the detail has the list reload
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(list); // back on the list
		Backend.settle();
		// Both the detail's result and the list's onResume happen before settling, so 7 checks
		// that the rows are not doubled.
		assertEquals(7, lv.getAdapter().getCount());
		assertEquals(View.VISIBLE, row(lv, "KD940").findViewById(R.id.ll_status_50).getVisibility());
	}

	@Test
	public void statusScreenRatesTheCourierAndDeletes() {
		Backend.login();
		ExpressOrderDetailActivity detail = Backend.open(ExpressOrderDetailActivity.class, new Intent().putExtra("orderNo", "KD950"));
		Backend.tap(detail.findViewById(R.id.tv_more_status));
		ShadowActivity.IntentForResult more = shadowOf(detail).getNextStartedActivityForResult();
		ExpressOrderStatusActivity status = Backend.open(ExpressOrderStatusActivity.class, more.intent);
		// KD950 has five status rows, and its bar is the one for status 50.
		assertEquals(5, ((ListView) status.findViewById(R.id.lv_status)).getAdapter().getCount());
		assertEquals(View.VISIBLE, status.findViewById(R.id.ll_status_50).getVisibility());
		// 去评价 asks for a result; rating returns RESULT_OK, so the bar moves to 已评价
		Backend.tap(status.findViewById(R.id.tv_qu_pj));
		ShadowActivity.IntentForResult rate = shadowOf(status).getNextStartedActivityForResult();
		// Request code 22 is what the status screen uses for the rating.
		assertEquals(22, rate.requestCode);
		ExpressEvaluateActivity eval = Backend.open(ExpressEvaluateActivity.class, rate.intent);
		((RatingBar) eval.findViewById(R.id.rb_bar1)).setRating(2);
		Backend.tap(eval.findViewById(R.id.tv_commit));
		// A 2-star rating with no text is refused with this toast, and the screen stays open.
		assertEquals("星级三级以下必须填写评价哦", ShadowToast.getTextOfLatestToast());
		((TextView) eval.findViewById(R.id.et_text)).setText("来得晚");
		Backend.tap(eval.findViewById(R.id.tv_commit));
		Backend.settle();
		assertTrue(eval.isFinishing());
		assertEquals("60", Backend.server.order("KD950").get("orderStatus"));
		// The test hands eval's result code to the status screen itself, and the bar then moves to
		// ll_status_60.
		shadowOf(status).receiveResult(rate.intent, shadowOf(eval).getResultCode(), null);
		Backend.settle();
		assertEquals(View.VISIBLE, status.findViewById(R.id.ll_status_60).getVisibility());
		// view the rating (read-only)
		Backend.tap(status.findViewById(R.id.tv_select_pj));
		ExpressEvaluateActivity view = Backend.follow(status, ExpressEvaluateActivity.class);
		// flag 0 marks the read-only view: the stored 2 stars and text are shown and the text box
		// is disabled.
		assertEquals(0, view.getIntent().getIntExtra("flag", 1));
		assertEquals(2f, ((RatingBar) view.findViewById(R.id.rb_bar1)).getRating(), 0.01);
		assertEquals("来得晚", text(view, R.id.et_text));
		assertFalse(view.findViewById(R.id.et_text).isEnabled());
		// delete asks about deleting; the detail then closes too
		Backend.tap(status.findViewById(R.id.tv_delete1));
		confirm("确定要删除此订单吗？");
		assertEquals("1", Backend.server.order("KD950").get("deleted"));
		assertTrue(status.isFinishing());
		// The status screen's result code is forwarded to the detail, which then closes as well.
		shadowOf(detail).receiveResult(more.intent, shadowOf(status).getResultCode(), null);
		assertTrue(detail.isFinishing());
	}

	private static ListView listOf(Activity a) {
		// The ListView sits inside the PullToRefreshBase with id ptr.
		return ((PullToRefreshBase<ListView>) a.findViewById(R.id.ptr)).getRefreshableView();
	}

	private static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/**
	 * A linear scan over the adapter's map items by orderNo. A missing order fails the test with
	 * its number.
	 */
	private static int position(ListView lv, String orderNo) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (orderNo.equals(((Map<?, ?>) lv.getAdapter().getItem(i)).get("orderNo")))
				return i;
		throw new AssertionError(orderNo + " not listed");
	}

	/** The bound row of orderNo, as the list would draw it. */
	private static View row(ListView lv, String orderNo) {
		// A null convertView makes the adapter build and bind a new row on every call, so a row
		// fetched before a reload is stale.
		return lv.getAdapter().getView(position(lv, orderNo), null, lv);
	}

	/** A row tap, spaced past the double-tap guard. */
	private static void click(ListView lv, int position) {
		try {
			// Sleeping 520 ms before every tap keeps successive click() calls at least that far
			// apart.
			Thread.sleep(520);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		// The position is passed as the item id too.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	/** Checks the confirmation's question, commits and lets the server answer. */
	private static void confirm(String question) {
		// Only the latest dialog is checked, so each confirm must follow the tap that opened it.
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(question, ((TextView) d.findViewById(R.id.tv_content)).getText().toString());
		d.findViewById(R.id.btn_commit).performClick();
		Backend.settle();
	}
}
