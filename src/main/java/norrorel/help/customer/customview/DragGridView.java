/*
 * The grid records the latest touch point in dispatchTouchEvent, and a long press on a cell starts
 * a drag. The cell is copied to a bitmap and hidden, and the copy is drawn translucently under the
 * finger in dispatchDraw. While mDragPos is set the grid takes every touch, and each move onto
 * another cell reports the move to the listener, which reorders the data. layoutChildren keeps the
 * child now holding mDragPos hidden, and lifting or cancelling the touch ends the drag and shows
 * every child again.
 */
package norrorel.help.customer.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * Grid whose cells are reordered by long-pressing one and dragging it: each time the finger
 * enters another cell the listener moves the item there (onChange(from, to)).
 */
public class DragGridView extends GridView {

	public interface OnChanageListener {
		/** Move the item at from to to, then notify the adapter. */
		void onChange(int from, int to);
	}

	private OnChanageListener mListener;
	/**
	 * Adapter position of the dragged item, or INVALID_POSITION when no drag is running; it
	 * follows the item as onChange moves it.
	 */
	private int mDragPos = INVALID_POSITION;
	/** Picture of the dragged cell, drawn under the finger. */
	private Bitmap mDragBitmap;
	private final Paint mDragPaint = new Paint();
	/**
	 * Last touch point in grid coordinates, and the finger's offset inside the grabbed cell, so
	 * the picture keeps its grab point under the finger.
	 */
	private int mX, mY, mOffsetX, mOffsetY;

	public DragGridView(Context context) {
		this(context, null);
	}

	public DragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Alpha 200 of 255 makes the dragged picture slightly see-through.
		mDragPaint.setAlpha(200);
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				mDragBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
				view.draw(new Canvas(mDragBitmap));
				// mX and mY already hold this gesture's point, because dispatchTouchEvent records
				// it before the long press fires.
				mOffsetX = mX - view.getLeft();
				mOffsetY = mY - view.getTop();
				mDragPos = position;
				view.setVisibility(INVISIBLE);
				invalidate();
				return true;
			}
		});
	}

	public void setOnChangeListener(OnChanageListener listener) {
		mListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mX = (int) ev.getX();
		mY = (int) ev.getY();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Once a drag has started, the grid takes the gesture away from its children.
		return mDragPos != INVALID_POSITION || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragPos == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			int to = pointToPosition(mX, mY);
			// E.g. dragging item 2 onto cell 5 calls onChange(2, 5) and sets mDragPos to 5;
			// further moves inside cell 5 call nothing, and gaps between cells (INVALID_POSITION)
			// are ignored.
			if (to != INVALID_POSITION && to != mDragPos) {
				int from = mDragPos;
				mDragPos = to;
				if (mListener != null) {
					mListener.onChange(from, to);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragPos = INVALID_POSITION;
			mDragBitmap = null;
			// Shows every child again, including the one layoutChildren hid.
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).setVisibility(VISIBLE);
			}
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// keep the dragged item's cell empty after the adapter rebinds
		if (mDragPos != INVALID_POSITION) {
			for (int i = 0; i < getChildCount(); i++) {
				// Child i shows adapter position getFirstVisiblePosition() + i, e.g. with first
				// visible 4 and mDragPos 6, child 2 is hidden.
				getChildAt(i).setVisibility(getFirstVisiblePosition() + i == mDragPos ? INVISIBLE : VISIBLE);
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			// Drawn after the children, so the picture lies on top of them.
			canvas.drawBitmap(mDragBitmap, mX - mOffsetX, mY - mOffsetY, mDragPaint);
		}
	}
}
