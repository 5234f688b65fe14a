package norrorel.help.customer.dialog;

import android.content.Context;

import norrorel.help.customer.R;
import norrorel.help.customer.utils.T;

/**
 * Centred HUD messages: info / success / error icon and text that go away by themselves (an icon
 * toast, so they outlive a screen that finishes right after), or a spinner until cancelled.
 */
public class SimpleHUD {

	public static void showInfoMessage(Context context, String msg) {
		T.showTips(R.mipmap.tips_warning, msg, context);
	}

	public static void showSuccessMessage(Context context, String msg) {
		T.showTips(R.mipmap.tips_success, msg, context);
	}

	public static void showErrorMessage(Context context, String msg) {
		T.showTips(R.mipmap.tips_error, msg, context);
	}

	public static void showLoadingMessage(Context context, String msg, boolean cancelable) {
		ShowProgressDialog dialog = new ShowProgressDialog(context, msg);
		dialog.setCancelable(cancelable);
		dialog.show();
	}
}
