/*
 * Shows one status-bar notification per app download, keyed by the app id, using a custom layout
 * with the app name, a progress bar and a percent text. setProgressBar refreshes the progress and
 * setErrorMesage turns it into a dismissable failure notice; both route taps to
 * DownloadManagerActivity and post through showNotification, which respects the user's notice
 * setting. cancelNotification removes it by the same id.
 */
package com.renvanex.firemarket.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.renvanex.firemarket.acitvity.DownloadManagerActivity;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.market.R;

public class NotificationView
{
	private Context mContext;
	/**
	 * Replaced by the app id in the constructor, so each app's download updates its own
	 * notification.
	 */
	private int NOTIFICATION_ID = 19172454;

	private int max = 100;
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	public NotificationView mNotificationView;
	private ApkInfo mInfo;

	public NotificationView(Context context, ApkInfo info)
	{
		this.mContext = context;
		mInfo = info;
		if (mInfo != null)
		{
			NOTIFICATION_ID = mInfo.getAppid();
		}
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotification = new Notification(android.R.drawable.stat_sys_download_done, info.getApp_name(), System.currentTimeMillis());
		// Ongoing, so the user cannot swipe it away while progress is shown.
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;
		mNotification.contentView = new RemoteViews(context.getPackageName(), R.layout.download_notification_layout);
		mNotification.contentView.setTextViewText(R.id.fileName, info.getApp_name());
	}

	public void setProgressBar(ApkInfo apkInfo)
	{
		// 如果 有补丁并且有补丁环境，显示补丁下载进度
		float num;
		// Patch size is the denominator only for a non-empty patch with a positive size; e.g.
		// 2500000 of 10000000 bytes gives 0.25 and 25%. The cast truncates, so 99.9% shows 99.
		if (apkInfo.getPatch() != null && apkInfo.getPatch().length() > 0 && apkInfo.getPatch_size() > 0)
		{
			num = (float) apkInfo.getDownSize() / (float) apkInfo.getPatch_size();
		} else
		{
			num = (float) apkInfo.getDownSize() / (float) apkInfo.getApp_size();
		}
		int count = (int) (num * 100);
		mNotification.icon = android.R.drawable.stat_sys_download;
		mNotification.contentView.setProgressBar(R.id.progress, max, count, false);
		mNotification.contentView.setTextViewText(R.id.rate, count + "%");
		// 点击通知后跳转的activity
		Intent notificationIntent = new Intent(mContext, DownloadManagerActivity.class);
		// Same target and request code 0 with FLAG_UPDATE_CURRENT, so every call reuses one
		// PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.contentIntent = contentIntent;
		showNotification();
	}

	public void setErrorMesage()
	{
		mNotification.icon = android.R.drawable.stat_sys_download_done;
		// Replaces the ongoing flag, so the failure notice can be dismissed and clears when
		// tapped.
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
		mNotification.setLatestEventInfo(mContext, mInfo.getApp_name(), mContext.getString(R.string.download_fail), mNotification.contentIntent);
		Intent notificationIntent = new Intent(mContext, DownloadManagerActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.contentIntent = contentIntent;
		showNotification();
	}

	public void showNotification()
	{
		// Nothing is posted when the setting_receive_notice preference is false; it defaults to
		// true.
		if (PreferenceUtil.getInstance(mContext).getBoolean(
				"setting_receive_notice", true)
				&& mNotificationManager != null)
			mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	}

	public void cancelNotification()
	{
		System.out.println("关闭===：" + NOTIFICATION_ID);
		if (mNotificationManager != null)
			mNotificationManager.cancel(NOTIFICATION_ID);
	}

	/**
	 * 返回该通知的标识ID
	 * 
	 * @return
	 */
	public int getId()
	{
		return NOTIFICATION_ID;
	}
}
