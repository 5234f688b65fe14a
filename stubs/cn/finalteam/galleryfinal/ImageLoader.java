// Stand-in for GalleryFinal's image loader interface (implemented by the app's GlideImageLoader).
package cn.finalteam.galleryfinal;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.Serializable;

public interface ImageLoader extends Serializable {
	/** Shows the local file path in imageView at width x height, defaultDrawable while loading or on error. */
	void displayImage(Activity activity, String path, ImageView imageView, Drawable defaultDrawable, int width, int height);

	void clearMemoryCache();
}
