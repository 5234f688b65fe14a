/*
 * Covers buying from shops: ShopTest's helpers fill the cart from shop menus, then the order form,
 * red packet, address, remark and payment screens are driven in turn. Each child screen's result
 * is handed back by back(), which also settles the requests it triggers. Billing.payer is static:
 * setUp saves it and tearDown restores it, because payAnOrder replaces it with one that marks the
 * order paid. Orders and carts are checked against the stub server's tables after each step.
 */
package norrorel.help.customer;

import static norrorel.help.customer.ShopTest.add;
import static norrorel.help.customer.ShopTest.cart;
import static norrorel.help.customer.ShopTest.menu;
import static norrorel.help.customer.ShopTest.pids;
import static norrorel.help.customer.ShopTest.row;
import static norrorel.help.customer.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import norrorel.help.customer.activity.home.OnSaleActivity;
import norrorel.help.customer.activity.home.daimai.PlaceOrderActivity;
import norrorel.help.customer.activity.home.daimai.ProductDetailActivity;
import norrorel.help.customer.activity.home.daimai.RemarkActivity;
import norrorel.help.customer.activity.home.daimai.ShopMenuActivity;
import norrorel.help.customer.activity.order.BuyOrderDetailActivity;
import norrorel.help.customer.activity.order.ChoosePayActivity;
import norrorel.help.customer.activity.personal.ChooseAddressActivity;
import norrorel.help.customer.activity.personal.RedBagActivity;
import norrorel.help.customer.refreshlayout.PullToRefreshListView;
import norrorel.help.customer.stub.Billing;

/** Buying from shops: special offers, the order form (PlaceOrderActivity) and payment (ChoosePayActivity). */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
	/**
	 * The payer found at setUp; a pay tap with it leaves the order unpaid, as payAnOrder shows.
	 */
	private Billing.Payer unpaid;

	@Before
	public void setUp() {
		Backend.start();
		Backend.login();
		unpaid = Billing.payer;
	}

	@After
	public void tearDown() {
		// Restored first so a replaced static payer cannot leak into later tests.
		Billing.payer = unpaid;
		Backend.stop();
	}

	@Test
	public void buyASpecialOfferNow() {
		// 煎饼果子 is sold out, so its button only shows a toast and starts nothing. 抽纸 reads 立即购买 and
		// goes straight to the order form with one line.
		OnSaleActivity sale = Backend.open(OnSaleActivity.class, null);
		ListView lv = (ListView) sale.findViewById(R.id.lv);
		Backend.tap(row(lv, "煎饼果子"));
		ProductDetailActivity soldOut = Backend.follow(sale, ProductDetailActivity.class);
		Backend.tap(soldOut.findViewById(R.id.btn_add));
		Backend.settle();
		assertEquals("已售罄", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(soldOut).getNextStartedActivity());

		Backend.tap(row(lv, "抽纸"));
		ProductDetailActivity d = Backend.follow(sale, ProductDetailActivity.class);
		assertEquals("立即购买", text(d, R.id.btn_add));
		Backend.tap(d.findViewById(R.id.btn_add));
		Backend.settle();
		PlaceOrderActivity place = Backend.follow(d, PlaceOrderActivity.class);
		assertEquals(Arrays.asList("抽纸 ￥4.50 x1 ￥4.50"), lines(place));
		// The total exceeds the line sum by 3.00 in each case: 4.50 + 3.00 = 7.50 here, and 36.00
		// + 3.00 = 39.00 in the cart checkout.
		assertEquals("合计：￥7.50", text(place, R.id.tv_total_price));
	}

	@Test
	public void writeAnOrderRemark() {
		PlaceOrderActivity place = Backend.open(PlaceOrderActivity.class, null);
		Backend.tap(place.findViewById(R.id.rl_remark));
		RemarkActivity remark = Backend.follow(place, RemarkActivity.class);
		((EditText) remark.findViewById(R.id.edit_text)).setText("少放辣");
		Backend.tap(remark.findViewById(R.id.tv_right));
		back(remark, place);
		assertEquals("少放辣", text(place, R.id.tv_remark));

		Backend.tap(place.findViewById(R.id.rl_remark));
		remark = Backend.follow(place, RemarkActivity.class);
		assertEquals("少放辣", text(remark, R.id.edit_text));
		((EditText) remark.findViewById(R.id.edit_text)).setText("");
		Backend.tap(remark.findViewById(R.id.tv_right));
		assertTrue(remark.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(remark).getResultCode());
	}

	@Test
	public void checkOutAShopsCartWithAddressRedPacketThenPay() {
		// The cart holds items from two shops. Only shop 1's two 宫保鸡丁饭 go to the form; the water
		// from shop 5 stays in the cart afterwards as product 8.
		add(menu("5", null), "矿泉水");
		ShopMenuActivity m = menu("1", null);
		add(m, "宫保鸡丁饭");
		add(m, "宫保鸡丁饭");
		Backend.tap(m.findViewById(R.id.btn_pay));
		PlaceOrderActivity place = Backend.follow(m, PlaceOrderActivity.class);
		assertEquals(Arrays.asList("宫保鸡丁饭 ￥18.00 x2 ￥36.00"), lines(place));
		assertEquals("张三", text(place, R.id.tv_name));
		assertEquals("合计：￥39.00", text(place, R.id.tv_total_price));

		Backend.tap(place.findViewById(R.id.rl_redbag));
		RedBagActivity bag = Backend.follow(place, RedBagActivity.class);
		ListView bags = ((PullToRefreshListView) bag.findViewById(R.id.ptr)).getRefreshableView();
		// The red packet list needs no clicked view, only the position of the row showing that
		// title.
		bags.performItemClick(null, index(bags, "代买专享红包"), 0);
		back(bag, place);
		assertEquals("-￥3.00", text(place, R.id.tv_redbag));
		// A 3.00 packet brings 39.00 down to 36.00, which is also the price passed to the pay
		// screen.
		assertEquals("合计：￥36.00", text(place, R.id.tv_total_price));

		Backend.tap(place.findViewById(R.id.ll_address));
		ChooseAddressActivity choose = Backend.follow(place, ChooseAddressActivity.class);
		View li = text(choose.getWindow().getDecorView(), "李四");
		// The name label itself is not clickable, so the search climbs to the ancestor that holds
		// the row's click listener.
		while (!li.hasOnClickListeners())
			li = (View) li.getParent();
		Backend.tap(li);
		back(choose, place);
		assertEquals("李四", text(place, R.id.tv_name));

		Backend.tap(place.findViewById(R.id.btn_submit));
		Backend.settle();
		ChoosePayActivity pay = Backend.follow(place, ChoosePayActivity.class);
		String no = pay.getIntent().getStringExtra("orderNo");
		assertEquals("36.00", pay.getIntent().getStringExtra("orderPrice"));
		assertEquals(no, ((Map<?, ?>) pay.getIntent().getSerializableExtra("map")).get("orderNo"));
		Map<String, Object> order = Backend.server.order(no);
		// The new order is stored with status "10", the chosen address's linkman and red packet id
		// "2".
		assertEquals("10", order.get("orderStatus"));
		assertEquals("李四", order.get("shippingLinkman"));
		assertEquals("2", order.get("packeId"));
		assertEquals(Arrays.asList("8"), pids(cart()));
		// The shop 1 menu now shows its empty-cart bar, since that shop's lines were removed.
		assertEquals(View.VISIBLE, m.findViewById(R.id.relative_bottom_null).getVisibility());

		// Backing out of payment finishes the pay screen, and the form then opens the unpaid
		// order's detail.
		pay.onBackPressed(); // left unpaid: the order is shown
		back(pay, place);
		assertEquals(no, Backend.follow(place, BuyOrderDetailActivity.class).getIntent().getStringExtra("orderNo"));
	}

	@Test
	public void orderFormNeedsAnAddressAndSkipsPaymentWhenTheRedPacketCoversIt() {
		add(menu("5", null), "矿泉水");
		PlaceOrderActivity place = Backend.open(PlaceOrderActivity.class, null);
		assertEquals(Arrays.asList("矿泉水 ￥2.00 x1 ￥2.00"), lines(place));
		Backend.tap(place.findViewById(R.id.rl_redbag));
		RedBagActivity bag = Backend.follow(place, RedBagActivity.class);
		ListView bags = ((PullToRefreshListView) bag.findViewById(R.id.ptr)).getRefreshableView();
		// This packet covers the whole 2.00 total, so submitting skips payment: the detail opens
		// directly, the order is stored as "20" with payment "0", and the cart empties.
		bags.performItemClick(null, index(bags, "新用户红包"), 0);
		back(bag, place);
		assertEquals("合计：￥0.00", text(place, R.id.tv_total_price));
		Backend.tap(place.findViewById(R.id.btn_submit));
		Backend.settle();
		BuyOrderDetailActivity detail = Backend.follow(place, BuyOrderDetailActivity.class);
		Map<String, Object> order = Backend.server.order(detail.getIntent().getStringExtra("orderNo"));
		assertEquals("20", order.get("orderStatus"));
		assertEquals("0", order.get("payment"));
		assertTrue(cart().isEmpty());

		// With the server's address table emptied, a new form shows its no-address view and
		// refuses to submit.
		Backend.server.table("addresses").clear();
		place = Backend.open(PlaceOrderActivity.class, null);
		assertEquals(View.VISIBLE, place.findViewById(R.id.tv_no_address).getVisibility());
		Backend.tap(place.findViewById(R.id.btn_submit));
		assertEquals("请选择地址", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(place).getNextStartedActivity());
	}

	@Test
	public void payAnOrder() {
		Map<String, Object> row = Backend.server.order("DM910");
		String price = (String) row.get("realPrice");
		// A HashMap copy of the server row goes into the extras; row itself stays the server's
		// live map, so later reads of it show server-side status changes.
		ChoosePayActivity pay = Backend.open(ChoosePayActivity.class, new Intent().putExtra("map", new HashMap<String, Object>(row))
				.putExtra("orderNo", "DM910").putExtra("orderPrice", price));
		assertEquals("订单号：DM910", text(pay, R.id.tv_order_number));
		assertEquals("￥" + price, text(pay, R.id.tv_order_price));
		Backend.tap(pay.findViewById(R.id.btn_pay));
		assertEquals("支付未成功，请重试", ShadowToast.getTextOfLatestToast());
		assertFalse(pay.isFinishing());
		assertEquals("10", row.get("orderStatus"));

		final List<String> paid = new ArrayList<String>();
		Billing.payer = new Billing.Payer() {
			// Stands in for a successful payment: marks the order paid on the server and records
			// order, amount and method.
			public boolean pay(String orderNo, String amount, String method) {
				Backend.server.setStatus(orderNo, 20);
				paid.add(orderNo + " " + amount + " " + method);
				return true;
			}
		};
		pay.findViewById(R.id.rb_wechat).performClick();
		Backend.tap(pay.findViewById(R.id.btn_pay));
		// After rb_wechat is chosen, the payer receives method "2" along with the order number and
		// the full price.
		assertEquals(Arrays.asList("DM910 " + price + " 2"), paid);
		assertTrue(pay.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
		assertEquals("20", row.get("orderStatus"));
	}

	/** The order lines: name, price, count, line total. */
	private static List<String> lines(PlaceOrderActivity place) {
		List<String> l = new ArrayList<String>();
		ViewGroup list = (ViewGroup) place.findViewById(R.id.ll_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			// Each child of ll_list is one order line, read as title, unit price, count and line
			// total.
			l.add(text(v, R.id.tv_title) + " " + text(v, R.id.tv_single_price) + " " + text(v, R.id.tv_count) + " " + text(v, R.id.tv_sum_price));
		}
		return l;
	}

	private static int index(ListView lv, String s) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (text(lv.getAdapter().getView(i, null, lv), s) != null)
				return i;
		// Fails the test instead of returning -1, so a missing packet is reported by name.
		throw new AssertionError("no row " + s);
	}

	/** The finished screen's result handed to the screen that started it. */
	private static void back(Activity from, Activity to) {
		// A screen that has not finished has no final result to hand back, so this is asserted
		// first.
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		Backend.settle();
	}
}
