package com.renvanex.firemarket.comm;

import com.renvanex.firemarket.MarketApplication;

/**
 * Network state of the application context, for callers that have no context at hand.
 */
public class NetUtils {

	/** True while the active network is Wi-Fi. */
	public static boolean isWifi() {
		return Utils.isWIFINetWork(MarketApplication.mApp);
	}

	/** True while any network is connected. */
	public static boolean isAvailable() {
		return Utils.isNetWorkAvaiable(MarketApplication.mApp);
	}
}
