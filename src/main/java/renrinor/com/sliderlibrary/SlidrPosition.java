package renrinor.com.sliderlibrary;

/**
 * Helper for deciding what position the slider can be swiped from
 */
public enum SlidrPosition {

    /**
     * LEFT through BOTTOM each name one edge; VERTICAL and HORIZONTAL name an axis.
     */
    LEFT,
    RIGHT,
    TOP,
    BOTTOM,
    VERTICAL,
    HORIZONTAL
}
