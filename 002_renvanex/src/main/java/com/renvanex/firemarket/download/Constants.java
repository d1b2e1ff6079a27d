/*
 * Shared download settings: thread caps, integer download status codes, storage subpaths under the
 * firefly folder, retry and timeout values and mutable flags. Static helpers turn a download URL
 * into its local APK or .tmp path under FILE_PATH and pick a MIME type to open a file with.
 * openApp starts an installed package's launcher activity and, when that throws, shows one of
 * several one-button dialogs. All of those dialogs share the static mDialog, which is cleared on
 * dismiss or when the button is pressed.
 */
package com.renvanex.firemarket.download;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.dao.DownloadDao;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.market.R;

import java.io.File;
import java.util.List;

public class Constants {
	/**
	 * Only the initial StringBuilder capacity; the builders grow as needed, so it does not limit
	 * path length.
	 */
	private static final int CAPACITY = 4;
	public static boolean NET_REQ_DOWNLOADING = false;
	public static int DOWNLOAD_MAX_THREAD = 2;
	public static final int multiThread = 1;
	public static int Max_Thread = 2;
	/**
	 * AutoDownloadService uses this as both its pool size and its cap on running tasks, so
	 * changing it changes both.
	 */
	public static int Max_Thread_small = 1;
	
	public static int Max_Thread_big = 2;
	
	public static int Max_Thread_three = 3;
	
	public static int Max_Thread_fourth = 4;
	
	public static int SHOW_DOWN_COUNT = 99;
	
	
	/**
	 * The chain gives INIT 0, DOWNLOADING 1, PAUSE 2, INSTALLED 3, INSTALL 4, UPDATE 5 and FAIL 6.
	 * WATING is set apart at 9, with INSTALLING 10 and UNINSTALLING 11. These ints are what
	 * DownloadDao.updateDownloadState and the handlers receive.
	 */
	public static final int DOWNLOAD_INIT = 0;
	public static final int DOWNLOADING = DOWNLOAD_INIT + 1;
	public static final int DOWNLOAD_PAUSE = DOWNLOADING + 1;
	public static final int DOWNLOAD_INSTALLED = DOWNLOAD_PAUSE + 1;
	public static final int DOWNLOAD_INSTALL = DOWNLOAD_INSTALLED + 1;
	public static final int DOWNLOAD_UPDATE = DOWNLOAD_INSTALL + 1;
	public static final int DOWNLOAD_FAIL = DOWNLOAD_UPDATE + 1;
	public static final int DOWNLOAD_WATING = 9;
	public static final int DOWNLOAD_INSTALLING = DOWNLOAD_WATING + 1;
	public static final int DOWNLOAD_UNINSTALLING = DOWNLOAD_INSTALLING + 1;
	//远程检测版本，如果得到的app中不存在，返回提示
	public static final int DOWNLOAD_NOTEXIST = -2;
	public static final int DOWNLOAD_CONNECT = -3;
	/**
	 * getAppPath, getTempAppPath and AutoDownloadService.download all append this to the same
	 * storage root, so they resolve to the same folder.
	 */
	public final static String FILE_PATH = "/bf/firefly/downloads";
	public final static String APP_DATA_PATH = "/Android/obb/";
	public final static String RECEIVE_APP_PATH = "/bf/firefly/apps";
	public final static String RECEIVE_IMAGE_PATH = "/bf/firefly/images";
	public final static String RECEIVE_VIDEO_PATH = "/bf/firefly/videos";
	public final static String RECEIVE_MUSIC_PATH = "/bf/firefly/musics";
	public final static String WELCOME_PATH = "/bf/firefly/.welcome";
	public final static String RECEIVE_DEFAULT_PATH = "/bf/firefly/default";
	//添加一个目录存放分享的图片
	public final static String RECEIVE_SOTIMAGE_PATH = "/bf/firefly/shotimages";
	// 判断wifi开关是否在程序关闭的时候要关闭掉
	public static final int WIFI_FLAG_CLOSE = 1;
	//判断wifi开关是否在程序关闭的时候暂不关闭
	public static final int WIFI_FLAG_CLOSE_NORMAL = WIFI_FLAG_CLOSE -1;
	//下载重连次数
	public static final int RECONNECT_COUNT = 20;
	//连接网络超时时间
	public static final int NETWORK_TIMEOUT = 60000;
	public static String UUID;
	//判断当前手机的运行内存是否大于512M
	public static final int MAX_MEMORY = 512<<20;
	
	public static final long MAX_MEMORY_3 = -1073741824L;
	public static final long MAX_MEMORY_4 = 0L;

	
	/**
	 * The file name is the text after the last '/'. For example, ".../files/game.apk" gives
	 * "<root>/bf/firefly/downloads/game.apk". A null URL or one without '/' leaves realName null,
	 * and StringBuilder appends it as "null".
	 */
	public static String getAppPath(String url) {
		String realName = null;
		if (url != null && url.contains("/")) {
			realName = url.substring(url.lastIndexOf("/") + 1);
		}
		String appPath = null;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			appPath = new StringBuilder(CAPACITY).append(Environment.getExternalStorageDirectory().getAbsolutePath()).append(FILE_PATH).append(File.separator).append(realName).toString();
		}else{
			appPath = new StringBuilder(CAPACITY).append(Environment.getDownloadCacheDirectory().getAbsolutePath()).append(FILE_PATH).append(File.separator).append(realName).toString();
		}
		return appPath;
	}

	/**
	 * Returns null when the URL is null or contains no '/'.
	 */
	public static String getAppName(String url) {
		String realName = null;
		if (url != null && url.contains("/")) {
			realName = url.substring(url.lastIndexOf("/") + 1);
		}
		return realName;
	}

	/**
	 * Replaces the part after the last dot with "tmp". For example, "game.v2.apk" becomes
	 * "game.v2.tmp" and "game" becomes "game.tmp". The root is chosen the same way as in
	 * getAppPath.
	 */
	public static String getTempAppPath(String url) {
		String realName = null;
		String appPath = null;
		if (url != null && url.contains("/")) {
			realName = url.substring(url.lastIndexOf("/") + 1);
			if (realName != null && realName.indexOf(".") != -1) {
				realName = realName.substring(0, realName.lastIndexOf("."));
			}
			realName = realName + ".tmp";
		}
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			appPath = new StringBuilder(CAPACITY).append(Environment.getExternalStorageDirectory().getAbsolutePath()).append(FILE_PATH).append(File.separator).append(realName).toString();
		}else{
			appPath = new StringBuilder(CAPACITY).append(Environment.getDownloadCacheDirectory().getAbsolutePath()).append(FILE_PATH).append(File.separator).append(realName).toString();
		}
		
		return appPath;
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this start an activity from a context that is not an activity.
	 */
	public static void openFile(Context con,File f) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String type = getMIMEType(f);
		intent.setDataAndType(Uri.fromFile(f),type);
		con.startActivity(intent);
	}
	public static String getMIMEType(File f) {
		String end = f.getName();
		String type = "";
		end = end.substring(end.lastIndexOf(".") + 1,end.length()).toLowerCase();
		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
				|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			type = "image";
		}else if(end.equals("apk")){
			type = "application/vnd.android.package-archive";
		} else {
			type = "*";
		}
		if (end.equals("apk")) {
			return type;
		} else {
			type += "/*";
		}
		return type;
	}
	
	/**
	 * Returns null on any exception, such as when the package is not installed.
	 */
	public static PackageInfo getPackageInfoByPackageName(Context context, String packageName) {
		PackageInfo info = null;
		try {
			info = context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (Exception e) {

		}
		return info;
	}
	
	/**
	 * Starts the first launcher activity found for the package. An empty result makes
	 * iterator().next() throw, so the catch block runs. There, an installed package gets the
	 * open-system dialog and a missing package gets the uninstall dialog.
	 */
	public static synchronized void openApp(Context context,String pkgName) {
		try{
			PackageInfo pi = context.getPackageManager().getPackageInfo(pkgName, 0);
			Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
			resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			resolveIntent.setPackage(pi.packageName);
			List<ResolveInfo> apps =context.getPackageManager().queryIntentActivities(resolveIntent, 0);
			
			ResolveInfo ri = apps.iterator().next();
			if (ri != null) {
				String packageName = ri.activityInfo.packageName;
				String className = ri.activityInfo.name;
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ComponentName cn = new ComponentName(packageName, className);
				intent.setComponent(cn);
				context.startActivity(intent);
			}
		}catch(Exception e){
			if(getPackageInfoByPackageName(context, pkgName)!=null){
				showOpenSystemDialog(context);
			}else {
				showUninstallDialog(context, pkgName);
			}
		}
	}
	/**
	 * Does the same as the other openApp, but the uninstall dialog shown here calls the listener's
	 * onStartUpdate after its button is pressed.
	 */
	public static synchronized void openApp(Context context,ApkInfo apkInfo,final ItemActionListener mItemActionlistener) {
		String pkgName = null;
		try{
			pkgName = apkInfo.getApp_pname();
			PackageInfo pi = context.getPackageManager().getPackageInfo(pkgName, 0);
			Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
			resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			resolveIntent.setPackage(pi.packageName);
			List<ResolveInfo> apps =context.getPackageManager().queryIntentActivities(resolveIntent, 0);
			
			ResolveInfo ri = apps.iterator().next();
			if (ri != null) {
				String packageName = ri.activityInfo.packageName;
				String className = ri.activityInfo.name;
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ComponentName cn = new ComponentName(packageName, className);
				intent.setComponent(cn);
				context.startActivity(intent);
			}
		}catch(Exception e){
			if(getPackageInfoByPackageName(context, pkgName)!=null){
				showOpenSystemDialog(context);
			}else {
				showUninstallDialog(context, apkInfo, mItemActionlistener);
			}
		}
	}
	/**
	 * One reference shared by all three dialogs, so showing one replaces the reference to any
	 * earlier one.
	 */
	private static Dialog mDialog = null;

	/**
	 * Clears mDialog only when it still points to this dialog, so dismissing an older dialog does
	 * not drop a newer one.
	 */
	private static void clearOnDismiss(final Dialog dialog) {
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface di) {
				if (mDialog == dialog) {
					mDialog = null;
				}
			}
		});
	}
	
	/**
	 * A notice with one button: cancel is hidden and the download button is relabelled to confirm
	 * and just dismisses.
	 */
	static void showOpenSystemDialog(Context context){
		mDialog = null;
		
		if (mDialog == null) {
			mDialog = new Dialog(context, R.style.dialog);
			View mContentView = View.inflate(context, R.layout.download_tips_dialog,null);
			// The width is DisplayUtil.Winwidth minus the dialog_window_margin dimension,
			// truncated to int; the height wraps its content.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (DisplayUtil.Winwidth - context.getResources().getDimension(R.dimen.dialog_window_margin)), RelativeLayout.LayoutParams.WRAP_CONTENT);
			mDialog.setContentView(mContentView,layoutParams);

			((TextView) mDialog.findViewById(R.id.update_content_textView)).setText(R.string.download_no_open_system_app_tips);
			clearOnDismiss(mDialog);
			
			((Button) mContentView.findViewById(R.id.button_cancel)).setVisibility(View.GONE);
			
			Button downloadBtn = ((Button) mContentView.findViewById(R.id.button_download));
			downloadBtn.setText(R.string.sure_str);
			downloadBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
						mDialog = null;
					}
				}
			});
			mDialog.setTitle(null);
		}
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
	}
	
	/**
	 * The button deletes the installed-app record and reports the package as DOWNLOAD_INIT with
	 * version and size 0. It then dismisses the dialog and asks the listener, if any, to start the
	 * update.
	 */
	private static void showUninstallDialog(final Context context,final ApkInfo apkInfo,final ItemActionListener mItemActionlistener){
		mDialog = null;
		final String pkgName =  apkInfo.getApp_pname();
		
		if (mDialog == null) {
			mDialog = new Dialog(context, R.style.dialog);
			View mContentView = View.inflate(context, R.layout.download_tips_dialog,null);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (DisplayUtil.Winwidth - context.getResources().getDimension(R.dimen.dialog_window_margin)), RelativeLayout.LayoutParams.WRAP_CONTENT);
			mDialog.setContentView(mContentView,layoutParams);

			((TextView) mDialog.findViewById(R.id.update_content_textView)).setText(R.string.download_uninstall_tips);
			
			((Button) mContentView.findViewById(R.id.button_cancel)).setVisibility(View.GONE);
			
			Button downloadBtn = ((Button) mContentView.findViewById(R.id.button_download));
			downloadBtn.setText(R.string.sure_str);
			downloadBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DownloadDao mDownloadDao = new DownloadDao(context);
					mDownloadDao.deleteInstalledApp(pkgName);
					DownloadManager.getInstance(context)
					.notifyDownloadStateChanged(pkgName, 0, DOWNLOAD_INIT, 0);
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
						mDialog = null;
					}
					if(mItemActionlistener!=null){
						mItemActionlistener.onStartUpdate(apkInfo, 0, 0, null);
					}
				}
			});
			mDialog.setTitle(null);
			clearOnDismiss(mDialog);
		}
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
	}
	
	/**
	 * Works like the ApkInfo overload, but with only a package name there is no listener to start
	 * an update afterwards.
	 */
	private static void showUninstallDialog(final Context context,final String pkgName){
		mDialog = null;
		
		if (mDialog == null) {
			mDialog = new Dialog(context, R.style.dialog);
			View mContentView = View.inflate(context, R.layout.download_tips_dialog,null);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (DisplayUtil.Winwidth - context.getResources().getDimension(R.dimen.dialog_window_margin)), RelativeLayout.LayoutParams.WRAP_CONTENT);
			mDialog.setContentView(mContentView,layoutParams);

			((TextView) mDialog.findViewById(R.id.update_content_textView)).setText(R.string.download_uninstall_tips);
			
			((Button) mContentView.findViewById(R.id.button_cancel)).setVisibility(View.GONE);
			
			Button downloadBtn = ((Button) mContentView.findViewById(R.id.button_download));
			downloadBtn.setText(R.string.sure_str);
			downloadBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					DownloadDao mDownloadDao = new DownloadDao(context);
					mDownloadDao.deleteInstalledApp(pkgName);
					DownloadManager.getInstance(context)
					.notifyDownloadStateChanged(pkgName, 0, DOWNLOAD_INIT, 0);
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
						mDialog = null;
					}
				}
			});
			mDialog.setTitle(null);
			clearOnDismiss(mDialog);
		}
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
	}
	
	
	public static String UMENG_CHANNEL = "";
	public static boolean WIFI_STATE = false;
	
	//判断当前电量是否充足,否则不自动下载更新
	public static boolean BATTERY_HIGH = true;
}
