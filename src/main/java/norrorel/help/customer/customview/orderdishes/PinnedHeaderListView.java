package norrorel.help.customer.customview.orderdishes;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the header of the top row's section pinned at its top; the next section's
 * header pushes it out. Works with a SectionedBaseAdapter; subclasses may supply other headers.
 */
public class PinnedHeaderListView extends ListView {
	/** Own header view, apart from the list's rows. */
	private View mHeader;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Header for the section of the row at position (reusing convertView), or null for none. */
	protected View getPinnedHeader(int position, View convertView) {
		ListAdapter adapter = getAdapter();
		if (!(adapter instanceof SectionedBaseAdapter)) {
			return null;
		}
		SectionedBaseAdapter sectioned = (SectionedBaseAdapter) adapter;
		return sectioned.getSectionHeaderView(sectioned.getSectionForPosition(position), convertView, this);
	}

	/** Whether the row at position begins a new section. */
	protected boolean isSectionStart(int position) {
		return ((SectionedBaseAdapter) getAdapter()).isSectionHeader(position);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int first = getFirstVisiblePosition();
		if (getChildCount() == 0 || first >= getAdapter().getCount()) {
			return;
		}
		View header = getPinnedHeader(first, mHeader);
		if (header == null) {
			return;
		}
		mHeader = header;
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		ViewGroup.LayoutParams lp = header.getLayoutParams();
		header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
						: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = header.getMeasuredHeight();
		header.layout(0, 0, width, height);
		int top = getPaddingTop();
		if (getChildCount() > 1 && first + 1 < getAdapter().getCount() && isSectionStart(first + 1)) {
			top = Math.min(top, getChildAt(1).getTop() - height);
		}
		canvas.save();
		canvas.translate(getPaddingLeft(), top);
		header.draw(canvas);
		canvas.restore();
	}
}
