package com.renvanex.firemarket.stats;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.renvanex.firemarket.MarketApplication;
import com.renvanex.firemarket.comm.JSONUtil;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.dao.LogCacheDao;
import com.renvanex.firemarket.stats.bean.LogItemInfo;
import com.renvanex.firemarket.stats.sender.ISender;
import com.renvanex.firemarket.stats.sender.StatsSender;
import com.renvanex.firemarket.util.LogManager;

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
	
	static LogCacheDao statsStore;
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
			sendEvent(context, "android_click", baseMessage, -1);
		} catch (JSONException e) {
			LogManager.d(e.getMessage());
		}
	}
	
	public static void onFastTransfer(Context context,String name,long size,boolean send){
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
			sendEvent(context, "file_transfer", baseMessage, -1);
		} catch (JSONException e) {
			LogManager.d(e.getMessage());
		}
	}

	public static void onOldAppDown(Context context,String app_id,String status,String from,
			String resultType,String networkType,String input,String flag){
		LogManager.d(" appId:"+app_id+",status:"+status+",behavior:"+from+",comment:"+resultType+",tag:"+input+",extra:"+flag);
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
			sendEvent(context, "app_down", baseMessage, -1);
		} catch (JSONException e) {
			LogManager.d(e.getMessage());
		}
	}
	
	public static void onOldAppInstall(Context context,String app_id,String status,String from,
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
			sendEvent(context, "app_install", baseMessage, -1);
		} catch (JSONException e) {
			LogManager.d(e.getMessage());
		}
	}
	
	public static void onOldStart(Context context,String status,boolean isFirst){
		try {
			JSONObject baseMessage = newBaseObject(context);
			baseMessage.put("install_path", Utils.getProgramPathByPackageName(context, context.getPackageName()));
			baseMessage.put("status", status);
			sendEvent(context, isFirst?"first_start":"start", baseMessage, -1);
			// Each later start also resends the events cached while offline.
			if(!isFirst){
				sendSavedLogsInBackground(context);
			}
		} catch (JSONException e) {
			LogManager.d(e.getMessage());
		}
	}
	
	public static void onOldNotice(Context context,String noticeId,String status){
			JSONObject baseMessage = newBaseObject(context);
			try {
			baseMessage.put("notice_id", noticeId);
			baseMessage.put("status", status);
			sendEvent(context, "notice", baseMessage, -1);
		} catch (JSONException e) {
			LogManager.d(e.getMessage());
		}
	}
	
	/**
	 * An ad shown ("pop"), clicked or closed at position pos (client_win_center,
	 * client_win_right, client_index_list_banner).
	 */
	public static void onAdNotice(Context context,String noticeId,String status,String pos){
			JSONObject baseMessage = newBaseObject(context);
			try {
			baseMessage.put("notice_id", noticeId);
			baseMessage.put("status", status);
			baseMessage.put("pos", pos);
			sendEvent(context, "ad_notice", baseMessage, -1);
		} catch (JSONException e) {
			LogManager.d(e.getMessage());
		}
	}
	
	public static void onOldPopAppUpdate(Context context,String status){
			JSONObject baseMessage = newBaseObject(context);
			try {
			baseMessage.put("status", status);
			sendEvent(context, "pop_app_update", baseMessage, -1);
		} catch (JSONException e) {
			LogManager.d(e.getMessage());
		}
	}
	
	public static void sendDevicesInfo(Context context){
		try {
			JSONObject message = newBaseObject(context);
			message.put("model", Build.BRAND + " " + Build.MODEL);
			LogManager.d("sendDevicesInfo BRAND:"+Build.BRAND+",MODEL: "+Build.MODEL);
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			message.put("screen", dm.widthPixels + "*" + dm.heightPixels);
			message.put("os", Build.VERSION.RELEASE);
			message.put("ram_cap", Utils.getTotalMemory());
			message.put("rom_cap", new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes());
			message.put("sd_cap", MarketApplication.getSDPath() == null ? 0 : new StatFs(MarketApplication.getSDPath()).getTotalBytes());
			message.put("serial_no", Build.SERIAL);
			message.put("imei_no", getImei(context));
			message.put("mac", ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress());
			sendEvent(context, "devices", message, -1);
		} catch (Exception e) {
			LogManager.d(e.getMessage());
		}
	}
	
	/**
	 * The IMEI needs a phone permission that newer systems no longer grant; then it is empty.
	 */
	private static String getImei(Context context){
		try {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			return "";
		}
	}
	
	public static void sendSavedLogsInBackground(Context context){
		try {
			final StatsSender statsSender = StatsSender.getInstance(context.getApplicationContext());
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					sendSavedRecords(statsSender);
				}
			});
			thread.start();
		} catch (Exception e) {
			LogManager.d(e.getMessage());
		}
	}
	
	public static void sendAppChange(Context context, String app_pname,String app_name) {
		try {
			String installedMD5=Utils.getSingInfo(context, app_pname);
			JSONObject message = newBaseObject(context);
			message.put("app_pname", app_pname);
			message.put("app_name", app_name);
			message.put("app_sign_md5", installedMD5);
			sendEvent(context, "installed_apps", message, -1);
		} catch (Exception e) {
			LogManager.d(e.getMessage());
		}
	}
	
	/**
	 * Sends every user-installed app as one installed_apps event whose body is an array.
	 */
	public static void sendAppList(final Context context) {
		try {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						PackageManager pm = context.getPackageManager();
						JSONArray apps = new JSONArray();
						for (PackageInfo packInfo : pm.getInstalledPackages(0)) {
							if ((packInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
								JSONObject message = newBaseObject(context);
								message.put("app_pname", packInfo.packageName);
								message.put("app_name", pm.getApplicationLabel(packInfo.applicationInfo).toString());
								message.put("app_sign_md5", Utils.getSingInfo(context, packInfo.packageName));
								apps.put(message);
							}
						}
						sendEvent(context, "installed_apps", apps, -1);
					} catch (Exception e) {
						LogManager.d(e.getMessage());
					}
				}
			});
			thread.start();
		} catch (Exception e) {
			LogManager.d(e.getMessage());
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
			obj.put("client_id", Utils.MD5Encode(Utils.getUUID(context).toString(), ""));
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
	 * only sendPathLog uses it.
	 */
	private static JSONObject newBaseObjectWithModel(Context context){
		JSONObject obj = new JSONObject();
		try {
			obj.put("source", "3");
			obj.put("client_id", Utils.MD5Encode(Utils.getUUID(context).toString(), ""));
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
	 * Every event goes out with sendDirectly true; type reaches StatsSender as the encryption
	 * type (-1 plain text, 2 the native EncryptUtil, any other DES).
	 */
	public static void sendEvent(Context context,final String name,final Object body,int type){
		dispatchEvent(context, name, body,true,type);
	}
	
	
	/**
	 * Online, the event goes to the sender. Offline, only android_click and file_transfer events
	 * are stored, and every other event is dropped. sendDirectly is saved as 1 or 0 and type
	 * as text, which sendRecord turns back into their original types.
	 */
	static void dispatchEvent(Context context,final String name,final Object body,boolean sendDirectly,int type){
		if(statsStore == null){
			statsStore = new LogCacheDao(context.getApplicationContext());
		}
		if(NetUtils.isAvailable()){
			if(sender == null){
				sender = StatsSender.getInstance(context.getApplicationContext());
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
				
				sender.send(sendDirectly, type, logObject.toString(), new EventSendCallback(name, body, sendDirectly, type));
			} catch (JSONException e) {
				LogManager.d(e.getMessage());
			}
		} else {
			// offline: only click and file transfer events are stored for later
			saveEvent(name, body, sendDirectly, type);
		}
	}
	
	private static void saveEvent(String name, Object body, boolean sendDirectly, int type){
		if(name.equals("android_click")||name.equals("file_transfer")){
			statsStore.insert(name, body.toString(),sendDirectly?1:0,String.valueOf(type));
		}
	}
	
	/**
	 * A reply other than code 0 counts as a failed send.
	 */
	private static boolean isSent(String result){
		return JSONUtil.getJSONCode(result) == 0;
	}
	
	/**
	 * Keeps an event whose send failed, under the same rule as an offline one.
	 */
	private static class EventSendCallback implements ISender.OnSendResultListener {
		private final String name;
		private final Object body;
		private final boolean sendDirectly;
		private final int type;
		
		EventSendCallback(String name, Object body, boolean sendDirectly, int type){
			this.name = name;
			this.body = body;
			this.sendDirectly = sendDirectly;
			this.type = type;
		}
		
		@Override
		public void onSendResult(String result) {
			if(!isSent(result)){
				saveEvent(name, body, sendDirectly, type);
			}
		}
	}
	
	/**
	 * Deletes a stored record once it has been sent.
	 */
	private static class RecordSendCallback implements ISender.OnSendResultListener {
		private final LogItemInfo record;
		
		RecordSendCallback(LogItemInfo record){
			this.record = record;
		}
		
		@Override
		public void onSendResult(String result) {
			if(isSent(result)){
				statsStore.deleteById(record.getId());
			}
		}
	}
	
	
	private static void sendRecord(StatsSender sender,LogItemInfo record){
		try{
			JSONObject eventObject = new JSONObject();
			String body = record.getData();
			JSONArray bodyArray;
			// A stored body may be array text or a single object, and both become an array as in
			// dispatchEvent. Any parse failure skips that record silently.
			if(body.startsWith("[")){
				bodyArray = new JSONArray(body);
			} else {
				bodyArray = new JSONArray();
				bodyArray.put(new JSONObject(body));
			}
			eventObject.put(record.getAction(), bodyArray);
			String typeFlag = record.getRemark();
			// This reverses the String.valueOf(type) used when the record was saved.
			int type = Integer.parseInt(typeFlag);
			sender.send(record.getFlag()==1?true:false, type, eventObject.toString(), new RecordSendCallback(record));
		} catch (Exception e){}
	}
	
	/**
	 * statsStore must already exist from an earlier dispatchEvent; otherwise the exception is
	 * caught and logged and nothing is sent.
	 */
	static void sendSavedRecords(StatsSender sender){
		List<LogItemInfo> records = null;
		try {
			records = statsStore.queryAll();
			for(LogItemInfo record:records){
				sendRecord(sender,record);
			}
		} catch (Exception e) {
			LogManager.d(e.getMessage());
		}finally{
			if(records!=null){
				records.clear();
			}
		}
	}
	
	/**
	 * The last known network location (left out without the location permission) and the
	 * connection type: WIFI, 2G, MOBILE or NOT_CONN.
	 */
	public static void sendLBSAndNetStatus(Context context){
		try {
			JSONObject message = newBaseObject(context);
			try {
				LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if(location != null){
					message.put("lat", location.getLatitude());
					message.put("lng", location.getLongitude());
				}
			} catch (SecurityException e) {
				LogManager.d(e.getMessage());
			}
			message.put("conn_type", !NetUtils.isAvailable() ? "NOT_CONN" : Utils.isWIFINetWork(context) ? "WIFI"
					: Utils.is2GNetWork(context) ? "2G" : "MOBILE");
			message.put("operator", ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName());
			sendEvent(context, "lbs", message, -1);
		} catch (Exception e) {
			LogManager.d(e.getMessage());
		}
	}
	
	/**
	 * The apps whose processes are running now, as one using_apps event whose body is an array.
	 */
	public static void sendUsingApp(Context context){
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			PackageManager pm = context.getPackageManager();
			JSONArray apps = new JSONArray();
			for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
				for (String pname : process.pkgList) {
					JSONObject message = newBaseObject(context);
					message.put("app_pname", pname);
					message.put("app_name", pm.getApplicationLabel(pm.getApplicationInfo(pname, 0)).toString());
					message.put("importance", process.importance);
					apps.put(message);
				}
			}
			sendEvent(context, "using_apps", apps, -1);
		} catch (Exception e) {
			LogManager.d(e.getMessage());
		}
	}
	
	public static void sendConnectEvent(Context context,final String conn_type,final String status,final String fail_type,final String comment){
		JSONObject baseMessage = newBaseObject(context);
		try {
			baseMessage.put("conn_type", conn_type);
			baseMessage.put("status", status);
			baseMessage.put("fail_type", fail_type);
			baseMessage.put("comment", comment);
			sendEvent(context, "connect", baseMessage, -1);
		} catch (Exception e) {
			LogManager.d(e.getMessage());
		}
	}
	
	public static void sendPathLog(Context context, String tag,long stay_time,String status,String extra){
		// A null tag sends nothing.
		if(tag != null){
			try {
				final JSONObject baseMessage = newBaseObjectWithModel(context);
				baseMessage.put("act_id", MarketApplication.mUUID);
				baseMessage.put("tag", tag);
				baseMessage.put("status", status);
				baseMessage.put("stay_time", stay_time);
				baseMessage.put("extra", extra);
				LogManager.d("sendPathLog:"+baseMessage.toString());
				sendEvent(context, "client_activity", baseMessage, -1);
			} catch (Exception e) {
				LogManager.d(e.getMessage());
			}
		}
	}
}
