/*
 * Message center that summarizes two categories from the local NorroRelMsgDB, msgType "1" and "2",
 * each showing its newest title and unread count. The summaries are refreshed on every onResume
 * and whenever a broadcast with the registered action arrives. The receiver is registered in
 * initView and unregistered in onDestroy. Opening a category marks its messages read before its
 * list screen starts.
 */
package norrorel.help.customer.activity.home.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.view.listener.OnClick;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity2;
import norrorel.help.customer.activity.OrderMessgaeActivity;
import norrorel.help.customer.activity.SystemActivity;
import norrorel.help.customer.db.NorroRelMsgDB;
import norrorel.help.customer.entity.Message;
import norrorel.help.customer.utils.Tools;

/******
 * 消息中心: 账号消息 (msgType "1") and 订单消息 (msgType "2"), each with its newest message and unread count
 */
@InjectLayer(parent = R.id.rl_body_main, value = R.layout.activity_news)
public class NewsActivity extends BaseActivity2 {
	@InjectView(binders = {@InjectBinder(listeners = OnClick.class, method = "onClick")})
	RelativeLayout rl_system;
	@InjectView(binders = {@InjectBinder(listeners = OnClick.class, method = "onClick")})
	RelativeLayout rl_order;
	@InjectView
	TextView tv_system_msg, tv_system_count, tv_order_msg, tv_order_count;
	private NorroRelMsgDB msgDB;
	private BroadcastReceiver receiver;

	@Override
	public void initView() {
		setTitle("消息中心");
		msgDB = new NorroRelMsgDB(mContext);
		// 新消息到达时刷新
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				showCategories();
			}
		};
		// Unregistered in onDestroy; the two calls must stay paired, or the activity leaks the
		// receiver.
		registerReceiver(receiver, new IntentFilter("renrinor.com.xiaogemanager"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on each resume, so counts cleared by updateMessageRead are gone when the user
		// returns from a list.
		showCategories();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	public void onClick(View v) {
		if (Tools.Utils.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.rl_system:
			// Marked read before opening the list, so the badge is already cleared when this
			// screen resumes.
			msgDB.updateMessageRead("1");
			startAct(SystemActivity.class);
			break;
		case R.id.rl_order:
			msgDB.updateMessageRead("2");
			startAct(OrderMessgaeActivity.class);
			break;
		}
	}

	private void showCategories() {
		showCategory("1", tv_system_msg, tv_system_count);
		showCategory("2", tv_order_msg, tv_order_count);
	}

	/** 最新一条消息 + 未读数 */
	private void showCategory(String msgType, TextView tv_msg, TextView tv_count) {
		Message message = msgDB.getByUidMessage(msgType);
		// A null message means the category has none yet, and a placeholder is shown.
		tv_msg.setText(message == null ? "暂无消息" : message.getMsgTitle());
		int count = msgDB.getMessagesCount(msgType);
		tv_count.setText(String.valueOf(count));
		// The badge is hidden at zero and shown for any positive count.
		tv_count.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}
}
