/*
 * Shows the order number and amount from the extras and, when the pay button is tapped, hands
 * orderNo, orderPrice and the chosen method to Billing.payer. On success it shows a message, sets
 * RESULT_OK and finishes. On failure it stays open for another try without setting a result.
 */
package norrorel.help.customer.activity.order;

import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.view.listener.OnClick;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity2;
import norrorel.help.customer.dialog.SimpleHUD;
import norrorel.help.customer.stub.Billing;
import norrorel.help.customer.utils.Tools;

/******
 * 选择支付方式: extras orderNo, orderPrice (and the order map); RESULT_OK once paid
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_choose_pay)
public class ChoosePayActivity extends BaseActivity2 {
	@InjectView
	TextView tv_order_number;
	@InjectView
	TextView tv_order_price;
	@InjectView
	RadioGroup rg_pay;
	@InjectView(binders = { @InjectBinder(method = "onClick", listeners = { OnClick.class }) })
	Button btn_pay;
	private String orderNo = "";
	private String orderPrice = "";

	@Override
	public void initView() {
		setTitle("选择支付方式");
		orderNo = getIntent().getStringExtra("orderNo");
		orderPrice = getIntent().getStringExtra("orderPrice");
		tv_order_number.setText("订单号：" + orderNo);
		tv_order_price.setText("￥" + orderPrice);
	}

	public void onClick(View v) {
		if (!Tools.Utils.isFastDoubleClick()) {
			// 支付方式: 1 支付宝, 2 微信
			String method = rg_pay.getCheckedRadioButtonId() == R.id.rb_wechat ? "2" : "1";
			// The payer's boolean return alone decides between finishing and staying open.
			if (Billing.payer.pay(orderNo, orderPrice, method)) {
				SimpleHUD.showSuccessMessage(mContext, "支付成功");
				setResult(RESULT_OK);
				finish();
			} else {
				// No result is set here; a caller that waits for RESULT_OK sees it only after a
				// successful retry.
				SimpleHUD.showErrorMessage(mContext, "支付未成功，请重试");
			}
		}
	}
}
