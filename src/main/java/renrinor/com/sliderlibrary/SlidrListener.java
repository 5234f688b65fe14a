package renrinor.com.sliderlibrary;

/**
 * Listener for reacting to slide events
 */
public interface SlidrListener {

    /**
     * Callback for when slide state changes
     * @param state slide state
     */
    void onSlideStateChanged(int state);

    /**
     * Callback for when the slide changes
     * @param percent slide percent
     */
    void onSlideChange(float percent);

    /**
     * Callback for when a slide is opened
     */
    void onSlideOpened();

    /**
     * Callback when a slide closes
     */
    void onSlideClosed();
}
