/*
 * Settings screen that opens the about and change-password screens, checks for a new app version
 * and logs the user out. A version check posts a signed request; if the server's version name
 * differs, a dialog either downloads the APK on a worker thread or opens a download page in
 * HomeWebView. The download thread reports progress and completion to the UI through the `handler`
 * messages 0 to 3, which drive the shared `pd` progress HUD. Logout asks for confirmation, clears
 * the cart and saved login fields, then tells MainActivity's logout listener to refresh.
 */
package norrorel.help.customer.activity.personal;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pc.ioc.inject.InjectBinder;
import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.android.pc.ioc.internet.ResponseEntity;
import com.android.pc.ioc.view.listener.OnClick;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity2;
import norrorel.help.customer.activity.MainActivity;
import norrorel.help.customer.activity.home.HomeWebView;
import norrorel.help.customer.application.ApplicationManager;
import norrorel.help.customer.application.MyApplication;
import norrorel.help.customer.db.ShopCarDB;
import norrorel.help.customer.dialog.CustomDialog;
import norrorel.help.customer.dialog.svprogresshud.SVProgressHUD;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.T;
import norrorel.help.customer.utils.Tools;

@InjectLayer(value = R.layout.activity_setting, parent = R.id.rl_body_main)
public class SettingActivity extends BaseActivity2 {
	@InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
	RelativeLayout rl_about, rl_update_version,
			rl_update_psw;

	@InjectView
	TextView tv_version;

	@InjectView(binders = @InjectBinder(listeners = OnClick.class, method = "onClick"))
	Button btn_logout;

	private String versionName = "";

	private ShopCarDB shopCarDB;

	private SVProgressHUD pd;

	@Override
	public void initView() {
		setTitle("设置");
		// `shopCarDB` and `pd` are created here because `logout` and the download path both use
		// them later.
		shopCarDB = new ShopCarDB(mContext);
		pd = new SVProgressHUD(mContext);

		// Registers this screen so that `ApplicationManager.finishLogoutActivity()`, called by
		// UpdatePSWActivity after a password change, can close it along with the others.
		ApplicationManager.addLogoutActivity(SettingActivity.this);
		versionName = Tools.getVersionName(mContext);
		tv_version.setText("当前版本 " + versionName);
	}

	public void onClick(View v) {
		// Taps that come too quickly after the last one are ignored, so a double tap cannot start
		// two version checks or open two dialogs.
		if (Tools.Utils.isFastDoubleClick()) {
			return;
		}

		switch (v.getId()) {
		case R.id.rl_about:
			startAct(AboutActivity.class);
			break;

		case R.id.rl_update_version:
			updateVersion();
			break;

		case R.id.rl_update_psw:
			Intent intent = new Intent(mContext, UpdatePSWActivity.class);
			startActivity(intent);

			break;

		case R.id.btn_logout:
			showSureDialog();
			break;
		}

	}

	/**
	 * Shows the shared loading dialog, then requests the latest version info. The listener closes
	 * that dialog first on both success and failure, so it is never left on screen.
	 */
	private void updateVersion() {
		ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {

					@Override
					public void onGetDataSucceed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);

						String jsonStr = status.getContentAsString();
						Log.i("jsonStr", jsonStr);
						HashMap<String, Object> data = JsonUtil
								.parseJsonFinal(jsonStr);

						// Only code "A0000" counts as success; any other code shows the server's
						// `msg` as a toast.
						if (Tools.formatString(data.get("code")).equals(
								"A0000")) {
							HashMap<String, Object> item = (HashMap<String, Object>) data
									.get("data");
							Tools.formatInt(item.get("newVersionCode"));
							String version_name = Tools.formatString(item
									.get("newVersionName"));
							String desc = Tools.formatString(item
									.get("updateInfo"));
							String down_url = Tools.formatString(item
									.get("downloadUrl"));
							String isForced = Tools.formatString(item
									.get("isForced"));

							String updateType = Tools.formatString(item
									.get("updateType"));
							String downloadPage = Tools.formatString(item
									.get("downloadPage"));

							// Versions are compared by exact name string, so any difference,
							// including an older server name, is treated as an update.
							if (versionName.equals(version_name)) {
								T.showTips(R.mipmap.tips_success, "当前已是最新版本",
										mContext);
							} else {
								// Update type "1" downloads the APK straight from `downloadUrl`,
								// and "2" opens `downloadPage` in a web view. Any other type shows
								// nothing at all.
								if (updateType.equals("1")) {
									showDialogUpdateVersion(down_url,
											version_name, desc, 1, isForced);
								} else if (updateType.equals("2")) {
									showDialogUpdateVersion(downloadPage,
											version_name, desc, 2, isForced);
								}
							}

						} else {
							Toast.makeText(mContext,
									Tools.formatString(data.get("msg")),
									Toast.LENGTH_SHORT).show();
						}

					}

					@Override
					public void onGetDataFailed(ResponseEntity status) {
						ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
						Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT)
								.show();
					}
				});

		// The map keeps insertion order. `_sign` is computed from the three entries added before
		// it, so it must be added last.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp", Tools.getVerName(mContext));

		params.put("_sign", Tools.getSign(params));

		controller.getData("https://203.0.113.10/basic/version.json", params);
	}

	/**
	 * `flag` picks the action on confirm: 1 downloads `url` as an APK and 2 opens it as a page.
	 * `isForced` "1" makes the dialog impossible to dismiss.
	 */
	private void showDialogUpdateVersion(final String url,
			final String version, String desc, final int flag,
			final String isForced) {
		String s;
		// An empty update description falls back to a default prompt.
		if (Tools.isNull(desc)) {
			s = "亲，检测到有新版本，是否更新？";
		} else {
			s = desc;
		}
		final CustomDialog dialog = new CustomDialog(mContext,
				MyApplication.screenWidth * 3 / 4,
				MyApplication.screenHeight / 3, R.layout.version_update,
				R.style.Theme_dialog);
		Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
		Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);

		TextView tv_content = (TextView) dialog.findViewById(R.id.tv_content);
		TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);

		TextView line = (TextView) dialog.findViewById(R.id.line);

		tv_title.setText("发现新版本" + version);

		tv_content.setText(s);
		// A forced update hides the cancel button and its divider line and blocks back-press and
		// outside-touch dismissal, so the only way out is the update button.
		if (isForced.equals("1")) {
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			btn_cancel.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
		} else {
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			btn_cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}

		btn_commit.setText("立即更新");
		btn_commit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (flag == 1) {
					downLoadApk(url);
				} else if (flag == 2) {
					Intent intent = new Intent();

					Bundle b = new Bundle();
					b.putString("href", url);
					b.putString("ads_title", "更新版本");
					intent.putExtras(b);
					intent.setClass(mContext, HomeWebView.class);
					startActivity(intent);
				}

				dialog.dismiss();
			}
		});
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back dismisses only non-forced dialogs and only on the first key event, not
				// repeats. Returning false leaves the event unconsumed.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0 && !isForced.equals("1")) {
					dialog.dismiss();
				}
				return false;
			}
		});
		dialog.show();
	}

	/**
	 * Message 1 shows the progress HUD before the thread starts. The thread then downloads, sends
	 * 2 to hide the HUD, and installs. Any exception sends 3 instead, which hides the HUD and
	 * shows a failure tip.
	 */
	protected void downLoadApk(final String url) {
		handler.sendEmptyMessage(1);
		new Thread() {
			public void run() {// 子线程耗时操作
				try {
					// 1、从服务器获取安装文件
					File file = getFileFromServer(url, pd);

					// 安装文件
					handler.sendEmptyMessage(2);
					// A downloaded APK whose package name or signing set differs from the
					// installed app is deleted and not installed.
					if (file != null && !hasSameSignature(file, mContext)) {
						file.delete();
						return;
					}
					install(file, mContext);

				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(3);
				}
			};
		}.start();
	}

	/**
	 * Returns true only if the archive parses, has at least one signature, has this app's package
	 * name, and its signature set equals the installed app's. Because the comparison uses sets,
	 * order does not matter, while an extra or missing certificate gives false.
	 */
	private boolean hasSameSignature(File file, Context context) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays
							.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Starts the system package installer on the file. `FLAG_ACTIVITY_NEW_TASK` lets this run from
	 * the context that was passed in.
	 */
	private void install(File file, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * Runs on the thread that created the activity, so the worker thread changes `pd` only through
	 * these messages. `what`: 0 progress (percent in `arg1`), 1 show, 2 hide, 3 hide plus error
	 * tip.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				int progress = msg.arg1;// 获取进度
				pd.getProgressBar().setProgress(progress);
				pd.setText("更新进度 " + progress + "%");// 设置进度条的进度
				break;
			case 1:
				// 显示进度对话框
				pd.show();
				pd.showWithStatus("更新进度 0%", SVProgressHUD.SVProgressHUDMaskType.Black);
				break;
			case 2:
				if (pd != null && pd.isShowing())
					pd.dismiss();
				break;
			case 3:
				if (pd != null && pd.isShowing())
					pd.dismiss();
				T.showTips(R.mipmap.tips_error, "下载失败，请稍后重试", mContext);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Streams `path` into a timestamped .apk file in external storage, 1 KB at a time, and returns
	 * that file. It returns null when external storage is not mounted.
	 */
	public File getFileFromServer(String path, SVProgressHUD pd)
			throws Exception {
		// 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			// 获取到文件的大小
			pd.getProgressBar().setMax(conn.getContentLength());
			// The length is held as a double so `total / fileLength` divides as floating point.
			// For example, 512000 of 1024000 bytes gives 0.5, then 50%. Integer division would
			// stay at 0 until the download finished.
			double fileLength = conn.getContentLength();
			InputStream is = conn.getInputStream();
			File file = new File(Environment.getExternalStorageDirectory(),
					path.lastIndexOf("/") + System.currentTimeMillis() + ".apk");
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			int len;
			int total = 0;
			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				total += len;
				// 计算当前下载进度
				int progress = (int) Math.floor((total / fileLength) * 100);
				// One progress message is sent per chunk read, so the HUD text updates as often as
				// the loop runs.
				Message message = handler.obtainMessage();
				message.what = 0;
				message.arg1 = progress;
				handler.sendMessage(message);
			}
			fos.close();
			bis.close();
			is.close();
			return file;
		} else {
			return null;
		}
	}

	/**
	 * Confirmation dialog for logout; only the confirm button calls `logout`.
	 */
	private void showSureDialog() {
		final CustomDialog dialog = new CustomDialog(mContext,
				MyApplication.screenWidth * 3 / 4,
				MyApplication.screenHeight / 4, R.layout.wind_del_dialog_xml,
				R.style.Theme_dialog);
		Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
		Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);

		TextView tv_content = (TextView) dialog.findViewById(R.id.tv_content);

		tv_content.setText("确定要退出登录吗？");

		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		btn_commit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				logout();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Deletes the cart rows saved for the current `userId`. Only if that succeeds are the login
	 * fields cleared, with `userId` reset to "0", MainActivity notified and this screen closed. If
	 * it fails, nothing changes and no message is shown.
	 */
	private void logout() {
		boolean isSuccess = shopCarDB
				.deleteAlls(sp.getString("userId", ""));
		if (isSuccess) {
			edit.putString("authToken", "");
			edit.putString("phone", "");
			edit.putString("nickName", "");
			edit.putString("faceImg", "");
			edit.putString("userId", "0");
			edit.putString("balance", "");

			edit.commit();

			showToast("退出成功");
			
			MainActivity.getLogoutListener().onLogoutRefresh();
			finish();

		}

	}
	
	/**
	 * Callback reached through `MainActivity.getLogoutListener()` both here after logout and in
	 * UpdatePSWActivity after a password change, so the main screen can refresh.
	 */
	public interface onLogoutListener {
		void onLogoutRefresh();
	}
}
