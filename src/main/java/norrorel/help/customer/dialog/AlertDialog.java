package norrorel.help.customer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import norrorel.help.customer.R;

/**
 * iOS-style alert: new AlertDialog(ctx).builder().setTitle(..).setMsg(..).setPositiveButton(..)
 * .show(). A button runs its listener, then closes the dialog; with only a positive button it
 * spans the whole width.
 */
public class AlertDialog {
	private final Context context;
	private Dialog dialog;
	private TextView txtTitle, txtMsg;
	private Button btnNeg, btnPos;
	private View line;

	public AlertDialog(Context context) {
		this.context = context;
	}

	public AlertDialog builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_alert, null);
		txtTitle = (TextView) view.findViewById(R.id.alert_title);
		txtMsg = (TextView) view.findViewById(R.id.alert_msg);
		btnNeg = (Button) view.findViewById(R.id.alert_btn_neg);
		btnPos = (Button) view.findViewById(R.id.alert_btn_pos);
		line = view.findViewById(R.id.alert_line);
		dialog = new Dialog(context, R.style.Theme_dialog);
		int width = context.getResources().getDisplayMetrics().widthPixels * 4 / 5;
		dialog.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
		return this;
	}

	public AlertDialog setTitle(String title) {
		txtTitle.setText(title);
		txtTitle.setVisibility(View.VISIBLE);
		return this;
	}

	public AlertDialog setMsg(String msg) {
		txtMsg.setText(msg);
		return this;
	}

	public AlertDialog setCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable);
		return this;
	}

	public AlertDialog setPositiveButton(String text, View.OnClickListener listener) {
		bind(btnPos, text, listener);
		return this;
	}

	public AlertDialog setNegativeButton(String text, View.OnClickListener listener) {
		bind(btnNeg, text, listener);
		btnNeg.setVisibility(View.VISIBLE);
		line.setVisibility(View.VISIBLE);
		return this;
	}

	private void bind(Button button, String text, final View.OnClickListener listener) {
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onClick(v);
				dialog.dismiss();
			}
		});
	}

	public void show() {
		dialog.show();
	}
}
