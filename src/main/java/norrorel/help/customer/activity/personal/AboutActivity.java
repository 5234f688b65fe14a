/*
 * Shows the about screen by injecting the activity_about layout into the base body container, and
 * only sets the title in initView.
 */
package norrorel.help.customer.activity.personal;

import com.android.pc.ioc.inject.InjectLayer;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity2;

/**
 * excerpt: 关于
 */
@InjectLayer(value = R.layout.activity_about, parent = R.id.rl_body_main)
public class AboutActivity extends BaseActivity2 {

	@Override
	public void initView() {
		setTitle("关于小哥管家");
		
	}
}
