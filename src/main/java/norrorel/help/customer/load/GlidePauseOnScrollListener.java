package norrorel.help.customer.load;

import com.bumptech.glide.Glide;

import cn.finalteam.galleryfinal.PauseOnScrollListener;

/**
 * Pauses Glide's requests of the picker's activity while its list scrolls.
 */
public class GlidePauseOnScrollListener extends PauseOnScrollListener {

	public GlidePauseOnScrollListener(boolean pauseOnScroll, boolean pauseOnFling) {
		super(pauseOnScroll, pauseOnFling);
	}

	@Override
	public void resume() {
		Glide.with(getActivity()).resumeRequests();
	}

	@Override
	public void pause() {
		Glide.with(getActivity()).pauseRequests();
	}
}
