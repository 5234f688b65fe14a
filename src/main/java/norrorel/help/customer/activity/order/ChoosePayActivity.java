package norrorel.help.customer.activity.order;

import android.widget.TextView;

import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;

import java.util.HashMap;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity2;

/******
 * 选择支付方式; RESULT_OK once paid
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_choose_pay)
public class ChoosePayActivity extends BaseActivity2 {
	@InjectView
	TextView tv_order_number;
	@InjectView
	TextView tv_order_price;
	private String orderNo = "";
	private String orderPrice = "";
	private HashMap<String, Object> map = new HashMap<String, Object>();

	@Override
	public void initView() {
		setTitle("选择支付方式");
		orderNo = getIntent().getStringExtra("orderNo");
		orderPrice = getIntent().getStringExtra("orderPrice");
		map = (HashMap<String, Object>) getIntent().getSerializableExtra("map");
		tv_order_number.setText(orderNo);
		tv_order_price.setText(orderPrice + "元");
	}
}
