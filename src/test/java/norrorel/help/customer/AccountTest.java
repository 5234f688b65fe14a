/*
 * Drives the app's account and profile screens under Robolectric, starting from MainActivity. Each
 * test starts Backend before it runs and stops it afterwards. Screens are chained by tapping a
 * view and passing the tapped activity to Backend.follow, which returns the next screen of the
 * expected class. Results are awaited with Backend.waitFor, usually on toast text or isFinishing.
 * The checks then read the shared preferences, the ShopCarDB cart rows and the Backend.server
 * tables.
 */
package norrorel.help.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static norrorel.help.customer.Backend.text;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import com.igexin.sdk.PushManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.finalteam.galleryfinal.PickerActivity;
import norrorel.help.customer.activity.MainActivity;
import norrorel.help.customer.activity.home.HomeWebView;
import norrorel.help.customer.activity.personal.AboutActivity;
import norrorel.help.customer.activity.personal.BalanceActivity;
import norrorel.help.customer.activity.personal.ForgetPSWActivity;
import norrorel.help.customer.activity.personal.LoginActivity;
import norrorel.help.customer.activity.personal.RedBagActivity;
import norrorel.help.customer.activity.personal.RegisterActivity;
import norrorel.help.customer.activity.personal.SettingActivity;
import norrorel.help.customer.activity.personal.SuggestionActivity;
import norrorel.help.customer.activity.personal.UpdatePSWActivity;
import norrorel.help.customer.activity.personal.UserInfoActivity;
import norrorel.help.customer.db.ShopCarDB;
import norrorel.help.customer.entity.Product;
import norrorel.help.customer.fragment.MineFragment;
import norrorel.help.customer.refreshlayout.PullToRefreshListView;

/** Account and profile jobs, from the app's Main screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	@Before
	public void setUp() {
		Backend.start();
		Backend.community();
	}

	@After
	public void tearDown() throws Exception {
		Backend.stop();
	}

	/**
	 * The registered phone is refused first, with the error icon on the toast. A new number then
	 * gets a code and starts a countdown on the button. Registering finishes both RegisterActivity
	 * and the login screen underneath it.
	 */
	@Test
	public void registerWithSmsCodeThenLogsIn() {
		LoginActivity login = loginScreen();
		RegisterActivity reg = Backend.follow(tap(login, R.id.tv_register), RegisterActivity.class);
		Button send = (Button) reg.findViewById(R.id.btn_sendCode);
		type(reg, R.id.et_tel, Backend.PHONE);
		Backend.tap(send);
		toast("该手机号已注册");
		ImageView icon = (ImageView) ShadowToast.getLatestToast().getView().findViewById(R.id.hud_icon);
		assertEquals(R.mipmap.tips_error, shadowOf(icon.getDrawable()).getCreatedFromResId());
		type(reg, R.id.et_tel, "13900139000");
		Backend.tap(send);
		toast("验证码发送成功");
		// The button shows 58 or 59 seconds once the countdown is running. The pattern accepts
		// either value so that a tick passing while waiting does not fail the test.
		Backend.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return send.getText().toString().matches("5[89]秒");
			}
		});
		assertFalse(send.isEnabled());
		// The code is read back from the server's record for this number, so the test never needs
		// to know how codes are generated.
		type(reg, R.id.et_code, Backend.server.lastSmsCode("13900139000"));
		type(reg, R.id.et_psw, "abcdef");
		type(reg, R.id.et_psw_again, "abcdef");
		tap(reg, R.id.btn_register);
		finished(reg);
		assertTrue(login.isFinishing());
		assertEquals("13900139000", Backend.prefs().getString("phone", ""));
		assertFalse(Backend.prefs().getString("authToken", "").isEmpty());
	}

	/**
	 * A guest cart row is saved before login, while the user id in prefs is not set. Logging in
	 * must move that row to user "1" and leave guest uid "0" with no rows.
	 */
	@Test
	public void loginShowsMessagesThenMergesTheGuestCart() {
		cartRow("3", "1", "2");
		LoginActivity login = loginScreen();
		tap(login, R.id.btn_login);
		toast("手机号或密码不能为空");
		type(login, R.id.et_tel, Backend.PHONE);
		type(login, R.id.et_psw, "000000");
		tap(login, R.id.btn_login);
		toast("手机号或密码错误");
		type(login, R.id.et_psw, "123456");
		tap(login, R.id.btn_login);
		finished(login);
		assertEquals("1", Backend.prefs().getString("userId", ""));
		assertEquals("小明", Backend.prefs().getString("nickName", ""));
		assertEquals("88.00", Backend.prefs().getString("balance", ""));
		// The push alias follows the logged-in user's id.
		assertEquals("1", PushManager.getInstance().getAlias());
		ShopCarDB cart = new ShopCarDB(RuntimeEnvironment.getApplication());
		assertEquals(0, cart.getAllProductByUid("0").size());
		assertEquals("2", cart.getAllProductByUid("1").get(0).getCount());
	}

	/**
	 * The same product in both carts is merged by adding the counts, 1 + 2 = 3. The merged row is
	 * not kept as two separate rows.
	 */
	@Test
	public void loginAddsTheGuestCartToTheSameProductInTheUsersCart() {
		// the user's cart as a password change left it when logging out, then the guest adds the same product
		Backend.prefs().edit().putString("userId", "1").commit();
		// cartRow stores rows under the current prefs user id, so the id is switched to "1" and
		// then back to "0" around the two rows.
		cartRow("3", "1", "1");
		Backend.prefs().edit().putString("userId", "0").commit();
		cartRow("3", "1", "2");
		LoginActivity login = loginScreen();
		type(login, R.id.et_tel, Backend.PHONE);
		type(login, R.id.et_psw, "123456");
		tap(login, R.id.btn_login);
		finished(login);
		java.util.List<Product> rows = new ShopCarDB(RuntimeEnvironment.getApplication()).getAllProductByUid("1");
		assertEquals(1, rows.size());
		assertEquals("3", rows.get(0).getCount());
	}

	@Test
	public void forgottenPasswordIsReset() {
		ForgetPSWActivity f = Backend.follow(tap(loginScreen(), R.id.tv_forget), ForgetPSWActivity.class);
		type(f, R.id.et_tel, Backend.PHONE);
		tap(f, R.id.btn_sendCode);
		toast("验证码发送成功");
		type(f, R.id.et_code, Backend.server.lastSmsCode(Backend.PHONE));
		type(f, R.id.et_psw, "654321");
		type(f, R.id.et_psw_again, "654321");
		tap(f, R.id.btn_register);
		toast("找回密码成功，请登录");
		assertTrue(f.isFinishing());
		// Only the server's users table can show the new password, because the reset screen itself
		// only finishes.
		assertEquals("654321", Backend.server.table("users").get(0).get("password"));
	}

	@Test
	public void changedPasswordLogsOutToLogin() {
		Backend.login();
		SettingActivity set = settings();
		UpdatePSWActivity up = Backend.follow(tap(set, R.id.rl_update_psw), UpdatePSWActivity.class);
		type(up, R.id.et_old_psw, "123456");
		type(up, R.id.et_psw, "654321");
		type(up, R.id.et_psw_again, "654321");
		tap(up, R.id.btn);
		toast("修改密码成功,请重新登录");
		// A password change opens the login screen, finishes both the update and settings screens,
		// and clears the user id and token in prefs.
		Backend.follow(up, LoginActivity.class);
		assertTrue(up.isFinishing() && set.isFinishing());
		assertEquals("0", Backend.prefs().getString("userId", ""));
		assertEquals("", Backend.prefs().getString("authToken", ""));
		assertEquals("654321", Backend.server.table("users").get(0).get("password"));
	}

	@Test
	public void logoutFromSettingsClearsTheUsersCart() {
		Backend.login();
		// The row belongs to user "1" because the test is logged in when it is saved.
		cartRow("8", "5", "1");
		SettingActivity set = settings();
		tap(set, R.id.btn_logout);
		// Logout asks for confirmation first, and the dialog's commit button confirms it.
		Backend.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_commit));
		toast("退出成功");
		assertTrue(set.isFinishing());
		assertEquals("0", Backend.prefs().getString("userId", ""));
		assertEquals(0, new ShopCarDB(RuntimeEnvironment.getApplication()).getAllProductByUid("1").size());
	}

	@Test
	public void mineTabShowsTheSummaryAndCallsService() {
		Backend.login();
		final MainActivity main = mineTab();
		// The coupon count, the contact number and the nickname arrive from the server separately.
		// The test waits until all three are present before it checks the views.
		Backend.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "2".equals(text(mine(main, R.id.tv_coupon))) && "400-800-1234".equals(Backend.prefs().getString("contact", ""))
						&& "小明".equals(Backend.prefs().getString("nickName", ""));
			}
		});
		// the profile answered after the tab was drawn is shown
		assertEquals("小明", text(mine(main, R.id.tv_nickname)));
		assertEquals("88.00", text(mine(main, R.id.tv_balance)));
		assertEquals("1", Backend.prefs().getString("sex", ""));
		Backend.tap(mine(main, R.id.rl_contact_us));
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("拨打客服：400-800-1234", text(d.findViewById(R.id.tv_content)));
		Backend.tap(d.findViewById(R.id.btn_commit));
		// Confirming the contact dialog starts an ACTION_CALL intent with a tel: URI built from
		// the contact number stored in prefs.
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:400-800-1234", call.getDataString());
	}

	@Test
	public void nicknameAndSexAreSaved() {
		Backend.login();
		MainActivity main = mineTab();
		UserInfoActivity info = Backend.follow(tapMine(main, R.id.rl_info), UserInfoActivity.class);
		type(info, R.id.et_nickname, "老王");
		// Choosing the woman option is saved as sex "2".
		tap(info, R.id.tv_woman);
		tap(info, R.id.tv_right);
		finished(info);
		assertEquals("老王", Backend.prefs().getString("nickName", ""));
		assertEquals("2", Backend.prefs().getString("sex", ""));
		assertEquals("老王", Backend.server.table("users").get(0).get("nickName"));
	}

	@Test
	public void avatarIsPickedUploadedAndSaved() throws Exception {
		Backend.login();
		// Tapping the avatar on the Mine tab opens the same info screen as the info row.
		UserInfoActivity info = Backend.follow(tapMine(mineTab(), R.id.riv_avatar), UserInfoActivity.class);
		PickerActivity picker = Backend.follow(tap(info, R.id.ll_avatar), PickerActivity.class);
		// A small file is written to the app's files directory so there is a real file to return
		// as the picked image.
		File img = new File(RuntimeEnvironment.getApplication().getFilesDir(), "me.png");
		FileOutputStream out = new FileOutputStream(img);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });
		out.close();
		// The picker's result is delivered as RESULT_OK with the file's URI, as if the user had
		// chosen that image.
		shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
		Backend.settle();
		tap(info, R.id.tv_right);
		finished(info);
		String face = (String) Backend.server.table("users").get(0).get("faceImg");
		// The uploaded image's address points at the server's upload path. Prefs keep exactly the
		// same string.
		assertTrue(face, face.startsWith(Backend.server.url() + "/img/up"));
		assertEquals(face, Backend.prefs().getString("faceImg", ""));
	}

	@Test
	public void feedbackIsSent() {
		Backend.login();
		SuggestionActivity s = Backend.follow(tapMine(mineTab(), R.id.rl_suggestion), SuggestionActivity.class);
		type(s, R.id.edit_text, "希望增加夜宵");
		tap(s, R.id.tv_right);
		toast("反馈成功");
		assertTrue(s.isFinishing());
		assertEquals("希望增加夜宵", Backend.server.table("feedback").get(0).get("feedback"));
	}

	@Test
	public void balanceOpensFromTheMineTab() {
		Backend.login();
		final BalanceActivity b = Backend.follow(tapMine(mineTab(), R.id.ll_balance), BalanceActivity.class);
		Backend.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "88.00".equals(text(b.findViewById(R.id.tv_balance)));
			}
		});
	}

	@Test
	public void usableAndExpiredRedPackets() {
		Backend.login();
		RedBagActivity usable = Backend.follow(tapMine(mineTab(), R.id.ll_coupon), RedBagActivity.class);
		// The usable list and the expired list each show their packet amounts in the order the
		// adapter gives them.
		assertEquals("5.00 3.00", rows(usable));
		// The right-hand title action opens the expired packets as another RedBagActivity.
		RedBagActivity expired = Backend.follow(tap(usable, R.id.tv_right), RedBagActivity.class);
		assertEquals("10.00", rows(expired));
	}

	@Test
	public void newVersionIsOfferedOnStart() {
		Map<String, Object> config = Backend.server.table("config").get(0);
		config.put("newVersionName", "2.0");
		MainActivity main = Backend.open(MainActivity.class, null);
		// Idling the main looper for two seconds lets any delayed work posted while the screen
		// starts run before the dialog is looked up.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		Dialog d = Backend.dialog(R.id.tv_title);
		assertEquals("发现新版本2.0", text(d.findViewById(R.id.tv_title)));
		Backend.tap(d.findViewById(R.id.btn_commit));
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(HomeWebView.class.getName(), web.getComponent().getClassName());
		// Confirming the update opens the in-app web view at the download address taken from the
		// config.
		assertEquals(Backend.server.url() + "/img/download.png", web.getStringExtra("href"));
	}

	@Test
	public void settingsChecksTheVersionByHandAndShowsAbout() {
		Backend.login();
		SettingActivity set = settings();
		tap(set, R.id.rl_update_version);
		toast("当前已是最新版本");
		Backend.follow(tap(set, R.id.rl_about), AboutActivity.class);
	}

	/**
	 * With isForced set, the back key must leave the update dialog open. Commit then tries a
	 * download from an address where nothing answers, and a failure toast is shown.
	 */
	@Test
	public void aForcedUpdateStaysOnBackAndAFailedDownloadSaysSo() {
		Backend.login();
		SettingActivity set = settings();
		Map<String, Object> config = Backend.server.table("config").get(0);
		config.put("newVersionName", "2.0");
		config.put("isForced", "1");
		config.put("updateType", "1");
		config.put("downloadUrl", "http://127.0.0.1:1/customer.apk"); // nothing answers there
		// External storage is marked as mounted before the download is started.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		tap(set, R.id.rl_update_version);
		Dialog d = Backend.dialog(R.id.tv_title);
		d.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		d.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		assertTrue(d.isShowing());
		Backend.tap(d.findViewById(R.id.btn_commit));
		toast("下载失败，请稍后重试");
		Backend.settle();
		// After the failure has settled, the settings screen has no sv_status view.
		assertTrue(set.findViewById(R.id.sv_status) == null);
	}

	// ---------------------------------------------------------------- helpers

	/** A cart row of the current prefs' user (uid "0" when logged out), as a shop screen adds it. */
	private static void cartRow(String productId, String shopId, String count) {
		// Every cart row gets the same price, and only the product, shop and count vary between
		// tests.
		Product p = new Product();
		p.setProductId(productId);
		p.setShopId(shopId);
		p.setCount(count);
		p.setPrice("2.00");
		new ShopCarDB(RuntimeEnvironment.getApplication()).saveProduct(p);
	}

	private static LoginActivity loginScreen() {
		MainActivity main = Backend.open(MainActivity.class, null);
		// When logged out, the me button leads to the login screen instead of the Mine tab.
		return Backend.follow(tap(main, R.id.btn_me), LoginActivity.class);
	}

	private static MainActivity mineTab() {
		MainActivity main = Backend.open(MainActivity.class, null);
		tap(main, R.id.btn_me);
		Backend.settle();
		// The settings icon is visible only when the Mine tab has really been shown, which also
		// confirms the user is logged in.
		assertTrue(mine(main, R.id.iv_setting).isShown());
		return main;
	}

	private static SettingActivity settings() {
		return Backend.follow(tapMine(mineTab(), R.id.iv_setting), SettingActivity.class);
	}

	private static View mine(MainActivity main, int id) {
		// The Mine tab is found among the support fragments by type. A missing tab fails with an
		// AssertionError.
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof MineFragment)
				return f.getView().findViewById(id);
		throw new AssertionError("no Mine tab");
	}

	private static Activity tapMine(MainActivity main, int id) {
		// The MainActivity is returned because it is the activity that starts the next screen, and
		// Backend.follow reads the started intent from it.
		Backend.tap(mine(main, id));
		return main;
	}

	private static Activity tap(Activity a, int id) {
		Backend.tap(a.findViewById(id));
		return a;
	}

	/**
	 * The text is set directly on the EditText, so no key events or IME input take place.
	 */
	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static void toast(final String text) {
		Backend.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest toast is compared, so a later toast replaces an earlier one
				// before it can be matched.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	private static void finished(final Activity a) {
		Backend.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	/** The prices (tv_num) of a red packet list's rows, space separated. */
	private static String rows(Activity a) {
		ListView lv = ((PullToRefreshListView) a.findViewById(R.id.ptr)).getRefreshableView();
		String s = "";
		// Rows are built from the adapter with getView, so every adapter item is counted,
		// including ones that are not laid out on screen.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			s += (i > 0 ? " " : "") + text(lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_num));
		return s;
	}
}
