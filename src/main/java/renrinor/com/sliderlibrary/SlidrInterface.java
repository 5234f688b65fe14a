package renrinor.com.sliderlibrary;

/**
 * Interface for interacting with the {@link Slidr} handler.
 *
 */
public interface SlidrInterface {

    /**
     * This can be used to lock the slider from being scrolled to close
     */
    void lock();

    /**
     * This can be used to unlock the slider from being scrolled to close
     */
    void unlock();
}
