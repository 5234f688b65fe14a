package norrorel.help.customer.load;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import cn.finalteam.galleryfinal.ImageLoader;

/**
 * GalleryFinal's image loader done with Glide: local photos, not cached (they are files already).
 */
public class GlideImageLoader implements ImageLoader {

	@Override
	public void displayImage(Activity activity, String path, ImageView imageView, Drawable defaultDrawable, int width, int height) {
		Glide.with(activity)
				.load("file://" + path)
				.placeholder(defaultDrawable)
				.error(defaultDrawable)
				.override(width, height)
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.skipMemoryCache(true)
				.into(imageView);
	}

	/** Nothing is kept in memory by this loader. */
	@Override
	public void clearMemoryCache() {
	}
}
