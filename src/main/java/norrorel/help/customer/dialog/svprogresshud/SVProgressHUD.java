package norrorel.help.customer.dialog.svprogresshud;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import norrorel.help.customer.R;

/**
 * Progress HUD laid over the activity's content: a mask that blocks touches and a centred box with
 * a progress bar and a status text. Fades in on show, out on dismiss.
 */
public class SVProgressHUD {

	public enum SVProgressHUDMaskType {
		Black(0x80000000);

		final int color;

		SVProgressHUDMaskType(int color) {
			this.color = color;
		}
	}

	private final ViewGroup parent;
	private final View mask, box;
	private final ProgressBar progressBar;
	private final TextView tvStatus;
	private final Animation inAnim, outAnim;
	private boolean showing;

	public SVProgressHUD(Context context) {
		parent = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
		mask = LayoutInflater.from(context).inflate(R.layout.svprogresshud_view, parent, false);
		box = mask.findViewById(R.id.sv_box);
		progressBar = (ProgressBar) mask.findViewById(R.id.sv_progress);
		tvStatus = (TextView) mask.findViewById(R.id.sv_status);
		inAnim = AnimationUtils.loadAnimation(context, SVProgressHUDAnimateUtil.getAnimationResource(Gravity.CENTER, true));
		outAnim = AnimationUtils.loadAnimation(context, SVProgressHUDAnimateUtil.getAnimationResource(Gravity.CENTER, false));
	}

	public void show() {
		if (showing)
			return;
		showing = true;
		parent.addView(mask);
		box.startAnimation(inAnim);
	}

	public void showWithStatus(String status, SVProgressHUDMaskType maskType) {
		mask.setBackgroundColor(maskType.color);
		setText(status);
		show();
	}

	public void setText(String status) {
		tvStatus.setText(status);
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public boolean isShowing() {
		return showing;
	}

	public void dismiss() {
		if (!showing)
			return;
		showing = false;
		box.startAnimation(outAnim);
		mask.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!showing)
					parent.removeView(mask);
			}
		}, outAnim.getDuration());
	}
}
