package norrorel.help.customer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import norrorel.help.customer.R;

/** Modal spinner with a message. */
public class ShowProgressDialog extends Dialog {

	public ShowProgressDialog(Context context, String msg) {
		super(context, R.style.Theme_dialog);
		setContentView(R.layout.dialog_hud);
		findViewById(R.id.hud_progress).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.hud_text)).setText(msg);
		setCanceledOnTouchOutside(false);
	}
}
