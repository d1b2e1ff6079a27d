/*
 * Orders installed packages by the modification time of their APK files, newest first; a missing
 * file reports 0 from lastModified and sorts last.
 */
package com.renvanex.firemarket.util;

import android.content.pm.PackageInfo;

import java.io.File;
import java.util.Comparator;

public class SortByDate implements Comparator<PackageInfo> {

	@Override
	public int compare(PackageInfo s1, PackageInfo s2) {

		File appFile1 = new File(s1.applicationInfo.publicSourceDir);
		long a = appFile1.lastModified();
		File appFile2 = new File(s2.applicationInfo.publicSourceDir);
		long b = appFile2.lastModified();

		// newest first
		return b > a ? 1 : (b < a ? -1 : 0);
	}

}
