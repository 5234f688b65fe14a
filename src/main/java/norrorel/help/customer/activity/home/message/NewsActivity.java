package norrorel.help.customer.activity.home.message;

import com.android.pc.ioc.inject.InjectLayer;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity2;

/******
 * 消息中心
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_news)
public class NewsActivity extends BaseActivity2 {

	@Override
	public void initView() {
		setTitle("消息中心");
	}
}
