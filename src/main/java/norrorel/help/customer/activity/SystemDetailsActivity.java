/*
 * Shows the text from the "content" intent extra, which SystemActivity fills with a message body
 * when no routing rule matches the tapped message.
 */
package norrorel.help.customer.activity;

import android.widget.TextView;

import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;

import norrorel.help.customer.R;

@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_system_details)
public class SystemDetailsActivity extends BaseActivity2 {
    @InjectView
    TextView tv_content;
    private String content = "";

    @Override
    public void initView() {
        setTitle("消息详情");
        content = getIntent().getStringExtra("content");
        tv_content.setText(content);
    }
}
