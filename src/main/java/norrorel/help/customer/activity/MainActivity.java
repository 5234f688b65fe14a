/*
 * Hosts the app's three-tab main screen (home, orders, mine), swapping fragments with directional
 * slide animations and sending users with no stored auth token to login when they pick tab 1 or 2.
 * Notification extras from the launching or a new intent route the user to a red-bag screen or an
 * order detail screen. A registered broadcast and every resume refresh the home message icon from
 * the message database count. Two seconds after creation it asks the server for the current
 * version and, if the name differs, offers an update that either downloads the APK on a worker
 * thread, reporting through the shared handler, and installs it only when its signatures match the
 * installed package, or opens a download page in a web view.
 */
package norrorel.help.customer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.pc.ioc.internet.ResponseEntity;
import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.home.HomeWebView;
import norrorel.help.customer.activity.order.BuyOrderDetailActivity;
import norrorel.help.customer.activity.order.ExpressOrderDetailActivity;
import norrorel.help.customer.activity.order.WashOrderDetailActivity;
import norrorel.help.customer.activity.personal.LoginActivity;
import norrorel.help.customer.activity.personal.RedBagActivity;
import norrorel.help.customer.activity.personal.SettingActivity;
import norrorel.help.customer.application.ApplicationManager;
import norrorel.help.customer.application.MyApplication;
import norrorel.help.customer.db.NorroRelMsgDB;
import norrorel.help.customer.dialog.CustomDialog;
import norrorel.help.customer.dialog.svprogresshud.SVProgressHUD;
import norrorel.help.customer.fragment.HomeFragment;
import norrorel.help.customer.fragment.MineFragment;
import norrorel.help.customer.fragment.OrderFragment;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.http.OnDataGetListener;
import norrorel.help.customer.utils.Constant;
import norrorel.help.customer.utils.JsonUtil;
import norrorel.help.customer.utils.SwitchAnimationUtil;
import norrorel.help.customer.utils.Tools;

/**
 * Implements the logout callback so that code holding the static listener can return this screen
 * to the home tab.
 */
public class MainActivity extends FragmentActivity implements
		SettingActivity.onLogoutListener {

	// 导航按钮
	private Button[] mTabs;
	// tab下方内容
	private Fragment[] fragments;
	// 当前tab的index
	private int currentTabIndex;
	// 要切换到的tab的index
	private int index;

	// 首页
	private HomeFragment homeFragment;
	// 订单
	private OrderFragment orderFragment;
	// 我的
	private MineFragment mineFragment;

	/**
	 * Event time of the last back press on the home tab; a second press less than 2000 ms later
	 * exits.
	 */
	private long eventTime = 0;

	private MyBroadcastReceiver myReceiver;
	/**
	 * Set to the most recently created instance in onCreate and handed out by getLogoutListener.
	 */
	public static SettingActivity.onLogoutListener mLogoutListener;
	private Context mContext;
	/**
	 * Overwritten in onCreate by the launch intent's extras, which are null when the activity was
	 * not opened from a notification.
	 */
	private String orderType = "", orderNo = "", type = "";
	private SharedPreferences sp;
	private NorroRelMsgDB msgDB;
	private SVProgressHUD pd;

	/**
	 * Stays empty until the delayed task fills it just before updateVersion compares it with the
	 * server's version name.
	 */
	private String versionName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// 启动页面动画
		new SwitchAnimationUtil().startAnimation(getWindow().getDecorView(), Constant.mType);
		
		mContext = this;
		
		MobclickAgent.setDebugMode(true);
		// 关闭Activity自带的页面统计
		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.setScenarioType(mContext,
				MobclickAgent.EScenarioType.E_UM_NORMAL);

		msgDB = new NorroRelMsgDB(mContext);
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		orderType = getIntent().getStringExtra("orderType");
		orderNo = getIntent().getStringExtra("orderNo");
		type = getIntent().getStringExtra("type");

		// The handler field is initialised with the instance, so it can post here; the routing
		// runs one second later instead of inside onCreate.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				notificationActivity(orderType, orderNo, type);
			}
		}, 1000);

		initViews();
		initFragment();
		// Publishes this instance so getLogoutListener returns it.
		mLogoutListener = MainActivity.this;
		//初始化个推
		PushManager.getInstance().initialize(this);
		
		pd = new SVProgressHUD(this);
		//  注册广播
		if (myReceiver == null) {
			myReceiver = new MyBroadcastReceiver();
		}
		// 动态注册广播接收器
		IntentFilter filter = new IntentFilter();
		// onDestroy unregisters this receiver, keeping registration paired with the activity
		// lifetime.
		filter.addAction("renrinor.com.xiaogemanager");
		registerReceiver(myReceiver, filter);

		setPhoneStatus();
		ApplicationManager.addCommunityActivity(MainActivity.this);
		
		// The version check starts two seconds after creation, after the notification routing has
		// been posted.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				versionName = Tools.getVersionName(mContext);
				updateVersion();
			}
		}, 2000);
		
	}

	/**
	 * Routes by type first: "hb" opens the red-bag screen whatever the order extras say; "2" opens
	 * an order detail screen chosen by order_type with mid passed as "orderNo". Example: type "2",
	 * order_type "KD", mid "123" opens ExpressOrderDetailActivity with orderNo "123". Any other
	 * type, including null, opens nothing.
	 */
	private void notificationActivity(String order_type, String mid, String type) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		if (!Tools.isNull(type) && type.equals("hb")) { // 小哥红包
			intent.setClass(mContext, RedBagActivity.class);
			startActivity(intent);
		} else if (!Tools.isNull(type) && type.equals("2")) { // 订单消息
			if (!Tools.isNull(order_type)) {
				if (!Tools.isNull(order_type) && order_type.equals("DM")) {
					bundle.putString("orderNo", mid);
					intent.setClass(mContext, BuyOrderDetailActivity.class);
					intent.putExtras(bundle);
				} else if (!Tools.isNull(order_type)
						&& order_type.equals("KD")) {
					bundle.putString("orderNo", mid);
					intent.setClass(mContext, ExpressOrderDetailActivity.class);
					intent.putExtras(bundle);
				} else if (!Tools.isNull(order_type)
						&& order_type.equals("GX")) {
					bundle.putString("orderNo", mid);
					intent.setClass(mContext, WashOrderDetailActivity.class);
					intent.putExtras(bundle);
				}
			}
			// A component is set only when order_type was DM, KD or GX, so any other order type
			// leaves the intent empty and nothing starts.
			if (intent.getComponent() != null) { // 未知的订单类型不打开页面
				startActivity(intent);
			}
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls see it; here routing runs at once, with
		// no delay as in onCreate.
		setIntent(intent);
		notificationActivity(intent.getStringExtra("orderType"), intent.getStringExtra("orderNo"), intent.getStringExtra("type"));
	}

	public void setPhoneStatus() {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		// ORs in the translucent-status flag so every other window flag already set is kept.
		winParams.flags |= bits;
		win.setAttributes(winParams);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		// homeFragment is created in onCreate, so after creation the icon and the red dot both
		// follow the stored message count.
		int count = msgDB.getAllMessagesCount();
		if (homeFragment != null) {
			if (count > 0) {
				homeFragment.iv_xiaoxi
						.setImageResource(R.mipmap.xiaoxi_you_1x);
			} else {
				homeFragment.iv_xiaoxi
						.setImageResource(R.mipmap.xiaoxi_def_1x);
			}
			homeFragment.onRefreshDot(count);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (myReceiver != null) {
			unregisterReceiver(myReceiver);
		}
	}

	/**
	 * 广播接收者
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Updates the icon only when a non-empty authToken is stored; unlike onResume it does
			// not refresh the red dot.
			if (sp != null) {
				String authToken = sp.getString("authToken", "");
				if (!Tools.isNull(authToken)) {
					int count = msgDB.getAllMessagesCount();// 查询消息的条数
					if (count > 0) {
						homeFragment.iv_xiaoxi
								.setImageResource(R.mipmap.xiaoxi_you_1x);
					} else {
						homeFragment.iv_xiaoxi
								.setImageResource(R.mipmap.xiaoxi_def_1x);
					}
				}
			}
		}
	}

	private void initViews() {
		// Button indices match the fragments array, 0 home, 1 order, 2 mine, which onTabClicked
		// and onCheckedIndex rely on.
		mTabs = new Button[3];
		mTabs[0] = (Button) findViewById(R.id.btn_home);
		mTabs[1] = (Button) findViewById(R.id.btn_order);
		mTabs[2] = (Button) findViewById(R.id.btn_me);
		mTabs[0].setSelected(true);
	}

	private void initFragment() {
		homeFragment = new HomeFragment();
		orderFragment = new OrderFragment();
		mineFragment = new MineFragment();

		// Only home and mine are added now; the order fragment is added by the isAdded check the
		// first time tab 1 is shown.
		fragments = new Fragment[] { homeFragment, orderFragment, mineFragment };
		// 添加显示第一个fragment
		getSupportFragmentManager().beginTransaction()
				.add(R.id.tab_content, homeFragment)
				.add(R.id.tab_content, mineFragment).show(homeFragment)
				.hide(mineFragment).commit();
	}

	/**
	 * 点击哪个item
	 * 
	 * @param view
	 */
	public void onTabClicked(View view) {
		// Rapid repeat taps are dropped before index changes.
		if (Tools.Utils.isFastDoubleClick()) {
			return;
		}

		// 判断哪部分被点击，并将Index做相应修改
		switch (view.getId()) {
		case R.id.btn_home:
			index = 0;
			break;
		case R.id.btn_order:
			index = 1;
			break;
		case R.id.btn_me:
			index = 2;
			break;
		}
		// 如果要切换到的界面跟当前界面不相同时，进行切换
		if (currentTabIndex != index) {

			// Tabs 1 and 2 need a non-empty authToken; without it the login screen opens and the
			// current tab and button selection stay as they were.
			if (index == 1 || index == 2) {
				if (!Tools.isNull(sp.getString("authToken", ""))) {
					FragmentTransaction trx = obtainFragmentTransaction(index);
					// Hide current, add the target on first use, and show it in one transaction,
					// then move the button selection and currentTabIndex to match.
					trx.hide(fragments[currentTabIndex]);
					if (!fragments[index].isAdded()) {
						trx.add(R.id.tab_content, fragments[index]);
					}
					trx.show(fragments[index]).commit();
					mTabs[currentTabIndex].setSelected(false);
					mTabs[index].setSelected(true);
					currentTabIndex = index;
				} else {
					Intent intent = new Intent(mContext, LoginActivity.class);
					startActivity(intent);
				}
			} else {
				FragmentTransaction trx = obtainFragmentTransaction(index);
				trx.hide(fragments[currentTabIndex]);
				if (!fragments[index].isAdded()) {
					trx.add(R.id.tab_content, fragments[index]);
				}
				trx.show(fragments[index]).commit();
				mTabs[currentTabIndex].setSelected(false);
				mTabs[index].setSelected(true);
				currentTabIndex = index;
			}
		}
	}

	/**
	 * 获取Fragment切换动画
	 * 
	 * @param index
	 * @return
	 */
	private FragmentTransaction obtainFragmentTransaction(int index) {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		// 设置切换动画
		if (index > currentTabIndex) {
			ft.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out);
		} else {
			ft.setCustomAnimations(R.anim.slide_right_in,
					R.anim.slide_right_out);
		}
		return ft;
	}

	public boolean inFirst() {
		return currentTabIndex == 0;
	}

	/**
	 * Because currentTabIndex is set to 0 first, fragment and getCurrentFragment both refer to the
	 * home fragment for the calls below.
	 */
	public void openFirst() {
		if (currentTabIndex != 0) {
			currentTabIndex = 0;
		}

		Fragment fragment = fragments[currentTabIndex];
		FragmentTransaction ft = obtainFragmentTransaction(currentTabIndex);
		getCurrentFragment().onPause();
		if (fragment.isAdded()) {
			onCheckedIndex(currentTabIndex);
			fragment.onResume();
		} else {
			ft.add(R.id.tab_content, fragment);
		}

		// showTab shows tab 0 and hides the others in separate transactions, so ft here carries
		// only the add, if one was needed.
		showTab(currentTabIndex); // 显示目标tab
		ft.commit();
	}

	/**
	 * 切换tab
	 */
	private void showTab(int idx) {

		// Commits one transaction per fragment with state loss allowed, so this can run even after
		// the activity's state has been saved.
		for (int i = 0; i < fragments.length; i++) {
			Fragment fragment = fragments[i];
			FragmentTransaction ft = obtainFragmentTransaction(idx);

			if (idx == i) {
				ft.show(fragment);
			} else {
				ft.hide(fragment);
			}
			ft.commitAllowingStateLoss();
		}
		currentTabIndex = idx; // 更新目标tab为当前tab
	}

	/**
	 * 设置TabBar项被选中
	 * 
	 * @param currentTab
	 */
	public void onCheckedIndex(int currentTab) {

		// Clears every button first, so only the button at currentTab ends selected; values 0 to 2
		// match the three buttons.
		for (int i = 0; i < mTabs.length; i++) {
			mTabs[i].setSelected(false);
		}

		switch (currentTab) {
		case 0:
			mTabs[currentTab].setSelected(true);
			break;
		case 1:
			mTabs[currentTab].setSelected(true);
			break;
		case 2:
			mTabs[currentTab].setSelected(true);
			break;
		case 3:
			mTabs[currentTab].setSelected(true);
			break;
		case 4:
			mTabs[currentTab].setSelected(true);
			break;
		}
	}

	/**
	 * 获取当前Fragment
	 * 
	 * @return
	 */
	public Fragment getCurrentFragment() {
		// Follows currentTabIndex, so it reports the tab the index points at even before a
		// transaction has committed.
		return fragments[currentTabIndex];
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// On the home tab two presses under 2000 ms apart exit: a press at 5000 stores the time,
		// one at 6500 (1500 later) exits, one at 7500 instead toasts again and restarts the
		// window. Off the home tab back returns to home.
		case KeyEvent.KEYCODE_BACK:
			if (inFirst()) {
				long eventT = event.getEventTime();
				if (eventT - eventTime < 2000) {
					// The task is sent to the background before the activity finishes.
					moveTaskToBack(false);
					finish();
				} else {
					showToast("再按一次退出程序");
					eventTime = eventT;
				}
			} else {
				openFirst();
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	public static SettingActivity.onLogoutListener getLogoutListener() {
		return mLogoutListener;
	}

	public void showToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onLogoutRefresh() {
		// Resets the fragments and the buttons to home separately, since showTab does not touch
		// button selection.
		MainActivity.this.showTab(0);
		MainActivity.this.onCheckedIndex(0);
		homeFragment.checkCommunity();
	}

	/**
	 * Requests the latest version info; onGetDataSucceed picks the dialog kind from updateType,
	 * onGetDataFailed only shows a toast.
	 */
	private void updateVersion(){
		BaseGetDataController controller = new BaseGetDataController(mContext,
				new OnDataGetListener() {
				@Override
				public void onGetDataSucceed(ResponseEntity status) {
					
					String jsonStr = status.getContentAsString();
					Log.i("jsonStr", jsonStr);
					
					final HashMap<String, Object> data = JsonUtil.parseJsonFinal(jsonStr);
					// Only the code "A0000" counts as success; any other code shows the server's
					// msg text.
					String code = Tools.formatString(data.get("code"));
					
					if (code.equals("A0000")) {
						
					HashMap<String, Object> item = (HashMap<String, Object>) data.get("data");	
					Tools.formatInt(item.get("newVersionCode"));
					String version_name = Tools.formatString(item.get("newVersionName"));
					String desc = Tools.formatString(item.get("updateInfo"));
					String down_url = Tools.formatString(item.get("downloadUrl"));
					String isForced = Tools.formatString(item.get("isForced"));
					String updateType = Tools.formatString(item.get("updateType"));
					String downloadPage = Tools.formatString(item.get("downloadPage"));
					
						// Any difference in the name string triggers the dialog, not only a higher
						// version.
						if (!versionName.equals(version_name)) {
							
							// updateType "1" passes the APK URL with flag 1, "2" passes the
							// download page with flag 2; other values show no dialog.
							if (updateType.equals("1")) { // apk下载升级
								showDialogUpdateVersion(down_url, version_name, desc,1,isForced);
							} else if (updateType.equals("2")) { // 打开下载页面升级
								showDialogUpdateVersion(downloadPage, version_name, desc,2,isForced);
							}
						}
					} else {
						Toast.makeText(mContext, Tools.formatString(data.get("msg")), Toast.LENGTH_SHORT).show();
					}
			}
			
			@Override
			public void onGetDataFailed(ResponseEntity status) {
				Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
			}
		});
		
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("_apiKey", "UANDROID");
		params.put("_udid", Tools.getDeviceID(mContext));
		params.put("_vApp",Tools.getVerName(mContext));
		// The signature is computed over the three entries present at this point; LinkedHashMap
		// keeps their insertion order.
		params.put("_sign", Tools.getSign(params));
		controller.getData("https://203.0.113.10/basic/version.json", params);
	}
	

	// 提示版本更新
	private void showDialogUpdateVersion(final String url,final String version,String desc,final int flag,final String isForced) {
		// An empty description falls back to the default update prompt.
		String content = "";
		if (Tools.isNull(desc)) {
			content = "亲，检测到有新版本，是否更新？";
		}else {
			content = desc;
		}
		// The dialog takes three quarters of the screen width and a third of its height, from the
		// sizes stored in MyApplication.
		final CustomDialog dialog = new CustomDialog(mContext,
				MyApplication.screenWidth * 3 / 4, MyApplication.screenHeight / 3,
				R.layout.version_update, R.style.Theme_dialog);
		Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
		Button btn_commit = (Button) dialog.findViewById(R.id.btn_commit);
		TextView tv_content = (TextView) dialog.findViewById(R.id.tv_content);
		TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
		TextView line = (TextView) dialog.findViewById(R.id.line);
		
		tv_title.setText("发现新版本"+version);
		tv_content.setText(content);
		
		// isForced "1" makes the dialog non-cancellable and hides the cancel button and its
		// divider, leaving only update.
		if (isForced.equals("1")) { // 强制升级
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			btn_cancel.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
		}else {
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			btn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
		}
		
		btn_commit.setText("立即更新");
		btn_commit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				// Flag 1 downloads and installs the APK; flag 2 opens the page in HomeWebView with
				// the URL as "href".
				if (flag == 1) {
					downLoadApk(url);
				}else if (flag == 2) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("href", url);
					bundle.putString("ads_title", "更新版本");
					intent.putExtras(bundle);
					intent.setClass(mContext, HomeWebView.class);
					startActivity(intent);
				}
				// The dialog closes whichever path was taken.
				dialog.dismiss();
			}
		});

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Only the first back event (repeat count 0) acts; in forced mode it also closes
				// this activity, so the user cannot skip the update.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					dialog.dismiss();
					if (isForced.equals("1")) { // 强制升级时退出
						MainActivity.this.finish();
					}
				}
				return false;
			}
		});
		dialog.show();
	}
	
	// 下载apk
	protected void downLoadApk(final String url) {
		// Message 1 shows the progress HUD on the main thread before the worker starts.
		handler.sendEmptyMessage(1);
		
		new Thread(){
			public void run() {
				try {
					// Returns null when external storage is not mounted; message 2 then just hides
					// the HUD and the check below fails.
					File file = getFileFromServer(url,pd);
					//安装APK
					handler.sendEmptyMessage(2);
					// Installs only when package name and signatures match the running app; a
					// downloaded file that fails the check is deleted.
					if (isSignedLikeThisApp(file)) {
						install(file,mContext);
					} else if (file != null) {
						file.delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(2);
				} 
			};
		}.start();
	}
	
	/**
	 * Reads signatures from both the archive and the installed package; Arrays.equals needs the
	 * same length and the same signatures in the same order.
	 */
	private boolean isSignedLikeThisApp(File file) {
		if (file == null) {
			return false;
		}
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || !getPackageName().equals(archive.packageName)
				|| archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Opens the platform installer through a file URI with the package-archive MIME type; NEW_TASK
	 * allows starting from the given context.
	 */
	private void  install(File file,Context context) {
		
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	intent.setAction(Intent.ACTION_VIEW);
    	intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
    	context.startActivity(intent);
	}
	
	/**
	 * 更新进度条
	 */
	private Handler handler = new Handler() {

		// Created with the activity on the main thread, so worker messages run here: 0 sets
		// progress to arg1 percent, 1 shows the HUD at 0%, 2 hides it if showing.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				int progress = msg.arg1;
				pd.getProgressBar().setProgress(progress);
				pd.setText("更新进度 " + progress + "%");
				break;
			case 1:
				pd.show();
				pd.showWithStatus("更新进度 0%", SVProgressHUD.SVProgressHUDMaskType.Black);
				break;
			case 2:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				break;
			default:
				break;
			}
		}
	};


	/**
	 * 从服务器端下载APK文件
	 * 
	 * @param path
	 * @param pd
	 * @return
	 * @throws Exception
	 */
	public File getFileFromServer(String path, SVProgressHUD pd) throws Exception {
		// 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// Runs on the download worker thread, and every progress update goes through the
			// handler.
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			// 获取到文件的大小
			pd.getProgressBar().setMax(conn.getContentLength());
			// Kept as a double so the percent division below is floating point, not integer.
			double fileLength = conn.getContentLength();
			InputStream is = conn.getInputStream();
			// The name is the numeric sum of the last slash's position and the current time in
			// milliseconds, with ".apk", in the external storage root.
			File file = new File(Environment.getExternalStorageDirectory(),
					(path.lastIndexOf("/") + System.currentTimeMillis()) + ".apk");
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			int len;
			int total = 0;
			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				total += len;
				// 计算当前下载进度
				int percent = (int) Math.floor(total / fileLength * 100);

				// One message per buffer read: after 512000 of 1024000 bytes the percent is
				// floor(0.5 * 100) = 50.
				Message message = handler.obtainMessage();
				message.what = 0;
				message.arg1 = percent;
				handler.sendMessage(message);
			}
			// Streams are closed only after the whole body has been written.
			fos.close();
			bis.close();
			is.close();
			return file;
		} else {
			// Null tells the caller storage was unavailable.
			return null;
		}
	}
	
	/**
	 * Callback type reporting whether there are new notices.
	 */
	public interface onNewNoticeListener {
		public void onNewNotice(boolean hasNew);
	}
}
