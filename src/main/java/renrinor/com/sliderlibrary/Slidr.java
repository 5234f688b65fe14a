package renrinor.com.sliderlibrary;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Swipe-back: a drag from the left edge slides the screen to the right and finishes the activity.
 * Only {@link SlidrPosition#LEFT} is handled (the only position the app uses).
 */
public final class Slidr {
	private Slidr() {
	}

	/**
	 * Wraps the window's content (call after setContentView) in a panel that follows the finger.
	 * The window background moves onto the content so the whole page slides; what lies behind
	 * shows through only if the window theme is translucent.
	 */
	public static SlidrInterface attach(Activity activity, SlidrConfig config) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View content = decor.getChildAt(0);
		decor.removeViewAt(0);
		Drawable background = decor.getBackground();
		activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		content.setBackgroundDrawable(background);
		Panel panel = new Panel(activity, content, config);
		decor.addView(panel, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return panel;
	}

	private static class Panel extends FrameLayout implements SlidrInterface {
		private final Activity activity;
		private final View content;
		private final SlidrConfig config;
		private final float slop;
		private final Paint scrim = new Paint();
		private final VelocityTracker tracker = VelocityTracker.obtain();
		private boolean locked, tracking, dragging;
		private float downX, downY;

		Panel(Activity activity, View content, SlidrConfig config) {
			super(activity);
			this.activity = activity;
			this.content = content;
			this.config = config;
			slop = config.getTouchSize() * getResources().getDisplayMetrics().density / config.getSensitivity();
			scrim.setColor(Color.BLACK);
			addView(content);
		}

		@Override
		public void lock() {
			locked = true;
		}

		@Override
		public void unlock() {
			locked = false;
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			return !locked && track(ev) && dragging;
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			return !locked && track(ev);
		}

		/** Follows one gesture; true while it may still become (or is) a slide. */
		private boolean track(MotionEvent ev) {
			tracker.addMovement(ev);
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				tracker.clear();
				tracker.addMovement(ev);
				downX = ev.getX();
				downY = ev.getY();
				dragging = false;
				tracking = !config.isEdgeOnly() || downX <= getWidth() * config.getEdgeSize();
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = ev.getX() - downX;
				if (tracking && !dragging && dx > slop && dx > Math.abs(ev.getY() - downY)) {
					dragging = true;
					downX = ev.getX();
					dx = 0;
				}
				if (dragging) {
					moved(Math.max(0, dx));
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					release();
				}
				tracking = dragging = false;
				break;
			}
			return tracking;
		}

		private void moved(float x) {
			content.setTranslationX(x);
			invalidate();
		}

		/** Past the distance threshold or flung fast enough: slide out and finish; else slide back. */
		private void release() {
			tracker.computeCurrentVelocity(1000);
			final boolean close = content.getTranslationX() > getWidth() * config.getDistanceThreshold()
					|| tracker.getXVelocity() > config.getVelocityThreshold();
			content.animate().translationX(close ? getWidth() : 0).setDuration(200)
					.setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							moved(content.getTranslationX());
						}
					}).withEndAction(new Runnable() {
						@Override
						public void run() {
							if (close) {
								activity.finish();
								activity.overridePendingTransition(0, 0);
							}
						}
					});
		}

		/** Scrim over the uncovered strip, fading from start to end alpha as the page slides. */
		@Override
		protected void dispatchDraw(Canvas canvas) {
			float x = content.getTranslationX();
			if (x > 0) {
				float start = config.getScrimStartAlpha();
				scrim.setAlpha((int) (255 * (start + (config.getScrimEndAlpha() - start) * x / getWidth())));
				canvas.drawRect(0, 0, x, getHeight(), scrim);
			}
			super.dispatchDraw(canvas);
		}
	}
}
