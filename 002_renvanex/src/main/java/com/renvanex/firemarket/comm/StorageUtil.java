package com.renvanex.firemarket.comm;

import android.os.Environment;

import com.renvanex.firemarket.MarketApplication;

/**
 * Free space in bytes on the external storage and on the app's internal storage.
 */
public class StorageUtil {
	private static final long ERROR = -1;

	public static boolean externalMemoryAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static long getAvailableInternalMemorySize() {
		return MarketApplication.mApp.getFilesDir().getUsableSpace();
	}

	/** -1 when no external storage is mounted. */
	public static long getAvailableExternalMemorySize() {
		if (!externalMemoryAvailable()) {
			return ERROR;
		}
		return Environment.getExternalStorageDirectory().getUsableSpace();
	}
}
