package com.renvanex.firemarket.util;

import android.util.Log;

/**
 * 日志输出类，所有日志以同一个TAG输出，DEBUG为false时不输出
 */
public class LogManager {

	public static final String TAG = "firemarket";

	/** 日志开关 */
	public static boolean DEBUG = true;

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		if (DEBUG) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void e(String msg) {
		if (DEBUG) {
			Log.e(TAG, String.valueOf(msg));
		}
	}

	public static void printStackTrace(Exception e) {
		if (DEBUG) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}
}
