/*
 * Exercises dry cleaning end to end: shop list paging, choosing garments and counts, placing an
 * order with an address and a pickup time, then the order list, detail, status, payment,
 * cancelling, rating and deleting. Screens are opened with Backend. Results from other screens are
 * delivered by hand through receiveResult, and the server's orders are read back to check what
 * each action sent. Helpers locate a list row by the orderNo in its adapter item. buttons() reads
 * the visible labels of the three action views that the detail and status screens share.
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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import norrorel.help.customer.activity.home.washcloth.WashBookActivity;
import norrorel.help.customer.activity.home.washcloth.WashPlaceOrderActivity;
import norrorel.help.customer.activity.home.washcloth.WashShopListActivity;
import norrorel.help.customer.activity.order.ChoosePayActivity;
import norrorel.help.customer.activity.order.WasEvaluateActivity;
import norrorel.help.customer.activity.order.WasOrderStatusActivity;
import norrorel.help.customer.activity.order.WashOrderActivity;
import norrorel.help.customer.activity.order.WashOrderDetailActivity;
import norrorel.help.customer.entity.WashProduct;
import norrorel.help.customer.refreshlayout.PullToRefreshListView;

/** Dry cleaning: shops, garments, booking, wash orders, their detail and status screens. */
@RunWith(RobolectricTestRunner.class)
public class WashTest {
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
	public void chooseDryCleanerAndPickGarments() {
		WashShopListActivity shops = Backend.open(WashShopListActivity.class, null);
		ListView lv = ((PullToRefreshListView) shops.findViewById(R.id.ptr)).getRefreshableView();
		// Row 0 is the shop named 洁净干洗.
		lv.performItemClick(null, 0, 0);
		WashBookActivity book = Backend.follow(shops, WashBookActivity.class);
		assertEquals("洁净干洗", text(book, R.id.tv_title));
		GridView gv = (GridView) book.findViewById(R.id.gv_product);
		assertEquals(4, gv.getAdapter().getCount());
		Backend.tap(book.findViewById(R.id.btn_next));
		// Next with no garment picked is refused with a toast.
		assertEquals("请选择衣物", ShadowToast.getTextOfLatestToast());
		// The adapter builds these views directly; their clicks change the booking's counts and
		// total.
		View shirt = gv.getAdapter().getView(0, null, gv), suit = gv.getAdapter().getView(1, null, gv);
		assertEquals("8.00元/件", ((TextView) shirt.findViewById(R.id.tv_price)).getText().toString());
		// Three adds and one subtraction leave 2 shirts at 8.00 = 16.0. One suit at 25.00 brings
		// the total to 41.0.
		for (int id : new int[] {R.id.iv_add, R.id.iv_add, R.id.iv_add, R.id.iv_sub})
			shirt.findViewById(id).performClick();
		suit.findViewById(R.id.iv_add).performClick();
		assertEquals("合计：￥41.0", text(book, R.id.tv_sum_price));
		Backend.tap(book.findViewById(R.id.btn_next));
		Intent next = shadowOf(book).peekNextStartedActivity();
		assertEquals(2, next.getIntExtra("k", 0));
		assertEquals(41.0, next.getDoubleExtra("sum", 0), 0.001);
		assertEquals("1", next.getStringExtra("drycleanId"));
		WashProduct p1 = (WashProduct) next.getSerializableExtra("p1");
		// The shirt carries name, count 2, sum 16.0, product id 11 and the shop name.
		assertEquals("衬衫 2 16.0 11 洁净干洗", p1.getdProductName() + " " + p1.getCount() + " " + p1.getSumPrice() + " " + p1.getdProductId() + " " + p1.getDrycleanName());
		WashPlaceOrderActivity place = Backend.follow(book, WashPlaceOrderActivity.class);
		assertEquals("￥41.0", text(place, R.id.tv_total_price));
		// One ll_list row for each garment kind picked.
		assertEquals(2, ((android.view.ViewGroup) place.findViewById(R.id.ll_list)).getChildCount());
	}

	@Test
	public void shopListKeepsItsPagesWhenALoadFails() {
		List<Map<String, Object>> shops = Backend.server.table("dryclean");
		// The copies get ids 100 to 111, so each is a distinct row.
		for (int i = 0; i < 12; i++) { // 14 shops: pages of 10 and 4
			Map<String, Object> s = new HashMap<String, Object>(shops.get(0));
			s.put("drycleanId", "" + (100 + i));
			shops.add(s);
		}
		WashShopListActivity a = Backend.open(WashShopListActivity.class, null);
		ListView lv = ((PullToRefreshListView) a.findViewById(R.id.ptr)).getRefreshableView();
		assertEquals(10, lv.getAdapter().getCount());
		Backend.offline(a, true); // page 2 fails, then comes on the next pull-up
		Backend.pull(a, true);
		assertEquals(14, lv.getAdapter().getCount());
		Backend.offline(a, false); // a failed refresh keeps the rows, and the next pull-up goes on from them
		Backend.pull(a, true);
		// A failed refresh must neither hide the list nor empty it.
		assertEquals(View.VISIBLE, a.findViewById(R.id.ptr).getVisibility());
		assertEquals(14, lv.getAdapter().getCount());
	}

	@Test
	public void bookPickupNowAfterPickingASlot() {
		// The addresses are put aside and cleared so the order screen opens with none, then
		// restored before the pick below.
		List<Map<String, Object>> addresses = new ArrayList<Map<String, Object>>(Backend.server.table("addresses"));
		Backend.server.table("addresses").clear();
		WashShopListActivity shops = Backend.open(WashShopListActivity.class, null);
		((PullToRefreshListView) shops.findViewById(R.id.ptr)).getRefreshableView().performItemClick(null, 0, 0);
		WashBookActivity book = Backend.follow(shops, WashBookActivity.class);
		GridView gv = (GridView) book.findViewById(R.id.gv_product);
		gv.getAdapter().getView(1, null, gv).findViewById(R.id.iv_add).performClick();
		Backend.tap(book.findViewById(R.id.btn_next));
		WashPlaceOrderActivity place = Backend.follow(book, WashPlaceOrderActivity.class);
		assertEquals(View.VISIBLE, place.findViewById(R.id.tv_no_address).getVisibility());
		// the user adds an address and chooses it
		Backend.server.table("addresses").addAll(addresses);
		Backend.tap(place.findViewById(R.id.tv_no_address));
		// The address picker's result is delivered by hand, with the fields the order screen
		// shows.
		shadowOf(place).receiveResult(shadowOf(place).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("addressId", "3")
				.putExtra("address", "幸福路88号 阳光花园 5栋102").putExtra("linkman", "李四").putExtra("sex", "女士").putExtra("phone", "13800138001"));
		assertEquals(View.VISIBLE, place.findViewById(R.id.ll_address).getVisibility());
		assertEquals(View.GONE, place.findViewById(R.id.tv_no_address).getVisibility());
		assertEquals("李四 幸福路88号 阳光花园 5栋102", text(place, R.id.tv_name) + " " + text(place, R.id.tv_address));
		// a slot tomorrow, then "立即配送"
		Backend.tap(place.findViewById(R.id.rl_time));
		View popup = popup();
		// Tomorrow, first slot: the time label must then begin with 明天.
		popup.findViewById(R.id.rb_tomorrow).performClick();
		((GridView) popup.findViewById(R.id.mGridView)).performItemClick(null, 0, 0);
		assertTrue(text(place, R.id.tv_time).startsWith("明天"));
		Backend.tap(place.findViewById(R.id.rl_time));
		// tv_now replaces the slot with 立即配送, the value the order is then sent with.
		popup().findViewById(R.id.tv_now).performClick();
		Backend.tap(place.findViewById(R.id.tv_book));
		Dialog done = Backend.dialog(R.id.alert_btn_pos);
		Map<String, Object> o = Backend.server.table("orders").get(0);
		// A wash order number starts with GX; one suit at 25.00; status 10 right after placing.
		assertEquals("GX 立即配送 1 25.00 10 李四", ((String) o.get("orderNo")).substring(0, 2) + " " + o.get("shippingTime") + " " + o.get("productNum") + " "
				+ o.get("orderPrice") + " " + o.get("orderStatus") + " " + o.get("shippingLinkman"));
		done.findViewById(R.id.alert_btn_pos).performClick();
		assertEquals(WashOrderActivity.class.getName(), shadowOf(place).getNextStartedActivity().getComponent().getClassName());
		// Both the booking and order screens finish, and the wash order list is started.
		assertTrue(place.isFinishing() && book.isFinishing());
	}

	@Test
	public void listOrdersAndOpenDetailAndStatus() {
		WashOrderActivity list = Backend.open(WashOrderActivity.class, null);
		View row = row(list, "GX940");
		assertEquals("洁净干洗 2件服饰 ￥43.00 待支付", text(row, R.id.tv_shop_name) + " " + text(row, R.id.tv_product) + " " + text(row, R.id.tv_price) + " " + text(row, R.id.tv_status));
		// sureCode is compared with the server's own value.
		assertEquals(Backend.server.order("GX940").get("sureCode"), text(row, R.id.tv_code));
		WashOrderDetailActivity detail = detail(list, "GX940");
		assertEquals("已计价 GX940 ￥43.00", text(detail, R.id.tv_status) + " " + text(detail, R.id.tv_order_number) + " " + text(detail, R.id.tv_order_price));
		assertEquals(2, ((android.view.ViewGroup) detail.findViewById(R.id.ll_list)).getChildCount());
		// An unpaid, priced order offers call, cancel and pay.
		assertEquals("联系小哥 取消订单 立即支付", buttons(detail));
		Backend.tap(detail.findViewById(R.id.tv_more_status));
		WasOrderStatusActivity status = Backend.follow(detail, WasOrderStatusActivity.class);
		// Four status steps are listed.
		assertEquals(4, ((ListView) status.findViewById(R.id.lv_status)).getAdapter().getCount());
		assertEquals("联系小哥 取消订单 立即支付", buttons(status));
	}

	@Test
	public void payFromListAndStatusScreen() {
		WashOrderActivity list = Backend.open(WashOrderActivity.class, null);
		Backend.tap(row(list, "GX940").findViewById(R.id.tv_order_apply));
		Intent pay = shadowOf(list).getNextStartedActivity();
		assertEquals(ChoosePayActivity.class.getName(), pay.getComponent().getClassName());
		// The list passes orderNo and orderPrice as plain extras. The status screen below passes
		// orderNo inside the serializable map.
		assertEquals("GX940 43.00", pay.getStringExtra("orderNo") + " " + pay.getStringExtra("orderPrice"));
		WashOrderDetailActivity detail = detail(list, "GX940");
		WasOrderStatusActivity status = status(detail);
		Backend.tap(status.findViewById(R.id.tv_order_apply));
		pay = shadowOf(status).getNextStartedActivity();
		assertEquals("GX940 43.00", ((HashMap<?, ?>) pay.getSerializableExtra("map")).get("orderNo") + " " + pay.getStringExtra("orderPrice"));
		// The order is marked paid (50) on the server before the result arrives, so the reload
		// sees it.
		Backend.server.setStatus("GX940", 50);
		shadowOf(status).receiveResult(pay, Activity.RESULT_OK, null);
		Backend.settle();
		// After payment only the call button is left, and the detail behind shows 支付成功.
		assertEquals("联系小哥", buttons(status));
		assertEquals("支付成功", text(detail, R.id.tv_status));
	}

	@Test
	public void cancelFromListAndDetail() {
		WashOrderActivity list = Backend.open(WashOrderActivity.class, null);
		Backend.tap(row(list, "GX910").findViewById(R.id.tv_cancel_order));
		confirm();
		// GX910, cancelled from its row, is relabelled 已取消 after the reload.
		assertEquals("已取消", text(row(list, "GX910"), R.id.tv_status));
		WashOrderDetailActivity detail = detail(list, "GX920");
		Backend.tap(detail.findViewById(R.id.tv_cancel_order));
		confirm();
		// Status 100 on the server; the detail then shows the cancelled label and offers only
		// delete.
		assertEquals("100 订单已取消 删除订单", Backend.server.order("GX920").get("orderStatus") + " " + text(detail, R.id.tv_status) + " " + buttons(detail));
	}

	@Test
	public void callTheRunner() {
		WashOrderActivity list = Backend.open(WashOrderActivity.class, null);
		String phone = (String) ((Map<?, ?>) Backend.server.table("couriers").get(0)).get("phone");
		// The same call flow is checked from a list row and from the detail screen.
		for (View button : new View[] {row(list, "GX920").findViewById(R.id.tv_order_phone), detail(list, "GX920").findViewById(R.id.tv_order_phone)}) {
			Backend.tap(button);
			ShadowDialog.getLatestDialog().findViewById(R.id.alert_btn_pos).performClick();
			// Read from the application shadow rather than from one activity's shadow.
			Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_CALL, call.getAction());
			assertTrue(call.getData().toString().startsWith("tel:1370000000"));
		}
	}

	@Test
	public void rateAndViewTheRating() {
		WasOrderStatusActivity status = status(detail(Backend.open(WashOrderActivity.class, null), "GX980"));
		// On this finished order tv_cancel_order is the rate button.
		Backend.tap(status.findViewById(R.id.tv_cancel_order));
		WasEvaluateActivity rate = Backend.follow(status, WasEvaluateActivity.class);
		EditText box = (EditText) rate.findViewById(R.id.et_text);
		assertEquals("", box.getText().toString());
		RatingBar bar = (RatingBar) rate.findViewById(R.id.rb_bar1);
		bar.setRating(2);
		Backend.tap(rate.findViewById(R.id.tv_commit));
		// At 2 stars with an empty box the submit is refused: a rating under three stars needs
		// text.
		assertEquals("星级三级以下必须填写评价哦", ShadowToast.getTextOfLatestToast());
		bar.setRating(4);
		box.setText("洗得很干净");
		Backend.tap(rate.findViewById(R.id.tv_commit));
		Backend.settle();
		assertTrue(rate.isFinishing());
		// Status 90 after rating; the stars (4.0) and the text are stored in the order's comment
		// map.
		assertEquals("90 4.0 洗得很干净", Backend.server.order("GX980").get("orderStatus") + " " + ((Map<?, ?>) Backend.server.order("GX980").get("comment")).get("butlerStar") + " "
				+ ((Map<?, ?>) Backend.server.order("GX980").get("comment")).get("butlerComment"));
		// The rating's result code is handed back, so the status screen reloads and offers delete
		// and view.
		shadowOf(status).receiveResult(new Intent(status, WasEvaluateActivity.class), shadowOf(rate).getResultCode(), null);
		assertEquals("删除订单 查看评价", buttons(status));
		Backend.tap(status.findViewById(R.id.tv_order_apply));
		WasEvaluateActivity view = Backend.follow(status, WasEvaluateActivity.class);
		assertEquals("洗得很干净 4.0", text(view, R.id.et_text) + " " + ((RatingBar) view.findViewById(R.id.rb_bar1)).getRating());
		// Viewing an existing rating hides the submit button.
		assertEquals(View.GONE, view.findViewById(R.id.tv_commit).getVisibility());
	}

	@Test
	public void listShowsEachOrderOnceWhenPaidFromDetailAndBackOnTheList() {
		WashOrderActivity list = Backend.open(WashOrderActivity.class, null);
		// n is the row count before paying; the extra reload must not append rows.
		int n = adapterCount(list);
		WashOrderDetailActivity detail = detail(list, "GX940");
		Backend.tap(detail.findViewById(R.id.tv_order_apply));
		Intent pay = shadowOf(detail).getNextStartedActivity();
		Backend.server.setStatus("GX940", 50);
		shadowOf(detail).receiveResult(pay, Activity.RESULT_OK, null); // the detail has the list reload
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(list); // back on the list while it reloads
		Backend.settle();
		assertEquals(n, adapterCount(list));
		assertEquals(Backend.server.order("GX940").get("orderStatusLabel"), text(row(list, "GX940"), R.id.tv_status));
	}

	@Test
	public void deleteFromListAndStatusScreen() {
		WashOrderActivity list = Backend.open(WashOrderActivity.class, null);
		Backend.tap(row(list, "GX9100").findViewById(R.id.tv_cancel_order));
		confirm();
		// Deleting GX9100 from its row sets deleted on the server and drops the list to 9 rows.
		assertEquals("1", Backend.server.order("GX9100").get("deleted"));
		assertEquals(9, adapterCount(list));
		WashOrderDetailActivity detail = detail(list, "GX990");
		WasOrderStatusActivity status = status(detail);
		Backend.tap(status.findViewById(R.id.tv_cancel_order));
		confirm();
		// The status screen finishes after the delete, and its result code makes the detail finish
		// too.
		assertTrue(status.isFinishing());
		assertEquals("1", Backend.server.order("GX990").get("deleted"));
		shadowOf(detail).receiveResult(new Intent(detail, WasOrderStatusActivity.class), shadowOf(status).getResultCode(), null);
		assertTrue(detail.isFinishing());
	}

	// ---------------------------------------------------------------- helpers

	private static ListView listView(WashOrderActivity list) {
		return ((PullToRefreshListView) list.findViewById(R.id.ptr)).getRefreshableView();
	}

	private static int adapterCount(WashOrderActivity list) {
		return listView(list).getAdapter().getCount();
	}

	/**
	 * Matches the orderNo of each adapter item, so rows off screen are found; a missing order
	 * fails the test.
	 */
	private static int position(WashOrderActivity list, String orderNo) {
		for (int i = 0; i < adapterCount(list); i++)
			if (orderNo.equals(((Map<?, ?>) listView(list).getAdapter().getItem(i)).get("orderNo")))
				return i;
		throw new AssertionError(orderNo + " not listed");
	}

	/** The list row of orderNo as the list binds it. */
	private static View row(WashOrderActivity list, String orderNo) {
		ListView lv = listView(list);
		// A fresh view bound by the adapter, as the list would show it.
		return lv.getAdapter().getView(position(list, orderNo), null, lv);
	}

	/** A tap on the order's row opens its detail. */
	private static WashOrderDetailActivity detail(WashOrderActivity list, String orderNo) {
		listView(list).performItemClick(null, position(list, orderNo), 0);
		return Backend.follow(list, WashOrderDetailActivity.class);
	}

	private static WasOrderStatusActivity status(WashOrderDetailActivity detail) {
		Backend.tap(detail.findViewById(R.id.tv_more_status));
		return Backend.follow(detail, WasOrderStatusActivity.class);
	}

	/** Labels of the visible action buttons (phone, cancel, apply). */
	private static String buttons(Activity a) {
		String s = "";
		// Only VISIBLE views count. Labels are joined with single spaces in the order call,
		// cancel, apply.
		for (int id : new int[] {R.id.tv_order_phone, R.id.tv_cancel_order, R.id.tv_order_apply})
			if (a.findViewById(id).getVisibility() == View.VISIBLE)
				s += (s.isEmpty() ? "" : " ") + text(a, id);
		return s;
	}

	private static View popup() {
		// Content of the latest popup, such as the time-slot picker.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** OK in the confirm dialog, then the server's answer. */
	private static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_commit).performClick();
		// Settle lets the server's answer reach the screen before the test reads it.
		Backend.settle();
	}
}
