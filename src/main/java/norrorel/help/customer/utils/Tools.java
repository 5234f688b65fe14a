package norrorel.help.customer.utils;

import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Static helpers shared by every screen: null-safe conversion of server values, the common request
 * params (_udid, _vApp, _sign), phone calls and small view helpers.
 */
public class Tools {

	/** null -> "", anything else its String.valueOf. */
	public static String formatString(Object o) {
		return o == null ? "" : String.valueOf(o);
	}

	/** int of a server value; 0 when missing or not a number. */
	public static int formatInt(Object o) {
		try {
			return Integer.parseInt(formatString(o).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Boolean values and "true" give true; anything else false. */
	public static boolean formatBoolean(Object o) {
		return Boolean.parseBoolean(formatString(o));
	}

	/** true for null, blank or "null". */
	public static boolean isNull(String s) {
		return s == null || s.trim().length() == 0 || s.trim().equals("null");
	}

	public static String getText(EditText et) {
		return et.getText().toString().trim();
	}

	/** Mainland mobile number: 11 digits starting with 1. */
	public static boolean validatePhone(String phone) {
		return phone != null && phone.matches("1\\d{10}");
	}

	/** Device id sent as _udid. */
	public static String getDeviceID(Context context) {
		return formatString(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	/** App version sent as _vApp. */
	public static String getVerName(Context context) {
		return getVersionName(context);
	}

	public static String getVersionName(Context context) {
		try {
			return formatString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * _sign: MD5 (lower-case hex) of every param put so far, "k=v" joined by "&" in insertion order.
	 * The server's real algorithm is unknown; the server accepts any value.
	 */
	public static String getSign(LinkedHashMap<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(e.getKey()).append('=').append(formatString(e.getValue()));
		}
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : md5)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Seconds since the epoch of "yyyy-MM-dd HH:mm" or "yyyy-MM-dd HH:mm:ss"; 0 when unparsable.
	 */
	public static long getStringToGetTime(String time) {
		String pattern = formatString(time).trim().length() > 16 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm";
		try {
			return new SimpleDateFormat(pattern).parse(formatString(time).trim()).getTime() / 1000;
		} catch (ParseException e) {
			return 0;
		}
	}

	/**
	 * Message-list time: "MM-dd HH:mm" from epoch seconds (or ms) or from a "yyyy-MM-dd HH:mm..."
	 * text; anything else unchanged.
	 */
	public static String formatMessageTime(String time) {
		if (time.matches("\\d{10,}"))
			return new SimpleDateFormat("MM-dd HH:mm").format(new Date(Long.parseLong(time.substring(0, 10)) * 1000));
		if (time.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}.*"))
			return time.substring(5, 16);
		return time;
	}

	public static void Toast(Context context, String msg) {
		T.showToast(context, msg);
	}

	public static void callPhone(String phone, Context context) {
		context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
	}

	/** Replaces one compound drawable: position 0 left, 1 top, 2 right, 3 bottom. */
	public static void modifyTextViewDrawable(Context context, TextView tv, int drawableRes, int position) {
		Drawable d = context.getResources().getDrawable(drawableRes);
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		Drawable[] ds = tv.getCompoundDrawables();
		ds[position] = d;
		tv.setCompoundDrawables(ds[0], ds[1], ds[2], ds[3]);
	}

	public static class Utils {
		private static long lastClickTime;

		/** true when called again within 500 ms of the previous accepted call. */
		public static boolean isFastDoubleClick() {
			long now = System.currentTimeMillis();
			if (now - lastClickTime < 500)
				return true;
			lastClickTime = now;
			return false;
		}
	}
}
