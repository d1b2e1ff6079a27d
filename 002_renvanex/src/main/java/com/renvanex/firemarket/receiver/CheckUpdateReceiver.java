/*
 * Schedules a once-a-day check for updates to installed apps and to the market client itself, and
 * posts notifications for what it finds. onReceive dispatches on the broadcast action. A clock
 * change re-evaluates the stored check day through saveRepeatTime. The repeating alarm, or a
 * connectivity broadcast arriving after today's trigger time, runs notifyAllUpdates and
 * checkSelfVersion and then reschedules. The two notification actions record stats or open the
 * update screen. notifyAllUpdates fills pendingEntries, then requestUpdateBatch sends them 50 at a
 * time, each response callback calling it again until the list is used up, when results are saved
 * and shown. Cross-broadcast timing lives in PreferenceUtil keys (check_update_date,
 * alarm_trigger_time, show_notify_all, show_notify_self) that limit each step to once per calendar
 * day.
 */
package com.renvanex.firemarket.receiver;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.renvanex.market.R;
import com.renvanex.firemarket.acitvity.BFApkUpdateActivity;
import com.renvanex.firemarket.acitvity.BFLoadingActivity;
import com.renvanex.firemarket.comm.ApkUtils;
import com.renvanex.firemarket.comm.JSONUtil;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.NetWorkPostAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.dao.Dao;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.util.ExecutorServiceUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are set up by onReceive and then read by the asynchronous request callbacks it starts;
 * anything that must survive to a later broadcast is kept in preferences instead.
 */
public class CheckUpdateReceiver extends BroadcastReceiver {

	/**
	 * Obtained lazily by initNotificationManager; both notification methods return without posting
	 * while it is null.
	 */
	private NotificationManager mNotification;
	/**
	 * Context of the current broadcast; requestUpdateBatch and saveUpdatedApps take no context
	 * parameter and read this one.
	 */
	private Context mContext;
	/**
	 * Delete intent of the all-updates notification; dismissing that notification sends the
	 * click.delete broadcast back to this receiver, which records a "close" stat.
	 */
	private PendingIntent intentDelete;
	/**
	 * ImageView ids of the five icon slots; showUpdateNotification fills slot i with the icon of
	 * the i-th app after sorting, so at most five are used.
	 */
	private // 五个image控件
	final int imageIDs[] = new int[] { R.id.ivIcon1, R.id.ivIcon2,
			R.id.ivIcon3, R.id.ivIcon4, R.id.ivIcon5 };
	/**
	 * Fixed id, so each new all-updates notification replaces the previous one instead of adding
	 * another.
	 */
	private int mnotficationID = 55555;
	private int mPendingIntent0 = 94500001;
	/**
	 * Request code of the delete PendingIntent; with FLAG_UPDATE_CURRENT the same code reuses and
	 * updates one PendingIntent.
	 */
	private int mPendingIntent1 = 9450002;

	@Override
	public void onReceive(Context context, Intent intent) {

		// Runs before any branch so that mContext and mNotification are ready for the update paths
		// below.
		initNotificationManager(context);
		LogManager.d(">>>>>" + intent.getAction());
		// After a clock change, the stored check day may no longer be today; saveRepeatTime then
		// reschedules in non-alarm mode.
		if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {

			LogManager.d("notice time reset");
			saveRepeatTime(context, false);
		} else if (intent.getAction().equals(
				"com.renvanex.firemarket.check.alarm_repeat")) {

			// Alarm fired: run both checks, then reschedule with isAlarm true, which scheduleAlarm
			// skips when check_update_date already falls on today's day of year.
			LogManager.d("notice alarm repeat coming");
			notifyAllUpdates(context);
			checkSelfVersion(context);
			scheduleAlarm(context, true);

		} else if (intent.getAction().equals(
				android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {

			LogManager.d("notice network connectivity");

			// Catches up on a check that was due while the device was offline.
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (mNetworkInfo != null) {

				if (mNetworkInfo.isAvailable()) {

					LogManager.d("notice network connectivity available");
					// A stored 0 means no alarm has been recorded yet; it is initialised to now so
					// the comparison below has a base time.
					long alarm_trigger_time = PreferenceUtil.getInstance(context).getLong("alarm_trigger_time", 0);

					if (0 == alarm_trigger_time) {

						alarm_trigger_time = System.currentTimeMillis();
						PreferenceUtil.getInstance(context).setPrefrence("alarm_trigger_time",
								alarm_trigger_time);
					}

					Calendar calendar_set = Calendar.getInstance();
					calendar_set.setTimeInMillis(alarm_trigger_time);
					Calendar calendar_now = Calendar.getInstance();

					// Moves the stored time of day onto today's date, so only the clock time
					// counts. Example: trigger stored yesterday at 09:30; at 14:00 today, 09:30
					// today is earlier, so the checks run, but at 08:00 they do not.
					calendar_set.set(Calendar.YEAR,
							calendar_now.get(Calendar.YEAR));
					calendar_set.set(Calendar.DAY_OF_YEAR,
							calendar_now.get(Calendar.DAY_OF_YEAR));

					// This log compares the raw stored time, while the decision below uses the
					// time moved onto today.
					LogManager.d("notice network trigger out of date:"
							+ (alarm_trigger_time < System.currentTimeMillis()));
					if (calendar_set.getTimeInMillis() < calendar_now
							.getTimeInMillis()) {

						notifyAllUpdates(context);
						checkSelfVersion(context);
						// Rescheduled with isAlarm false so scheduleAlarm does not skip because
						// check_update_date is today.
						scheduleAlarm(context, false);
					}
				}
			}

		} else if ("com.renvanex.firemarket.update.click.content".equals(intent
				.getAction())) {

			MobileStats.onOldPopAppUpdate(context, "click");

			// Opens the update list without auto update; FLAG_ACTIVITY_NEW_TASK is required
			// because a receiver context has no activity task to start into.
			Intent infoIntent = new Intent(context, BFApkUpdateActivity.class);
			infoIntent.putExtra("auto_update", false);
			infoIntent.putExtra("send_log", true);
			infoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(infoIntent);

		} else if ("com.renvanex.firemarket.update.click.delete"
				.equals(intent.getAction())) {

			MobileStats.onOldPopAppUpdate(context, "close");
		}
	}

	private void initNotificationManager(Context context) {

		// mContext is replaced on every broadcast, while the notification manager is obtained only
		// once per instance.
		mContext = context;
		if (mNotification == null) {

			mNotification = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
	}

	/**
	 * 今天是否已经提示过应用更新
	 */

	public static boolean isNotifiedAllToday(Context mcontext) {

		try {

			// Same-day test on show_notify_all: year and day of year must both match now. A
			// missing key reads as 0, a 1970 date, so the result is false; any exception also
			// gives false.
			Calendar calendar_set = Calendar.getInstance();
			long showAllTime = PreferenceUtil.getInstance(mcontext).getLong("show_notify_all", 0);
			calendar_set.setTimeInMillis(showAllTime);
			Calendar calendar_now = Calendar.getInstance();
			if (calendar_set.get(Calendar.YEAR) == calendar_now.get(Calendar.YEAR)) {

				if (calendar_set.get(Calendar.DAY_OF_YEAR) == calendar_now
						.get(Calendar.DAY_OF_YEAR)) {

					return true;
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

		return false;
	}

	private void notifyAllUpdates(Context mcontext) {

		// Three gates in order: the client is in the foreground, the list was already shown today,
		// or the user turned the notice off (the setting defaults to on).
		if (isAppInForeground(mcontext)) {

			LogManager.d("notice all running foreground return");
			return;
		}

		if (isNotifiedAllToday(mcontext)) {

			LogManager.d("notice all already notice today");
			return;
		}

		boolean showUpdateApp = PreferenceUtil.getInstance(mcontext).getBoolean("show_update_app_notify", true);

		if (!showUpdateApp) {

			LogManager.d("notice all user close app update notice");
			return;
		}

		// 已安装的应用(除自己)，分批查询
		pendingEntries = new ArrayList<PackageInfo>();
		for (PackageInfo info : Utils.getLocalApkInfosWifiConnect(mcontext)) {
			// The client's own package is left out here because checkSelfVersion checks it
			// separately.
			if (!info.packageName.equals(mcontext.getPackageName())) {
				pendingEntries.add(info);
			}
		}
		// Results and cursor are reset before the first batch, since the fields may still hold an
		// earlier run's data.
		updatableApps.clear();
		checkIndex = 0;
		requestUpdateBatch();
	}

	/**
	 * 发送批量更新请求
	 * */
	List<PackageInfo> pendingEntries;
	/**
	 * Collects ApkInfo results across all batches; read by saveUpdatedApps and
	 * showUpdateNotification only once every batch has been handled.
	 */
	List<ApkInfo> updatableApps = new ArrayList<ApkInfo>();
	/**
	 * Index of the next entry of pendingEntries to send; advanced inside the batch loop and reset
	 * only by notifyAllUpdates.
	 */
	int checkIndex = 0;

	/**
	 * Sends one batch and relies on its own callback to call it again. The chain ends when the
	 * network is unavailable (results discarded), when checkIndex reaches the end (save and
	 * notify), or on a JSONException while building a batch (nothing sent and nothing shown).
	 */
	final void requestUpdateBatch() {
		// 下载队列更新
		if (!NetUtils.isAvailable()) {
			LogManager.d("notice all start recursive network not available");
			updatableApps.clear();
			return;
		}

		// 设备列表已经过滤完毕 或者没有可更新的app
		else if (checkIndex >= pendingEntries.size()) {
			LogManager.d("notice all start recursive request finished ");
			saveUpdatedApps();
			showUpdateNotification(mContext, updatableApps);
			return;
		}

		JSONArray array = null;
		int total = pendingEntries.size();
		try {
			JSONObject json = new JSONObject();
			// Both counters advance together, so a batch holds at most 50 entries. Example: 120
			// entries give batches of 50, 50 and 20, leaving checkIndex at 50, 100 and 120; the
			// fourth call then finishes.
			for (int number = 0; checkIndex < total && number < 50; number++, checkIndex++) {

				// 与 CheckAppUpdateService 相同：包名 -> [版本号, 签名MD5]
				PackageInfo pendingEntry = pendingEntries.get(checkIndex);
				// Payload is an object mapping package name to [versionCode, signature], placed in
				// an array after which the Android release string follows.
				json.put(pendingEntry.packageName, new JSONArray().put(pendingEntry.versionCode)
						.put(Utils.getSingInfo(mContext, pendingEntry.packageName)));
			}
			// 构造json数据
			array = new JSONArray();
			array.put(json);
			array.put(Build.VERSION.RELEASE);
		} catch (final JSONException e) {
			// checkIndex has already moved past the entries added so far; returning here sends no
			// request, so no callback continues the chain.
			e.printStackTrace();
			return;
		}

		// 发送请求，每50条为一组
		LogManager.d("notice all recursive request start networkasyn ");
		NetWorkPostAsyn task = new NetWorkPostAsyn(mContext);
		task.setMethod("App-checkUpdate");
		// The callback always calls requestUpdateBatch, also after a non-zero code or a parse
		// error, so one failed batch is skipped rather than stopping the rest.
		task.setmResult(new OnRequestResult() {
			@Override
			public void onRequest(String method, int code, String response) {
				// 每批的结果加入 updatableApps，然后发下一批；失败的批次跳过
				if (code == 0) {
					try {
						JSONArray data = new JSONObject(response).optJSONArray("data");
						if (data != null && data.length() > 0) {
							updatableApps.addAll(JSONUtil.parseJSONArray(data, ApkInfo.class));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				requestUpdateBatch();
			}
		});
		// Utils.isChangeMethod selects plain execute or the shared pool from ExecutorServiceUtil;
		// the payload is the same either way.
		if (Utils.isChangeMethod()) {

			task.execute(array.toString());
		} else {
			task.executeOnExecutor(ExecutorServiceUtil.getInstance(), array.toString());
		}
		LogManager.d("notice all recursive request start networkasyn send");

	}

	/***
	 * 保存需要更新的应用到数据库，刷新下载队列
	 * **/
	private void saveUpdatedApps() {

		// Table 7 and the pending update marks are emptied before the fresh results are inserted,
		// so only this round's apps remain. Each is marked status 5 in DownloadManager. Apps the
		// user ignored (type 12) at this version are not inserted, as in CheckAppUpdateService.
		Dao helper = new Dao(mContext);
		try {

			// Deletes and inserts run in one transaction that is committed only at the end; on an
			// exception the commit is skipped and the message is toasted and logged.
			helper.beginTransaction();
			//清除整个表
			helper.deleteAppinfoByType(7);
			//清除管理器里应用信息
			ApkUtils manager = ApkUtils.getInstance(mContext);
			manager.removeAllUpdate();
			for (ApkInfo info : updatableApps) {
				
				if (helper.getVersionByTypeaName(info.getApp_pname(), 12, info.getVersion_code())) {
					helper.insertAppInfo(info, 7);
				}
				// The status change and DownloadManager notification run for every app in the
				// list, whether or not it was inserted above.
				info.setStatus(Constants.DOWNLOAD_UPDATE);
				DownloadManager.getInstance(mContext)
						.notifyDownloadStateChanged(info.getApp_pname(), info.getVersion_code(),
								info.getStatus(), 0);
			}
			helper.commit();
			// Sent only after a successful commit, so it follows the new rows.
			mContext.sendBroadcast(new Intent("android.firefly.update.count"));
		} catch (Exception e) {

			ToastUtil.show(e.getMessage());
			LogManager.d(e.getMessage());
		}
	}

	/***
	 * 客户端更新检测
	 * **/

	public static boolean isSelfNotifiedToday(Context context) {

		try {

			Calendar calendar_set = Calendar.getInstance();
			// Same-day test as isNotifiedAllToday, on show_notify_self, which only
			// showSelfUpdateNotification writes.
			long showAllTime = PreferenceUtil.getInstance(context).getLong("show_notify_self", 0);
			calendar_set.setTimeInMillis(showAllTime);
			Calendar calendar_now = Calendar.getInstance();
			if (calendar_set.get(Calendar.YEAR) == calendar_now
					.get(Calendar.YEAR)) {

				if (calendar_set.get(Calendar.DAY_OF_YEAR) == calendar_now
						.get(Calendar.DAY_OF_YEAR)) {

					return true;
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

		return false;
	}

	private void checkSelfVersion(Context context) {

		LogManager.d("notice self new version start");
		// Network is checked before the once-a-day gate, so an offline attempt does not use up
		// today's check.
		if (!NetUtils.isAvailable()) {

			LogManager.d("notice self network not available");
			return;
		}

		if (isSelfNotifiedToday(context)) {

			LogManager.d("notice self new version: already check new version");
			return;
		}

		final Context ctx = context;
		NetWorkAsyn task = new NetWorkAsyn(context);
		task.setNotShow();
		task.setMethod("Release-update");
		task.setmResult(new OnRequestResult() {
			@Override
			public void onRequest(String method, int code, String response) {
				// 与 UpdateManager 相同：服务器的 update_num 大于自己的版本号时提示
				try {
					// Compares the server's update_num with the installed versionCode. A non-zero
					// code skips the notice; a missing field or parse error reaches the catch and
					// nothing is shown. The setting_update_icon flag is set before the
					// notification is posted.
					int versionNum = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
					if (code == 0 && new JSONObject(response).getJSONObject("data").getInt("update_num") > versionNum) {
						PreferenceUtil.getInstance(ctx).setPrefrence("setting_update_icon", true);
						showSelfUpdateNotification(ctx);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		if (Utils.isChangeMethod()) {

			task.execute("7", Utils.getUMENG_CHANNEL(context));
		} else {
			task.executeOnExecutor(ExecutorServiceUtil.getInstance(), "7",
					Utils.getUMENG_CHANNEL(context));
		}
	}

	/****
	 * 通知栏提示客户端更新
	 * */
	final void showSelfUpdateNotification(Context context) {

		try {
			// Skips when there is no notification manager or the client is in the foreground; an
			// exception during these checks also skips.
			if (mNotification == null) {

				LogManager.d("notice self mNotification == null");
				return;
			}

			if (isAppInForeground(context)) {

				LogManager.d("notice self background");
				return;
			}
		} catch (Exception e) {

			return;
		}

		Intent infoIntent = new Intent(context, BFLoadingActivity.class);
		// Fixed request code and id, so a repeated self-update notice replaces the earlier one.
		int requestCode = 44444;
		int notificationID = 44444;
		PendingIntent selfPendingIntent = PendingIntent.getActivity(context,
				requestCode, infoIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Notification notification = new NotificationCompat.Builder(context)
				.setTicker("检测到新版本")
				.setContentTitle(context.getString(R.string.app_name) + "有新版本")
				.setContentText("点击升级")
				.setSmallIcon(R.drawable.notify_small_icon)
				.setLargeIcon(
						BitmapFactory.decodeResource(
								context.getResources(),
								R.drawable.app_icon))
				.setAutoCancel(true).build();
		notification.contentIntent = selfPendingIntent;

		mNotification.notify(notificationID, notification);
		LogManager.d("notice selft new version: updated end");
		// Recorded only after posting, so a skipped attempt leaves isSelfNotifiedToday false and a
		// later broadcast that day can try again.
		PreferenceUtil.getInstance(context).setPrefrence("show_notify_self", System.currentTimeMillis());
	}

	/***
	 * 应用是否运行在程序中
	 **/
	private static boolean isAppInForeground(Context context) {

		// Foreground means the top task's top activity class name starts with this package name;
		// if either name is null the result is false.
		final String packageName = context.getPackageName();
		String topActivityName = getTopActivityClassName(context);

		return packageName != null && topActivityName != null
				&& topActivityName.startsWith(packageName);
	}

	/***
	 * 当前运行Activity
	 * 
	 * **/
	private static String getTopActivityClassName(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for at most one task, the top one; since Android 5.0 this call only reports the
		// caller's own tasks.
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);

		if (list != null && !list.isEmpty()) {
			return list.get(0).topActivity.getClassName();
		} else {
			return null;
		}
	}

	/**
	 * 通知栏提示可更新的应用
	 * **/
	private void showUpdateNotification(Context context, List<ApkInfo> apps) {

		// Nothing is posted without a notification manager or when no app needs updating.
		if (mNotification == null || apps.size() == 0) {
			LogManager.d("notice all no update all new");
			return;
		}
		// Sorted first so the five icons shown are the five largest apps.
		Collections.sort(apps, new Comparator<ApkInfo>() {
			@Override
			public int compare(ApkInfo a, ApkInfo b) {
				return b.getApp_size() - a.getApp_size();
			}
		});
		try {

			// Two targets: pendingIntent (auto_update true) is bound to the llUpdateAll area, and
			// pendingIntent1 (auto_update false) is the content intent for the rest of the
			// notification.
			Intent infoIntent = new Intent(context,
					BFApkUpdateActivity.class);
			infoIntent.putExtra("send_log", true);
			infoIntent.putExtra("auto_update", true);
			PendingIntent pendingIntent = PendingIntent.getActivity(context,
					22222, infoIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			Intent infoIntent1 = new Intent(context,
					BFApkUpdateActivity.class);
			infoIntent1.putExtra("send_log", true);
			infoIntent1.putExtra("auto_update", false);
			PendingIntent pendingIntent1 = PendingIntent.getActivity(context,
					33333, infoIntent1,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.notification_all_update);
			remoteViews.setTextViewText(R.id.tvUpdateCount, "(" + apps.size()
					+ ")");
			remoteViews.setOnClickPendingIntent(R.id.llUpdateAll, pendingIntent);

			PackageManager packageManager = context.getPackageManager();
			// Icons come from installed packages: for each of up to five apps every installed
			// package is scanned by name, and an app with no match leaves its slot unset.
			List<PackageInfo> packageInfos = packageManager
					.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
			final int showNumber = apps.size() >= 5 ? 5 : apps.size();

			for (int i = 0; i < showNumber; i++) {
				String appPname = apps.get(i).getApp_pname();
				for (int j = 0; j < packageInfos.size(); j++) {

					PackageInfo packageInfo = packageInfos.get(j);
					if (appPname.equals(packageInfo.packageName)) {

						ApplicationInfo appInfo = packageInfo.applicationInfo;
						PackageManager manager = context.getPackageManager();
						Drawable icon = appInfo.loadIcon(manager);
						remoteViews.setImageViewBitmap(imageIDs[i],
								drawableToBitmap(icon));
					}
				}
			}

			// Only apps with a non-empty patch are summed; the saving is total app size minus
			// total patch size, in bytes, shown in MB. Example: sizes 30 MB and 20 MB with patches
			// 5 MB and 3 MB show "省42.00MB". Without patch apps the layout's own title stays.
			double updateSize = 0;
			double updatePatchSize = 0;
			for (ApkInfo app : apps) {
				if (app.getPatch() != null && app.getPatch().length() > 0) {
					updateSize = updateSize + app.getApp_size();
					updatePatchSize = updatePatchSize + app.getPatch_size();
				}
			}
			if (updatePatchSize > 0) {
				remoteViews
						.setTextViewText(
								R.id.tvNotificationTitle,
								String.format(Locale.getDefault(),
										"升级应用不花流量?快试试!(省%.2fMB)",
										(updateSize - updatePatchSize)
												/ (1024 * 1024)));
			}

			intentDelete = PendingIntent.getBroadcast(mContext,
					mPendingIntent1,
					new Intent("com.renvanex.firemarket.update.click.delete").setPackage(mContext.getPackageName()),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			Notification notification = null;
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					context)
					.setTicker("您有新应用可以升级")
					.setAutoCancel(true)
					.setContent(remoteViews)
					.setDeleteIntent(intentDelete)
					.setContentIntent(pendingIntent1)
					.setLargeIcon(
							BitmapFactory.decodeResource(
									context.getResources(),
									R.drawable.app_icon))
					.setSmallIcon(R.drawable.notify_small_icon);
			notification = builder.build();

			// Below Honeycomb the custom view is also assigned directly to contentView.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				notification.contentView = remoteViews;
			}
			mNotification.notify(mnotficationID, notification);
			LogManager.d("notice all show success");
			// show_notify_all is written only after the notification is posted, so an exception
			// before this point lets a later broadcast that day try again.
			PreferenceUtil.getInstance(context).setPrefrence("show_notify_all", System.currentTimeMillis());
			MobileStats.onOldPopAppUpdate(context, "pop");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws the drawable into a bitmap of its intrinsic size, using RGB_565 when it is opaque and
	 * ARGB_8888 otherwise. A drawable with no intrinsic size (-1) makes createBitmap throw, which
	 * the caller's catch turns into no notification.
	 */
	public Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(),
				drawable.getOpacity() != PixelFormat.OPAQUE ? Config.ARGB_8888
						: Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/***
	 * 启动app更新定时器
	 * */
	public static void saveRepeatTime(Context context, boolean isAlarm) {

		// A stored 0 means first run: record now and schedule. Otherwise the work happens only
		// when the stored date is another day; there show_notify_all is set to now, so
		// isNotifiedAllToday blocks the list notice for the rest of today.
		long checkUpdateDate = PreferenceUtil.getInstance(context).getLong("check_update_date",
				0);
		if (checkUpdateDate > 0) {

			LogManager.d("notice record first start up time");
			// 每天只检测一次
			Calendar calendar_set = Calendar.getInstance();
			calendar_set.setTimeInMillis(checkUpdateDate);
			Calendar calendar_now = Calendar.getInstance();

			if (!(calendar_set.get(Calendar.YEAR) == calendar_now
					.get(Calendar.YEAR)
					&& calendar_set.get(Calendar.DAY_OF_YEAR) == calendar_now
							.get(Calendar.DAY_OF_YEAR))) {

				PreferenceUtil.getInstance(context).setPrefrence("show_notify_all",
						System.currentTimeMillis());

				PreferenceUtil.getInstance(context).setPrefrence("check_update_date",
						System.currentTimeMillis());
				PreferenceUtil.getInstance(context).setPrefrence("check_update_date_isalarm",
						isAlarm);
				scheduleAlarm(context, isAlarm);
			}

		}

		else {

			LogManager.d("notice first setup,record start up time");

			PreferenceUtil.getInstance(context).setPrefrence("check_update_date",
					System.currentTimeMillis());
			PreferenceUtil.getInstance(context).setPrefrence("check_update_date_isalarm",
					isAlarm);
			scheduleAlarm(context, isAlarm);
		}

		PreferenceUtil.getInstance(context).getLong("last_lbs_time", 0);
		PreferenceUtil.getInstance(context).getLong("first_setting_auto_time", 0);
		PreferenceUtil.getInstance(context).getLong("last_apping_time", 0);
	}

	/**
	 * 设置下一次检查更新的定时器
	 */
	private static void scheduleAlarm(Context context, boolean isAlarm) {

		LogManager.d("notice set repeat alerm");

		// In alarm mode scheduling is skipped when check_update_date has today's day of year; only
		// the day of year is compared, not the year.
		long checkUpdateDate = PreferenceUtil.getInstance(context).getLong("check_update_date", 0);
		Calendar calendar_set = Calendar.getInstance();
		calendar_set.setTimeInMillis(checkUpdateDate);
		Calendar calendar_now = Calendar.getInstance();
		if (calendar_now.get(Calendar.DAY_OF_YEAR) == calendar_set
				.get(Calendar.DAY_OF_YEAR)
				&& isAlarm) {

			return;
		}

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		long next_time = computeNextTriggerTime(context, isAlarm);
		// RTC_WAKEUP wakes the device. The request code is today's day of year, so alarms set on
		// the same day share one PendingIntent and replace each other.
		am.set(AlarmManager.RTC_WAKEUP
				, next_time, PendingIntent
				.getBroadcast(context, Calendar
						.getInstance().get(Calendar.DAY_OF_YEAR),
						new Intent("com.renvanex.firemarket.check.alarm_repeat").setPackage(context.getPackageName()),
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

		LogManager.d("notice set repeat alerm and record trigger time:"
				+ next_time);
		// Stored for the connectivity branch of onReceive, which runs missed checks once this time
		// of day has passed.
		PreferenceUtil.getInstance(context).setPrefrence("alarm_trigger_time", next_time);
	}

	/**
	 * 计算下一次定时器触发的时间
	 */
	private static long computeNextTriggerTime(Context context,
			boolean isAlarm) {
		// A missing date is initialised to now, so the first alarm keeps the current time of day.
		long checkUpdateDate = PreferenceUtil.getInstance(context).getLong("check_update_date", 0);
		if (0 == checkUpdateDate) {
			checkUpdateDate = System.currentTimeMillis();
			PreferenceUtil.getInstance(context).setPrefrence("check_update_date", checkUpdateDate);
			PreferenceUtil.getInstance(context).setPrefrence("check_update_date_isalarm", isAlarm);
		}

		Calendar calendar_now = Calendar.getInstance();
		Calendar calendar_set = Calendar.getInstance();
		calendar_set.setTimeInMillis(checkUpdateDate);

		// Keeps the time of day of check_update_date, moves it to today and adds a day. Example:
		// check date at 09:30, now 14:00 today, gives 09:30 tomorrow; subtracting the calendar's
		// now and adding currentTimeMillis change the result by only the few milliseconds between
		// the two readings.
		calendar_set.set(Calendar.YEAR, calendar_now.get(Calendar.YEAR));
		calendar_set.set(Calendar.DAY_OF_YEAR, calendar_now.get(Calendar.DAY_OF_YEAR));
		calendar_set.add(Calendar.DAY_OF_YEAR, 1);

		return calendar_set.getTimeInMillis() - calendar_now.getTimeInMillis()
				+ System.currentTimeMillis();
	}

}
