/*
 * Builds a usage-log query from the caller's action, status, app id, behavior and content, adds
 * device, channel, version and OS details, and sends it as an HTTP GET on a new background thread.
 * sendLog gathers the values and URL-encodes some of them. requestUrl joins them into key=value
 * pairs. LogThread runs the request through one lazily built HttpClient that every instance shares
 * through a static field. The response body is read and thrown away, failures are swallowed, and
 * the URL is logged either way.
 */
package com.renvanex.firemarket.comm.conn;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.util.LogManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class LogConnectHelper {

	/**
	 * Sent as the first query value of every log.
	 */
	private static final String SOURCE = "6";
	private Context mContext;
	/**
	 * Set by the first getInstance1 call and returned by every later call.
	 */
	private static LogConnectHelper mInstance;
	/**
	 * Built once by getHttpClient and shared by every LogThread of every instance.
	 */
	private static HttpClient mClient = null;
	private final static String TAG = "LogConnectHelper";

	/**
	 * The context passed on later calls is ignored, because the first instance keeps the context
	 * it was made with.
	 */
	public static LogConnectHelper getInstance1(Context context) {
		if (mInstance == null) {
			mInstance = new LogConnectHelper(context);
		}
		return mInstance;
	}

	public LogConnectHelper(Context context) {
		this.mContext = context;
	}

	// 获取手机的MAC地址
	private String getMacAddress() {
		WifiManager wifimanage = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);// 获取WifiManager
		WifiInfo wifiinfo = wifimanage.getConnectionInfo();
		String add = wifiinfo.getMacAddress();

		Log.i("text", "手机macAdd:" + add);

		return add;
	}

	/**
	 * Same as the five-argument form with an empty behavior.
	 */
	public void sendLog(String action, String status, String appId, String content) {
		sendLog(action, status, appId, "", content);
	}

	// 组装上报参数并在后台线程中发送日志
	public void sendLog(String action, String status, String appId, String behavior, String content) {
		String channel = null;
		ApplicationInfo appI = null;
		try {
			appI = mContext.getPackageManager().getApplicationInfo(
					mContext.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e2) {
			e2.printStackTrace();
		}

		// The device UUID comes from the first source that exists. It is a name-based UUID of the
		// Android ID when that is present and differs from the one constant excluded here.
		// Otherwise it is one of the telephony device ID. Otherwise it is a random UUID that
		// changes on every call, so client_id is stable only when one of the first two sources
		// exists.
		String android_id = Settings.Secure.getString(mContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		UUID deviceUuid = null;
		try {
			if (android_id != null && !"9774d56d682e549c".equals(android_id)) {
				deviceUuid = UUID.nameUUIDFromBytes(android_id
						.getBytes("utf8"));
			} else {
				final String deviceId = ((TelephonyManager) mContext
						.getSystemService(Context.TELEPHONY_SERVICE))
						.getDeviceId();
				if (deviceId != null) {
					deviceUuid = UUID.nameUUIDFromBytes(deviceId
							.getBytes("utf8"));
				} else {
					deviceUuid = UUID.randomUUID();
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

		// client_id is the MD5 of the UUID's text form, computed by Utils.MD5Encode.
		String client_id = Utils.MD5Encode(deviceUuid.toString(), "");

		// The channel is read from a manifest meta-data entry, using the application info looked
		// up above.
		channel = appI.metaData.getString("UMENG_CHANNEL");

		// Model, " android ", then release: model "M1" on release 9 gives "M1 android 9", which is
		// encoded below to "M1+android+9" because URLEncoder writes spaces as +.
		String os = Build.MODEL + " android" + " "
				+ Build.VERSION.RELEASE;
		StringBuffer sb = null;
		String url = null;
		try {
			// Only action, os, behavior and content are URL-encoded here. The other values go into
			// the query as passed.
			String type = URLEncoder.encode(action, "UTF-8");
			os = URLEncoder.encode(os, "UTF-8");
			// String.valueOf turns a null behavior or content into the text "null" instead of
			// throwing.
			behavior = URLEncoder.encode(String.valueOf(behavior), "UTF-8");
			content = URLEncoder.encode(String.valueOf(content), "UTF-8");
			// deviceFlag is client_id followed directly by the MAC address, with no separator.
			sb = requestUrl(client_id, channel, type, os, status, appId, behavior, content,
					client_id + getMacAddress());
			url = "http://logs.yingyongbei.com?" + sb.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The send runs off the caller's thread, so sendLog returns at once and reports no
		// outcome.
		LogThread logTast = new LogThread(url, mContext);
		new Thread(logTast).start();

	}

	/**
	 * Appends the pairs in a fixed order joined by &, starting "source=6&channel=". Values go in
	 * exactly as given, so any encoding must already be done, and a null value appears as the text
	 * "null".
	 */
	private StringBuffer requestUrl(String client_id, String channel,
			String action, String os, String status, String app_id, String behavior, String content, 
			String deviceFlag) {
		StringBuffer sb = new StringBuffer();
		sb.append("source=").append(SOURCE);
		sb.append("&channel=").append(channel);
		sb.append("&action=").append(action);
		sb.append("&client_id=").append(client_id);
		sb.append("&client_ver=").append(Utils.getCurVersion(mContext));
		sb.append("&os=").append(os);
		sb.append("&app_id=").append(app_id);
		sb.append("&status=").append(status);
		sb.append("&deviceFlag=").append(deviceFlag);
		sb.append("&behavior=").append(behavior);
		sb.append("&comment=").append(content);

		return sb;

	}

	/**
	 * Synchronized so that threads racing on the first send build only one client. The client uses
	 * HTTP/1.1, UTF-8, expect-continue, a fixed user agent, and plain and SSL sockets on ports 80
	 * and 443.
	 */
	private static synchronized HttpClient getHttpClient() {
		if (null == mClient) {
			HttpParams params = new BasicHttpParams();
			// 设置基本参数
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpProtocolParams.setUseExpectContinue(params, true);
			HttpProtocolParams
					.setUserAgent(
							params,
							"Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");

			// 设置我们的 HttpClient 支持 HTTP 和 HTTPS 两种模式
			SchemeRegistry schReg = new SchemeRegistry();
			schReg.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schReg.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));

			// 使用线程安全的连接管理来创建 HttpClient
			ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
					params, schReg);

			mClient = new DefaultHttpClient(conMgr, params);
		}
		return mClient;
	}

	/**
	 * Each instance carries one finished URL, and each send gets its own thread.
	 */
	private class LogThread implements Runnable {

		String url = "";
		Context context;

		private LogThread(String str, Context context) {
			url = str;
			this.context = context;
		}

		@Override
		public void run() {
			// With no network the log is dropped, not queued for later.
			if (!NetUtils.isAvailable()) {
				LogManager.d("send log network not available");
				return;
			}
			HttpResponse rep = null;
			HttpGet mGet = null;
			mClient = getHttpClient();
			try {
				mGet = new HttpGet(url);
				rep = mClient.execute(mGet);
				if (rep.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = rep.getEntity();
					// Reading the body consumes the entity; the text itself is discarded.
					EntityUtils.toString(entity, HTTP.UTF_8);
				}
			} catch (ConnectTimeoutException e) {
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} finally {
				if (mGet != null) {
					// abort runs whether the request succeeded or threw, so the connection is
					// released either way.
					mGet.abort();
				}
				// The URL is logged after every attempt that reached the request stage, successful
				// or not.
				LogManager.e(" 上报数据:" + url);
			}

		}
	}
}
