/*
 * Runs app downloads inside an Android service. Intents with the actions startDownload,
 * stopDownload and cancelDownload carry an ApkInfo and drive the work. Started items go into a
 * static wait list, and checkDownWait hands them to DownloadFile tasks on a two-thread pool while
 * the number of tracked tasks stays below Constants.Max_Thread. Static maps keyed by
 * getDownloadUrl hold each download's notification and running task. Each state change is saved
 * through the DAO and reported to DownloadManager. Tasks report back through mHandler with
 * progress, completion, error and retry codes, and each finishing path calls checkDownWait to
 * start the next item or stop the service.
 */
package com.renvanex.firemarket.download;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;

import com.renvanex.firemarket.acitvity.DownloadManagerActivity;
import com.renvanex.firemarket.comm.ApkUtils;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.StorageUtil;
import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.dao.DownloadDao;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.util.MutualDialog;
import com.renvanex.market.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadService extends Service{
	/**
	 * Static so the static cleanup helpers can reach it; it is assigned in initDownloadInfo, and
	 * those helpers assume that has already run.
	 */
	private static DownloadDao mDownloadDao;
	// 需要下载，在等待队列中的数据
	private static List<ApkInfo> mWaitList;

	/**
	 * One notification per download, keyed by getDownloadUrl, so a patch download and its full APK
	 * download never share a key.
	 */
	private static final Map<String, NotificationView> mNotice = new HashMap<String, NotificationView>();
	// 正在下载的线程
	private static final Map<String, DownloadFile> mDownloadThread = new HashMap<String, DownloadFile>();

	// 最近启动的下载线程
	private DownloadFile mDownloadFileThread;
	/**
	 * Field initializers run when the service object is built, so this holds the service itself
	 * before onCreate.
	 */
	private Context mContext = this;

	/**
	 * Static for the same reason as the DAO; the static helpers null-check it before cancelling.
	 */
	private static NotificationManager mNotificationManager;
	/**
	 * Fixed at two threads, so at most two DownloadFile tasks execute at once; further submitted
	 * tasks sit in the pool queue while still counted in mDownloadThread.
	 */
	private ExecutorService mThreadPool;// 线程池
	/**
	 * Acquired in initDownloadInfo and released in onDestroy, so the CPU stays awake for the whole
	 * service lifetime.
	 */
	private PowerManager.WakeLock mWakeLock;// 唤醒锁
	private DownloadBroadcastReceiver mBroadcastReceiver;

	/**
	 * Binding is not supported; callers must use startService intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// Initialization must come before the receiver, because the receiver's dialog and every
		// command path use the fields set there.
		initDownloadInfo();
		mBroadcastReceiver = new DownloadBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(
				"android.firefly.download.wifi.close");
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	/**
	 * 初始化下载工具
	 */
	public void initDownloadInfo() {
		// Reassigned on each onCreate, so any queue left in the static field by an earlier
		// instance is dropped.
		mWaitList = new ArrayList<ApkInfo>();
		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		PowerManager pm = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"My Tag");
		mWakeLock.acquire();
		/** 设置 最大线程*/
		if (Utils.is2GNetWork(getApplicationContext())){
			Constants.Max_Thread = Constants.Max_Thread_small;
		}else{
			Constants.Max_Thread = Constants.Max_Thread_big;
		}

		// The divisor is 1073741824, which still fits in an int. A result of 4 or more picks the
		// fourth tier, 3 picks the three tier, and anything lower falls back to Max_Thread_big.
		if(Utils.getTotalMemory()/(1024*1024*1024) >= 4){
			Constants.DOWNLOAD_MAX_THREAD = Constants.Max_Thread_fourth;
		}else if(Utils.getTotalMemory()/(1024*1024*1024) >= 3){
			Constants.DOWNLOAD_MAX_THREAD = Constants.Max_Thread_three;
		}else{
			Constants.DOWNLOAD_MAX_THREAD = Constants.Max_Thread_big;
		}

		// 初始化线程池
		mThreadPool = Executors
				.newFixedThreadPool(2);

		// Created last; nothing earlier in this method touches the DAO.
		mDownloadDao = new DownloadDao(getApplicationContext());
	}

	/**
	 * Builds an ongoing notification that opens DownloadManagerActivity with the extra "from" =
	 * true, then promotes the service to the foreground. The "deal_image" preference, default
	 * true, selects id 2 over id 0.
	 */
	private void showVpnState(int icon, String contentTitle,
			String contentText) {
		/** 到导航栏提示信息 */
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, null, when);

		Intent intent = new Intent(this, DownloadManagerActivity.class);
		intent.putExtra("from", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, 0);
		// FLAG_ONGOING_EVENT keeps the notification from being swiped away while the service runs.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notification.setLatestEventInfo(this, contentTitle, contentText,
				contentIntent);
		if (PreferenceUtil.getInstance(getApplicationContext()).getBoolean(
				"deal_image", true))
			startForeground(2, notification);// 设置为重要服务，优先级提高
		else
			startForeground(0, notification);// 设置为重要服务，优先级提高
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is what the system delivers when it restarts a sticky service. If nothing
		// is tracked in memory, the DAO's downloading rows are marked paused and the service
		// stops.
		if (intent == null) {
			if(mNotice.size() == 0 && mDownloadThread.size() == 0){
				stopDownloadService(getApplicationContext());
				stopSelf();
			}
		} else {
			String action = intent.getAction();
			// Read before the action check, so each branch works on this deserialized ApkInfo
			// rather than on any instance held in the maps.
			ApkInfo apkInfo = (ApkInfo) intent
					.getSerializableExtra("apkinfo");
			if (action != null) {
				if (action.equals("startDownload")) {
					// Every start request re-posts the foreground notification before queueing;
					// PointX and PointY default to 0, which startDownload treats as "no point
					// given".
					showVpnState(
							R.drawable.icon,
							getApplicationContext().getString(
									R.string.app_name),
							getApplicationContext().getString(
									R.string.app_name)
									+ "正在后台运行");
					startDownload(apkInfo,
							intent.getIntExtra("PointX", 0),
							intent.getIntExtra("PointY", 0),
							intent.getStringExtra("tag"));
				} else if (action.equals("stopDownload")) {
					stopDownload(apkInfo);
				} else if (action.equals("cancelDownload")) {
					cancelDownload(apkInfo);
				}
				flags = START_STICKY;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@SuppressLint("NewApi")
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		deleteAllDownInfo(getApplicationContext());
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		// shutdownNow interrupts running DownloadFile tasks; the field is then nulled, so download
		// must not be reached after this.
		mThreadPool.shutdownNow();
		mThreadPool = null;
		// The release is wrapped in a try so that a failure there cannot skip the cleanup and
		// unregistering that follow.
		try {
			if (mWakeLock != null) {
				mWakeLock.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Queued and running downloads are saved as paused before the service goes, so they can be
		// resumed later.
		deleteAllDownInfo(mContext);
		stopForeground(true);
		if(mBroadcastReceiver != null){
			unregisterReceiver(mBroadcastReceiver);
		}
		super.onDestroy();
	}

	/*
	 * 停止前把正在下载的都设置为暂停下载
	 * 
	 * */
	public static void deleteAllDownInfo(Context context) {
		// 删除等待下载的下载信息
		deleteWaitDownload(context,Constants.DOWNLOAD_PAUSE);
		// 删除所有正在下载的状态
		deleteAllDownloadThread(context,Constants.DOWNLOAD_PAUSE);
		// 删除所有下载通知
		deleteAllNotice();
		
		// Runs after the in-memory cleanup and catches any DAO rows still marked downloading that
		// were not in the maps.
		stopDownloadService(context);
	}


	/**
	 * For each row the DAO lists as downloading, sets it paused, saves it, records the paused
	 * state with its downloaded size through ApkUtils.addRefer, and cancels the notification whose
	 * id is the app id.
	 */
	private static void stopDownloadService(Context context) {
		List<ApkInfo> info = mDownloadDao.getDownloadingList();
		for (ApkInfo apk : info) {
			apk.setStatus(Constants.DOWNLOAD_PAUSE);
			mDownloadDao.updateDownloadState(apk, Constants.DOWNLOAD_PAUSE);
			ApkUtils.getInstance(context).addRefer(apk.getApp_pname(),
					apk.getVersion_code(), Constants.DOWNLOAD_PAUSE,
					apk.getDownSize(),ApkUtils.REFRE_TYPE_DOWNLOAD);
			if (mNotificationManager != null)
				mNotificationManager.cancel(apk.getAppid());
		}
		// Clears only the local list returned by the DAO; the saved rows are already updated.
		info.clear();
	}

	/**
	 * The patch URL wins whenever it is non-empty; with a null or "" patch the full down_url is
	 * used. All map keys come from here, so an ApkInfo must keep the same patch value between
	 * calls to find its entries.
	 */
	public static String getDownloadUrl(ApkInfo apkInfo) {
		String downloadUrl;
		String patchUrl = apkInfo.getPatch();
		if (patchUrl != null && patchUrl.length() > 0) {
			downloadUrl = patchUrl;
		} else {
			downloadUrl = apkInfo.getDown_url();
		}
		return downloadUrl;
	}

	/**
	 * Drops a download from memory only (wait list by equals, notification, running task); it
	 * writes nothing to the DAO, so callers set and save the status themselves.
	 */
	public void deleteApkInfo(ApkInfo apkInfo) {
		if (mWaitList != null && mWaitList.contains(apkInfo)) {
			mWaitList.remove(mWaitList.indexOf(apkInfo));
		}
		// 如果通知栏上有该下载信息,那么删除
		if (mNotice.containsKey(getDownloadUrl(apkInfo))) {
			mNotice.get(getDownloadUrl(apkInfo)).cancelNotification();
			mNotice.remove(getDownloadUrl(apkInfo));
		}

		if (mDownloadThread.containsKey(getDownloadUrl(apkInfo))) {
			// 取消线程
			mDownloadThread.get(getDownloadUrl(apkInfo)).setPause();
			mDownloadThread.remove(getDownloadUrl(apkInfo));
		}
	}

	/**
	 * Shows a toast naming the app, adding the error detail when it is non-blank, and marks the
	 * item DOWNLOAD_FAIL.
	 */
	public void dealDownLoadError(ApkInfo apkInfo) {
		String errorMessage = apkInfo.getErrorMessage();
		String error = String.format(
				getResources().getString(R.string.download_error),
				apkInfo.getApp_name());
		if (errorMessage != null && errorMessage.trim().length() > 0) {
			error = error + "," + errorMessage;
		}
		ToastUtil.show(error);

		apkInfo.setStatus(Constants.DOWNLOAD_FAIL);

		// Without a notification but with a running task, an error notification is created and
		// kept in mNotice, and the task is paused and dropped. With neither, only the state update
		// below happens.
		if (!mNotice.containsKey(getDownloadUrl(apkInfo))) {
			if (mDownloadThread.containsKey(getDownloadUrl(apkInfo))) {
				NotificationView notificationView = new NotificationView(
						mContext, apkInfo);
				notificationView.setErrorMesage();
				mNotice.put(getDownloadUrl(apkInfo), notificationView);
				mDownloadThread.get(getDownloadUrl(apkInfo)).setPause();
				mDownloadThread.remove(getDownloadUrl(apkInfo));
			}
		} else {
			// With an existing notification, a running task gets the error shown on it and is
			// cancelled and dropped; with no task the notification is cancelled. In both cases the
			// notification entry is then removed.
			if (mDownloadThread.containsKey(getDownloadUrl(apkInfo))) {
				mNotice.get(getDownloadUrl(apkInfo)).setErrorMesage();
				mDownloadThread.get(getDownloadUrl(apkInfo)).cancelDownload();
				mDownloadThread.remove(getDownloadUrl(apkInfo));
				mDownloadDao.updateDownloadState(apkInfo, apkInfo.getStatus());
			} else {
				mNotice.get(getDownloadUrl(apkInfo)).cancelNotification();
			}

			mNotice.remove(getDownloadUrl(apkInfo));
		}

		// The failed state is saved and reported, and then the next queued item gets a chance to
		// start.
		mDownloadDao.updateDownloadState(apkInfo, apkInfo.getStatus());
		LogManager.e("=========================：dealDownLoadError");
		DownloadManager.getInstance(mContext).notifyDownloadStateChanged(apkInfo);
		checkDownWait();
	}

	/**
	 * 检测下载的下一个数据 <br>
	 * 1.下载等待队列是否有需要下载的数据
	 */
	public void checkDownWait() {
		// 有需要下载的数据，等待分配
		synchronized (mWaitList) {
			// Takes the head of the queue while fewer tasks are tracked than Max_Thread, and
			// recurses until the queue empties or the cap is hit. An item starts only if no task
			// exists for its URL and the DAO has its row; otherwise it is dropped. For example,
			// with Max_Thread 2, one task running and a queue of [A, B], A starts, the recursion
			// sees 2 tasks, and B waits.
			if (mWaitList != null && mWaitList.size() > 0) {
				// 下载线程未达到最大数量
				if (mDownloadThread.size() < Constants.Max_Thread) {
					ApkInfo apkInfo = mWaitList.get(0);
					mWaitList.remove(0);
					if (!mDownloadThread.containsKey(getDownloadUrl(apkInfo))
							&& mDownloadDao.hasDownloaded(apkInfo))
						download(apkInfo);
					checkDownWait();
				}
			} else {
				// The service stops itself only once both the queue and the running set are empty.
				if (mDownloadThread == null || mDownloadThread.size() == 0) {
					stopSelf();
				}
			}
		}
	}

	/**
	 * Chooses external storage when it is mounted, otherwise the download cache directory, and
	 * compares that volume's free space with the app size before starting.
	 */
	private void download(ApkInfo apkInfo) {
		File file;
		long length = 0;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			file = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/bf/firefly/downloads");
			length = StorageUtil.getAvailableExternalMemorySize();
		} else {
			file = new File(Environment.getDownloadCacheDirectory()
					.getAbsolutePath() + "/bf/firefly/downloads");
			length = StorageUtil.getAvailableInternalMemorySize();
		}
		if (!file.exists())
			file.mkdirs();
		// Checked again after mkdirs, because mkdirs can fail; a missing directory marks the
		// download failed.
		if (file.exists()) {
			if (length < apkInfo.getApp_size()) {
				apkInfo.setStatus(Constants.DOWNLOAD_FAIL);
				ToastUtil
						.show(getResources().getString(R.string.sdcard_error));
			} else {
				// Reuses an existing notification. Any existing task for the same URL is paused
				// and replaced, so each URL has at most one task.
				if (!mNotice.containsKey(getDownloadUrl(apkInfo))) {
					NotificationView notificationView = new NotificationView(
							mContext, apkInfo);
					mNotice.put(getDownloadUrl(apkInfo), notificationView);
				}
				if (mDownloadThread.containsKey(getDownloadUrl(apkInfo))) {
					mDownloadThread.get(getDownloadUrl(apkInfo)).setPause();
					mDownloadThread.remove(getDownloadUrl(apkInfo));
				}
				// The task receives mHandler, so its progress, finish, error and retry messages
				// come back to the handler below.
				mDownloadFileThread = new DownloadFile(mContext, apkInfo, file,
						mHandler);
				mThreadPool.execute(mDownloadFileThread);
				mDownloadThread.put(getDownloadUrl(apkInfo),
						mDownloadFileThread);
				// Set only after the task is submitted; the failure branches set DOWNLOAD_FAIL
				// instead, and every path reports and saves the resulting status.
				apkInfo.setStatus(Constants.DOWNLOADING);
			}
		} else {
			apkInfo.setStatus(Constants.DOWNLOAD_FAIL);
			ToastUtil.show(getResources().getString(R.string.sdcard_error));
		}
		LogManager.e("=========================：download");
		DownloadManager.getInstance(mContext).notifyDownloadStateChanged(apkInfo);
		mDownloadDao.updateDownloadState(apkInfo, apkInfo.getStatus());
	}

	/**
	 * delete all resource about this application, close connection,delete file
	 * and database info
	 */
	public void cancelDownload(ApkInfo apkInfo) {
		// Removes the download from memory, deletes the downloaded and temp files for the patch
		// URL and the full URL, and deletes both DAO rows.
		deleteApkInfo(apkInfo);
		String patchUrl = apkInfo.getPatch();
		if (patchUrl != null && patchUrl.length() > 0) {
			Utils.delFile(patchUrl);
			Utils.delTempFile(patchUrl);
		}
		Utils.delFile(apkInfo.getDown_url());
		Utils.delTempFile(apkInfo.getDown_url());
		mDownloadDao.deleteDownload(apkInfo.getDown_url());
		mDownloadDao.deleteDownload(patchUrl);

		DownloadManager.getInstance(this).notifyCountChange();
		apkInfo.setDownSize(0);
		// The old status is captured before the reset so that removing a finished download
		// (DOWNLOAD_INSTALL) is not counted as a "down_del" event.
		int oldStatus = apkInfo.getStatus();
		apkInfo.setStatus(Constants.DOWNLOAD_INIT);
		if (oldStatus != Constants.DOWNLOAD_INSTALL) {
			// The stats network label comes from the item's wififlag: "WIFI" when it is set,
			// otherwise "NOT_CONN".
			if(apkInfo.isWififlag())
				MobileStats.onOldAppDown(mContext, String.valueOf(apkInfo.getAppid()), "down_del", getUpdateFlag(apkInfo.getApp_pname()), "", "WIFI", apkInfo.getTag(), apkInfo.getKey());
			else
				MobileStats.onOldAppDown(mContext, String.valueOf(apkInfo.getAppid()), "down_del", getUpdateFlag(apkInfo.getApp_pname()), "", "NOT_CONN", apkInfo.getTag(), apkInfo.getKey());
		}
		LogManager.e("=========================：cancelDownload");
		DownloadManager.getInstance(mContext).notifyDownloadStateChanged(apkInfo);
		checkDownWait();
	}

	/**
	 * stop downLoading
	 */
	public void stopDownload(ApkInfo apkInfo) {
		// Unlike cancelDownload, this keeps the files and the DAO row, saved as DOWNLOAD_PAUSE, so
		// the download can be started again later.
		deleteApkInfo(apkInfo);
		apkInfo.setStatus(Constants.DOWNLOAD_PAUSE);

		if(apkInfo.isWififlag())
			MobileStats.onOldAppDown(mContext, String.valueOf(apkInfo.getAppid()), "down_pause", getUpdateFlag(apkInfo.getApp_pname()), "", "WIFI", apkInfo.getTag(), apkInfo.getKey());
		else
			MobileStats.onOldAppDown(mContext, String.valueOf(apkInfo.getAppid()), "down_pause", getUpdateFlag(apkInfo.getApp_pname()), "", "NOT_CONN", apkInfo.getTag(), apkInfo.getKey());

		mDownloadDao.updateDownloadState(apkInfo, apkInfo.getStatus());
		LogManager.e("=========================：stopDownload");
		DownloadManager.getInstance(mContext).notifyDownloadStateChanged(apkInfo);
		checkDownWait();
	}

	/**
	 * Marks the item waiting with the current time as its create time, and stops
	 * AutoDownloadService if it is running.
	 */
	public void startDownload(ApkInfo apkInfo, int x, int y,String tag) {
		LogManager.d("downloadTag startDownload tag:" + tag);
		apkInfo.setStatus(Constants.DOWNLOAD_WATING);
		apkInfo.setCreateTime(System.currentTimeMillis());
		if (Utils.isServiceRunning(mContext,
				"com.renvanex.firemarket.download.AutoDownloadService")) {
			Intent intent = new Intent(this, AutoDownloadService.class);
			stopService(intent);
		}
		// Only a new row triggers the count change and the broadcast; when a non-zero point is
		// given, the icon URL, the point and the tag go with the count change.
		if (!mDownloadDao.hasDownloaded(apkInfo)) {
			mDownloadDao.insertDaownload(apkInfo);
			if (x == 0 && y == 0) {
				DownloadManager.getInstance(mContext).notifyCountChange();
			} else {
				DownloadManager.getInstance(mContext).notifyCountChange(
						apkInfo.getIcon_url(), x, y, tag);
			}
			Intent intent = new Intent("com.bianfng.firefly.new.dow n_action");
			sendBroadcast(intent);
		}
		// The incoming tag replaces the stored one only when it is not blank.
		if(!StringUtils.isBlank(tag))
			apkInfo.setTag(tag);
		
		if(apkInfo.isWififlag())
			MobileStats.onOldAppDown(mContext, String.valueOf(apkInfo.getAppid()), "down_start", getUpdateFlag(apkInfo.getApp_pname()), "", "WIFI", apkInfo.getTag(), apkInfo.getKey());
		else
			MobileStats.onOldAppDown(mContext, String.valueOf(apkInfo.getAppid()), "down_start", getUpdateFlag(apkInfo.getApp_pname()), "", "NOT_CONN", apkInfo.getTag(), apkInfo.getKey());
		
		mDownloadDao.updateDownloadState(apkInfo, apkInfo.getStatus());
		LogManager.e("=========================：startDownload");
		DownloadManager.getInstance(mContext).notifyDownloadStateChanged(apkInfo);
		// Queued only after the DAO row exists, because checkDownWait drops any item that
		// hasDownloaded reports as absent.
		mWaitList.add(apkInfo);
		checkDownWait();
	}

	/**
	 * Built as a field of the service, so it uses the main looper and its messages run on the same
	 * thread as the intent commands. That keeps the map updates from both sources in sequence.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			ApkInfo apkInfo = (ApkInfo) msg.obj;
			// Messages with no ApkInfo are ignored.
			if (apkInfo == null)
				return;
			int appId = apkInfo.getAppid();
			switch (what) {
			// deal down error
			case 104:
				dealDownLoadError(apkInfo);
				break;
			// 下载进度
			case 102:
				// Progress is ignored for a paused item. With arg1 == 1 the notification is also
				// refreshed; any other arg1 only informs listeners.
				if (apkInfo.getStatus() != Constants.DOWNLOAD_PAUSE) {
					String downloadUrl = getDownloadUrl(apkInfo);
					if (msg.arg1 == 1) {
						if (!mNotice.containsKey(downloadUrl)) {
							if (mDownloadThread.containsKey(downloadUrl)) {
								// A tracked task whose DAO row is gone (for example, deleted
								// elsewhere) is paused and dropped instead of getting a new
								// notification.
								if (!mDownloadDao.hasDownloaded(apkInfo)) {
									mDownloadThread.get(downloadUrl)
											.setPause();
									mDownloadThread.remove(downloadUrl);
								} else {
									NotificationView notificationView = new NotificationView(
											mContext, apkInfo);
									notificationView
											.setProgressBar(apkInfo);
									mNotice.put(downloadUrl,
											notificationView);
								}
							}
						} else {
							// A notification whose task is no longer tracked is cancelled rather
							// than updated.
							if (mDownloadThread.containsKey(downloadUrl))
								mNotice.get(downloadUrl).setProgressBar(
										apkInfo);
							else
								mNotice.get(downloadUrl)
										.cancelNotification();
						}
					}
					// 通知下载进度更新
					DownloadManager.getInstance(mContext).notifyDownloadProgressed(apkInfo);
				}
				break;
			// 下载完成
			case 103:
				// On completion the download leaves memory, is marked DOWNLOAD_INSTALL, is
				// reported and saved, and frees a slot for the next queued item.
				deleteApkInfo(apkInfo);
				apkInfo.setStatus(Constants.DOWNLOAD_INSTALL);
				DownloadManager.getInstance(mContext).notifyDownloadStateChanged(apkInfo.getApp_pname(),
						apkInfo.getVersion_code(), apkInfo.getStatus(),
						apkInfo.getDownSize());
				if (apkInfo.isWififlag())
				{
					MobileStats.onOldAppDown(mContext, String.valueOf(apkInfo.getAppid()), "down_succ",getUpdateFlag(apkInfo.getApp_pname()), "", "WIFI", apkInfo.getTag(), apkInfo.getKey());
				}else{
					MobileStats.onOldAppDown(mContext, String.valueOf(appId), "down_succ", getUpdateFlag(apkInfo.getApp_pname()), "", "NOT_CONN",apkInfo.getTag(), apkInfo.getKey());
				}
				
				mDownloadDao.updateDownloadState(apkInfo,Constants.DOWNLOAD_INSTALL);
				mDownloadDao.updateDownloadState(apkInfo,Constants.DOWNLOAD_INSTALL);
				checkDownWait();
				// Auto-install runs only when the "complete_install" preference, default true, is
				// set and the file at Constants.getAppPath(down_url) exists.
				if (PreferenceUtil.getInstance(getApplicationContext())
						.getBoolean("complete_install", true)) {
					File file = new File(Constants.getAppPath(apkInfo
							.getDown_url()));
					if (file != null && file.exists())
						Utils.installApk(mContext, apkInfo);
				}
				NetWorkAsyn mAsyn = new NetWorkAsyn(
						mContext);
				mAsyn.setMethod("App-count");
				// Reports the finished app id with the "App-count" method; Utils.isChangeMethod
				// decides between plain execute and the shared executor.
				if (Utils.isChangeMethod()) {
					mAsyn.execute(new String[] { String.valueOf(appId) });
				} else {
					mAsyn.executeOnExecutor(
							ExecutorServiceUtil
									.getInstance(),
							new String[] { String.valueOf(appId) });
				}
				break;
			// A retry goes back through download, which pauses and replaces any task still tracked
			// for the URL.
			case 108:
				LogManager.e("===========重新下"+apkInfo.getApp_name());
				// 重新下载
				download(apkInfo);
				break;
			}
		};
	};

	/**
	 * Returns "update" when the DAO marks the package as an update, otherwise "down"; this becomes
	 * the stats flag.
	 */
	public String getUpdateFlag(String pack_name) {
		boolean isUpdate = mDownloadDao.isUpdateAppByPackName(pack_name);
		String update_flag = "down";
		if (isUpdate)
			update_flag = "update";
		return update_flag;
	}

	/**
	 * Pauses every running task, saves the given status by its download URL, and cancels its
	 * notification id; the map is cleared after the loop so iteration is not disturbed.
	 */
	public static void deleteAllDownloadThread(Context context, int status) {
		Set<Map.Entry<String, DownloadFile>> entryseSet = mDownloadThread
				.entrySet();
		for (Map.Entry<String, DownloadFile> entry : entryseSet) {
			DownloadFile manageThread = entry.getValue();
			manageThread.setPause();
			mDownloadDao.updateDownloadState(manageThread.getDownLoadUrl(),
					status);
			if (mNotificationManager != null)
				mNotificationManager.cancel(manageThread.getNotiId());
		}
		mDownloadThread.clear();
	}
	/**
	 * Saves the given status for each queued item, then empties the queue.
	 */
	public static void deleteWaitDownload(Context context, int status){
		if(mWaitList != null){
			int size = mWaitList.size();
			for(int i=0;i<size;i++){
				mDownloadDao.updateDownloadState(mWaitList.get(i), status);
			}
			mWaitList.clear();
		}
	}
	// 删除所有下载通知
	public static void deleteAllNotice() {
		// Cancels every shown notification before clearing the map, so none are left on screen
		// untracked.
		Set<Map.Entry<String, NotificationView>> entryseSet = mNotice
				.entrySet();
		for (Map.Entry<String, NotificationView> entry : entryseSet) {
			NotificationView notificationView = entry.getValue();
			notificationView.cancelNotification();
		}
		mNotice.clear();
	}
	

	/**
	 * Created on first use and reused by later showCheckView calls.
	 */
	private MutualDialog mMutualDialog;
	/**
	 * 显示下载提示弹窗
	 */
	public void showCheckView() {
		if (mMutualDialog == null) {
			mMutualDialog = new MutualDialog(mContext,
					R.style.dialog);
		}
		mMutualDialog.show();
		// The listener is set after show; both buttons only show a toast.
		mMutualDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.button_cancel:
					ToastUtil.show("取消下载");
					break;
				case R.id.button_download:
					ToastUtil.show("继续下载");
					break;
				}
			}
		});

	}
	
	/** 接收WiFi关闭广播 */
	public class DownloadBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// On the custom Wi-Fi-closed action, the dialog appears only if some network is still
			// available.
			if (action.equals("android.firefly.download.wifi.close")){
				// 网络可用则弹窗提示
				if(Utils.isNetWorkAvaiable(context)){
					showCheckView();
				}
			}
		}
	}
}
