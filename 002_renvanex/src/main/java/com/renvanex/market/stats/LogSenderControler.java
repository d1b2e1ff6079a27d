package com.renvanex.market.stats;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.renvanex.market.MarketApplication;
import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.comm.ApkInfoManager;
import com.renvanex.market.comm.NetworkUtil;
import com.renvanex.market.comm.SettingsStore;
import com.renvanex.market.db.ApkInfoDao;
import com.renvanex.market.download.DownloadConfig;
import com.renvanex.market.download.DownloadManager;
import com.renvanex.market.model.ApkInfo;
import com.renvanex.market.util.Logger;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Handles boot plus three repeating alarm broadcasts; each alarm branch stores its own last-run
 * time so startLogAlarm can resume the schedule after a reboot.
 */
public class LogSenderControler extends BroadcastReceiver{

	private ApkInfoDao apkInfoDao;
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Logger.debug(">>>>>"+intent.getAction());
		if (!TextUtils.isEmpty(action)) {

			try {
				if (action.equals("android.intent.action.BOOT_COMPLETED")) {
					startLogAlarm(context, true);//开机重启AlarmManager
				} else {
					// Device info goes out at most once per calendar week, ahead of any
					// alarm-specific work; a stored week of 0 means it was never sent.
					if(!isSameWeekLogged(context)){
						MobileStats.sendDeviceInfoInBackground(context);
						saveWeekOfYear(context);
					}
					if ("com.renvanex.market.log.lbs".equalsIgnoreCase(action)) {//Lbs
						int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
						// The location report only goes out from 06:00 through 22:59, but
						// last_lbs_time is updated even when skipped, so the next four-hour period
						// counts from now.
						if(6<=currentHour&&currentHour<=22){
							MarketApplication.reportStats();
						}
						SettingsStore.getInstance(context).putLong("last_lbs_time", System.currentTimeMillis());
					}else if("com.renvanex.market.auto_update".equalsIgnoreCase(action)){ //自动更新检测
						if(apkInfoDao==null){
							apkInfoDao = new ApkInfoDao(context);
						}
						/*自动下载*/
						if (isWifiUpdateEnabled(context)) {
							List<ApkInfo> list = apkInfoDao.queryApks(7);
							if(list != null && list.size() > 0){
								Iterator<ApkInfo> iterator = list.iterator();
								while (iterator.hasNext()){
									ApkInfo apkInfo = iterator.next();
									if(ApkInfoManager.getInstance(context).getDownloadInfo(apkInfo).getStatus()== 4){
										// Entries are removed through the iterator so the list can
										// be changed while it is walked.
										iterator.remove();
									}
								}
								downloadApks(list,context);
							}
						}
						/*自动下载*/
						SettingsStore.getInstance(context).putLong("first_setting_auto_time", System.currentTimeMillis());
					}else if("com.renvanex.market.log.run".equalsIgnoreCase(action)){//1/2小时
						MobileStats.sendInstalledAppsInBackground(context);
						SettingsStore.getInstance(context).putLong("last_apping_time", System.currentTimeMillis());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean isWifiUpdateEnabled(Context context) {
		// Auto download needs all of these: the user setting (off by default), Wi-Fi, at least one
		// of the two download services not running, and DownloadConfig.autoDownloadAllowed.
		return SettingsStore.getInstance(context).getBoolean("setting_wifi_update", false) && NetworkUtil.isWifi() && (!AppUtils.isServiceRunning(context, "com.renvanex.market.download.DownloadService") || !AppUtils.isServiceRunning(context, "com.renvanex.market.download.AutoDownloadService")) && DownloadConfig.autoDownloadAllowed;
	}

	public void downloadApks(List<ApkInfo> list,Context context) {
		for (int i = 0; i < list.size(); i++) {
			DownloadManager.startDownload(list.get(i), context);
		}
	}
	
	/**
	 * schedule Lbs log alarm
	 */
	public static void scheduleLbsAlarm(Context context, long firstAlarmTime) {
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// 1000 * 60 * 60 * 4 = 14,400,000 ms, which is four hours and fits in int arithmetic.
		long delta = 1000 * 60 * 60 * 4;
		Intent intent = new Intent("com.renvanex.market.log.lbs");
		// Each alarm has its own request code (10000 lbs, 10001 run, 10002 update);
		// FLAG_CANCEL_CURRENT drops the earlier PendingIntent, so rescheduling replaces the alarm
		// instead of adding a second one.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstAlarmTime, delta,
				PendingIntent.getBroadcast(context, 10000, intent,
						PendingIntent.FLAG_CANCEL_CURRENT));
	}

	/**
	 * schedule auto update alarm
	 */
	public static void scheduleAutoUpdateAlarm(Context context, long firstAlarmTime) {
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		long delta = 1000 * 60 * 60;
		Intent intent = new Intent("com.renvanex.market.auto_update");
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstAlarmTime, delta,
				PendingIntent.getBroadcast(context, 10002, intent,
						PendingIntent.FLAG_CANCEL_CURRENT));
	}

	/**
	 * schedule Running log alarm
	 */
	public static void scheduleRunAlarm(Context context, long firstAlarmTime) {
		
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// 1 * 60 * 60 * 500 = 1,800,000 ms, which is half an hour.
		long delta = 1 * 60 * 60 * 500;
		Intent intent = new Intent("com.renvanex.market.log.run");
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstAlarmTime, delta,
				PendingIntent.getBroadcast(context, 10001, intent,
						PendingIntent.FLAG_CANCEL_CURRENT));
	}
	
	
	/**
	 * With no stored last_apping_time, all three alarms are scheduled from now and the key is
	 * written, so later calls take the reschedule path.
	 */
	public static void startLogAlarm(Context context, boolean isNewPhaseArrived) {
		long lastLogTime = SettingsStore.getInstance(context).getLong("last_apping_time", 0L);
		Logger.debug(">>>>>startLogAlarm"+lastLogTime);
		if(lastLogTime == 0){
			scheduleLbsAlarm(context,nextLbsTime());
			scheduleRunAlarm(context,nextRunTime());
			scheduleAutoUpdateAlarm(context,nextAutoUpdateTime());
			SettingsStore.getInstance(context).putLong("last_apping_time", System.currentTimeMillis());
		}else{
			rescheduleLbsAlarm(context, lastLogTime, isNewPhaseArrived);
			rescheduleAutoUpdateAlarm(context, lastLogTime, isNewPhaseArrived);
			rescheduleRunAlarm(context, lastLogTime, isNewPhaseArrived);
		}
	}
	
	private static void rescheduleRunAlarm(Context context, long currentTime,boolean isNewPhaseArrived) {
		long lastLogTime = SettingsStore.getInstance(context).getLong("last_apping_time", 0L);
		// Example: last run at 10:00 gives 10:30; if that time has passed the alarm is registered
		// to fire now, otherwise it is only re-registered when isNewPhaseArrived is true.
		// currentTime is used only when the stored time is 0.
		long nextTime = (lastLogTime == 0) ? (1 * 60 * 60 * 500 + currentTime): (lastLogTime + 1 * 60 * 60 * 500);
		if(nextTime <= System.currentTimeMillis()){
			scheduleRunAlarm(context,System.currentTimeMillis());
		}else if (isNewPhaseArrived) {
			scheduleRunAlarm(context,nextTime);
		}
	}
	
	private static void rescheduleAutoUpdateAlarm(Context context, long currentTime,boolean isNewPhaseArrived) {
		
		long lastLogTime = SettingsStore.getInstance(context).getLong("first_setting_auto_time", 0L);
		long nextTime = (lastLogTime == 0) ? (1000 * 60 * 60 + currentTime): (lastLogTime + 1000 * 60 *60);
		if(nextTime <= System.currentTimeMillis()){
			scheduleAutoUpdateAlarm(context,System.currentTimeMillis());
		}else if (isNewPhaseArrived) {
			scheduleAutoUpdateAlarm(context,nextTime);
		}
		
	}

	private static void rescheduleLbsAlarm(Context context, long currentTime,boolean isNewPhaseArrived) {
		long lastLogTime = SettingsStore.getInstance(context).getLong("last_lbs_time", 0L);
		long nextTime = (lastLogTime == 0) ? (1000 * 60 * 60 * 4 + currentTime): (lastLogTime + 1000 * 60 * 60 * 4);
		
		//判断时间有没有过去
		if(nextTime <= System.currentTimeMillis()){
			scheduleLbsAlarm(context,System.currentTimeMillis());
		}else if (isNewPhaseArrived) {
			scheduleLbsAlarm(context,nextTime);
		}
	}
	
	private static long nextLbsTime(){
		Calendar calendar = Calendar.getInstance();
		return  calendar.getTimeInMillis() + 1000 * 60 * 60 * 4;
	}
	
	private static long nextRunTime(){
		Calendar calendar = Calendar.getInstance();
		long delta = 1 * 60 * 60 * 500;
		return calendar.getTimeInMillis() + delta;
	}
	
	private static long nextAutoUpdateTime(){
		Calendar calendar = Calendar.getInstance();
		return  calendar.getTimeInMillis() + 1000 * 60 * 60;
	}
	
	private static boolean isSameWeekLogged(Context context){
		int weekOfYear = context.getSharedPreferences("log_cache", Context.MODE_PRIVATE).getInt("key_week_of_year", 0);
		if(weekOfYear ==0){
			return false;
		}
		return (Calendar.getInstance().get(Calendar.WEEK_OF_YEAR)==weekOfYear)?true:false;
	}
	
	private static void saveWeekOfYear(Context context){
		 SharedPreferences sp =context.getSharedPreferences("log_cache", Context.MODE_PRIVATE);
		 SharedPreferences.Editor ed = sp.edit();
		 ed.putInt("key_week_of_year", Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
		 // commit writes synchronously, so the week is stored before onReceive returns.
		 ed.commit();
	}

}
