package norrorel.help.customer.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

/** Entry animation for a screen, fragment root or list row. */
public class SwitchAnimationUtil {

	public enum AnimationType {
		ROTATE, SCALE
	}

	/** Animates the root's children (a decor view has no View parent to animate it in). */
	public void startAnimation(View root, AnimationType type) {
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++)
				group.getChildAt(i).startAnimation(create(type));
		} else {
			root.startAnimation(create(type));
		}
	}

	private Animation create(AnimationType type) {
		Animation anim;
		if (type == AnimationType.ROTATE)
			anim = new RotateAnimation(-90, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		else
			anim = new ScaleAnimation(0.8f, 1f, 0.8f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(400);
		return anim;
	}
}
