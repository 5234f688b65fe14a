/*
 * Draws a vertical, scrollable list of adapter texts with the current item centred between two
 * lines, and keeps one scroll position, mCurrentItem * itemHeight + mOffset. Drags, flings and
 * taps all move that position: drags directly through scrollTo, flings and taps through the
 * Scroller, which computeScroll replays frame by frame. Whenever the motion stops off-centre,
 * justify scrolls the remaining offset away. Listeners hear of each change of the current item.
 */
package norrorel.help.customer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker wheel: the current item sits in the middle between two lines; drag, fling or tap
 * an item to change it.
 */
public class WheelView extends View {
	private ArrayWheelAdapter<?> mAdapter;
	private int mVisibleItems = 5;
	private int mCurrentItem;
	/** Pixels the items are scrolled past the current one (-itemHeight/2 .. itemHeight/2). */
	private int mOffset;
	private final List<OnWheelChangedListener> mListeners = new ArrayList<OnWheelChangedListener>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Scroller mScroller;
	private final GestureDetector mGestures;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mScroller = new Scroller(context);
		mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Stops any running fling so the finger catches the wheel where it is.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// dy is the distance since the last event, positive when the finger moves up, so
				// the wheel advances to later items.
				scrollTo(position() + (int) dy);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				// Velocity is negated because a downward fling (positive vy) should move towards
				// earlier items.
				mScroller.fling(0, position(), 0, (int) -vy, 0, 0, 0, maxPosition());
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Example with a 180 px view and a 36 px row: a tap at y=150 gives round(60/36)=2,
				// so the scroll lands two rows below the current one, minus the present offset.
				int steps = Math.round((e.getY() - getHeight() / 2f) / itemHeight());
				mScroller.startScroll(0, position(), 0, steps * itemHeight() - mOffset, 300);
				invalidate();
				return true;
			}
		});
	}

	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		mAdapter = adapter;
		// Row height derives from the text size, so this must come before the reset below.
		mPaint.setTextSize(adapter.textSize);
		setCurrentItem(0);
		requestLayout();
	}

	public void setVisibleItems(int count) {
		mVisibleItems = count;
		requestLayout();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mListeners.add(listener);
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setCurrentItem(int index) {
		mScroller.forceFinished(true);
		mOffset = 0;
		// With no items this clamps to index 0.
		select(Math.max(0, Math.min(index, count() - 1)));
		invalidate();
	}

	private void select(int index) {
		int old = mCurrentItem;
		mCurrentItem = index;
		// Listeners are told only of a real change, so repeated selects of the same item stay
		// silent.
		if (old != index) {
			for (OnWheelChangedListener l : mListeners) {
				l.onChanged(this, old, index);
			}
		}
	}

	private int count() {
		return mAdapter == null ? 0 : mAdapter.getItemsCount();
	}

	private int itemHeight() {
		return (int) (mPaint.getTextSize() * 2);
	}

	/** Scroll position in pixels from the first item. */
	private int position() {
		return mCurrentItem * itemHeight() + mOffset;
	}

	private int maxPosition() {
		return Math.max(0, count() - 1) * itemHeight();
	}

	private void scrollTo(int position) {
		int h = itemHeight();
		position = Math.max(0, Math.min(position, maxPosition()));
		// Rounds to the nearest row; with h=36, position 60 gives item 2 and offset -12.
		int item = (position + h / 2) / h;
		mOffset = position - item * h;
		select(item);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (count() == 0) {
			return false;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
			// Keeps a scrolling parent from taking the drag away.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		mGestures.onTouchEvent(event);
		int action = event.getActionMasked();
		// A running fling or tap scroll is left alone; computeScroll snaps it when it finishes.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScroller.isFinished()) {
			justify();
		}
		return true;
	}

	/** Centres the current item. */
	private void justify() {
		if (mOffset != 0) {
			mScroller.startScroll(0, position(), 0, -mOffset, 200);
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrY());
			if (mScroller.isFinished()) {
				justify();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float width = 0;
		for (int i = 0; i < count(); i++) {
			width = Math.max(width, mPaint.measureText(mAdapter.getItemText(i).toString()));
		}
		// Width is the widest text plus one row height of padding; height shows mVisibleItems
		// rows.
		setMeasuredDimension(resolveSize((int) width + itemHeight(), widthMeasureSpec),
				resolveSize(mVisibleItems * itemHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int h = itemHeight();
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		mPaint.setColor(0xFFDDDDDD);
		canvas.drawLine(0, cy - h / 2f, getWidth(), cy - h / 2f, mPaint);
		canvas.drawLine(0, cy + h / 2f, getWidth(), cy + h / 2f, mPaint);
		// Shifts the text so that it is vertically centred on its row rather than sitting on it.
		float baseline = -(mPaint.ascent() + mPaint.descent()) / 2;
		// One extra row on each side is drawn so partly scrolled-in rows appear.
		int half = mVisibleItems / 2 + 1;
		for (int i = Math.max(0, mCurrentItem - half); i <= Math.min(count() - 1, mCurrentItem + half); i++) {
			mPaint.setColor(i == mCurrentItem ? 0xFF333333 : Color.GRAY);
			canvas.drawText(mAdapter.getItemText(i).toString(), cx, cy + (i - mCurrentItem) * h - mOffset + baseline, mPaint);
		}
	}
}
