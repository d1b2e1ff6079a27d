/*
 * Reacts to package added, replaced and removed broadcasts by updating the market's local records
 * for that package. Each broadcast marks status 7 for the package in ApkDatabaseHelper and
 * announces "android.update.count". Add and replace then record the APK, push the installed
 * version code into ApkInfoManager and DownloadManager, start CheckAppUpdateService and report the
 * app label to MobileStats. Remove clears the package from those stores. Both paths delete the
 * saved APK unless the "del_apk" setting is false. Every broadcast ends by sending
 * "com.renvanex.market.packageRefresh".
 */
package com.renvanex.market.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.renvanex.market.db.ApkDatabaseHelper;
import com.renvanex.market.db.ApkInfoDao;
import com.renvanex.market.db.PkgRecordStore;
import com.renvanex.market.comm.ApkInfoManager;
import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.comm.SettingsStore;
import com.renvanex.market.download.DownloadManager;
import com.renvanex.market.service.CheckAppUpdateService;
import com.renvanex.market.stats.MobileStats;

public class AddPkgReceiver extends BroadcastReceiver {

    /**
     * The three helpers are created on first use and cached, so they last only as long as this
     * receiver object.
     */
    private ApkDatabaseHelper dbHelper;

    private ApkInfoDao apkFileHelper;

    private PkgRecordStore pkgRecordStore;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent refreshUi = new Intent("com.renvanex.market.packageRefresh");
        Uri uri = intent.getData();
        // Package broadcasts carry a "package:<name>" URI, so the scheme-specific part is the
        // package name. A broadcast with no data URI would throw at this line.
        String pkg = uri.getSchemeSpecificPart();
        String action = intent.getAction();
        if (dbHelper == null) {
            dbHelper = new ApkDatabaseHelper(context);
        }
        if (apkFileHelper == null) {
            apkFileHelper = new ApkInfoDao(context);
        }

        if (pkgRecordStore == null) {
            pkgRecordStore = new PkgRecordStore(context);
        }

        // Errors from the status update or its broadcast are swallowed, so the action-specific
        // handling below still runs.
        try {
            dbHelper.updateStatus(7, pkg);
            Intent intent1 = new Intent("android.update.count");
            context.sendBroadcast(intent1);
        } catch (Exception e) {
        }

        if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            pkgRecordStore.removeRecord(pkg);

            // The third argument tells recordApk whether an existing install was replaced.
            if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                apkFileHelper.recordApk(context, pkg, true);
            } else {
                apkFileHelper.recordApk(context, pkg, false);
            }
            // -1 if the package cannot be looked up, and that -1 is passed on to both status
            // updates.
            int versionCode = getVersionCode(context, pkg);
            ApkInfoManager.getInstance(context).updateInstalled(pkg, versionCode, 3, 2);
            DownloadManager.getInstance(context).updateStatus(pkg, versionCode, 3, 0);
            // Deletion is on by default, since the setting falls back to true when unset.
            if (SettingsStore.getInstance(context).getBoolean("del_apk", true)) {
                AppUtils.deleteFile(apkFileHelper.getApkPath(pkg));
            }

            DownloadManager.getInstance(context).refresh();

            // The service receives the package name as the "pkg" extra.
            Intent checkApp = new Intent(context, CheckAppUpdateService.class);
            checkApp.putExtra("pkg", pkg);
            context.startService(checkApp);

            // If the label lookup fails, only the stats report is skipped. All record updates have
            // already happened by this point.
            try {
                PackageManager manager = context.getPackageManager();
                String label = manager
                        .getApplicationLabel(
                                manager.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).applicationInfo)
                        .toString();
                MobileStats.sendInstalledApp(context, pkg, label);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            // Version 0 is passed because the removed package has no installed version.
            pkgRecordStore.removeRecord(pkg);
            DownloadManager.getInstance(context).updateStatus(pkg, 0, 0, 0);
            ApkInfoManager.getInstance(context).removeByPkg(pkg);
            ApkInfoManager.getInstance(context).removeUpdate(pkg);
            ApkInfoManager.getInstance(context).removeInstalled(pkg);
            if (SettingsStore.getInstance(context).getBoolean("del_apk", true)) {
                AppUtils.deleteFile(apkFileHelper.getApkPath(pkg));
            }
        }
        // Sent for every action, including ones that match neither branch.
        context.sendBroadcast(refreshUi);
    }

    /**
     * Returns the installed versionCode, or -1 when context or pkg is null or the lookup throws,
     * for example when the package is already gone.
     */
    private int getVersionCode(Context context, String pkg) {
        int version = -1;
        if (context != null && pkg != null) {
            PackageManager manager = context.getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(pkg,
                        PackageManager.GET_INSTRUMENTATION);
                version = info.versionCode;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return version;
    }
}
