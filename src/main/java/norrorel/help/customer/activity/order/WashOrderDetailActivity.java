package norrorel.help.customer.activity.order;

import android.widget.TextView;

import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity2;

/******
 * 干洗订单详情
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_wash_order_detail)
public class WashOrderDetailActivity extends BaseActivity2 implements WasOrderStatusActivity.onRefreshData, WasOrderStatusActivity.onCancelOrder {
	@InjectView
	TextView tv_order_number;
	private String orderNo = "";
	private String payment = "";

	// Set in initView so WasOrderStatusActivity can make this detail reload after it pays, evaluates or cancels.
	public static WasOrderStatusActivity.onRefreshData onRefreshData;
	public static WasOrderStatusActivity.onCancelOrder onCancelOrder;

	@Override
	public void initView() {
		setTitle("订单详情");
		orderNo = getIntent().getStringExtra("orderNo");
		payment = getIntent().getStringExtra("payment");
		onRefreshData = this;
		onCancelOrder = this;
		loadOrder();
	}

	// Shows the order; the order request comes with the finished screen.
	private void loadOrder() {
		tv_order_number.setText(orderNo);
	}

	public static WasOrderStatusActivity.onRefreshData getOnRefreshData() {
		return onRefreshData;
	}

	public static WasOrderStatusActivity.onCancelOrder getOnCancelOrder() {
		return onCancelOrder;
	}

	@Override
	public void onRefreshOrderData() {
		loadOrder();
	}

	@Override
	public void onCancelRefresh() {
		loadOrder();
	}

	/**
	 * Implemented by WashOrderActivity: reloads the order list after this detail changes an order.
	 */
	public interface onRefresh {
		void onRefreshOrder();
	}
}
