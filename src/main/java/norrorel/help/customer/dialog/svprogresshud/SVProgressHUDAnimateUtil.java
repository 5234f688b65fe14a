/*
 * Maps a gravity and an in/out flag to the matching anim resource: slide animations for bottom and
 * top, fade animations for center.
 */
package norrorel.help.customer.dialog.svprogresshud;

import android.view.Gravity;

import norrorel.help.customer.R;

public class SVProgressHUDAnimateUtil {

	/**
	 * Returned for any gravity other than exactly BOTTOM, CENTER or TOP.
	 */
	private static final int INVALID = -1;

	static int getAnimationResource(int gravity, boolean isInAnimation) {
		int animID = INVALID;

		switch (gravity) {
		case Gravity.BOTTOM:

			animID = isInAnimation ? R.anim.svslide_in_bottom : R.anim.svslide_out_bottom;

			break;
		case Gravity.CENTER:

			animID = isInAnimation ? R.anim.svfade_in_center : R.anim.svfade_out_center;

			break;
		case Gravity.TOP:

			animID = isInAnimation ? R.anim.svslide_in_top : R.anim.svslide_out_top;

			break;
		}

		return animID;
	}
}
