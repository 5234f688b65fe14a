/*
 * Constants for the album code: a preferences key, an app name and the image cap.
 */
package norrorel.help.customer.album;

/**
 * 自定义常量
 */
public class CustomConstants {

    public static final String PREF_TEMP_IMAGES = "pref_temp_images";

    public static final String APPLICATION_NAME = "myApp";
    /**
     * 图片最大数 9张
     */
    public static final int MAX_IMAGE_SIZE = 9;

}
