package com.renvanex.firemarket.comm;

import com.renvanex.firemarket.MarketApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Small UTF-8 text files in the app's SD folder (MarketApplication.getAppCacheDir), such as
 * "bftemp", which keeps uuid and channel across reinstalls.
 */
public class FileUtils {

	/** The file's text, or null when it is missing or unreadable. */
	public static String readSdCard(String fileName) {
		return readFile(new File(MarketApplication.getAppCacheDir(), fileName));
	}

	/** Replaces the file's text, creating the folder if needed. Failures are only logged. */
	public static void writeToSdCard(String fileName, String content) {
		writeFile(new File(MarketApplication.getAppCacheDir(), fileName), content);
	}

	static String readFile(File file) {
		if (!file.isFile()) {
			return null;
		}
		try {
			FileInputStream in = new FileInputStream(file);
			byte[] data = new byte[(int) file.length()];
			int n = 0;
			while (n < data.length) {
				int r = in.read(data, n, data.length - n);
				if (r < 0) {
					break;
				}
				n += r;
			}
			in.close();
			return new String(data, 0, n, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	static void writeFile(File file, String content) {
		try {
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file, false);
			try {
				out.write(content.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
