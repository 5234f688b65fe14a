package norrorel.help.customer.application;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.android.pc.ioc.Injector;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import norrorel.help.customer.R;

/**
 * The app: screen size, the last located position, image loading, and the view injection that sets
 * up every annotated activity while it is created.
 */
public class MyApplication extends Application {
	private static MyApplication instance;

	/** Display size in px. */
	public static int screenWidth, screenHeight;
	/** Last located position (prefs "userInfo" lat/lng, written by the home screen), "0" before any. */
	public static String lat = "0", lng = "0";

	// Held here: SharedPreferences keeps its listeners only weakly.
	private final SharedPreferences.OnSharedPreferenceChangeListener positionListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
			readPosition(sp);
		}
	};

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		readPosition(sp);
		sp.registerOnSharedPreferenceChangeListener(positionListener);

		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		// Layout, views, clicks and @InjectInit run inside super.onCreate, before onStart/onResume.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				Injector.inject(activity);
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				ApplicationManager.removeActivity(activity);
			}
		});
	}

	private static void readPosition(SharedPreferences sp) {
		lat = sp.getString("lat", "0");
		lng = sp.getString("lng", "0");
	}

	/** Options for product-sized (4:3) pictures. */
	public DisplayImageOptions getOptions() {
		return getOptions(R.mipmap.load4b3);
	}

	/** Memory and disk cached; placeholder shows while loading, for no URL and on failure. */
	public DisplayImageOptions getOptions(int placeholder) {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(placeholder)
				.showImageForEmptyUri(placeholder)
				.showImageOnFail(placeholder)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}
}
