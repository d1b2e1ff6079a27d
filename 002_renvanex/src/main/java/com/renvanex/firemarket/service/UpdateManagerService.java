/*
 * Downloads an update package from the URL in a start intent and passes it to Utils.installApk
 * once its signature matches this app's. A package already saved as install.apk in the downloads
 * folder is installed at once if its versionCode equals the requested code and it is signed as
 * this app. Otherwise it is deleted, and UpdateTask fetches the whole file into memory while
 * reporting progress to a single ongoing notification. mState stays true from the start of a
 * download until onPostExecute, and start requests that arrive in that time are ignored. The
 * service stops itself after installing, on failure, and when the notification is cancelled.
 */
package com.renvanex.firemarket.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.renvanex.firemarket.acitvity.DownloadManagerActivity;
import com.renvanex.firemarket.apkcontroll.UpdateManager;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class UpdateManagerService extends Service {

	private String mUrl;
	private Context mContext;
	RemoteViews mRemoteView;
	/**
	 * True while a download runs; set before the task starts and cleared first thing in
	 * onPostExecute.
	 */
	private boolean mState;
	/**
	 * Requested versionCode from the "code" extra, or -1 when the extra is absent.
	 */
	private int mNewVersionCode;
	/**
	 * Last percent shown in the notification; it starts at 0.
	 */
	int prePercent;

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}
		if (mState) {
			// The running download keeps its own URL; the new intent's extras are not read.
			return super.onStartCommand(intent, flags, startId);
		}
		mUrl = intent.getStringExtra("url");
		mNewVersionCode = intent.getIntExtra("code", -1);
		if (mUrl == null || mUrl.length() == 0) {
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}
		download();
		return super.onStartCommand(intent, flags, startId);
	}

	private void download() {
		String path;
		// Uses external storage when it is mounted, else the download cache directory;
		// onPostExecute computes the same path.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/bf/firefly/downloads";
		} else {
			path = Environment.getDownloadCacheDirectory()
					+ "/bf/firefly/downloads";
		}
		// Fixed name: each new download replaces the previous package
		String fileName = "install.apk";
		File destDir = new File(path);

		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		File file = new File(destDir, fileName);
		if (file.exists()) {
			int code = getApkInfo(file.getAbsolutePath(),
					getApplicationContext());
			// Example: with no "code" extra and an unreadable file both values are -1, but
			// isSignedAsSelf fails on the unparsable archive, so the file is deleted and
			// downloaded again.
			if (code == mNewVersionCode && isSignedAsSelf(file)) {
				Utils.installApk(mContext, file);
				mState = false;
				closeService();
				return;
			} else {
				file.delete();
			}
		}
		// Set before the task starts so that a second start command cannot launch another
		// download.
		mState = true;
		setUpNotification(mContext.getString(R.string.app_name));
		UpdateTask task = new UpdateTask();
		if (Utils.isChangeMethod()) {
			task.execute(mUrl);
		} else {
			task.executeOnExecutor(ExecutorServiceUtil.getInstance(), mUrl);
		}
	}

	/**
	 * Returns the archive's versionCode, or -1 when PackageManager cannot parse the file; the
	 * sourceDir fields are set only on the returned info and do not change the result.
	 */
	public int getApkInfo(String absPath, Context context) {
		int code = -1;
		PackageManager pm = context.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(absPath,
				PackageManager.GET_ACTIVITIES);
		if (info != null) {
			ApplicationInfo appInfo = info.applicationInfo;
			appInfo.sourceDir = absPath;
			appInfo.publicSourceDir = absPath;
			code = info.versionCode;
		}
		return code;
	}

	/**
	 * Needs a parsable archive with at least one signature and the same package name as this app;
	 * then the two signature arrays must match element by element, in order, as Arrays.equals
	 * compares them.
	 */
	private boolean isSignedAsSelf(File file) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !mContext.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(mContext.getPackageName(),
					PackageManager.GET_SIGNATURES);
			return Arrays.equals(own.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Shown only while the setting_receive_notice preference is on (it defaults to on); every
	 * notification here uses id 1, so later updates replace this one.
	 */
	private void setUpNotification(String filename) {
		if (PreferenceUtil.getInstance(mContext).getBoolean(
				"setting_receive_notice", true)) {
			NotificationManager mNotificationManager = (NotificationManager) mContext
					.getSystemService(NOTIFICATION_SERVICE);
			int icon = android.R.drawable.stat_sys_download;
			long when = System.currentTimeMillis();
			Notification mNotification = new Notification(icon, "", when);
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;

			mRemoteView = new RemoteViews(mContext.getPackageName(),
					R.layout.download_notification_layout);
			mRemoteView.setTextViewText(R.id.fileName, filename);
			mNotification.contentView = mRemoteView;
			Intent intent = new Intent(mContext, DownloadManagerActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			mNotification.contentIntent = contentIntent;
			mNotificationManager.notify(1, mNotification);
		}
	}

	/**
	 * Builds the whole notification again, adding the rate text and a 0 to 100 progress bar; a tap
	 * opens UpdateManager rather than DownloadManagerActivity.
	 */
	private void updateUpNotification(String filename, int percent) {
		if (PreferenceUtil.getInstance(mContext).getBoolean(
				"setting_receive_notice", true)) {
			NotificationManager mNotificationManager = (NotificationManager) mContext
					.getSystemService(NOTIFICATION_SERVICE);
			int icon = android.R.drawable.stat_sys_download;
			long when = System.currentTimeMillis();
			Notification mNotification = new Notification(icon, "", when);
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;

			mRemoteView = new RemoteViews(mContext.getPackageName(),
					R.layout.download_notification_layout);
			mRemoteView.setTextViewText(R.id.fileName, filename);
			mRemoteView.setTextViewText(R.id.rate, percent + "%");
			mRemoteView.setProgressBar(R.id.progress, 100, percent, false);
			mNotification.contentView = mRemoteView;
			Intent intent = new Intent(mContext, UpdateManager.class);
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			mNotification.contentIntent = contentIntent;
			mNotificationManager.notify(1, mNotification);
		}
	}

	/**
	 * Cancelling also stops the service, so this call marks the end of a download or a failure.
	 */
	private void cancelNotification() {
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.cancel(1);
		stopSelf();
	}

	public void showPercent(int percent) {
		LogManager.e("down load percent:" + percent);
		// Reaching 100 removes the notification; any other value is shown only if it is more than
		// 2 above the last one shown. Since doInBackground publishes in steps of 2 or more,
		// published values 2, 4, 6 and 8 are shown only as 4 and 8.
		if (percent == 100) {
			cancelNotification();
		} else if (percent - prePercent > 2) {
			prePercent = percent;
			updateUpNotification(mContext.getString(R.string.app_name), percent);
		}
	}

	public void closeService() {
		stopSelf();
	}

	public class UpdateTask extends
			AsyncTask<String, Integer, ByteArrayOutputStream> {
		/**
		 * Last percent published from doInBackground; it is read only on the background thread.
		 */
		int percent = 0;

		@Override
		protected void onPostExecute(ByteArrayOutputStream result) {
			super.onPostExecute(result);
			// Cleared first so that a new start command is accepted even if writing the file
			// fails.
			mState = false;
			DataOutputStream dos = null;
			try {
				String path;
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					path = Environment.getExternalStorageDirectory()
							.getAbsolutePath() + "/bf/firefly/downloads";
				} else {
					path = Environment.getDownloadCacheDirectory()
							+ "/bf/firefly/downloads";
				}
				String fileName = "install.apk";
				File destDir = new File(path);

				if (!destDir.exists()) {
					destDir.mkdirs();
				}
				File file = new File(destDir, fileName);
				// Any old file is deleted and created again so the new bytes replace it
				// completely.
				if (file.exists()) {
					file.delete();
				}
				file.createNewFile();
				dos = new DataOutputStream(new FileOutputStream(file));
				// A null result, meaning the download failed, makes writeTo throw, and handling
				// moves to the catch below.
				result.writeTo(dos);
				result.flush();
				dos.flush();
				// The new file is checked the same way as a saved one; a mismatch deletes it so it
				// is never reused.
				if (isSignedAsSelf(file)) {
					Utils.installApk(mContext, file);
				} else {
					file.delete();
					ToastUtil.show("下载出错~");
					cancelNotification();
				}

				// Runs on both outcomes; after installApk the service has nothing left to do.
				closeService();

			} catch (Exception e) {
				e.printStackTrace();
				ToastUtil.show("下载出错~");

				cancelNotification();

				closeService();
			} finally {
				if (dos != null) {
					try {
						dos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			showPercent(values[0]);
		}

		@Override
		protected ByteArrayOutputStream doInBackground(String... params) {
			HttpURLConnection conn = null;
			try {
				URL url = new URL(params[0]);
				conn = (HttpURLConnection) url
						.openConnection();
				// Only the connect timeout is set, at 60 seconds.
				conn.setConnectTimeout(60 * 1000);
				conn.setRequestMethod("GET");

				conn.connect();
				InputStream is = conn.getInputStream();

				// Content length in bytes, used as the divisor when computing progress.
				int k = conn.getContentLength();
				int readcount;
				byte[] bytes = new byte[1024];
				// The whole body is buffered in memory and is written to disk only in
				// onPostExecute.
				ByteArrayOutputStream outstream = new ByteArrayOutputStream();

				readcount = is.read(bytes);
				int curpercent;
				while (readcount != -1) {
					outstream.write(bytes, 0, readcount);
					// Each later read asks for no more bytes than the previous read returned.
					bytes = new byte[readcount];
					readcount = is.read(bytes);
					// The long cast keeps size*100 from overflowing: 30,000,000 bytes times 100 is
					// 3,000,000,000, which is past Integer.MAX_VALUE. 100 is skipped here and
					// published once after the loop.
					curpercent = (int) ((long) outstream.size() * 100 / k);
					if (curpercent != 100 && curpercent - percent >= 2) {
						percent = curpercent;
						publishProgress(percent);
					}
				}
				outstream.flush();
				publishProgress(100);
				return outstream;
			} catch (IOException e) {

				e.printStackTrace();
			} catch (Exception e) {

				e.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			// Any exception ends here with null, which onPostExecute reports as a download error.
			return null;
		}
	}

}
