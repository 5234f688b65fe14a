package norrorel.help.customer.http;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.pc.ioc.internet.ResponseEntity;

import norrorel.help.customer.R;

/**
 * One request per instance: POSTs the params (form-encoded, or multipart when files are given) on a
 * background thread and reports to the listener on the main thread. The scheme and host of the
 * given URL are replaced by the server setting: system property "server.url", else
 * R.string.server_url.
 */
public class BaseGetDataController {
	private static final String BOUNDARY = "----NorroRelBoundary7d4a6d158c9";

	private final Context context;
	private final OnDataGetListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public BaseGetDataController(Context context, OnDataGetListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void getData(String url, LinkedHashMap<String, String> params) {
		getData(url, params, null);
	}

	public void getData(String url, final LinkedHashMap<String, String> params,
			final LinkedHashMap<String, File> files) {
		final String target = toServer(url);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String body = null;
				try {
					body = post(target, params, files);
				} catch (IOException e) {
					// reported as failure below
				}
				final ResponseEntity entity = new ResponseEntity(body);
				final boolean ok = body != null;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (ok)
							listener.onGetDataSucceed(entity);
						else
							listener.onGetDataFailed(entity);
					}
				});
			}
		}).start();
	}

	/** The server setting: system property "server.url", else R.string.server_url. */
	public static String server(Context context) {
		String base = System.getProperty("server.url");
		return base == null || base.length() == 0 ? context.getString(R.string.server_url) : base;
	}

	/** Keeps the path and query of url, on the configured server. */
	private String toServer(String url) {
		String base = server(context);
		if (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);
		int path = url.indexOf('/', url.indexOf("://") + 3);
		return base + (path < 0 ? "" : url.substring(path));
	}

	/** The response body for a 2xx status, null otherwise. */
	private static String post(String url, LinkedHashMap<String, String> params,
			LinkedHashMap<String, File> files) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", files == null
					? "application/x-www-form-urlencoded; charset=UTF-8"
					: "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = conn.getOutputStream();
			if (files == null)
				writeForm(out, params);
			else
				writeMultipart(out, params, files);
			out.close();
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			copy(in, bytes);
			in.close();
			return bytes.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private static void writeForm(OutputStream out, LinkedHashMap<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
		}
		out.write(sb.toString().getBytes("UTF-8"));
	}

	private static void writeMultipart(OutputStream os, LinkedHashMap<String, String> params,
			LinkedHashMap<String, File> files) throws IOException {
		DataOutputStream out = new DataOutputStream(os);
		for (Map.Entry<String, String> e : params.entrySet()) {
			part(out, "name=\"" + e.getKey() + "\"", null);
			out.write((e.getValue() == null ? "" : e.getValue()).getBytes("UTF-8"));
			out.writeBytes("\r\n");
		}
		for (Map.Entry<String, File> e : files.entrySet()) {
			File f = e.getValue();
			part(out, "name=\"" + e.getKey() + "\"; filename=\"" + f.getName() + "\"", "application/octet-stream");
			InputStream in = new FileInputStream(f);
			copy(in, out);
			in.close();
			out.writeBytes("\r\n");
		}
		out.writeBytes("--" + BOUNDARY + "--\r\n");
		out.flush();
	}

	private static void part(DataOutputStream out, String disposition, String type) throws IOException {
		out.writeBytes("--" + BOUNDARY + "\r\n");
		out.write(("Content-Disposition: form-data; " + disposition + "\r\n").getBytes("UTF-8"));
		if (type != null)
			out.writeBytes("Content-Type: " + type + "\r\n");
		out.writeBytes("\r\n");
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
	}
}
