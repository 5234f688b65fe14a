package norrorel.help.customer.customview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

/**
 * "Added to cart" dot: added over the window (e.g. to the DecorView), it flies along a parabola
 * (quadratic Bézier) from the start to the end point in window coordinates, tells the listener
 * and removes itself.
 */
public class NXHooldeView extends View {

	public interface NXanimatioListener {
		/** The dot has arrived: update the cart count. */
		void startChangeProductNum();
	}

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;
	private Point mStart = new Point(), mEnd = new Point();
	private float mX = -1, mY = -1;
	private NXanimatioListener mListener;

	public NXHooldeView(Context context) {
		super(context);
		mRadius = 8 * getResources().getDisplayMetrics().density;
		mPaint.setColor(0xFFFF5722);
	}

	public void setStartPosition(Point start) {
		mStart = start;
	}

	public void setEndPosition(Point end) {
		mEnd = end;
	}

	public void setnXanimatioListener(NXanimatioListener listener) {
		mListener = listener;
	}

	public void startBeizerAnimation() {
		// control point: halfway across, above the higher of the two points
		final float cx = (mStart.x + mEnd.x) / 2f;
		final float cy = Math.min(mStart.y, mEnd.y) - 100 * getResources().getDisplayMetrics().density;
		ValueAnimator animator = ValueAnimator.ofFloat(0, 1).setDuration(500);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float t = (Float) animation.getAnimatedValue(), u = 1 - t;
				mX = u * u * mStart.x + 2 * t * u * cx + t * t * mEnd.x;
				mY = u * u * mStart.y + 2 * t * u * cy + t * t * mEnd.y;
				invalidate();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (getParent() instanceof ViewGroup) {
					((ViewGroup) getParent()).removeView(NXHooldeView.this);
				}
				if (mListener != null) {
					mListener.startChangeProductNum();
				}
			}
		});
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mX >= 0) {
			canvas.drawCircle(mX + mRadius, mY + mRadius, mRadius, mPaint);
		}
	}
}
