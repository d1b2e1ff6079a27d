package com.renvanex.firemarket.comm;

import java.io.File;

public class ShellUtils {

	/** True when an su binary is present in one of the usual places. */
	public static boolean is_root() {
		for (String dir : new String[] { "/system/bin/", "/system/xbin/", "/sbin/", "/su/bin/" }) {
			if (new File(dir + "su").exists()) {
				return true;
			}
		}
		return false;
	}
}
