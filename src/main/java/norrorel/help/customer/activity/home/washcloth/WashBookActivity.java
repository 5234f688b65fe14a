package norrorel.help.customer.activity.home.washcloth;

import com.android.pc.ioc.inject.InjectLayer;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity2;
import norrorel.help.customer.application.ApplicationManager;

/******
 * 干洗: choose the items of one dry-cleaner, then WashPlaceOrderActivity
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_wash_book)
public class WashBookActivity extends BaseActivity2 {
	private String title = "";
	private String drycleanId = "";

	@Override
	public void initView() {
		// Closed with the whole flow by WashPlaceOrderActivity (finishAllActivity).
		ApplicationManager.addActivity(this);
		title = getIntent().getStringExtra("title");
		drycleanId = getIntent().getStringExtra("drycleanId");
		if (title.length() > 10) {
			title = title.substring(0, 11) + "...";
		}
		setTitle(title);
	}
}
