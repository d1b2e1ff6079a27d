/*
 * Stand-in for the xUtils class com.lidroid.xutils.util.LogUtils: logs through android.util.Log,
 * tagged with the calling class.
 */
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {

	public static void d(String content) {
		String caller = new Throwable().getStackTrace()[1].getClassName();
		Log.d(caller.substring(caller.lastIndexOf('.') + 1), content);
	}
}
