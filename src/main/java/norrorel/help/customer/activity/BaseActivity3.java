/*
 * Supplies a shared header bar, preference access, a progress dialog and navigation helpers for
 * screens built on the injected base layout. The injection framework fills the header views and
 * routes their clicks to onclick, which dispatches to overridable hooks such as backClick and
 * rightClick. The init method, marked for the framework, sets mContext, opens two preference
 * files, builds the dialog and calls the subclass's initView last, so subclasses can rely on those
 * fields there. The dialog is later shown or hidden by sending SHOW_DIALOG or CLOSE_DIALOG to
 * ac_mHandler, and each resume and pause is reported to the Umeng analytics agent.
 */
package norrorel.help.customer.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import norrorel.help.customer.R;
import norrorel.help.customer.dialog.ShowProgressDialog;
import norrorel.help.customer.dialog.SimpleHUD;
import norrorel.help.customer.utils.SwitchAnimationUtil;

/**
 * 主界面用
 */

@InjectPLayer(R.layout.activity_base)
public abstract class BaseActivity3 extends FragmentActivity {
	/**
	 * Backed by the "userInfo" file; this field and edit stay null until init runs.
	 */
	public SharedPreferences sp;
	public SharedPreferences.Editor edit;
	/**
	 * A second file, "cityInfo", kept apart from the user data; edit2 writes to it.
	 */
	public SharedPreferences sp2;
	public SharedPreferences.Editor edit2;

	/**
	 * Set to this activity in init; the toasts, the HUD helpers and startAct(Class) pass it on as
	 * their context, so they should not run before init.
	 */
	public Context mContext;

	/* --------------------------头------------------------------ */
	/* 定义控件 */
	@InjectView(binders = @InjectBinder(method = "onclick",listeners = OnClick.class))
	ImageButton left_back;
	/**
	 * The title and fl_left also get the click binding, but onclick has no case for their ids, so
	 * tapping them does nothing.
	 */
	@InjectView(binders = @InjectBinder(method = "onclick",listeners = OnClick.class))
	TextView tv_title;
	@InjectView(binders = @InjectBinder(method = "onclick",listeners = OnClick.class))
	TextView tv_right;
	@InjectView(binders = @InjectBinder(method = "onclick",listeners = OnClick.class))
	TextView tv_left;

	@InjectView(binders = @InjectBinder(method = "onclick",listeners = OnClick.class))
	FrameLayout fl_left;

	@InjectView(binders = @InjectBinder(method = "onclick",listeners = OnClick.class))
	FrameLayout fl_right;
	/**
	 * Created once in init and reused; ac_mHandler only shows it when hidden and only dismisses it
	 * when showing, so repeated messages never stack dialogs.
	 */
	private ShowProgressDialog dialog;

	/**
	 * Empty hooks for subclasses to override; onclick calls rightClick for both fl_right and
	 * tv_right, and leftTextClick for tv_left.
	 */
	public void rightClick() {

	};

	public void leftTextClick() {

	};

	public void leftClick() {

	};

	/**
	 * 返回
	 */
	public void backClick() {
		// Default action of the back arrow; subclasses can override it to change what leaving the
		// screen does.
		finish();
	}

	@Override
	public void setTitle(CharSequence title) {
		// Overrides the Activity title so the text lands in the custom header's tv_title.
		tv_title.setText(title);
	}
	/**
	 * 设置标题右侧图片
	 */
	public void setRightButtonResources(int drawableId) {
		// Shows the right slot first, so setting a drawable also makes it visible.
		setRightVisible();
		tv_right.setBackgroundResource(drawableId);
	}
	/**
	 * 设置标题右侧文字
	 */
	public void setRightButtonResources(String title) {
		setRightVisible();
		tv_right.setText(title);
	}
	/*** 设置标题右侧按钮显示 */
	public void setRightVisible() {
		fl_right.setVisibility(View.VISIBLE);
	}

	public void setLeftGone() {
		// INVISIBLE rather than GONE, so the left slot keeps its layout space.
		fl_left.setVisibility(View.INVISIBLE);
	}
	/*** 设置返回箭头隐藏 显示左边textview */
	public void setLeftBackGoneToLeftVisible() {
		left_back.setVisibility(View.INVISIBLE);
		tv_left.setVisibility(View.VISIBLE);
	}
	/*** 设置左侧Text */
	public void setToLeftText(String title) {
		tv_left.setText(title);
	}

	public void setLeftVisible() {
		fl_left.setVisibility(View.VISIBLE);
	}

	public void onclick(View view) {
		switch (view.getId()) {
		case R.id.left_back:
			backClick();
			break;

		case R.id.tv_left:
			leftTextClick();
			break;
		case R.id.fl_right:
			rightClick();
			break;
		case R.id.tv_right:
			rightClick();
			break;
		default:
			break;
		}
	}

	public int page = 1;
	
	/* ------------------跳转前init--------------------- */
	@InjectInit
	private void init() {
		
		mContext = this;
		
		//开启过渡动画
		View view = this.getWindow().getDecorView();
		// Runs a scale animation on the whole window's decor view as the screen opens.
		new SwitchAnimationUtil().startAnimation(view,SwitchAnimationUtil.AnimationType.SCALE);

		/* 获取sp */
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		sp2 = getSharedPreferences("cityInfo", Context.MODE_PRIVATE);
		edit = sp.edit();
		edit2 = sp2.edit();

		/* 获取dialog */
		dialog = getProDialog();

		// Called last so subclass setup can already use mContext, both preference editors and the
		// dialog.
		initView();
	}

	/* ------------------抽象方法供子类调用--------------------- */
	public abstract void initView();

	/* ------------------跳转activity--------------------- */
	public void startAct(Class clz) {
		// Uses mContext, so this overload needs init to have run; the bundle overloads pass this
		// directly.
		Intent intent = new Intent(mContext, clz);
		startActivity(intent);
	}

	public void startAct(Class clz, Bundle bundle) {
		Intent intent = new Intent(this, clz);
		intent.putExtras(bundle);
		startActivity(intent);

	}

	public void startFinishAct(Class clz, Bundle bundle) {
		Intent intent = new Intent(this, clz);
		intent.putExtras(bundle);
		startActivity(intent);
		// Finishing right after starting the next screen keeps this one out of the back stack.
		finish();

	}

	/* ---------------------ProgressDialog------------------------ */
	private ShowProgressDialog getProDialog() {
		// Built with mContext, which is why init assigns mContext before calling this.
		return new ShowProgressDialog(mContext,getString(R.string.progress_msg));
	}
	
	public static final int SHOW_DIALOG = 0;
	public static final int CLOSE_DIALOG = 1;
	
	/**
	 * The message's what value picks the action: 0 (SHOW_DIALOG) shows, 1 (CLOSE_DIALOG)
	 * dismisses, anything else is ignored. The null checks cover messages that arrive before init
	 * has created the dialog.
	 */
	public Handler ac_mHandler = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
			case SHOW_DIALOG:
				// 显示ProgressDialog
				if (mContext != null && dialog != null && !dialog.isShowing()) {
					dialog.show();
				}
				break;
			case CLOSE_DIALOG:
				if (mContext != null && dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			default:
				break;
			}
		};
	};
	
	/* ---------------------Toast------------------------ */
	/**
	 * 显示简易Toast
	 * @param msg
	 */
	public void showToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 仿照IOS成功Toast
	 * 
	 * @param msg
	 */
	public void showIOSSuccessToast(String msg) {
		SimpleHUD.showSuccessMessage(mContext, msg);
	}

	/**
	 * 仿照IOS错误Toast
	 * 
	 * @param msg
	 */
	public void showIOSErrorToast(String msg) {
		SimpleHUD.showErrorMessage(mContext, msg);
	}

	/**
	 * 仿照IOSInfo Toast
	 * 
	 * @param msg
	 */
	public void showIOSInfoToast(String msg) {
		SimpleHUD.showInfoMessage(mContext, msg);
	}

	/**
	 * 仿照IOSLoading Toast
	 * 
	 * @param msg
	 */
	public void showIOSLoadingToast(String msg) {
		// Unlike the other HUD helpers, this passes true as an extra third argument.
		SimpleHUD.showLoadingMessage(mContext, msg, true);
	}
	/*----------------------------------相机裁剪相关----------------------------*/

	/**
	 * 获取图片请求码
	 */
	protected final static int REQUEST_CAPTURE = 0, REQUEST_SELECT = 1,
			REQUEST_CROP = 3;
	/**
	 * 拍照或选择的图沿特征码
	 */
	protected Uri mImageCaptureUri;
	
	/*----------------------------------UMeng 数据统计----------------------------*/
	

    protected void onResume() {
        // Super first, then the analytics agent is told this screen resumed; onPause mirrors it so
        // each visit is reported as a pair.
        super.onResume();
        MobclickAgent.onResume(this);
      }
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
	
}
