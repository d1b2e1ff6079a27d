/*
 * Keeps the market's local records in step with package install, upgrade and removal broadcasts.
 * Every broadcast first drops the package's type-7 record and announces a count update, and ends
 * with a refresh broadcast. A fresh install or an upgrade clears the local APK entry, marks the
 * download as installed, records the installed version with ApkUtils and DownloadManager, may
 * delete the cached package file, starts CheckAppUpdateService and reports the app to stats. A
 * plain removal resets the download state, drops all three refer kinds and may delete the cached
 * file.
 */
package com.renvanex.firemarket.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.renvanex.firemarket.comm.ApkUtils;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.dao.Dao;
import com.renvanex.firemarket.dao.DownloadDao;
import com.renvanex.firemarket.dao.LocalInfoDao;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.service.CheckAppUpdateService;
import com.renvanex.firemarket.stats.MobileStats;

public class AddPkgReceiver extends BroadcastReceiver {

    private static PackageManager mPM;
    /**
     * The DAOs are created lazily on the first onReceive and reused for as long as this receiver
     * instance lives.
     */
    private Dao mDao;
    private DownloadDao mDownloadDao;
    private LocalInfoDao mLocalInfoDao;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent refreshIntent = new Intent("com.renvanex.firemarket.packageRefresh");

        // The intent data is a package: URI, and its scheme-specific part is the bare package
        // name, for example "com.example.app".
        String pkgName = intent.getData().getSchemeSpecificPart();
        String action = intent.getAction();
        // During an upgrade the system sends REMOVED and ADDED with this extra set to true,
        // followed by REPLACED. The checks below skip the first two, so an upgrade is handled
        // once, as a replace.
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

        if (mDao == null) {
            mDao = new Dao(context);
        }
        if (mDownloadDao == null) {
            mDownloadDao = new DownloadDao(context);
        }
        if (mLocalInfoDao == null) {
            mLocalInfoDao = new LocalInfoDao(context);
        }
		/*
		 * 删除该包名类型为 7 的应用记录，并通知刷新更新数量
		 */
        try {
            // Runs for every action. Any failure here is swallowed so that the install and remove
            // handling below still runs.
            mDao.deleteAppinfoByTypeAndPkg(7, pkgName);
            context.sendBroadcast(new Intent("android.firefly.update.count"));
        } catch (Exception e) {

        }

        if ((Intent.ACTION_PACKAGE_ADDED.equals(action) && !replacing)
                || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {

			/* 在本地APK列表删除 */
            mLocalInfoDao.deleteAppinfoByTypeAndPkg(pkgName);

            // The flag tells the download DAO whether the package was upgraded (true) or newly
            // installed (false).
            if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                mDownloadDao.updateInstalledAPPState(context, pkgName, true);
            } else {
                mDownloadDao.updateInstalledAPPState(context, pkgName, false);
            }

            // Gives -1 if the package can no longer be looked up, and that -1 is what gets passed
            // on to addRefer and notifyDownloadStateChanged.
            int vcode = getVersionCode(context, pkgName);

            ApkUtils.getInstance(context).addRefer(pkgName, vcode, Constants.DOWNLOAD_INSTALLED, ApkUtils.REFRE_TYPE_LOCAL);
            DownloadManager.getInstance(context).notifyDownloadStateChanged(
                    pkgName, vcode, Constants.DOWNLOAD_INSTALLED, 0);

            // The "del_apk" preference counts as true when it is unset, so the cached package file
            // is deleted unless that preference has been set to false.
            if (PreferenceUtil.getInstance(context).getBoolean(
                    "del_apk", true)) {
                String path = mDownloadDao.getDownloadedUrlByPackName(pkgName);//缓存路径
                Utils.delFile(path);
            }

            DownloadManager.getInstance(context).notifyCountChange();
			/* 启动更新检查服务 */
            Intent i = new Intent(context, CheckAppUpdateService.class);
            i.putExtra("pkg", pkgName);
            context.startService(i);

            /* 统计接口，安装app上报 */
            try{
                PackageManager pm = null;
                try{
                    pm = context
                            .getPackageManager();
                    PackageInfo pi = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
                    ApplicationInfo ai = pi.applicationInfo;
                    String appname =  pm.getApplicationLabel(ai).toString();
                    MobileStats.sendAppChange(context, pkgName, appname);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }catch(Throwable  e){
                throw e;
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !replacing) {
            mLocalInfoDao.deleteAppinfoByTypeAndPkg(pkgName);

            // Version 0 with DOWNLOAD_INIT puts the package back into the not-downloaded state for
            // listeners.
            DownloadManager.getInstance(context).notifyDownloadStateChanged(
                    pkgName, 0, Constants.DOWNLOAD_INIT, 0);

            ApkUtils.getInstance(context).removeLocalRefer(pkgName);

            ApkUtils.getInstance(context).removeDownloadRefer(pkgName);

            ApkUtils.getInstance(context).removeAutoRefer(pkgName);

            if (PreferenceUtil.getInstance(context).getBoolean("del_apk", true)) {
                String path = mDownloadDao.getDownloadedUrlByPackName(pkgName);
                Utils.delFile(path);
            }
        }

        // Sent for every broadcast, including actions that match neither branch, for example ADDED
        // while replacing.
        context.sendBroadcast(refreshIntent);
    }

    /**
     * 获取已安装应用的版本号
     *
     * @param context
     * @param packageName
     * @return 版本号，获取失败时为 -1
     */
    private int getVersionCode(Context context, String packageName) {
        // Starts at -1 and stays there when the context or name is null or when getPackageInfo
        // throws, for example if the package was removed again in the meantime.
        int versionCode = -1;
        if (context != null && packageName != null) {
            PackageManager pm = context.getPackageManager();
            PackageInfo info;
            try {
                info = pm.getPackageInfo(packageName, PackageManager.GET_INSTRUMENTATION);
                versionCode = info.versionCode;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return versionCode;
    }
}
