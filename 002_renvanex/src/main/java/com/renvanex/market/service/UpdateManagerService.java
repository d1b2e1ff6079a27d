/*
 * Downloads an update package for this app in the background and shows its progress in a
 * status-bar notification. onStartCommand reads the url and version code from the start intent
 * and, unless a download is already under way, calls downloadApk. downloadApk first checks for an
 * install.apk already in the download folder and installs it when its version code matches and its
 * signature matches this app's. Otherwise it sets the downloading flag, posts the notification and
 * starts an UpdateDownloadTask with the url. onDownloadProgress takes percentages, throttles
 * updates to the notification, and at 100 cancels it and stops the service.
 */
package com.renvanex.market.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.renvanex.market.R;
import com.renvanex.market.acitvity.DownloadManagerActivity;
import com.renvanex.market.apkcontroll.UpdateManager;
import com.renvanex.market.comm.ApkUtils;
import com.renvanex.market.comm.SharedPrefs;
import com.renvanex.market.util.Logger;
import com.renvanex.market.util.ThreadPools;

import java.io.File;
import java.util.Arrays;

public class UpdateManagerService extends Service {
    /**
     * Set to true when a download starts; while it is true, further start requests are ignored and
     * keep the current url and version.
     */
    private boolean downloading;
    private String downloadUrl;
    /**
     * -1 when the intent has no "code" extra; it is compared with the version code of an existing
     * install.apk.
     */
    private int versionCode;
    Context context;

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
        this.context = getApplicationContext();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        int i;
        // A null intent carries no url, so there is nothing to download and the service stops
        // itself.
        if (intent == null) {
            stopSelf();
            i = super.onStartCommand(intent, flags, startId);
        } else if (this.downloading) {
            i = super.onStartCommand(intent, flags, startId);
        } else {
            this.downloadUrl = intent.getStringExtra("url");
            this.versionCode = intent.getIntExtra("code", -1);
            // A missing or empty url stops the service without touching the download folder.
            if ((this.downloadUrl != null) && (this.downloadUrl.length() != 0)) {
                downloadApk();
                i = super.onStartCommand(intent, flags, startId);
            } else {
                stopSelf();
                i = super.onStartCommand(intent, flags, startId);
            }
        }
        return i;
    }

    private void downloadApk() {
        String dirPath;
        // "mounted" is the external storage ready state; without it the files go under the
        // download cache directory.
        if (Environment.getExternalStorageState().equals("mounted"))
            dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/bf/market/downloads";
        else
            dirPath = Environment.getDownloadCacheDirectory() + "/bf/market/downloads";
        File downloadDir = new File(dirPath);
        if (!downloadDir.exists())
            downloadDir.mkdirs();
        File apkFile = new File(downloadDir, "install.apk");
        if (apkFile.exists()) {
            // An already downloaded package of the wanted version, signed like this app, is installed directly
            if (getApkVersionCode(apkFile.getAbsolutePath(), getApplicationContext()) == this.versionCode
                    && hasOwnSignature(apkFile.getAbsolutePath())) {
                ApkUtils.installApk(this.context, apkFile);
                return;
            }
            // A file of another version or with a different signature is removed so the download
            // starts from an empty file.
            apkFile.delete();
        }
        this.downloading = true;
        showDownloadNotice(this.context.getString(R.string.app_name));
        UpdateDownloadTask task = new UpdateDownloadTask(this);
        // Before Honeycomb, execute() is used; on later versions the task runs on the executor
        // from ThreadPools.
        if (ApkUtils.isPreHoneycomb())
            task.execute(new String[]{this.downloadUrl});
        else
            task.executeOnExecutor(ThreadPools.getExecutor(), new String[]{this.downloadUrl});
    }

    /**
     * Returns true only if the archive parses, has at least one signature, has this app's package
     * name, and its signature array equals this app's element by element in order. It returns
     * false if this app's own package info cannot be read.
     */
    private boolean hasOwnSignature(String filePath) {
        PackageManager pm = this.context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !this.context.getPackageName().equals(archive.packageName))
            return false;
        try {
            PackageInfo own = pm.getPackageInfo(this.context.getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(own.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns -1 when the file cannot be parsed as a package. Pointing sourceDir and
     * publicSourceDir at the file affects only the returned info object; the result is just its
     * versionCode.
     */
    public int getApkVersionCode(String filePath, Context context) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        if (info != null) {
            ApplicationInfo appInfo = info.applicationInfo;
            appInfo.sourceDir = filePath;
            appInfo.publicSourceDir = filePath;
            return info.versionCode;
        } else {
            return -1;
        }
    }

    /**
     * Shown only while "setting_receive_notice" is on (default true). It uses notification id 1,
     * the same as the progress update and the cancel, so each one replaces the previous one.
     */
    private void showDownloadNotice(String title) {
        if (SharedPrefs.getInstance(this.context).getBoolean("setting_receive_notice", true)) {
            NotificationManager notificationManager = (NotificationManager) this.context.getSystemService("notification");
            long when = System.currentTimeMillis();
            Notification notification = new Notification(17301633, "", when);
            notification.flags = 2;
            this.notificationViews = new RemoteViews(this.context.getPackageName(), R.layout.update_progress_notification);
            this.notificationViews.setTextViewText(R.id.progress_app_name, title);
            notification.contentView = this.notificationViews;
            Intent intent = new Intent(this.context, DownloadManagerActivity.class);
            notification.contentIntent = PendingIntent.getActivity(this.context, 0, intent, 134217728);
            notificationManager.notify(1, notification);
        }
    }

    private void showProgressNotice(String title, int progress) {
        if (SharedPrefs.getInstance(this.context).getBoolean("setting_receive_notice", true)) {
            NotificationManager notificationManager = (NotificationManager) this.context.getSystemService("notification");
            long when = System.currentTimeMillis();
            Notification notification = new Notification(17301633, "", when);
            notification.flags = 2;
            this.notificationViews = new RemoteViews(this.context.getPackageName(), R.layout.update_progress_notification);
            this.notificationViews.setTextViewText(R.id.progress_app_name, title);
            this.notificationViews.setTextViewText(R.id.progress_number, progress + "%");
            this.notificationViews.setProgressBar(R.id.progress_bar, 100, progress, false);
            notification.contentView = this.notificationViews;
            Intent intent = new Intent(this.context, UpdateManager.class);
            notification.contentIntent = PendingIntent.getActivity(this.context, 0, intent, 134217728);
            notificationManager.notify(1, notification);
        }
    }

    /**
     * Clears notification id 1 and stops the service, whether or not a notice was ever posted.
     */
    final void cancelNotification() {
        ((NotificationManager) this.context.getSystemService("notification")).cancel(1);
        stopSelf();
    }

    RemoteViews notificationViews;
    /**
     * Starts at 0. The notification is redrawn only when progress is more than 2 above the last
     * value shown: after 10, an update of 12 is skipped and 13 is shown.
     */
    int lastProgress;

    public void onDownloadProgress(int progress) {
        Logger.debug("down load percent:" + progress);
        // 100 always cancels the notification, whatever lastProgress holds.
        if (progress == 100)
            cancelNotification();
        else if (progress - this.lastProgress > 2) {
            this.lastProgress = progress;
            showProgressNotice(this.context.getString(R.string.app_name), progress);
        }
    }
}
