package com.renvanex.firemarket.connect.wifiap;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.renvanex.firemarket.util.LogManager;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 闪电传的 Wi-Fi 与热点控制：扫描、连接发送方的热点、开关热点。
 * 热点的开关走 WifiManager 隐藏的 setWifiApEnabled/getWifiApState(反射)，系统不支持时记住自己设置的状态。
 */
public class mWifiManager {
	public final static int WIFI_AP_STATE_DISABLED = 11;
	public final static int WIFI_AP_STATE_ENABLED = 13;

	private static mWifiManager mInstance;
	private WifiManager mWifiManager;
	/** 反射不可用时自己记录的热点状态 */
	private int mApState = WIFI_AP_STATE_DISABLED;

	private mWifiManager(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public static synchronized mWifiManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new mWifiManager(context);
		}
		return mInstance;
	}

	/** 打开Wi-Fi */
	public void OpenWifi() {
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
	}

	public int getWifiState() {
		return mWifiManager.getWifiState();
	}

	public void startScan() {
		mWifiManager.startScan();
	}

	public List<ScanResult> getWifiList() {
		return mWifiManager.getScanResults();
	}

	public WifiInfo getWifiInfo() {
		return mWifiManager.getConnectionInfo();
	}

	/** 当前连接的SSID(去掉引号)，未连接时 null */
	public String getConnectSsid() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		return info == null || info.getSSID() == null ? null : info.getSSID().replaceAll("\"", "");
	}

	/** 热点(网关)的IP，未连上时 0 */
	public int getApIp() {
		return mWifiManager.getDhcpInfo() == null ? 0 : mWifiManager.getDhcpInfo().gateway;
	}

	/** 重新连回原来的Wi-Fi */
	public void connectWifi() {
		OpenWifi();
		mWifiManager.reconnect();
	}

	/** 连接发送方的开放热点 */
	public void connectWifi(String ssid) {
		int netId = getNetworkId(ssid);
		if (netId == -1) {
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = "\"" + ssid + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			netId = mWifiManager.addNetwork(config);
		}
		LogManager.d("connectWifi ssid:" + ssid + ",netId:" + netId);
		mWifiManager.enableNetwork(netId, true);
		mWifiManager.reconnect();
	}

	public void disConnectWifi(String ssid) {
		int netId = getNetworkId(ssid);
		if (netId != -1) {
			mWifiManager.disableNetwork(netId);
		}
		mWifiManager.disconnect();
	}

	/** 删除保存的热点配置 */
	public void removeWifi(String ssid) {
		int netId = getNetworkId(ssid);
		if (netId != -1) {
			mWifiManager.removeNetwork(netId);
			mWifiManager.saveConfiguration();
		}
	}

	private int getNetworkId(String ssid) {
		List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
		if (list != null) {
			for (WifiConfiguration config : list) {
				if (("\"" + ssid + "\"").equals(config.SSID) || ssid.equals(config.SSID)) {
					return config.networkId;
				}
			}
		}
		return -1;
	}

	/** 创建名为 ssid 的开放热点(先关Wi-Fi)，系统不支持时返回 false */
	public boolean createWifiAp(String ssid) {
		mWifiManager.setWifiEnabled(false);
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = ssid;
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		return setWifiApEnabled(config, true);
	}

	public void closeWifiAp() {
		if (isWifiApEnabled()) {
			setWifiApEnabled(null, false);
		}
	}

	private boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
		try {
			Method method = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			boolean ok = (Boolean) method.invoke(mWifiManager, config, enabled);
			if (ok) {
				mApState = enabled ? WIFI_AP_STATE_ENABLED : WIFI_AP_STATE_DISABLED;
			}
			return ok;
		} catch (Exception e) {
			LogManager.e("setWifiApEnabled not supported:" + e);
			return false;
		}
	}

	/** 热点状态(10~14；旧系统为0~4)，取不到时返回自己记录的状态 */
	public int getWifiApState() {
		try {
			return (Integer) WifiManager.class.getMethod("getWifiApState").invoke(mWifiManager);
		} catch (Exception e) {
			return mApState;
		}
	}

	public boolean isWifiApEnabled() {
		int state = getWifiApState();
		return state == WIFI_AP_STATE_ENABLED || state == 3;
	}
}
