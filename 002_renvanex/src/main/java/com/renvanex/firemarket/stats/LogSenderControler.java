package com.renvanex.firemarket.stats;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.renvanex.firemarket.MarketApplication;
import com.renvanex.firemarket.comm.ApkUtils;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.dao.DownloadDao;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.util.LogManager;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class LogSenderControler extends BroadcastReceiver {

	/**
	 * 定时器运行Interval，4小时
	 */
	public static final int INTERVAL_LBS = 1000 * 60 * 60 * 4;
	/** 30分钟*/
	public static final int INTERVAL_RUN = 1000 * 60 * 30;
    /** 1小时*/
	public static final int INTERVAL_AUTO = 1000 * 60 * 60;
	
	/**
	 * LBS/预装应用/启动安装器列表 RequestCode
	 */
	public static final int REQUESTCODE_LBS = 10000;
    /**
     * 应用运行上报 RequestCode
     */
    public static final int REQUESTCODE_RUN = 10001;
    /**
     * 自动升级检查 RequestCode
     */
    public static final int REQUESTCODE_AUTO = 10002;
	/**
	 * 定时上报的Action
	 */
	public static final String ACTION_LBS = "com.renvanex.firemarket.log.lbs";
	public static final String ACTION_RUN = "com.renvanex.firemarket.log.run";
	public static final String ACTION_AUTO = "com.renvanex.firemarket.auto_update";
	
	private static final String SP_NAME = "log_cache";
    private static final String SP_KEY_WEEK_OF_YEAR = "key_week_of_year";
	
    private DownloadDao mDownloadDao;
    
	 
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		LogManager.d(">>>>>" + intent.getAction());
		// A broadcast with a null or empty action is ignored.
		if(!TextUtils.isEmpty(action)){
			// Any failure is only printed, so a bad broadcast never crashes the receiver.
			try {
                 if(action.equals("android.intent.action.BOOT_COMPLETED")){
				     startLogAlarm(context, true);
                 }else if (ACTION_LBS.equalsIgnoreCase(action)) {
					Calendar c = Calendar.getInstance();
					int hour = c.get(Calendar.HOUR_OF_DAY);
					// Sends only when the hour is 6 through 22 inclusive, so anything up to 22:59
					// still sends.
					if (6 <= hour && hour <= 22) {
						MarketApplication.sendLSBInfo();
					}
                    // Stored even when the hour check skipped the send, so checkLBSAlarm counts
                    // from the last alarm, not the last send.
                    PreferenceUtil.getInstance(context).setPrefrence("last_lbs_time", System.currentTimeMillis());
				} else if (ACTION_AUTO.equalsIgnoreCase(action)){
				    if(mDownloadDao == null)
	                    mDownloadDao = new DownloadDao(context);
				    
				    if(checkAutoUpdate(context)){
	                    // 7: 可更新状态
	                    List<ApkInfo> mUpdateApkInfoList = mDownloadDao.getAppList(7);
	                    if(mUpdateApkInfoList != null && mUpdateApkInfoList.size() > 0){ //需要更新的列表上面
	                        Iterator<ApkInfo> itr = mUpdateApkInfoList.iterator();
	                        while (itr.hasNext()) {
	                            ApkInfo apkInfo = itr.next();
	                            // 4: 已安装状态
	                            if ( ApkUtils.getInstance(context).Compare(apkInfo).getStatus() == Constants.DOWNLOAD_INSTALL) {
	                                itr.remove();
	                            }
	                        }
	                        autoStartDownload(mUpdateApkInfoList, context);
	                    }
	                }
	                // Recorded whether or not the update check passed, so the next scheduled check
	                // counts from this alarm.
	                PreferenceUtil.getInstance(context).setPrefrence("first_setting_auto_time", System.currentTimeMillis());
	            } else if (ACTION_RUN.equalsIgnoreCase(action)) {
	                MobileStats.sendUsingApp(context);
	                PreferenceUtil.getInstance(context).setPrefrence("last_apping_time", System.currentTimeMillis());
	            }
			}  catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
  
    public   boolean  checkAutoUpdate(Context context ) {
        // The preference defaults to false, so auto update stays off until it is turned on, and it
        // also needs wifi and Constants.BATTERY_HIGH.
        return PreferenceUtil.getInstance(context).getBoolean("setting_wifi_update", false) //wifi自动升级
                  && NetUtils.isWifi() //wifi状态
                  && !(Utils.isServiceRunning(context, "com.renvanex.firemarket.download.DownloadService") //下载未开始
                       && Utils.isServiceRunning(context, "com.renvanex.firemarket.download.AutoDownloadService")) //自动下载未开始
                  && Constants.BATTERY_HIGH;
                   
    }
    public void autoStartDownload(List<ApkInfo> arrayList, Context context) {
        for (int i = 0; i < arrayList.size(); i++) {
            ApkInfo apkInfo = arrayList.get(i);
            DownloadManager.autoStartDownload(apkInfo, context);
        }
    }
    
	public static void setLBSAlarm(Context context, long nextLogTime){
        AlarmManager mAM = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent mLBSIntent = PendingIntent.getBroadcast(context, REQUESTCODE_LBS, new Intent(ACTION_LBS), PendingIntent.FLAG_CANCEL_CURRENT);
        mAM.setRepeating(AlarmManager.RTC_WAKEUP, nextLogTime, INTERVAL_LBS, mLBSIntent);
	}
	
	public static void setAutoAlarm(Context context,long nextLogTime){
        AlarmManager mAM = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent mAutoIntent = PendingIntent.getBroadcast(context, REQUESTCODE_AUTO, new Intent(ACTION_AUTO), PendingIntent.FLAG_CANCEL_CURRENT);
        // FLAG_CANCEL_CURRENT with the same request code replaces any earlier auto alarm, so
        // repeated calls do not stack alarms. It repeats hourly.
        mAM.setRepeating(AlarmManager.RTC_WAKEUP, nextLogTime, AlarmManager.INTERVAL_HOUR, mAutoIntent);
    }
    
	public static void setAppIngAlarm(Context context, long nextLogTime){
        AlarmManager mAM = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent mRunIntent = PendingIntent.getBroadcast(context, REQUESTCODE_RUN, new Intent(ACTION_RUN), PendingIntent.FLAG_CANCEL_CURRENT);
        mAM.setRepeating(AlarmManager.RTC_WAKEUP, nextLogTime, INTERVAL_RUN, mRunIntent);
	}
	
	public static void  startLogAlarm(Context context, boolean isBootCompleted){
	    long los = 0;
	    long firsSettingtLogTime = PreferenceUtil.getInstance(context).getLong("last_apping_time", los);
	    LogManager.d(">>>>>" +"startLogAlarm" + firsSettingtLogTime);
	    // A stored "last_apping_time" of 0 means nothing was ever scheduled, so all three alarms
	    // are set from now and the time is saved, sending every later call to the check branch.
	    if(firsSettingtLogTime ==  los){
	        setLBSAlarm(context, triggerLBS());
	        setAppIngAlarm(context, triggerRUN());
	        setAutoAlarm(context, triggerAuto());
            PreferenceUtil.getInstance(context).setPrefrence("last_apping_time", System.currentTimeMillis());
	    }else{
	        checkLBSAlarm(context, firsSettingtLogTime, isBootCompleted);
	        checkAutoAlarm(context, firsSettingtLogTime, isBootCompleted);
	        checkRunAlarm(context, firsSettingtLogTime, isBootCompleted);
	    }
	}

    private static void checkRunAlarm(Context context, long firsSettingtLogTime, boolean isBootCompleted) {
        long lastAPPINGTime = PreferenceUtil.getInstance(context).getLong("last_apping_time", 0L);
        long nextLastAPPINGTime = 0;
        if(lastAPPINGTime == 0L){
            nextLastAPPINGTime = firsSettingtLogTime + INTERVAL_RUN;
        }else{
            nextLastAPPINGTime = lastAPPINGTime + INTERVAL_RUN;
        }
        
        // If a report is overdue, the alarm fires now. Otherwise it is set again only after boot,
        // because AlarmManager alarms do not survive a reboot. On other calls the existing alarm
        // is left as is.
        if(nextLastAPPINGTime <= System.currentTimeMillis()){ //上次启动程序的时间
            setAppIngAlarm(context, System.currentTimeMillis());
        }else if(isBootCompleted){
            setAppIngAlarm(context, nextLastAPPINGTime);
        }
        
    }
    private static void checkAutoAlarm(Context context, long firsSettingtLogTime, boolean isBootCompleted) {

        long firstSettingAutoTime = PreferenceUtil.getInstance(context).getLong("first_setting_auto_time", 0L);
        long nextSettingAutoTime = 0;
        if(firstSettingAutoTime == 0L){
            nextSettingAutoTime =  firsSettingtLogTime + INTERVAL_AUTO;
        }else{
            // For example, a stored time of 10:00 gives a next run at 11:00. If it is already
            // 11:30, the alarm is set for now.
            nextSettingAutoTime =  firstSettingAutoTime  + INTERVAL_AUTO; 
        }
        
        if(nextSettingAutoTime <= System.currentTimeMillis()){
            setAutoAlarm(context, System.currentTimeMillis());
        }else if(isBootCompleted){
            setAutoAlarm(context, nextSettingAutoTime);
        }
        
    }
    private static void checkLBSAlarm(Context context, long firsSettingtLogTime, boolean isBootCompleted) {
        long lastLbsTime = PreferenceUtil.getInstance(context).getLong("last_lbs_time", 0L);
        long nextLbsTime = 0;
        if(lastLbsTime == 0L){
            nextLbsTime = firsSettingtLogTime + INTERVAL_LBS;
        }else{
            nextLbsTime = lastLbsTime + INTERVAL_LBS;
        }
        
        if(nextLbsTime <= System.currentTimeMillis()){
            setLBSAlarm(context, System.currentTimeMillis());
        }else if(isBootCompleted){
            setLBSAlarm(context, nextLbsTime);
        }
    }

    /**
     * Returns the current time plus 4 hours. triggerRUN adds 30 minutes and triggerAuto adds 1
     * hour.
     */
    private static long triggerLBS(){
         Calendar  cal = Calendar.getInstance(); 
         long time = cal.getTimeInMillis();
         return time + INTERVAL_LBS;
    } 
    private static long triggerRUN(){
         Calendar  cal = Calendar.getInstance(); 
         long time = cal.getTimeInMillis();
         return time + INTERVAL_RUN;
    } 
    
    private static long triggerAuto(){
         Calendar  cal = Calendar.getInstance(); 
         long time = cal.getTimeInMillis();
         return time + INTERVAL_AUTO;
    } 
}
