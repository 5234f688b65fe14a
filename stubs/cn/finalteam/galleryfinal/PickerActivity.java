// Part of the GalleryFinal stand-in: a screen without layout that runs the system image picker, copies the
// chosen images into the app cache and reports them to GalleryFinal's callback.
package cn.finalteam.galleryfinal;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import cn.finalteam.galleryfinal.model.PhotoInfo;

/**
 * Runs once per GalleryFinal open call and reads the static request, config, callback and multiple
 * flag that open() sets just before starting it, so those must be set first. On return it finishes
 * and calls the callback with either a failure or the cached copies, capped at the config's max
 * size for multiple picks and at one otherwise.
 */
public class PickerActivity extends Activity {
	private static final int PICK = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			pick.addCategory(Intent.CATEGORY_OPENABLE);
			pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, GalleryFinal.multiple);
			startActivityForResult(pick, PICK);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		finish();
		int code = GalleryFinal.requestCode;
		if (resultCode != RESULT_OK || data == null) {
			GalleryFinal.callback.onHanlderFailure(code, "没有选择图片");
			return;
		}
		List<Uri> uris = new ArrayList<Uri>();
		ClipData clip = data.getClipData();
		if (clip != null) {
			for (int i = 0; i < clip.getItemCount(); i++) {
				uris.add(clip.getItemAt(i).getUri());
			}
		} else if (data.getData() != null) {
			uris.add(data.getData());
		}
		List<PhotoInfo> photos = new ArrayList<PhotoInfo>();
		int max = 1;
		if (GalleryFinal.multiple) {
			photos.addAll(GalleryFinal.functionConfig.getSelected());
			max = GalleryFinal.functionConfig.getMaxSize();
		}
		try {
			for (int i = 0; i < uris.size() && photos.size() < max; i++) {
				File file = new File(getCacheDir(), "photo_" + System.currentTimeMillis() + "_" + i + ".jpg");
				copy(uris.get(i), file);
				PhotoInfo info = new PhotoInfo();
				info.setPhotoPath(file.getAbsolutePath());
				photos.add(info);
			}
		} catch (IOException e) {
			GalleryFinal.callback.onHanlderFailure(code, "图片读取失败");
			return;
		}
		GalleryFinal.callback.onHanlderSuccess(code, photos);
	}

	private void copy(Uri uri, File file) throws IOException {
		try (InputStream in = getContentResolver().openInputStream(uri);
				OutputStream out = new FileOutputStream(file)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		}
	}
}
