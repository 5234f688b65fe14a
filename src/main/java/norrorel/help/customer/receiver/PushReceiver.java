package norrorel.help.customer.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.util.HashMap;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.MainActivity;
import norrorel.help.customer.db.NorroRelMsgDB;
import norrorel.help.customer.entity.Message;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.Tools;

/**
 * 个推透传消息: the SDK delivers action GET_MSG_DATA with the payload bytes (JSON msgTitle, msgType,
 * dataType, data, msgContent, addTime). Saves the message and posts a notification that opens MainActivity.
 */
public class PushReceiver extends BroadcastReceiver {
	// PushConsts.GET_MSG_DATA
	private static final int GET_MSG_DATA = 10001;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null || bundle.getInt("action") != GET_MSG_DATA || bundle.getByteArray("payload") == null) {
			return;
		}
		HashMap<String, Object> data = JsonUtil.parseJsonFinal(new String(bundle.getByteArray("payload")));
		Message message = new Message();
		message.setMsgTitle(Tools.formatString(data.get("msgTitle")));
		message.setMsgType(Tools.formatString(data.get("msgType")));
		message.setDataType(Tools.formatString(data.get("dataType")));
		message.setData(Tools.formatString(data.get("data")));
		message.setMsgContent(Tools.formatString(data.get("msgContent")));
		message.setAddTime(Tools.formatString(data.get("addTime")));
		new NorroRelMsgDB(context).saveMessage(message);

		// 通知栏: 红包 → "hb", 订单消息 → "2" + 订单类型(DM/KD/GX) + 订单号
		String orderNo = message.getData();
		Intent it = new Intent(context, MainActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.putExtra("type", "2".equals(message.getDataType()) ? "hb" : message.getMsgType());
		it.putExtra("orderType", orderNo.length() >= 2 ? orderNo.substring(0, 2) : "");
		it.putExtra("orderNo", orderNo);
		int id = (int) System.currentTimeMillis();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(message.getMsgTitle())
				.setContentText(message.getMsgContent())
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, it, PendingIntent.FLAG_UPDATE_CURRENT));
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
	}
}
