package norrorel.help.customer.activity.home.daimai;

import com.android.pc.ioc.inject.InjectLayer;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity2;

/******
 * 代买 提交订单
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_place_order)
public class PlaceOrderActivity extends BaseActivity2 {

	@Override
	public void initView() {
		setTitle("提交订单");
	}
}
