package norrorel.help.customer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;

/** Dialog showing the given layout at once, centred and sized width x height (px or MATCH_PARENT). */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int width, int height, int layout, int style) {
		super(context, style);
		setContentView(layout);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = width;
		params.height = height;
		params.gravity = Gravity.CENTER;
		getWindow().setAttributes(params);
	}
}
