// Stand-in for the GalleryFinal photo picker: opens the system image picker through PickerActivity and hands
// the chosen images, copied into the app cache, to the callback.
package cn.finalteam.galleryfinal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import cn.finalteam.galleryfinal.model.PhotoInfo;

public class GalleryFinal {
	public interface OnHanlderResultCallback {
		void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList);

		void onHanlderFailure(int requestCode, String errorMsg);
	}

	private static CoreConfig coreConfig;
	// the request PickerActivity is serving
	static int requestCode;
	static FunctionConfig functionConfig;
	static OnHanlderResultCallback callback;
	static boolean multiple;

	public static void init(CoreConfig config) {
		coreConfig = config;
	}

	/** One photo. */
	public static void openGallerySingle(int requestCode, FunctionConfig config, OnHanlderResultCallback callback) {
		open(requestCode, config, callback, false);
	}

	/** The config's selected photos plus new ones, up to its max size. */
	public static void openGalleryMuti(int requestCode, FunctionConfig config, OnHanlderResultCallback callback) {
		open(requestCode, config, callback, true);
	}

	private static void open(int code, FunctionConfig config, OnHanlderResultCallback cb, boolean muti) {
		requestCode = code;
		functionConfig = config;
		callback = cb;
		multiple = muti;
		Context context = coreConfig.getContext();
		Intent intent = new Intent(context, PickerActivity.class);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
