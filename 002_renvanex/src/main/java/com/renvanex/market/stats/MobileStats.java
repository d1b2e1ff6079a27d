package com.renvanex.market.stats;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.renvanex.market.MarketApplication;
import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.db.StatsDbStore;
import com.renvanex.market.db.StatsStore;
import com.renvanex.market.stats.device.StatsDeviceInfo;
import com.renvanex.market.stats.model.StatsRecord;
import com.renvanex.market.stats.sender.StatsSender;
import com.renvanex.market.stats.sender.StatsSenderFactory;
import com.renvanex.market.util.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that wrap each event in a JSON body and hand it to a shared sender. statsStore
 * and sender are created lazily on the first dispatch and then reused.
 */
public class MobileStats {
	
	private MobileStats(){}
	
	static StatsStore statsStore;
	static StatsSender sender;
	
	
	public static void onClickEvent(Context context,String menu_1){
		onClickEvent(context,0,menu_1,"");
	}
	
	public static void onClickEvent(Context context,String menu_1,String menu_2){
		onClickEvent(context,1,menu_1,menu_2);
	}
	
	/**
	 * Layer 0 marks a one-level menu, where menu_2 is empty, and layer 1 a two-level menu.
	 */
	private static void onClickEvent(Context context,int layer,String menu_1,String menu_2){
		try {
			JSONObject baseMessage = newBaseObject(context);
			baseMessage.put("layer", String.valueOf(layer));
			baseMessage.put("menu_1", menu_1);
			baseMessage.put("menu_2", menu_2);
			sendEvent(context, "android_click", baseMessage, 1);
		} catch (JSONException e) {
			Logger.debug(e.getMessage());
		}
	}
	
	public static void sendFileTransfer(Context context,String name,long size,boolean send){
		try {
			JSONObject baseMessage = newBaseObject(context);
			if(send){
				baseMessage.put("status", "send");
			}else{
				baseMessage.put("status", "receive");
			}
			baseMessage.put("file_name", name);
			// Integer division truncates: 1,500 bytes gives "1KB" and anything under 1024 gives
			// "0KB".
			baseMessage.put("file_size", size / 1024+"KB");
			sendEvent(context, "file_transfer", baseMessage, 1);
		} catch (JSONException e) {
			Logger.debug(e.getMessage());
		}
	}

	public static void sendAppDown(Context context,String app_id,String status,String from,
			String resultType,String networkType,String input,String flag){
		Logger.debug(" appId:"+app_id+",status:"+status+",behavior:"+from+",comment:"+resultType+",tag:"+input+",extra:"+flag);
		try {
			JSONObject baseMessage = newBaseObject(context);
			baseMessage.put("app_id", app_id);
			baseMessage.put("status", status);
			baseMessage.put("behavior", from);
			baseMessage.put("comment", resultType);
			baseMessage.put("conn_type", networkType);
			// Null tag and extra become empty strings so the keys stay in the JSON; JSONObject.put
			// with null would remove them.
			if(flag == null){
				flag = "";
			}
			if(input == null){
				input = "";
			}
			baseMessage.put("tag", input);
			baseMessage.put("extra", flag);
			// Failed download statuses pass -1 as wifiOnly and all others pass 2.
			if(status.equals("down_fail") || status.equals("down_fail_final")){
				sendEvent(context, "app_down", baseMessage, -1);
			} else {
				sendEvent(context, "app_down", baseMessage, 2);
			}
		} catch (JSONException e) {
			Logger.debug(e.getMessage());
		}
	}
	
	public static void sendAppInstall(Context context,String app_id,String status,String from,
			String resultType,String networkType,String inputMode,String extra){
		try {
			JSONObject baseMessage = newBaseObject(context);
			baseMessage.put("app_id", app_id);
			baseMessage.put("status", status);
			baseMessage.put("behavior", from);
			baseMessage.put("comment", resultType);
			baseMessage.put("conn_type", networkType);
			baseMessage.put("tag", inputMode);
			baseMessage.put("extra", extra);
			sendEvent(context, "app_install", baseMessage, 2);
		} catch (JSONException e) {
			Logger.debug(e.getMessage());
		}
	}
	
	public static void sendStart(Context context,String status,boolean isFirst){
		try {
			JSONObject baseMessage = newBaseObject(context);
			baseMessage.put("install_path", AppUtils.getInstallPath(context, "com.renvanex.market"));
			baseMessage.put("status", status);
			sendEvent(context, isFirst?"first_start":"start", baseMessage, 2);
		} catch (JSONException e) {
			Logger.debug(e.getMessage());
		}
	}
	
	public static void sendNotice(Context context,String noticeId,String status){
			JSONObject baseMessage = newBaseObject(context);
			try {
			baseMessage.put("notice_id", noticeId);
			baseMessage.put("status", status);
			sendEvent(context, "notice", baseMessage, 1);
		} catch (JSONException e) {
			Logger.debug(e.getMessage());
		}
	}
	
	public static void sendPopAppUpdate(Context context,String status){
			JSONObject baseMessage = newBaseObject(context);
			try {
			baseMessage.put("status", status);
			sendEvent(context, "pop_app_update", baseMessage, 1);
		} catch (JSONException e) {
			Logger.debug(e.getMessage());
		}
	}
	
	public static void sendDevicesInfo(Context context){
		try {
			JSONObject message = newBaseObject(context);
			message.put("model", Build.BRAND + " " + Build.MODEL);
			Logger.debug("sendDevicesInfo BRAND:"+Build.BRAND+",MODEL: "+Build.MODEL);
			message.put("screen", StatsDeviceInfo.getScreenSize(context));
			message.put("os", Build.VERSION.RELEASE);
			message.put("ram_cap", StatsDeviceInfo.getTotalRam());
			message.put("rom_cap", StatsDeviceInfo.getRomCapacity(context));
			message.put("sd_cap", StatsDeviceInfo.getSdCapacity(context));
			message.put("serial_no", Build.SERIAL);
			message.put("imei_no", StatsDeviceInfo.getImei(context));
			message.put("mac", StatsDeviceInfo.getMacAddress(context));
			sendEvent(context, "devices", message, 1);
		} catch (Exception e) {
			Logger.debug(e.getMessage());
		}
	}
	
	public static void sendSavedLogs(final Context context){
		try{
			StatsDeviceInfo.requestIpInfo(context, new IpAccessCallback(context));
		}catch (Exception e) {
			e.printStackTrace();
			Logger.debug(e.getMessage());
		}
	}
	
	public static void sendSavedLogsInBackground(Context context){
		try {
			Thread thread = new Thread(new SavedLogsRunnable(context));
			thread.start();
		} catch (Exception e) {
			Logger.debug(e.getMessage());
		}
	}
	
	public static void sendInstalledApp(Context context, String app_pname,String app_name) {
		try {
			String installedMD5=AppUtils.getSignatureMd5(context, app_pname);
			JSONObject message = newBaseObject(context);
			message.put("app_pname", app_pname);
			message.put("app_name", app_name);
			message.put("app_sign_md5", installedMD5);
			sendEvent(context, "installed_apps", message, 1);
		} catch (Exception e) {
			Logger.debug(e.getMessage());
		}
	}
	
	public static void sendInstalledAppsInBackground(Context context) {
		try {
			Thread thread = new Thread(new InstalledAppsRunnable(context));
			thread.start();
		} catch (Exception e) {
			Logger.debug(e.getMessage());
		}
	}

	public static void sendDeviceInfoInBackground(Context context) {
		try {
			Thread thread = new Thread(new DeviceInfoRunnable(context));
			thread.start();
		} catch (Exception e) {
			Logger.debug(e.getMessage());
		}
	}
	
	/**
	 * This never throws: a failure midway leaves the fields set so far and returns. Flag 128 is
	 * PackageManager.GET_META_DATA, which is needed for metaData to be filled; without that
	 * meta-data, channel is simply left out.
	 */
	static JSONObject newBaseObject(Context context){
		JSONObject obj = new JSONObject();
		try {
			obj.put("source", "3");
			obj.put("client_id", StatsDeviceInfo.getClientId(context));
			obj.put("os", Build.MODEL+ " android " +Build.VERSION.RELEASE);
			PackageManager pm = context.getPackageManager();
			PackageInfo packInfo = pm.getPackageInfo(context.getPackageName(), 128);
			ApplicationInfo info = packInfo.applicationInfo;
			obj.put("client_ver", packInfo.versionName);
			obj.put("channel", info.metaData.getString("UMENG_CHANNEL"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * Same as newBaseObject except that model, os and os_ver are separate fields; in this file
	 * only sendActivityPath uses it.
	 */
	private static JSONObject newBaseObjectWithModel(Context context){
		JSONObject obj = new JSONObject();
		try {
			obj.put("source", "3");
			obj.put("client_id", StatsDeviceInfo.getClientId(context));
			obj.put("model", Build.MODEL);
			obj.put("os", "android");
			obj.put("os_ver", Build.VERSION.RELEASE);
			PackageManager pm = context.getPackageManager();
			PackageInfo packInfo = pm.getPackageInfo(context.getPackageName(), 128);
			ApplicationInfo info = packInfo.applicationInfo;
			obj.put("client_ver", packInfo.versionName);
			obj.put("channel", info.metaData.getString("UMENG_CHANNEL"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * Every event goes out with sendDirectly true; saveOrSend reaches the sender as wifiOnly.
	 */
	public static void sendEvent(Context context,final String name,final Object body,int saveOrSend){
		dispatchEvent(context, name, body,true,saveOrSend);
	}
	
	
	/**
	 * Online, the event goes to the sender. Offline, only android_click and file_transfer events
	 * are stored, and every other event is dropped. sendDirectly is saved as 1 or 0 and wifiOnly
	 * as text, which sendRecord turns back into their original types.
	 */
	static void dispatchEvent(Context context,final String name,final Object body,boolean sendDirectly,int wifiOnly){
		if(statsStore == null){
			statsStore = new StatsDbStore(context);
		}
		if(StatsDeviceInfo.isNetworkAvailable(context)){
			if(sender == null){
				sender = StatsSenderFactory.create(context);
			}
			JSONObject logObject = new JSONObject();
			try {
				JSONArray bodyArray;
				// A JSONObject body is wrapped in a one-element array, so the payload is always
				// {name:[...]}; any other body is placed as it is.
				if(body instanceof JSONObject){
					bodyArray = new JSONArray();
					bodyArray.put(body);
					logObject.put(name, bodyArray);
				} else {
					logObject.put(name, body);
				}
				
				sender.send(sendDirectly, wifiOnly, logObject.toString(), new EventSendCallback(name, body, sendDirectly, wifiOnly));
			} catch (JSONException e) {
				Logger.debug(e.getMessage());
			}
		} else {
			// offline: only click and file transfer events are stored for later
			if(name.equals("android_click")||name.equals("file_transfer")){
				statsStore.save(name, body.toString(),sendDirectly?1:0,String.valueOf(wifiOnly));
			}
		}
	}
	
	
	private static void sendRecord(StatsSender sender,StatsRecord record){
		try{
			JSONObject eventObject = new JSONObject();
			String body = record.getBody();
			JSONArray bodyArray;
			// A stored body may be array text or a single object, and both become an array as in
			// dispatchEvent. Any parse failure skips that record silently.
			if(body.startsWith("[")){
				bodyArray = new JSONArray(body);
			} else {
				bodyArray = new JSONArray();
				bodyArray.put(new JSONObject(body));
			}
			eventObject.put(record.getName(), bodyArray);
			String wifiFlag = record.getWifiFlag();
			// This reverses the String.valueOf(wifiOnly) used when the record was saved.
			int wifiOnly = Integer.parseInt(wifiFlag);
			sender.send(record.getSendFlag()==1?true:false, wifiOnly, eventObject.toString(), new RecordSendCallback(record));
		} catch (Exception e){}
	}
	
	/**
	 * statsStore must already exist from an earlier dispatchEvent; otherwise the exception is
	 * caught and logged and nothing is sent.
	 */
	static void sendSavedRecords(StatsSender sender){
		List<StatsRecord> records = null;
		try {
			records = statsStore.queryAll();
			for(StatsRecord record:records){
				sendRecord(sender,record);
			}
		} catch (Exception e) {
			Logger.debug(e.getMessage());
		}finally{
			if(records!=null){
				records.clear();
			}
		}
	}
	
	public static void sendConnectEvent(Context context,final String conn_type,final String status,final String fail_type,final String comment){
		JSONObject baseMessage = newBaseObject(context);
		try {
			baseMessage.put("conn_type", conn_type);
			baseMessage.put("status", status);
			baseMessage.put("fail_type", fail_type);
			baseMessage.put("comment", comment);
			sendEvent(context, "connect", baseMessage, 1);
		} catch (Exception e) {
			Logger.debug(e.getMessage());
		}
	}
	
	public static void sendActivityPath(Context context, String tag,long stay_time,String status,String extra){
		// A null tag sends nothing.
		if(tag != null){
			try {
				final JSONObject baseMessage = newBaseObjectWithModel(context);
				baseMessage.put("act_id", MarketApplication.deviceUuid);
				baseMessage.put("tag", tag);
				baseMessage.put("status", status);
				baseMessage.put("stay_time", stay_time);
				baseMessage.put("extra", extra);
				Logger.debug("sendPathLog:"+baseMessage.toString());
				sendEvent(context, "client_activity", baseMessage, 1);
			} catch (Exception e) {
				Logger.debug(e.getMessage());
			}
		}
	}
}
