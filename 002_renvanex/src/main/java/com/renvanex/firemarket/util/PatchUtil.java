/*
 * Builds a new APK from an old APK and a patch file through PatchClient, whose native library is
 * loaded once when the class loads.
 */
package com.renvanex.firemarket.util;

import cn.sgwhp.patchdroid.PatchClient;

import java.io.IOException;

public class PatchUtil {
    static{
        PatchClient.loadLib();
    }

    public static boolean makeNewApk(String oldApkPath, String newApkPath, String patchPath) {

        boolean isSuccessfull = false;

        try {
            PatchClient.applyPatch(oldApkPath, newApkPath, patchPath);
            isSuccessfull = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isSuccessfull;
    }

}
