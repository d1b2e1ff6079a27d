/*
 * Checks the server for a newer app version, offers it in a dialog, and shows download progress in
 * a status-bar notification. checkUpdate keeps the activity and sends a Release-update request.
 * onRequest compares the installed versionCode with the server's update_num and shows the dialog
 * when the server's is higher. The update button starts an UpdateCheckTask on the download URL and
 * dismisses the dialog. A force value of 1 makes the dialog non-cancelable and hides its close
 * button. A single lazily created instance holds this state until release clears it.
 */
package com.renvanex.market.apkcontroll;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.renvanex.market.MarketApplication;
import com.renvanex.market.R;
import com.renvanex.market.acitvity.DownloadManagerActivity;
import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.comm.DisplayUtil;
import com.renvanex.market.comm.ToastUtil;
import com.renvanex.market.comm.http.RequestListener;
import com.renvanex.market.comm.http.RequestTask;
import com.renvanex.market.model.ApkInfo;
import com.renvanex.market.util.Logger;
import com.renvanex.market.util.ThreadPool;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager implements View.OnClickListener, RequestListener {
    Activity activity;
    private String changelog;
    private String downloadUrl;
    Dialog updateDialog;
    private String versionName;
    private static UpdateManager instance;
    /**
     * 1 marks a forced update, which changes the dialog and makes cancel finish the activity.
     */
    int forceUpdate;
    RemoteViews notificationViews;
    /**
     * The no-update toast is shown only when this is true.
     */
    boolean isManualCheck;

    private UpdateManager() {

    }

    /**
     * Created on first use; after release sets instance to null, the next call builds a fresh one.
     */
    public static UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    /**
     * Drops pending handler messages and the activity and dialog references, and clears the
     * singleton.
     */
    public void release() {
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        this.activity = null;
        updateDialog = null;
        instance = null;
    }

    public void checkUpdate(Activity activity, boolean isManual) {
        if (activity != null) {
            this.activity = activity;
            this.isManualCheck = isManual;
            // Request parameters are "1", "Android" and the app's channel id, run on the shared
            // executor from Honeycomb on.
            RequestTask task = new RequestTask(activity);
            task.setListener(this);
            task.setMethod("Release-update");
            String channelId = AppUtils.getChannel(activity);
            if (!AppUtils.isAtLeastHoneycomb())
                task.execute("1", "Android", channelId);
            else
                task.executeOnExecutor(ThreadPool.getExecutor(), "1", "Android",
                        channelId);
        }
    }

    private void showDownloadNotification(String apkName) {
        NotificationManager manager = (NotificationManager) activity
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification here uses id 1, so progress updates replace the starting notification
        // and cancelNotification removes whichever is showing.
        int id = android.R.drawable.stat_sys_download;
        // FLAG_ONGOING_EVENT keeps the notification from being swiped away while the download
        // runs.
        int visibility = Notification.FLAG_ONGOING_EVENT;
        // 第一个参数resId指定了该Notification状态栏的图标
        // 第二个参数tickerText指定了该Notification的状态栏首次出现时的提示文本
        // 第三个参数最为神奇，它指定了系统状态栏收到Notification时的时间，是System.currentTimeMillis()的返回值
        Notification notification = new Notification(id, "",
                System.currentTimeMillis());
        notification.flags = visibility;
        notificationViews = new RemoteViews(activity.getPackageName(),
                R.layout.notification_download_new);
        notificationViews.setTextViewText(R.id.tvApkName2, apkName); // 标题
        notification.contentView = notificationViews;
        Intent intent = new Intent(activity, DownloadManagerActivity.class);
        // Tapping the notification opens DownloadManagerActivity; FLAG_UPDATE_CURRENT reuses the
        // same pending intent each time.
        notification.contentIntent = PendingIntent.getActivity(activity, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        manager.notify(1, notification);
    }

    private void showProgressNotification(String apkName, int progress) {
        Logger.trace("跟新界面" + progress);
        NotificationManager manager = (NotificationManager) activity
                .getSystemService(Context.NOTIFICATION_SERVICE);
        int id = android.R.drawable.stat_sys_download;
        int visibility = Notification.FLAG_ONGOING_EVENT;
        // 第一个参数resId指定了该Notification状态栏的图标
        // 第二个参数tickerText指定了该Notification的状态栏首次出现时的提示文本
        // 第三个参数最为神奇，它指定了系统状态栏收到Notification时的时间，是System.currentTimeMillis()的返回值
        Notification notification = new Notification(id, "",
                System.currentTimeMillis());
        notification.flags = visibility;
        // A percent of 45 shows as "45%" beside a bar whose maximum is 100.
        String percentage = progress + "%";
        notificationViews = new RemoteViews(activity.getPackageName(),
                R.layout.notification_download_new);
        notificationViews.setTextViewText(R.id.tvApkName2, apkName); // 标题
        notificationViews.setTextViewText(R.id.tvPercent, percentage); // 百分比进度
        notificationViews.setProgressBar(R.id.pbDownloading, 100,
                progress, false); // 下载进度
        notification.contentView = notificationViews;
        Intent intent = new Intent(activity, DownloadManagerActivity.class);
        notification.contentIntent = PendingIntent.getActivity(activity, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        manager.notify(1, notification);

    }

    private void cancelNotification() {
        NotificationManager manager = (NotificationManager) activity
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(1);
    }

    /**
     * The last percent drawn; it is reset to 0 before each download so throttling starts fresh.
     */
    int lastProgress = 0;

    /**
     * Redraws only when the percent is more than 2 above the last drawn value, so from 10 it
     * redraws at 13 but not at 12. A value of 100 cancels the notification instead of drawing it.
     */
    public void onDownloadProgress(int percent) {
        Logger.trace("down load percent:" + percent);
        if (percent == 100) {
            cancelNotification();
        } else if ((percent - lastProgress) > 2) {
            Log.v("UpdateManager", "down load percent:" + percent);
            lastProgress = percent;
            showProgressNotification(activity.getString(R.string.update_name),
                    percent);
        }
    }

    private void startDownload() {
        String downloadUrl = this.downloadUrl;
        ApkInfo apkInfo = new ApkInfo();
        // The notification without a percentage appears before the task starts, and progress
        // updates later replace it.
        showDownloadNotification(activity.getString(R.string.update_name));
        UpdateCheckTask task = new UpdateCheckTask(this, this);
        if (!AppUtils.isAtLeastHoneycomb())
            task.execute(this.downloadUrl);
        else
            task.executeOnExecutor(ThreadPool.getExecutor(), this.downloadUrl);
    }

    @Override
    public void onClick(View paramView) {
        switch (paramView.getId()) {
            case R.id.BtnCancel2:
                if (updateDialog != null) {
                    updateDialog.dismiss();
                    // For a forced update, closing the dialog also finishes the activity.
                    if (forceUpdate == 1) {
                        activity.finish();
                    }
                }
                break;
            case R.id.btnUpdate:
                if (updateDialog != null) {
                    // Resets the throttle before a new download starts.
                    lastProgress = 0;
                    startDownload();
                    updateDialog.dismiss();
                }
                break;
        }
    }

    /**
     * The dialog is built and filled only on the first call; later calls reuse it as it is and
     * just show it if hidden.
     */
    private void showUpdateDialog() {
        if (updateDialog == null) {
            updateDialog = new Dialog(activity, R.style.DialogStyle);
            View contentView = LayoutInflater.from(activity).inflate(
                    R.layout.dialog_update_new, null);
            // Dialog width is the screen width minus the gap_10x14 dimension, with height wrapping
            // the content.
            float gapWidth = DisplayUtil.screenWidth
                    - activity.getResources().getDimension(R.dimen.gap_10x14);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    (int) gapWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
            updateDialog.setContentView(contentView, params);
            TextView head = (TextView) contentView
                    .findViewById(R.id.tvUpdateTitle);
            head.setText("检查到最新版本v" + versionName + ",更新内容为:");
            TextView content = (TextView) contentView
                    .findViewById(R.id.tvComment4);
            content.setVisibility(View.VISIBLE);
            content.setText(changelog);
            content.setMovementMethod(new ScrollingMovementMethod());
            Button closeBtn = (Button) contentView
                    .findViewById(R.id.BtnCancel2);
            closeBtn.setOnClickListener(this);
            Button updateBtn = (Button) contentView.findViewById(R.id.btnUpdate);
            updateBtn.setOnClickListener(this);
            if (forceUpdate == 1) {
                updateDialog.setCancelable(false);
                closeBtn.setVisibility(View.GONE);
                updateBtn.setText("立即更新");
            } else {
                updateDialog.setCancelable(true);
                closeBtn.setVisibility(View.VISIBLE);
                updateBtn.setText("下载");
            }
            updateDialog.setTitle(null);
        }
        if (!updateDialog.isShowing())
            updateDialog.show();
    }

    @Override
    public void onRequest(String method, int errorCode, String content) {
        if (activity != null) {
            // Sent on every response, before the method is checked, whatever the outcome.
            activity.sendBroadcast(new Intent("com.update.animation.end"));
        }
        if (method.equals("Release-update")) {
            if (errorCode == 0) {
                try {
                    PackageManager pm = activity.getPackageManager();
                    PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
                    String versionCode = pi.versionCode + "";
                    JSONObject jsonObject2 = new JSONObject(content).getJSONObject("data");
                    if (jsonObject2 == null) {
                        if (isManualCheck) {
                            showNoUpdateToast();
                        }
                    }
                    int currentver = jsonObject2.getInt("update_num");
                    changelog = jsonObject2.getString("changes");
                    versionName = jsonObject2.getString("version");
                    downloadUrl = jsonObject2.getString("down_url");
                    forceUpdate = jsonObject2.getInt("force");
                    // Installed versionCode 12 and update_num 13 show the dialog; equal or lower
                    // values give the no-update toast on a manual check.
                    if (Integer.parseInt(versionCode) < currentver) {
                        showUpdateDialog();
                    } else {
                        if (isManualCheck) {
                            showNoUpdateToast();
                        }
                    }
                } catch (JSONException e) {
                    if (isManualCheck) {
                        showNoUpdateToast();
                    }
                } catch (Exception e) {
                }
            } else if (errorCode == -1) {
                ToastUtil.show(activity.getResources().getString(
                        R.string.network_error));
            }
        }
    }

    public void showNoUpdateToast() {
        // The toast wording depends on MarketApplication.isTimeToRefresh.
        if (((MarketApplication) activity.getApplication()).isTimeToRefresh()) {
            ToastUtil.show("亲，暂无新版本哦。");
        } else {
            ToastUtil.show("亲，真的没有新版本了，请稍等几天吧。");
        }
    }

    /**
     * Created per instance; release removes its pending callbacks and messages.
     */
    private Handler handler = new UpdateHandler(this);
}
