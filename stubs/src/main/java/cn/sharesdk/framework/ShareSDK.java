/*
 * Stand-in for the ShareSDK class cn.sharesdk.framework.ShareSDK: there is no WeChat client here,
 * so every platform it hands out is not valid and reports a share as failed.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}

	public static void stopSDK() {
	}

	public static Platform getPlatform(Context context, String name) {
		return new Platform(name);
	}
}
