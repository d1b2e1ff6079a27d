/*
 * Fans out Wi-Fi and hotspot system broadcasts to every WifiApListener in one static list,
 * choosing the callback by the intent action; actions it does not match are only logged.
 */
package com.renvanex.market.connect.wifiap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.renvanex.market.util.Logger;

import java.util.ArrayList;

public class WTBroadcast extends BroadcastReceiver{

	/**
	 * Static and public, so every receiver instance dispatches to the same list, and registration
	 * is done by adding to this field directly.
	 */
	public static ArrayList<WifiApListener> receivers;
	
	static {
		receivers = new ArrayList<WifiApListener>();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Logger.log("WTBroadcast action:" + action);
		if(WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)){
			for (int i = 0; i < receivers.size(); i++) {
				receivers.get(i).onWifiStateChanged();
			}
		}else if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)){
			// The NetworkInfo extra is passed through as is, so listeners get null when the
			// broadcast carries none.
			NetworkInfo info = (NetworkInfo) intent
					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			for (int i = 0; i < receivers.size(); i++) {
				receivers.get(i).onNetworkStateChanged(info);
			}
		}else if("android.net.wifi.SCAN_RESULTS".equals(action)){
			for (int i = 0; i < receivers.size(); i++) {
				receivers.get(i).onScanResults();
			}
		}else if("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)){
			for (int i = 0; i < receivers.size(); i++) {
				receivers.get(i).onApStateChanged();
			}
		}
		
	}

}
