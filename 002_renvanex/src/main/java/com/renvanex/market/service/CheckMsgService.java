/*
 * Background service that starts a periodic check task as soon as it is created. The task runs at
 * once and then every 30 minutes on a one-thread scheduler. The service also listens for
 * broadcasts from notification taps and dismissals, and starts a single thread to look for a
 * welcome image. The task and the worker objects all receive this service and call back into
 * showNotification and downloadWelcomeImage. onDestroy undoes each piece of setup: the receiver,
 * the schedule and any running download. onBind returns null, so the service can only be started,
 * not bound.
 */
package com.renvanex.market.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.renvanex.market.R;
import com.renvanex.market.acitvity.ApkDetailsActivity;
import com.renvanex.market.acitvity.TopicItemActivity;
import com.renvanex.market.comm.DebugLog;
import com.renvanex.market.comm.SettingsHelper;
import com.renvanex.market.stats.MobileStats;
import com.renvanex.market.util.LogUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.HttpHandler;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CheckMsgService extends Service {

	private ScheduledFuture<?> checkFuture;
	/**
	 * Created along with the service and holding a reference to it; it runs on the scheduler
	 * thread, not the main thread.
	 */
	private Runnable checkTask = new UpdateCheckTask(this);
	private ScheduledExecutorService scheduler;

	private ClickReceiver clickReceiver;

	private PendingIntent contentIntent;
	private PendingIntent deleteIntent;

	private HttpHandler<File> downloadHandler;;

	@Override
	public void onCreate() {
		super.onCreate();

		// Any failure during setup is printed and the service keeps running, so the fields set
		// after the failing step stay null; onDestroy checks them for null.
		try {

			// A single thread means runs never overlap; with a fixed rate, a run that is late or
			// slow delays the next start rather than running in parallel.
			scheduler = Executors.newScheduledThreadPool(1);
			checkFuture = scheduler.scheduleAtFixedRate(checkTask,
			                                            0L,
			                                            1800000L,
			                                            TimeUnit.MILLISECONDS);

			clickReceiver = new ClickReceiver(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.renvanex.market.click.content");
			filter.addAction("com.renvanex.market.delete");

			// The receiver gets both actions that the pending intents built in showNotification
			// send.
			registerReceiver(clickReceiver, filter);

			requestWelcomeImage();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (clickReceiver != null) {
			unregisterReceiver(clickReceiver);
		}

		if (scheduler != null) {
			try {
				// cancel(true) interrupts a check that is running, and shutdownNow then stops the
				// scheduler thread.
				checkFuture.cancel(true);
				scheduler.shutdownNow();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (downloadHandler != null) {
			downloadHandler.cancel();
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	final void showNotification(String title, String text, String id) {

		if (TextUtils.isEmpty(id)) {
			LogUtil.d("应用或者专题的id为空");
			return;
		}

		// Upper-casing lets "http..." and "t..." ids match the prefix tests regardless of case.
		String tmpId = id.toUpperCase(Locale.getDefault());

		Intent viewIntent = null;
		viewIntent = new Intent("com.renvanex.market.click.content");
		viewIntent.putExtra("from_check_msg", true);
		viewIntent.putExtra("id", id);

		DebugLog.log("tmpId:" + tmpId + ",id:" + id);
		contentIntent = null;

		try {

			// URL ids go as a broadcast to the click receiver, with the URL in "flag_url".
			if (tmpId.startsWith("HTTP")) {
				viewIntent.putExtra("flag_url", id);
				viewIntent.putExtra("fromNotice", true);

				// Random request codes from 0 to 9999 usually keep separate notifications from
				// sharing one PendingIntent, which FLAG_UPDATE_CURRENT would otherwise overwrite
				// with the latest extras.
				contentIntent = PendingIntent.getBroadcast(this,
				                                           (int) (Math.random() * 10000),
				                                           viewIntent,
				                                           PendingIntent.FLAG_UPDATE_CURRENT);
			} else if (tmpId.startsWith("T")) {

				viewIntent.setClass(getApplicationContext(), TopicItemActivity.class);

				// "T12" gives topic id 12; a non-numeric tail throws NumberFormatException, which
				// is caught and leaves contentIntent null, so tapping does nothing.
				viewIntent.putExtra("aid", Integer.parseInt(id.substring(1)));
				viewIntent.putExtra("atitle", title);
				viewIntent.putExtra("fromNotice", true);
				contentIntent = PendingIntent.getActivity(this,
				                                          (int) (Math.random() * 10000),
				                                          viewIntent,
				                                          PendingIntent.FLAG_UPDATE_CURRENT);
			} else if (Character.isDigit(tmpId.charAt(0))) {

				viewIntent.setClass(getApplicationContext(), ApkDetailsActivity.class);
				viewIntent.putExtra("apkid", Integer.parseInt(id));
				viewIntent.putExtra("fromNotice", true);

				contentIntent = PendingIntent.getActivity(this,
				                                          (int) (Math.random() * 10000),
				                                          viewIntent,
				                                          PendingIntent.FLAG_UPDATE_CURRENT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The dismissal broadcast carries the id back to the click receiver.
		Intent deleteIntentTmp = new Intent("com.renvanex.market.delete");
		deleteIntentTmp.putExtra("id", id);
		deleteIntent = PendingIntent.getBroadcast(this,
		                                          (int) (Math.random() * 10000),
		                                          deleteIntentTmp,
		                                          PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext())
		.setDeleteIntent(deleteIntent)
		.setContentIntent(contentIntent)
		.setTicker(title)
		.setContentTitle(title)
				.setContentText(text)
				.setSmallIcon(R.drawable.push_icon_small)
				.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.push_icon_large))
				.setAutoCancel(true);

		NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		// A random id from 0 to 99999 makes each message normally add a new notification instead
		// of replacing an earlier one.
		mNotificationManager.notify((int) (Math.random() * 100000), mBuilder.build());

		LogUtil.d(">>>>>request toast nofity success ");
		// Each notification shown is recorded once as a "pop" event for its id.
		MobileStats.recordStat(getApplicationContext(), id, "pop");
	}

	private void requestWelcomeImage() {
		LogUtil.d(">>>>>request welcome checkWelcomeImage");
		// Runs on a new plain thread, separate from the periodic scheduler.
		new Thread(new WelcomeImageChecker(this)).start();
	}

	final void downloadWelcomeImage(String url) {
		LogUtil.d("download welcome image:" + url);

		String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/bf/market/.welcome";
		root = getFilesDir().getAbsolutePath();
		// Keeps the last URL segment with its slash, e.g. ".../img/w.jpg" gives the files
		// directory plus "/w.jpg".
		String filePath = root + url.substring(url.lastIndexOf("/"), url.length());

		// Download only when the stored image differs or is missing.
		if (!filePath.equals(SettingsHelper.getWelcomeImagePath(this.getApplicationContext()))
				|| !new File(filePath).exists()) {
			// The handle is kept so onDestroy can cancel a download that is still in progress; the
			// callback also gets this service.
			downloadHandler = new HttpUtils().download(url, filePath, false, true, new DownloadCallback(this));
		}
	}
}
