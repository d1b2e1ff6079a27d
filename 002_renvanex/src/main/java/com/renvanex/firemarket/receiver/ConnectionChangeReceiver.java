/*
 * Reacts to connectivity broadcasts that report a connected network. It announces the connection,
 * picks the download thread limit for the network class and, when DownloadService is not running,
 * looks at the failed downloads. On Wi-Fi it restarts every failed download directly. On mobile
 * data, with the app in the foreground, it opens DownloadDialogActivity instead. showCheckView
 * builds a dialog whose two buttons only show a toast, and nothing in this file calls it.
 */
package com.renvanex.firemarket.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.renvanex.firemarket.acitvity.DownloadDialogActivity;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.dao.DownloadDao;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.util.MutualDialog;
import com.renvanex.market.R;

import java.util.List;

public class ConnectionChangeReceiver extends BroadcastReceiver {

    private Context mContext;

    private DownloadDao mDownloadDao;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored because startDownload and showCheckView take no context; it is overwritten on
        // every broadcast.
        this.mContext = context;
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobNetInfo = manager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiNetInfo = manager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // The extra describes the network whose state changed, while mobNetInfo and
            // wifiNetInfo hold the current state of each network type.
            NetworkInfo info = intent
                    .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (info != null) {
                if (NetworkInfo.State.CONNECTED == info.getState()) {
                    Intent intentNet = new Intent("com.bianfng.firefly.net.connect.successfull");
                    mContext.sendBroadcast(intentNet);
					/* 如果网络变化，判断当前是否为2G网络，如果是控制下载个数 */
					if (Utils.is2GNetWork(mContext)) {
						// Max_Thread is static and shared, so this limit applies to every download
						// started afterwards, until the next connectivity change sets it again.
						Constants.Max_Thread = Constants.Max_Thread_small;

					} else {
						Constants.Max_Thread = Constants.Max_Thread_big;
					}
                    // Failed downloads are only looked at when the service, found by its class
                    // name, is not running.
                    if (!Utils.isServiceRunning(mContext,
                            "com.renvanex.firemarket.download.DownloadService")) {
                        if(mDownloadDao == null) {
                            mDownloadDao = new DownloadDao(mContext);
                        }
                        List<ApkInfo> mApkInfoList = mDownloadDao.getFailedList();
                        // With no failed downloads the receiver returns before any download starts
                        // or any UI is shown.
                        if(mApkInfoList == null || mApkInfoList.size() == 0){
                            return;
                        }
                        // When Wi-Fi is connected, every failed item is restarted without asking
                        // the user.
                        if (wifiNetInfo != null && wifiNetInfo.isConnected()) {
                            startDownload(mApkInfoList);
                        } else {
                                // In the background nothing happens, and the failed items stay as
                                // they are until a later broadcast.
                                if (Utils.isApplicationBroughtToBackground(mContext)) {
                                    //在后台
                                } else {
                                    //在前台
                                    if (wifiNetInfo != null && wifiNetInfo.isConnected()) {
                                        //wifi连接
                                    } else if (mobNetInfo != null && mobNetInfo.isConnected()) {
                                        Intent intent1 = new Intent(mContext, DownloadDialogActivity.class);
                                        // A context that is not an activity can only start an
                                        // activity in a new task.
                                        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mContext.startActivity(intent1);
                                    }
                                }

                        }


                    }
                } else {
                    info.getType();
                }
            }
        }

    }
    /**
     * Hands each item to DownloadManager in list order, using the context stored by onReceive, so
     * this relies on onReceive having run first.
     */
    public void startDownload(List<ApkInfo> apkInfoList){
        for (int i = 0; i < apkInfoList.size(); i++) {
            ApkInfo apkInfo = apkInfoList.get(i);
            DownloadManager.startDownload(apkInfo,mContext);
        }
    }
    private MutualDialog mMutualDialog;

    /**
     * The dialog is created once and reused; each call shows it and then replaces the click
     * listener.
     */
    public void showCheckView() {
        if (mMutualDialog == null) {
            mMutualDialog = new MutualDialog(mContext, R.style.dialog);
        }
        mMutualDialog.show();
        mMutualDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel and continue each only show a toast naming the choice; neither starts nor
                // stops a download.
                switch (v.getId()) {
                    case R.id.button_cancel:
                        //取消下载
                        ToastUtil.show("取消下载");
                        break;
                    case R.id.button_download:
                        //继续下载
                        ToastUtil.show("继续下载");
                        break;
                }
            }
        });
    }
}
