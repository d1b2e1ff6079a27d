package com.renvanex.firemarket.comm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.renvanex.firemarket.MarketApplication;
import com.renvanex.firemarket.acitvity.BFConnectManagerActivity;
import com.renvanex.firemarket.acitvity.BfMarketMainActivity;
import com.renvanex.firemarket.acitvity.LigntTransActivity;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.HotKey;
import com.renvanex.firemarket.model.LocalApkInfo;
import com.renvanex.firemarket.model.Picture;
import com.renvanex.market.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Utils {
	/** Id of the USB connection notification; the other notifications use 0, 1, 2, app ids and 0..9999. */
	private static final int USB_NOTIFY_ID = -1;

	/**
	 * True below Honeycomb, where AsyncTask has no executeOnExecutor and views no getY; callers
	 * then use plain execute.
	 */
	public static boolean isChangeMethod() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	public static boolean isNetWorkAvaiable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWIFINetWork(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** True on a mobile connection of the GPRS/EDGE/CDMA/1xRTT/iDEN class. */
	public static boolean is2GNetWork(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return false;
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return true;
		default:
			return false;
		}
	}

	/** IPv4 address of the Wi-Fi connection, "0.0.0.0" without one. */
	public static String getPhoneIp(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return hostToIp(wm.getConnectionInfo().getIpAddress());
	}

	/** An address int as Android stores it (first byte lowest) to dotted text. */
	public static String hostToIp(int ip) {
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}

	/** The address the url's host resolves to, "" when it cannot be resolved. */
	public static String getIpByUrl(String url) {
		try {
			return InetAddress.getByName(new URL(url).getHost()).getHostAddress();
		} catch (Exception e) {
			return "";
		}
	}

	/** The device name shown to the other side of a file transfer: model, with "BRAND_" prefixed unless the model names it. */
	public static String getLocalHostName() {
		String model = Build.MODEL;
		return model.toUpperCase().contains(Build.BRAND.toUpperCase()) ? model : Build.BRAND + "_" + model;
	}

	public static String getMobileType() {
		return Build.MODEL;
	}

	/** Index of the app with info's package name, -1 if none (ApkInfo.equals compares packages). */
	public static int getPosition(List<ApkInfo> list, ApkInfo info) {
		return list == null ? -1 : list.indexOf(info);
	}

	/** Index of the hot key whose app has info's package name, -1 if none. */
	public static int getPositionOfKey(List<HotKey> list, ApkInfo info) {
		for (int i = 0; list != null && i < list.size(); i++) {
			ApkInfo app = list.get(i).getApp();
			if (app != null && app.getApp_pname() != null && app.getApp_pname().equals(info.getApp_pname())) {
				return i;
			}
		}
		return -1;
	}

	/** Drops focus pictures without image or link, which cannot be shown or opened. */
	public static List<Picture> filterPicture(List<Picture> list) {
		List<Picture> result = new ArrayList<Picture>();
		if (list != null) {
			for (Picture p : list) {
				if (!StringUtils.isBlank(p.getUrl()) && !StringUtils.isBlank(p.getLink())) {
					result.add(p);
				}
			}
		}
		return result;
	}

	/** Back to the main screen; BfMarketMainActivity then shows its first tab. */
	public static void toHome(Activity activity) {
		Intent intent = new Intent(activity, BfMarketMainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	/** To the quick-transfer screen, where receiving starts. */
	public static void toReceive(Activity activity) {
		Intent intent = new Intent(activity, LigntTransActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	/** Opens the system installer for the apk file. */
	public static void installApk(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/** Installs the downloaded apk of info (Constants.getAppPath of its download url). */
	public static void installApk(Context context, ApkInfo info) {
		installApk(context, new File(Constants.getAppPath(info.getDown_url())));
	}

	/** Opens the system uninstall dialog for the package. */
	public static void UninstallApk(Context context, String pkgName) {
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkgName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Opens the system app-info screen of the package (move to SD, clear data ...). */
	public static void openAPKInfo(Context context, String pkgName) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkgName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Opens the developer settings, where USB debugging is switched. */
	public static void openUSBDebugInfo(Context context) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Opens the security settings, where installing from unknown sources is allowed. */
	public static void openInstallNonAppInfo(Context context) {
		Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Shows or replaces the USB notification with message; a tap opens the connect screen. */
	public static void showUSBNotification(String message, Context context) {
		Intent intent = new Intent(context, BFConnectManagerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		String title = context.getString(R.string.app_name);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.notify_small_icon).setTicker(message)
				.setContentTitle(title).setContentText(message).setContentIntent(pi)
				.setAutoCancel(true);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(USB_NOTIFY_ID, builder.build());
	}

	/** Asks the media scanner to add a received file to the gallery / music lists. */
	public static void updateMediaStor(Context context, String path) {
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}

	/** className is the service's full class name. */
	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		for (int i = 0; services != null && i < services.size(); i++) {
			if (className.equals(services.get(i).service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/** True when the top task belongs to another app. */
	@SuppressWarnings("deprecation")
	public static boolean isApplicationBroughtToBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		return tasks != null && !tasks.isEmpty()
				&& !tasks.get(0).topActivity.getPackageName().equals(context.getPackageName());
	}

	/** Total RAM in bytes (MemTotal of /proc/meminfo), 0 when unreadable. */
	public static long getTotalMemory() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
			String line = reader.readLine();
			reader.close();
			return Long.parseLong(line.replaceAll("\\D+", "")) * 1024;
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean iSdCardExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A stable device id: from ANDROID_ID, else from the phone's device id, else random.
	 */
	public static UUID getUUID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			if (id == null || "9774d56d682e549c".equals(id)) {
				id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			}
		} catch (Exception e) {
			id = null;
		}
		return id == null ? UUID.randomUUID() : UUID.nameUUIDFromBytes(id.getBytes());
	}

	/** The UMENG_CHANNEL meta-data of the manifest, "" without one. */
	public static String getUMENG_CHANNEL(Context context) {
		try {
			Object channel = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.get("UMENG_CHANNEL");
			return channel == null ? "" : channel.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** This app's versionName, "" if unknown. */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getVersion(Context context) {
		return getVersionName(context);
	}

	public static String getCurVersion(Context context) {
		return getVersionName(context);
	}

	private static List<PackageInfo> getInstalled(Context context, boolean userOnly) {
		List<PackageInfo> result = new ArrayList<PackageInfo>();
		for (PackageInfo p : context.getPackageManager().getInstalledPackages(0)) {
			if (!userOnly || (isUserApp(p) && !p.packageName.equals(context.getPackageName()))) {
				result.add(p);
			}
		}
		return result;
	}

	/** Every installed package, system apps included. */
	public static List<PackageInfo> getLocalApkInfosWifiConnect(Context context) {
		return getInstalled(context, false);
	}

	/** Installed user apps except this one, for the move screen. */
	public static List<PackageInfo> getLocalApkInfosMoveApp(Context context) {
		return getInstalled(context, true);
	}

	/** Installed user apps except this one, for the uninstall screen. */
	public static List<PackageInfo> getLocalApkInfosTemp(Context context) {
		return getInstalled(context, true);
	}

	/** Package, version and flags of every installed package. */
	public static List<LocalApkInfo> getLocalApkInfos(Context context) {
		List<LocalApkInfo> result = new ArrayList<LocalApkInfo>();
		for (PackageInfo p : getInstalled(context, false)) {
			LocalApkInfo info = new LocalApkInfo();
			info.setPkgName(p.packageName);
			info.setVersionCode(p.versionCode);
			info.setVersionName(p.versionName);
			info.setFlag(p.applicationInfo.flags);
			result.add(info);
		}
		return result;
	}

	public static boolean isUserApp(PackageInfo info) {
		return (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
	}

	/** The installed package's info, null when it is not installed. */
	public static PackageInfo getPackageInfoByPackName(Context context, String pkgName) {
		try {
			return context.getPackageManager().getPackageInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** Path of the installed apk, "" when the package is not installed. */
	public static String getProgramPathByPackageName(Context context, String pkgName) {
		PackageInfo info = getPackageInfoByPackName(context, pkgName);
		return info == null ? "" : info.applicationInfo.sourceDir;
	}

	/** The app's icon as a bitmap, null when it is not installed. */
	public static Bitmap getProgramImageByPackageName(Context context, String pkgName) {
		try {
			Drawable d = context.getPackageManager().getApplicationIcon(pkgName);
			if (d instanceof BitmapDrawable) {
				return ((BitmapDrawable) d).getBitmap();
			}
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, d.getIntrinsicWidth()),
					Math.max(1, d.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			d.draw(canvas);
			return bitmap;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** MD5 (lower-case hex) of the package's first signing certificate, "" if unknown. */
	@SuppressWarnings("deprecation")
	public static String getSingInfo(Context context, String pkgName) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
			return toHex(MessageDigest.getInstance("MD5").digest(info.signatures[0].toByteArray()));
		} catch (Exception e) {
			return "";
		}
	}

	/** Deletes the downloaded apk of a download url. */
	public static void delFile(String url) {
		new File(Constants.getAppPath(url)).delete();
	}

	/** Deletes the unfinished ".tmp" file of a download url. */
	public static void delTempFile(String url) {
		new File(Constants.getTempAppPath(url)).delete();
	}

	/** The download folder, the one Constants.getAppPath uses. */
	public static String getAppSaveDir() {
		File root = iSdCardExist() ? Environment.getExternalStorageDirectory() : Environment.getDownloadCacheDirectory();
		return root.getAbsolutePath() + Constants.FILE_PATH;
	}

	/**
	 * Where a received file of the given type is stored (created if missing): 0 apps (".apk" is
	 * added when missing, since the sender sends the label), 1 and 4 images, 2 videos, 3 music.
	 */
	public static String getSavePath(int type, String fileName) {
		String dir;
		switch (type) {
		case 0:
			dir = Constants.RECEIVE_APP_PATH;
			if (!fileName.endsWith(".apk")) {
				fileName += ".apk";
			}
			break;
		case 1:
		case 4:
			dir = Constants.RECEIVE_IMAGE_PATH;
			break;
		case 2:
			dir = Constants.RECEIVE_VIDEO_PATH;
			break;
		case 3:
			dir = Constants.RECEIVE_MUSIC_PATH;
			break;
		default:
			dir = Constants.RECEIVE_DEFAULT_PATH;
			break;
		}
		File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + dir);
		folder.mkdirs();
		return new File(folder, fileName).getAbsolutePath();
	}

	/** Folder for the camera / crop photo, created if missing. */
	public static String getFileDirectory(Activity activity) {
		File dir = MarketApplication.getAppCacheDir();
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static String getPath(Context context, Uri uri) {
		return ImageUtils.getPath(context, uri);
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1));
		}
		return sb.toString();
	}

	/** Lower-case hex MD5 of the text, encoded with charsetName (platform default if empty). */
	public static String MD5Encode(String origin, String charsetName) {
		try {
			byte[] bytes = charsetName == null || charsetName.length() == 0 ? origin.getBytes() : origin.getBytes(charsetName);
			return toHex(MessageDigest.getInstance("MD5").digest(bytes));
		} catch (Exception e) {
			return null;
		}
	}

	/** Lower-case hex MD5 of the file's content, null when unreadable. */
	public static String getFileMD5(File file) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					digest.update(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			return toHex(digest.digest());
		} catch (Exception e) {
			return null;
		}
	}

	/** The exception with its stack trace, "" for null. */
	public static String getExceptionTest(Exception e) {
		if (e == null) {
			return "";
		}
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * Bytes as "512B", "12.5K", "3.2M" or "1.5G" (one decimal, units of 1024).
	 */
	public static String getAppSize(long size) {
		DecimalFormat format = new DecimalFormat("##0.0");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return format.format(size / 1024f) + "K";
		} else if (size < 1024 * 1024 * 1024) {
			return format.format(size / (1024f * 1024)) + "M";
		}
		return format.format(size / (1024f * 1024 * 1024)) + "G";
	}

	/** Bytes per second as "85KB/s" or, from 1 MB/s, "1.2M/s". */
	public static String formatSpeed(int speed) {
		if (speed < 1024 * 1024) {
			return speed / 1024 + "KB/s";
		}
		return new DecimalFormat("##0.0").format(speed / (1024f * 1024)) + "M/s";
	}

	/** Seconds since 1970 as "yyyy-MM-dd HH:mm" (comment times). */
	public static String convertTime(int seconds) {
		return longConvertTime(seconds * 1000L);
	}

	public static String dateConvertTime(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
	}

	/** Milliseconds as "yyyy-MM-dd HH:mm". */
	public static String longConvertTime(long time) {
		return dateConvertTime(new Date(time));
	}

	/** Seconds since 1970 as "yyyy-MM-dd" (gift end dates). */
	public static String getDateToString(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(seconds * 1000));
	}

	/** Now as "yyyy-MM-dd HH:mm:ss", for log lines. */
	public static String parseStrTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** Today as the number yyyyMMdd, e.g. 20150312; grows by day, so it limits things to once a day. */
	public static long parseTime() {
		return Long.parseLong(new SimpleDateFormat("yyyyMMdd").format(new Date()));
	}

	/** Length with Chinese characters counted as 2, e.g. 70 Chinese characters count 140. */
	public static int getTotalCount(String text) {
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			count += text.charAt(i) >= 0x4e00 && text.charAt(i) <= 0x9fa5 ? 2 : 1;
		}
		return count;
	}

	/**
	 * Full-width characters (and the ideographic space) to half-width, so TextView wraps lines
	 * evenly.
	 */
	public static String toDBC(String input) {
		if (input == null) {
			return null;
		}
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 12288) {
				c[i] = ' ';
			} else if (c[i] > 65280 && c[i] < 65375) {
				c[i] = (char) (c[i] - 65248);
			}
		}
		return new String(c);
	}
}
