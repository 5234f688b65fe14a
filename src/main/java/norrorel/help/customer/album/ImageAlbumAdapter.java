/*
 * Drives a grid of picked local image paths followed by an add cell, shown only while fewer than
 * MAX_IMAGE_SIZE paths exist. getCount, getItem, getItemViewType and getView agree through
 * isShowAddItem that the position equal to the path count is the add cell. Each image cell loads
 * through the shared ImageLoader from a file URI and, once loaded, is rotated to its EXIF
 * orientation before display. getView inflates a fresh cell on every call rather than reusing
 * convertView.
 */
package norrorel.help.customer.album;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import norrorel.help.customer.R;
import norrorel.help.customer.application.MyApplication;

public class ImageAlbumAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * A null list counts as zero paths, which leaves only the add cell.
	 */
	private List<String> mDataList = new ArrayList<String>();
	private boolean isLoading = false;

	public ImageAlbumAdapter(Context context, List<String> dataList) {
		mContext = context;
		mDataList = dataList;
	}


	public void setLoading(boolean loading){
		isLoading = loading;
	}

	public void setmDataList(List<String> mDataList) {
		this.mDataList = mDataList;
	}

	@Override
	public int getCount() {
		if(mDataList == null ){
			return 1; //加一个item 为加号的item
		} else {
			// With 3 paths the count is 4, the add cell sitting at position 3; with 9 paths the
			// add cell is dropped and the count is 9.
			if(mDataList.size() == CustomConstants.MAX_IMAGE_SIZE ){
				return mDataList.size();
			} else {
				return mDataList.size() + 1 ; //加一个item 为加号的item
			}

		}
	}

	/**
	 * Positions map straight to paths, as getView shows them; below the limit the last position is
	 * the add cell and returns null.
	 */
	@Override
	public Object getItem(int position) {
		if(mDataList != null && mDataList.size() == CustomConstants.MAX_IMAGE_SIZE){
			return mDataList.get(position);
		} else {
			if(mDataList == null || position >= mDataList.size()){
				return null;
			}else{
				return mDataList.get(position);
			}
		}
	}

	/**
	 * The add cell gets type 1 and every image cell type 0, so the types stay below the count of 2
	 * however many paths are added later.
	 */
	@Override
	public int getItemViewType(int position) {
		//最后一项（加号item）单独一种类型
		return isShowAddItem(position) ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh cell each time means nothing from an earlier add cell or image cell carries over
		// into this one.
		convertView = View.inflate(mContext, R.layout.item_publish, null);
		final ImageView imageIv = (ImageView) convertView.findViewById(R.id.item_grid_image);


		if (isShowAddItem(position)) {
			imageIv.setImageResource(R.drawable.btn_add_pic);
			imageIv.setBackgroundResource(R.color.home_border_dark_gray);
		} else {
			// Here the position is below the path count, since isShowAddItem has already claimed
			// position == size.
			final String path = mDataList.get(position);
			File imageFile = new File(path);

			if (imageFile != null) {
				// The "file://" prefix turns the absolute local path into a URI the image loader accepts.
				ImageLoader.getInstance().displayImage("file://" +path,imageIv, MyApplication.getInstance().getOptions(R.mipmap.default_error), new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
												FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
												  Bitmap loadedImage) {
						// 按照 EXIF 方向旋转图片后再显示
						Uri uri = Uri.parse(path);
						// The EXIF tag is read from the file path itself, and the bitmap the
						// rotation returns replaces the one the loader had set.
						int orentition = HttpPhotoUtil.getExifOrientation( uri.getPath());

						loadedImage = HttpPhotoUtil.rotaingImageView(orentition,loadedImage);
						imageIv.setImageBitmap(loadedImage);
					}


					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});

			}

		}

		return convertView;
	}

	/**
	 * 是否显示加号item
	 */
	private boolean isShowAddItem(int position) {
		// A null list gives size 0, so position 0 becomes the add cell; with 9 paths getCount
		// stops at 9, so no position reaches 9 and no add cell shows.
		int size = mDataList == null ? 0 : mDataList.size();
		return position == size ;

	}

	class Holder {
		ImageView imageIv;
	}

}
