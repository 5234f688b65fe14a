package norrorel.help.customer.activity.order;

import android.widget.TextView;

import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity2;

/******
 * 快递订单详情
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_express_order_detail)
public class ExpressOrderDetailActivity extends BaseActivity2 {
	@InjectView
	TextView tv_order_number;
	private String orderNo = "";
	private String payment = "";

	@Override
	public void initView() {
		setTitle("订单详情");
		orderNo = getIntent().getStringExtra("orderNo");
		payment = getIntent().getStringExtra("payment");
		tv_order_number.setText(orderNo);
	}
}
