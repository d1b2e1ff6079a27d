package com.renvanex.firemarket.comm;

import android.content.Context;

import com.renvanex.firemarket.model.ApkInfo;

import java.io.File;

public class PackageUtils {

	/**
	 * Hands the downloaded apk at filePath to the system installer.
	 */
	public static void install(Context context, String filePath, ApkInfo info) {
		Utils.installApk(context, new File(filePath));
	}
}
