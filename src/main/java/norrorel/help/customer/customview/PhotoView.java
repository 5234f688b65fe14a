package norrorel.help.customer.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its picture and lets the user zoom it (pinch, double tap between 1x and 2x,
 * up to 3x) and move it around while zoomed. A single tap is a click.
 */
public class PhotoView extends ImageView {
	private static final float MAX_SCALE = 3f;

	/** Fits the drawable into the view; mZoom is the user's zoom and pan on top of it. */
	private final Matrix mFit = new Matrix(), mZoom = new Matrix(), mDraw = new Matrix();
	private final RectF mRect = new RectF();
	private final float[] mValues = new float[9];
	/** What mFit was computed for: drawable and sizes. */
	private Drawable mFitted;
	private int mFitKey;
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				float target = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
				zoom(target / scale, detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (getScale() > 1f) {
					mZoom.postTranslate(-dx, -dy);
					apply();
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				animateZoom(getScale() < 1.5f ? 2f : 1f, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		return true;
	}

	private float getScale() {
		mZoom.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	private void zoom(float factor, float x, float y) {
		mZoom.postScale(factor, factor, x, y);
		apply();
	}

	/** Zooms to scale around (x, y), one step per frame. */
	private void animateZoom(final float scale, final float x, final float y) {
		final float from = getScale();
		final long start = System.currentTimeMillis();
		SDK16.postOnAnimation(this, new Runnable() {
			@Override
			public void run() {
				float t = Math.min(1f, (System.currentTimeMillis() - start) / 200f);
				zoom((from + (scale - from) * t) / getScale(), x, y);
				if (t < 1f) {
					SDK16.postOnAnimation(PhotoView.this, this);
				}
			}
		});
	}

	/** Keeps the picture centred when smaller than the view and its edges out of the view when larger. */
	private void apply() {
		Drawable d = getDrawable();
		if (d != null) {
			mDraw.set(mFit);
			mDraw.postConcat(mZoom);
			mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			mDraw.mapRect(mRect);
			mZoom.postTranslate(edge(mRect.left, mRect.right, getWidth()), edge(mRect.top, mRect.bottom, getHeight()));
		}
		mDraw.set(mFit);
		mDraw.postConcat(mZoom);
		setImageMatrix(mDraw);
	}

	private static float edge(float start, float end, int size) {
		if (end - start <= size) {
			return (size - end - start) / 2;
		}
		return start > 0 ? -start : end < size ? size - end : 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// (re)fit whenever the picture or the size changed
		Drawable d = getDrawable();
		if (d != null) {
			int key = ((d.getIntrinsicWidth() * 31 + d.getIntrinsicHeight()) * 31 + getWidth()) * 31 + getHeight();
			if (d != mFitted || key != mFitKey) {
				mFitted = d;
				mFitKey = key;
				mFit.reset();
				if (d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
					mFit.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
							new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
				}
				mZoom.reset();
				apply();
			}
		}
		super.onDraw(canvas);
	}
}
