package com.renvanex.firemarket.comm.conn;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.download.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Sends the app's requests to the market server, every method the way BFCallbackSettingActivity
 * sends Feedback-add: a POST to the server address with a field named after the method holding the
 * JSON array of the arguments, a "v" field (MD5 of the salt, the method and that JSON) and the
 * "Market|…" User-Agent. Returns the reply body, "10000" when the server answers with an error
 * status, or "10001" when it cannot be reached (NetWorkAsyn turns both into code -1).
 */
public class ConnectHelper {
	private static final String TAG = "ConnectHelper";
	/** Preference holding the server address; unset, the default below is used. */
	public static final String PREF_SERVER_URL = "server_url";
	private static final String DEFAULT_SERVER_URL = "http://market.example/api";
	private static final String SALT = "MD5_SALT_PLACEHOLDER";
	private static final String BOUNDARY = "----MarketFormBoundary";
	private static ConnectHelper mInstance;

	public static synchronized ConnectHelper getInstance() {
		if (mInstance == null) {
			mInstance = new ConnectHelper();
		}
		return mInstance;
	}

	/** The API address: preference "server_url", else http://market.example/api. */
	public static String getServerUrl(Context context) {
		return PreferenceUtil.getInstance(context).getString(PREF_SERVER_URL, DEFAULT_SERVER_URL);
	}

	/** Sends the arguments as the method's JSON array (a null argument as JSON null). */
	public String httpRequest(Context context, String method, String... args) {
		return httpPostRequest(context, method, args == null ? "[]" : new JSONArray(Arrays.asList(args)).toString());
	}

	/** Sends body, already the JSON array text, as the method's value. */
	public String httpPostRequest(Context context, String method, String body) {
		try {
			String form = URLEncoder.encode(method, "UTF-8") + "=" + URLEncoder.encode(body, "UTF-8") + "&v="
					+ sign(method, body);
			return post(context, method, "application/x-www-form-urlencoded", form.getBytes("UTF-8"));
		} catch (IOException e) {
			return "10001";
		}
	}

	/** Sends a stats record (plain or encoded as type says) as method "Stats-send": [body, type]. */
	public String httpPostLogRequest(Context context, String body, int type) {
		return httpRequest(context, "Stats-send", body, String.valueOf(type));
	}

	/**
	 * Multipart POST of the file at path as part "file", with the two arguments as method
	 * "Misc-upload" and its "v". The server answers {code:0, data:{img:url}}.
	 */
	public String httpUpload(Context context, String arg0, String arg1, String path) {
		String method = "Misc-upload";
		String json = new JSONArray(Arrays.asList(arg0, arg1)).toString();
		File file = new File(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write((part(method) + "\r\n\r\n" + json + "\r\n" + part("v") + "\r\n\r\n" + sign(method, json) + "\r\n"
					+ part("file") + "; filename=\"" + file.getName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			out.write(Files.readAllBytes(file.toPath()));
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			return post(context, method, "multipart/form-data; boundary=" + BOUNDARY, out.toByteArray());
		} catch (IOException e) {
			return "10001";
		}
	}

	private static String part(String name) {
		return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"";
	}

	private static String sign(String method, String json) {
		return Utils.MD5Encode(SALT + method + json, "");
	}

	private String post(Context context, String method, String contentType, byte[] body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(getServerUrl(context)).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", contentType);
			conn.setRequestProperty("User-Agent", userAgent(context));
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, method + ": HTTP " + conn.getResponseCode());
				return "10000";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				reply.write(buf, 0, n);
			}
			in.close();
			return reply.toString("UTF-8");
		} catch (IOException e) {
			Log.w(TAG, method + ": " + e);
			return "10001";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** The same User-Agent as BFCallbackSettingActivity's volley request. */
	private static String userAgent(Context context) {
		if (TextUtils.isEmpty(Constants.UUID)) {
			Constants.UUID = Utils.getUUID(context).toString();
		}
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "Market|" + version + "|" + Build.MODEL + "|Android OS|" + Build.VERSION.SDK_INT + "|"
				+ Locale.getDefault().getCountry() + "|" + Constants.UMENG_CHANNEL + "|"
				+ Utils.MD5Encode(Constants.UUID, "");
	}
}
