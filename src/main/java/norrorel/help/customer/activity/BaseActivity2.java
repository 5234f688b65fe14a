/*
 * Serves as the abstract base for screens that share the activity_base2 title-bar layout. The
 * injection library fills the bar's views, sends their clicks to onclick and calls init. init sets
 * up a left-edge swipe-to-close, the userInfo preferences and two progress dialogs, then hands off
 * to initView. Subclasses override the click hooks and call the bar setters, screen launchers and
 * toast or HUD helpers. Camera, gallery and crop requests return under REQUEST_CAPTURE,
 * REQUEST_SELECT and REQUEST_CROP, with target files kept in mImageCaptureUri or imgPath.
 * Background code toggles the general and upload dialogs by sending SHOW_DIALOG or CLOSE_DIALOG to
 * ac_mHandler or uc_mHandler.
 */
package norrorel.help.customer.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectInit;
import com.android.pc.ioc.inject.InjectPLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.view.listener.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import renrinor.com.sliderlibrary.Slidr;
import renrinor.com.sliderlibrary.SlidrConfig;
import renrinor.com.sliderlibrary.SlidrPosition;

import norrorel.help.customer.R;
import norrorel.help.customer.dialog.ShowProgressDialog;
import norrorel.help.customer.dialog.SimpleHUD;

@InjectPLayer(R.layout.activity_base2)
public abstract class BaseActivity2 extends FragmentActivity{
	/**
	 * Set to this in init and needed by the dialogs, toasts, HUD helpers and startAct(Class), so
	 * none of them work before init.
	 */
	public Context mContext;
	public SharedPreferences sp;
	public SharedPreferences.Editor edit;

	public int page = 1;
	/**
	 * What values for both handlers: 0 shows a dialog, 1 dismisses it.
	 */
	public static final int SHOW_DIALOG = 0;
	public static final int CLOSE_DIALOG = 1;

	protected SlidrConfig mConfig;

	@InjectView(binders = {@InjectBinder(listeners = OnClick.class, method = "onclick")})
	FrameLayout fl_left;
	@InjectView(binders = {@InjectBinder(listeners = OnClick.class, method = "onclick")})
	TextView tv_left;
	@InjectView(binders = {@InjectBinder(listeners = OnClick.class, method = "onclick")})
	FrameLayout fl_right;
	@InjectView(binders = {@InjectBinder(listeners = OnClick.class, method = "onclick")})
	TextView tv_right;
	@InjectView(binders = { @InjectBinder(listeners = OnClick.class , method = "onclick") })
	ImageButton left_back;
	@InjectView(binders = { @InjectBinder(listeners = OnClick.class , method = "onclick") })
	TextView tv_title;

	/**
	 * Separate request codes let onActivityResult in a subclass tell camera, gallery and crop
	 * results apart.
	 */
	protected static final int REQUEST_CAPTURE = 0;
	protected static final int REQUEST_SELECT = 1;
	protected static final int REQUEST_CROP = 3;
	protected Uri mImageCaptureUri;
	/**
	 * dialog carries progress_msg and belongs to ac_mHandler; dialog2 carries the upload text and
	 * belongs to uc_mHandler.
	 */
	private ShowProgressDialog dialog;
	private ShowProgressDialog dialog2;

	@InjectInit
	private void init() {
		// First step, because getProDialog and getProDialog2 pass mContext to the dialogs.
		mContext = this;

		mConfig = new SlidrConfig.Builder().sensitivity(1f).position(SlidrPosition.LEFT).velocityThreshold(2400).distanceThreshold(.25f).scrimStartAlpha(.6f).scrimEndAlpha(0.f).edge(true).edgeSize(0.18f).touchSize(32).build();

		// Attaches the left-edge swipe config to this activity.
		Slidr.attach(this, mConfig);

		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		edit = sp.edit();

		// Built here so the handlers only show or dismiss existing dialogs; before this both are
		// null and messages have no effect.
		dialog = getProDialog();
		dialog2 = getProDialog2();

		// Called after all base state exists, so subclass setup can use views, sp and the dialogs.
		initView();
	}

	private ShowProgressDialog getProDialog2() {
		return new ShowProgressDialog(mContext, "正在上传，请稍候...");
	}

	private ShowProgressDialog getProDialog() {
		return new ShowProgressDialog(mContext, getString(R.string.progress_msg));
	}

	public abstract void initView();

	/**
	 * Empty hooks; subclasses override the ones matching the bar views they show.
	 */
	public void rightClick(){
	}

	public void leftTextClick(){
	}

	public void leftClick(){
	}

	/**
	 * Default back action closes the screen; override to change it.
	 */
	public void backClick(){
		finish();
	}

	@Override
	public void setTitle(CharSequence title) {
		tv_title.setText(title);
	}

	/**
	 * Makes the right frame visible and uses the id as tv_right's background; the String overload
	 * sets its text instead.
	 */
	public void setRightButtonResources(int resources) {
		setRightVisible();
		tv_right.setBackgroundResource(resources);
	}

	public void setRightButtonResources(String str) {
		setRightVisible();
		tv_right.setText(str);
	}

	public void setRightVisible() {
		fl_right.setVisibility(View.VISIBLE);
	}

	/**
	 * INVISIBLE rather than GONE, so the frame still occupies its space.
	 */
	public void setLeftGone() {
		fl_left.setVisibility(View.INVISIBLE);
	}

	public void setLeftBackGoneToLeftVisible() {
		left_back.setVisibility(View.INVISIBLE);
		tv_left.setVisibility(View.VISIBLE);
	}

	public void setToLeftText(String str) {
		tv_left.setText(str);
	}

	public void setLeftVisible() {
		fl_left.setVisibility(View.VISIBLE);
	}

	protected void takePhoto() {
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Write the captured image directly to external storage
		mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
				"tmp_contact_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));

		// The camera writes to tmp_contact_<millis>.jpg in external storage, and mImageCaptureUri
		// keeps that path for the REQUEST_CAPTURE result.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
		// If no camera app is found, nothing starts and the exception is dropped.
		try {
			intent.putExtra("return-data", true);
			BaseActivity2.this.startActivityForResult(intent, REQUEST_CAPTURE);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * Target path given to the picker by the last selectPhoto, such as
	 * <storage>/iitalantCache/1_<millis>.jpg; empty until the first call.
	 */
	public String imgPath = "";
	private String foldername = "";
	/**
	 * Per-instance counter that prefixes each photo name, so two names made in the same
	 * millisecond still differ.
	 */
	private int num = 0;
	protected void selectPhoto() {
		// Cache folder under the external storage root, recomputed on every call.
		foldername = Environment.getExternalStorageDirectory().getPath() + "/iitalantCache/";
		File folder = new File(foldername);
		// folder is a fresh File, so the exists test decides: an absent folder takes this branch
		// and gets created.
		if (folder == null || !folder.exists()) {
			// mkdir creates only the last level; if it fails and the path is still not a
			// directory, no picker starts and imgPath keeps its old value.
			if (folder.mkdir() || folder.isDirectory()) {
				imgPath = foldername + getPhotoFileName();
				File file = new File(imgPath);
				Intent intent;
				// Above API 20 the ACTION_GET_CONTENT picker is used, otherwise ACTION_PICK; both
				// are pointed at external image media.
				if (Build.VERSION.SDK_INT > 20) {
					intent = new Intent(Intent.ACTION_GET_CONTENT, null);
				} else {
					intent = new Intent(Intent.ACTION_PICK, null);

				}
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				// The new file is also passed as EXTRA_OUTPUT; imgPath holds the same path for the
				// REQUEST_SELECT result.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				startActivityForResult(intent, REQUEST_SELECT);
			}
		} else {
			// Folder already exists: same steps without creating it.
			imgPath = foldername + getPhotoFileName();
			File file = new File(imgPath);
			Intent intent;
			if (Build.VERSION.SDK_INT > 20) {
				intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			} else {
				intent = new Intent(Intent.ACTION_PICK, null);
			}
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			// 将拍取的照片保存到指定URI
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			startActivityForResult(intent, REQUEST_SELECT);
		}
	}

	private String getPhotoFileName() {
		// Increments before use, so successive calls give 1_<millis>.jpg, then 2_<millis>.jpg.
		num++;
		return num + "_" + System.currentTimeMillis() + ".jpg";
	}

	protected void cropImage(Uri uri) {
		// 调用系统剪辑功能
		Intent intent = new Intent("com.android.camera.action.CROP");
		// Asks the crop action for a square 1:1 crop scaled to 200 by 200 pixels, with the bitmap
		// returned in the result extras.
		intent.setDataAndType(uri, "image/*");
		//下面这个crop＝true是设置在开启的Intent中设置显示的VIEW可剪裁
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		// aspectX , aspectY :宽高的比例
		intent.putExtra("aspectY", 1);
		// outputX，outputY : 剪裁图片的宽高
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		//返回数据
		intent.putExtra("return-data", true);
		// Nothing catches here, so a device without a crop handler throws
		// ActivityNotFoundException.
		this.startActivityForResult(intent,REQUEST_CROP);
	}

	/**
	 * fl_right and tv_right both lead to rightClick, fl_left to leftClick. Other ids match no case
	 * and do nothing.
	 */
	public void onclick(View v) {
		switch (v.getId()) {
		case R.id.fl_left:
			leftClick();
			break;
		case R.id.tv_left:
			leftTextClick();
			break;
		case R.id.left_back:
			backClick();
			break;
		case R.id.tv_right:
			rightClick();
			break;
		case R.id.fl_right:
			rightClick();
			break;
		}
	}

	/**
	 * Relies on mContext from init; the Bundle overloads use this directly.
	 */
	public void startAct(Class clz) {
		Intent intent = new Intent(mContext, clz);
		startActivity(intent);
	}

	public void startAct(Class c, Bundle bundle) {
		Intent intent = new Intent(this, c);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	public void startFinishAct(Class c, Bundle bundle) {
		Intent intent = new Intent(this, c);
		intent.putExtras(bundle);
		startActivity(intent);
		// Finishing right after starting the target keeps this screen off the back stack.
		finish();
	}

	public void showToast(String toastMsg) {
		Toast.makeText(mContext, toastMsg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * These helpers show success, error, info or loading messages through SimpleHUD instead of a
	 * plain Toast.
	 */
	public void showIOSSuccessToast(String toastMsg) {
		SimpleHUD.showSuccessMessage(mContext, toastMsg);
	}

	public void showIOSErrorToast(String toastMsg) {
		SimpleHUD.showErrorMessage(mContext, toastMsg);
	}

	public void showIOSInfoToast(String toastMsg) {
		SimpleHUD.showInfoMessage(mContext, toastMsg);
	}

	public void showIOSLoadingToast(String toastMsg) {
		SimpleHUD.showLoadingMessage(mContext, toastMsg, true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause report, so the analytics library can measure each visible period
		// of the screen.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Created with the activity, so messages run on its thread; background work posts SHOW_DIALOG
	 * or CLOSE_DIALOG to toggle dialog.
	 */
	public Handler ac_mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_DIALOG:
				if (mContext != null) {
					// Showing only when hidden and dismissing only when visible makes duplicate
					// messages harmless.
					if (dialog != null && !dialog.isShowing()) {
						dialog.show();
					}
				}
				break;
			case CLOSE_DIALOG:
				if (mContext != null) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}
				break;
			}
		}
	};

	/**
	 * Same toggling for the upload dialog, with no mContext check; dialog2 being null before init
	 * keeps early messages inert.
	 */
	public Handler uc_mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_DIALOG:
				if (dialog2 != null && !dialog2.isShowing()) {
					dialog2.show();
				}
				break;
			case CLOSE_DIALOG:
				if (dialog2 != null && dialog2.isShowing()) {
					dialog2.dismiss();
				}
				break;
			}
		}
	};
}
