package norrorel.help.customer.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import norrorel.help.customer.R;

/** Toast helpers: plain text, or centred with an icon (also used by SimpleHUD). */
public class T {

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showTips(int iconRes, String msg, Context context) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_hud, null);
		ImageView icon = (ImageView) view.findViewById(R.id.hud_icon);
		icon.setImageResource(iconRes);
		icon.setVisibility(View.VISIBLE);
		((TextView) view.findViewById(R.id.hud_text)).setText(msg);
		toast.setView(view);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
