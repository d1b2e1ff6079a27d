package com.renvanex.firemarket.comm;

import android.content.Context;

import com.renvanex.firemarket.model.SendFile;

import java.util.Hashtable;

/**
 * The files picked for sending, keyed by file path. One selection is shared by the send screens
 * and FastService.
 */
public class sendFileUtils {
	private static sendFileUtils mInstance;
	public Hashtable<String, SendFile> mhaHashMap = new Hashtable<String, SendFile>();

	private sendFileUtils() {
	}

	public static synchronized sendFileUtils getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new sendFileUtils();
		}
		return mInstance;
	}
}
