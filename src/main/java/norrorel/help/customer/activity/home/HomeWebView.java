/*
 * Shows the web page passed in the intent's href extra, titled from ads_title. The renrinor
 * JavaScript bridge is attached only when that starting page has the same scheme, host and port as
 * the app's server setting. Its openAppPage method maps a code string from the page to an app
 * screen. Link clicks on such pages stay in the view only for the app's server, while pages
 * without the bridge navigate freely. A loading dialog is shown at each page start and closed at
 * each page finish.
 */
package norrorel.help.customer.activity.home;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.pc.ioc.inject.InjectLayer;
import com.android.pc.ioc.inject.InjectView;
import com.google.gson.Gson;

import norrorel.help.customer.R;
import norrorel.help.customer.activity.BaseActivity;
import norrorel.help.customer.activity.home.daimai.ShopListActivity;
import norrorel.help.customer.activity.home.daimai.ShopMenuActivity;
import norrorel.help.customer.activity.home.express.ExpressShopListActivity;
import norrorel.help.customer.activity.home.fix.FixShopListActivity;
import norrorel.help.customer.activity.home.houserent.HouseRentActivity;
import norrorel.help.customer.activity.home.washcloth.WashShopListActivity;
import norrorel.help.customer.activity.personal.LoginActivity;
import norrorel.help.customer.http.BaseGetDataController;
import norrorel.help.customer.utils.Tools;

@InjectLayer(value = R.layout.activity_home_web_view, parent = R.id.rl_body_main)
public class HomeWebView extends BaseActivity {
	@InjectView
	WebView wb;
	private String href, ads_title;
	private Gson gson;

	@Override
	public void initView() {
		gson = new Gson();
		ads_title = getIntent().getStringExtra("ads_title");
		href = getIntent().getStringExtra("href");
		if (!Tools.isNull(ads_title)) {
			// Titles longer than 8 characters are cut to their first 8 plus an ellipsis, e.g. a
			// 12-character title shows 8 characters and ……. An empty title falls back to 详情.
			if (ads_title.length() > 8) {
				setTitle(ads_title.substring(0, 8) + "……");
			} else {
				setTitle(ads_title);
			}
		} else {
			setTitle("详情");
		}
		wb.getSettings().setDefaultTextEncodingName("utf-8");
		// Whether the bridge is attached is decided once, from the starting href; later
		// navigations neither add nor remove it.
		if (isOwnPage(href)) { // 只有本应用服务器的页面可调用 renrinor
			wb.addJavascriptInterface(new WebAppInterface(mContext), "renrinor");
		}
		wb.getSettings().setJavaScriptEnabled(true);
		wb.setWebChromeClient(new WebChromeClient());
		wb.loadUrl(href);
		wb.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.equals("housekeep://")) {
					if (isOwnPage(url) || !isOwnPage(href)) { // 没有 renrinor 的页面照常浏览
						view.loadUrl(url);
					} else { // 本应用页面里的其他网站交给系统浏览器打开
						// If no activity can handle the URL, the exception is caught and logged
						// and the current page stays.
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
				// Returning true for every URL means the WebView never navigates by itself; each
				// load goes through the branches above.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				ac_mHandler.sendEmptyMessage(SHOW_DIALOG);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				ac_mHandler.sendEmptyMessage(CLOSE_DIALOG);
				super.onPageFinished(view, url);
			}
		});
	}

	/** Whether url is on the app's server (scheme, host and port of its server setting). */
	private boolean isOwnPage(String url) {
		Uri own = Uri.parse(BaseGetDataController.server(this)), page = Uri.parse(Tools.formatString(url));
		return own.getHost() != null && own.getHost().equalsIgnoreCase(page.getHost())
				&& own.getPort() == page.getPort() && own.getScheme().equalsIgnoreCase(page.getScheme());
	}

	public class WebAppInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			mContext = c;
		}

		/** Open the app page named by the web page's code */
		@JavascriptInterface
		public void openAppPage(String code) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			if (!Tools.isNull(code)) { // 内容不为空
				// Double quotes are stripped first, so a code passed as a quoted JSON string such
				// as "DMSP12" still matches.
				code = code.replaceAll("\"", "");
				// Prefixes are tested in order and the first match wins; an unknown code does
				// nothing. The text after the four-character DMSP or DMDP prefix is passed on as
				// shopId or tid, e.g. DMSP12 opens ShopMenuActivity with shopId 12.
				if (code.startsWith("DMSP")) {
					String shopId = code.substring(4);
					intent.putExtra("shopId", shopId);
					intent.setClass(mContext, ShopMenuActivity.class);
					startActivity(intent);
				} else if (code.startsWith("DMDP")) {
					String tid = code.substring(4);
					intent.putExtra("tid", tid);
					intent.setClass(mContext, ShopListActivity.class);
					startActivity(intent);
					// 代买类的
				} else if (code.startsWith("TH")) {
					intent.setClass(mContext, OnSaleActivity.class);
					startActivity(intent);
				} else if (code.startsWith("KD")) {
					intent.setClass(mContext, ExpressShopListActivity.class);
					startActivity(intent);
				} else if (code.startsWith("FWZC")) {
					// 房屋租赁
					if (!Tools.isNull(sp.getString("authToken", ""))) {
						intent.setClass(mContext, HouseRentActivity.class);
					} else {
						intent.setClass(mContext, LoginActivity.class);
					}
					startActivity(intent);
				} else if (code.startsWith("WG")) {
					// WG and LDB both open ApplyActivity, told apart by the type extra, 1 and 2.
					intent.setClass(mContext, ApplyActivity.class);
					bundle.putString("type", "1");
					bundle.putString("title", "物管");
					intent.putExtras(bundle);
					startActivity(intent);
				} else if (code.startsWith("HS")) {
					// HS, CW, WX and JZ all open FixShopListActivity with different type and title
					// extras: 4 回收, 2 宠物, 1 维修 and 3 家政.
					bundle.putString("type", "4");
					bundle.putString("title", "回收");
					intent.setClass(mContext, FixShopListActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} else if (code.startsWith("CW")) {
					bundle.putString("type", "2");
					bundle.putString("title", "宠物");
					intent.setClass(mContext, FixShopListActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} else if (code.startsWith("WX")) {
					bundle.putString("type", "1");
					bundle.putString("title", "维修");
					intent.setClass(mContext, FixShopListActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} else if (code.startsWith("JZ")) {
					// 家政类
					bundle.putString("type", "3");
					bundle.putString("title", "家政");
					intent.setClass(mContext, FixShopListActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} else if (code.startsWith("LDB")) {
					intent.setClass(mContext, ApplyActivity.class);
					bundle.putString("type", "2");
					bundle.putString("title", "邻里帮");
					intent.putExtras(bundle);
					startActivity(intent);
				} else if (code.startsWith("GX")) {
					// 洗衣类
					intent.setClass(mContext, WashShopListActivity.class);
					startActivity(intent);
				}
			}
		}
	}
}
