package com.renvanex.firemarket.comm;

import android.content.Context;

import java.io.File;

/**
 * Text cache on disk (cache dir "ACache"), one file per key. Each file starts with the expiry
 * time in ms on its own line; expired entries read as null and are deleted.
 */
public class ACache {
	private static ACache mInstance;
	private final File mDir;

	private ACache(File dir) {
		mDir = dir;
	}

	public static synchronized ACache get(Context context) {
		File dir = new File(context.getCacheDir(), "ACache");
		if (mInstance == null || !mInstance.mDir.equals(dir)) {
			mInstance = new ACache(dir);
		}
		return mInstance;
	}

	/** Keeps value for saveTime seconds. */
	public void put(String key, String value, int saveTime) {
		FileUtils.writeFile(getFile(key), (System.currentTimeMillis() + saveTime * 1000L) + "\n" + value);
	}

	/** The stored value, or null when missing or expired. */
	public String getAsString(String key) {
		File file = getFile(key);
		String text = FileUtils.readFile(file);
		int end = text == null ? -1 : text.indexOf('\n');
		if (end < 0) {
			return null;
		}
		if (Long.parseLong(text.substring(0, end)) < System.currentTimeMillis()) {
			file.delete();
			return null;
		}
		return text.substring(end + 1);
	}

	private File getFile(String key) {
		return new File(mDir, Utils.MD5Encode(key, ""));
	}
}
