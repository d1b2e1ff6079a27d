/*
 * A service that listens for USB state and battery-change broadcasts and shows toasts about the
 * link to a computer. Both the receiver and the handler are built around this service instance.
 * The receiver is registered once in onCreate and unregistered in onDestroy, so repeated start
 * commands do not register it again. Both toast methods look for a running service with a fixed
 * class name. The connected message depends on whether it is found, and a disconnect also
 * broadcasts com.renvanex.disconnect, but only while that service runs.
 */
package com.renvanex.market.connect;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.renvanex.market.comm.CommonUtil;
import com.renvanex.market.comm.DebugLog;

import java.util.List;

public class UsbConnectService extends Service {
	BroadcastReceiver usbReceiver= new UsbStateReceiver(this);
	boolean isReceiverRegistered =false;
	Handler usbStateHandler=new UsbStateHandler(this);
	int connectionState;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		registerUsbReceiver();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 固定以 1 (START_STICKY) 作为 flags 传给父类
		return super.onStartCommand(intent, 1, startId);
		
		
	}

	public void registerUsbReceiver() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("android.hardware.usb.action.USB_STATE");
			intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			// The filter carries both the USB state action and ACTION_BATTERY_CHANGED, so the
			// receiver gets either kind of broadcast and must tell them apart by action.
			registerReceiver(usbReceiver, intentFilter);
	}
	@Override
	public void onDestroy() {
		unregisterReceiver(usbReceiver);	
	}
	public void showUsbConnectedToast() {
		String text;
		if(isDirtServiceRunning())
		{
			text="已通过USB数据线连接电脑";
		}
		else
		{
			text="点击连接电脑";
		}
		CommonUtil.showToast(text, getApplicationContext());
	}

	public void showUsbDisconnectedToast() {
		CommonUtil.showToast("已与电脑断开连接", getApplicationContext());
		if(isDirtServiceRunning())
		{
			Intent intent= new Intent();
			intent.setAction("com.renvanex.disconnect");
			sendBroadcast(intent);
		}
		
	}
	private boolean isDirtServiceRunning(){
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, so no limit cuts the list short. The
		// loop returns true at the first class-name match and false when nothing matches.
		List<RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
		for (RunningServiceInfo serviceInfo : list) {
			if ("com.renvanex.market.model.DirtStartService".equals(serviceInfo.service.getClassName() )) {
				return true;
			}
		}
		return false;
	}
	@Override
	public void onStart(Intent intent, int startId) {
		DebugLog.log("UsbStateReceiver onStart:");
		super.onStart(intent, startId);
	}
}
