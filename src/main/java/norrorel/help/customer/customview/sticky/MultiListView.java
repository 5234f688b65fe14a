package norrorel.help.customer.customview.sticky;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class MultiListView extends ListView {
	private Context mContext;

    public MultiListView(Context context) {
    	super(context);
    	mContext = context;
    }

    public MultiListView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	mContext = context;
    }

    public MultiListView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	mContext = context;
    }

    /**
     * Measures with an AT_MOST height so the list expands to show all items
     * when nested inside a scrolling parent.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps its mode in the top two bits, so the size is shifted right by 2 to fit
        // below them. AT_MOST with this huge bound lets the list take its full content height.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

}
