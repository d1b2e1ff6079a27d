/*
 * Relays Wi-Fi system broadcasts to every handler in the static ehList. Each recognised action
 * maps to exactly one EventHandler callback, and handlers run in list order on the thread that
 * receives the broadcast. Actions that match no branch are logged and then ignored.
 */
package com.renvanex.firemarket.connect.wifiap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.renvanex.firemarket.util.LogManager;

import java.util.ArrayList;

public class WTBroadcast extends BroadcastReceiver {
    public interface EventHandler {
        void wifiSwitch();// wifi 状态改变走这个

        void wifiApChanged();

        void scanResultsAvailable();

        void handleConnectChange(NetworkInfo mInfo);// 网络连接状态改变走这个

    }

    /**
     * This list is shared by all receiver instances. A handler added after a broadcast arrives
     * does not see that broadcast.
     */
    public static ArrayList<EventHandler> ehList = new ArrayList<EventHandler>();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogManager.e("WTBroadcast action:" + action);
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            for(int i=0;i<ehList.size();i++){
                ehList.get(i).wifiSwitch();
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            // This can be null when the intent carries no network-info extra. The value goes to
            // each handler unchanged.
            NetworkInfo mInfo = (NetworkInfo) intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            for(int i=0;i<ehList.size();i++){
                ehList.get(i).handleConnectChange(mInfo);
            }
        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            for(int i=0;i<ehList.size();i++){
                ehList.get(i).scanResultsAvailable();
            }
        } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
            for(int i=0;i<ehList.size();i++){
                ehList.get(i).wifiApChanged();
            }
        }

    }
}
