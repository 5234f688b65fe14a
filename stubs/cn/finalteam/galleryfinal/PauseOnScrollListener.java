// Stand-in for GalleryFinal's scroll listener: pauses image loading while a list scrolls or flings.
package cn.finalteam.galleryfinal;

import android.app.Activity;
import android.widget.AbsListView;

public abstract class PauseOnScrollListener implements AbsListView.OnScrollListener {
	private final boolean pauseOnScroll;
	private final boolean pauseOnFling;
	Activity activity;

	public PauseOnScrollListener(boolean pauseOnScroll, boolean pauseOnFling) {
		this.pauseOnScroll = pauseOnScroll;
		this.pauseOnFling = pauseOnFling;
	}

	/** The activity whose lists it serves (the one that built the CoreConfig). */
	public Activity getActivity() {
		return activity;
	}

	public abstract void resume();

	public abstract void pause();

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			resume();
		} else if (scrollState == SCROLL_STATE_TOUCH_SCROLL ? pauseOnScroll : pauseOnFling) {
			pause();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
