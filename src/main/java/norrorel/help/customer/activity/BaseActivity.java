/*
 * Serves as the abstract base for screens that share the activity_base title-bar layout. The
 * injection library fills the bar's views, sends their clicks to onclick and calls init. init sets
 * up a left-edge swipe-to-close, the userInfo and loginInfo preferences and two progress dialogs,
 * then hands off to the subclass's initView. Subclasses override the click hooks and use the
 * helpers to launch screens, show toasts or HUD messages, and start camera, gallery and crop
 * requests that return under REQUEST_CAPTURE, REQUEST_SELECT and REQUEST_CROP. Background code
 * shows or hides the dialogs by sending SHOW_DIALOG or CLOSE_DIALOG to ac_mHandler or uc_mHandler.
 */
package norrorel.help.customer.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
import norrorel.help.customer.utils.StatusBarUtil;
import norrorel.help.customer.utils.SwitchAnimationUtil;

@InjectPLayer(R.layout.activity_base)
public abstract class BaseActivity extends FragmentActivity{
	/**
	 * Set to this in init and used by the toast, HUD, dialog and startAct(Class) helpers, so those
	 * need init to have run.
	 */
	public Context mContext;
	/**
	 * Editor writes persist only once the caller commits or applies them.
	 */
	public SharedPreferences sp;
	public SharedPreferences.Editor edit;
	public SharedPreferences sp2;
	public SharedPreferences.Editor edit2;

	public int page = 1;
	/**
	 * Message codes read by both handlers below: 0 shows a progress dialog, 1 dismisses it.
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
	 * Distinct request codes so a subclass's onActivityResult can tell camera, gallery and crop
	 * results apart.
	 */
	protected static final int REQUEST_CAPTURE = 0;
	protected static final int REQUEST_SELECT = 1;
	protected static final int REQUEST_CROP = 3;
	/**
	 * Keeps the file the camera was told to write, so the image can be found at this path after
	 * REQUEST_CAPTURE returns.
	 */
	protected Uri mImageCaptureUri;
	/**
	 * dialog shows the progress_msg text and is driven by ac_mHandler; dialog2 shows an upload
	 * message and is driven by uc_mHandler.
	 */
	private ShowProgressDialog dialog;
	private ShowProgressDialog dialog2;

	@InjectInit
	private void init() {
		// Must come first: the dialogs are built with mContext, and ac_mHandler ignores messages
		// while it is null.
		mContext = this;
		//页面进入动画
		new SwitchAnimationUtil().startAnimation(this.getWindow().getDecorView(), SwitchAnimationUtil.AnimationType.SCALE);

		mConfig = new SlidrConfig.Builder().sensitivity(1f).position(SlidrPosition.LEFT).velocityThreshold(2400).distanceThreshold(.25f).scrimStartAlpha(.6f).scrimEndAlpha(0.f).edge(true).edgeSize(0.18f).touchSize(32).build();

		// Binds the left-edge swipe settings to this activity; mConfig stays readable by
		// subclasses.
		Slidr.attach(this, mConfig);

		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		sp2 = getSharedPreferences("loginInfo", MODE_PRIVATE);
		edit = sp.edit();
		edit2 = sp2.edit();

		// Dialogs are created up front, so the handlers only toggle visibility and do nothing
		// while these are still null.
		dialog = getProDialog();
		dialog2 = getProDialog2();

		// Runs last, so the subclass already sees the views, preferences, dialogs and swipe
		// config.
		initView();
	}

	private ShowProgressDialog getProDialog() {
		return new ShowProgressDialog(mContext, getString(R.string.progress_msg));
	}

	private ShowProgressDialog getProDialog2() {
		return new ShowProgressDialog(mContext, "正在上传，请稍候...");
	}

	public abstract void initView();

	/**
	 * Empty click hooks for the right button, left text and left frame; subclasses override the
	 * ones their bar uses.
	 */
	public void rightClick(){
	}

	public void leftTextClick(){
	}

	public void leftClick(){
	}

	public void backClick(){
		finish();
	}

	/**
	 * Writes into the bar's tv_title rather than the window title.
	 */
	@Override
	public void setTitle(CharSequence title) {
		tv_title.setText(title);
	}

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
	 * INVISIBLE keeps the left frame's space in the bar.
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

		// The camera writes to tmp_contact_<millis>.jpg in the external storage root, a fresh name
		// per call.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
		// If no app handles the capture intent, nothing starts and the exception is dropped, while
		// mImageCaptureUri still holds the new path.
		try {
			intent.putExtra("return-data", true);
			BaseActivity.this.startActivityForResult(intent, REQUEST_CAPTURE);
		} catch (ActivityNotFoundException e) {
		}
	}

	protected void selectPhoto() {
		// The chosen image's content Uri comes back in the result intent's data under
		// REQUEST_SELECT.
		final Intent intentFromGallery = new Intent();
		/* 开启Pictures画面Type设定为image */
		intentFromGallery.setType("image/*");
		/* 使用Intent.ACTION_GET_CONTENT这个Action */
		intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
		/* 取得相片后返回本画面 */
		BaseActivity.this.startActivityForResult(intentFromGallery, REQUEST_SELECT);
	}

	/**
	 * Not called from init; subclasses call it to color the status bar white.
	 */
	protected void setStatusBar() {
		StatusBarUtil.setColor(this, getResources().getColor(R.color.white));
	}

	protected void cropImage(Uri uri) {
		// 调用系统剪辑功能
		Intent intent = new Intent("com.android.camera.action.CROP");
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
		// No catch here, so if no app handles the crop action, startActivityForResult throws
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
	 * Uses mContext, so it needs init to have run; the Bundle overloads use this instead.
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
		// Finishing after the start removes this screen, so back does not return to it.
		finish();
	}

	public void showToast(String toastMsg) {
		Toast.makeText(mContext, toastMsg, Toast.LENGTH_SHORT).show();
	}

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
		// Each resume is paired with the onPause report below, so the analytics library sees every
		// visible period of this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Created with the activity, so it handles messages on that thread; background work posts
	 * SHOW_DIALOG or CLOSE_DIALOG here.
	 */
	public Handler ac_mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_DIALOG:
				if (mContext != null) {
					// The isShowing checks turn repeated messages into no-ops: show only when
					// hidden, dismiss only when visible.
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
	 * Same pattern for the upload dialog, without the mContext check.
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
