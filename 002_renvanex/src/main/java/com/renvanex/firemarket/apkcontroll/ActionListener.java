/*
 * Handles the download, update, install and pause actions a list item asks for. Download and
 * update take the same path. Offline shows a toast. On Wi-Fi the download starts at once. On any
 * other network, the "open_wifi" preference decides between starting at once and asking first in a
 * dialog whose download button starts it. The dialog lives in mDialog across calls, and
 * ActionListener itself keeps no other state besides the context.
 */
package com.renvanex.firemarket.apkcontroll;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.market.R;

public class ActionListener implements ItemActionListener {
    /**
     * Used for the network checks, preferences and resource strings, and handed to DownloadManager
     * for every start or stop.
     */
    public Context mContext;
    private Dialog mDialog;

    public ActionListener(Context context) {
        this.mContext = context;
    }

    @Override
    public boolean onStartDownload(final ApkInfo apk, final int position, final int groupPosition, final String type) {
        // Example: on mobile data with "open_wifi" never stored, getBoolean returns its default
        // true, so the dialog is shown instead of downloading. Storing false for the key skips the
        // prompt.
        if (Utils.isNetWorkAvaiable(this.mContext)) {
            if (Utils.isWIFINetWork(this.mContext)) {
                DownloadManager.startDownload(apk, position, groupPosition, type, this.mContext);
            } else if (PreferenceUtil.getInstance(this.mContext).getBoolean("open_wifi", true)) {
                showNetworkDialog(this.mContext, apk, position, groupPosition, type);
            } else {
                DownloadManager.startDownload(apk, position, groupPosition, type, this.mContext);
            }
        } else {
            ToastUtil.show(this.mContext.getResources().getString(R.string.net_work_connect_fail));
        }
        // True is returned in every branch, including offline, so a caller cannot tell from the
        // result whether a download began.
        return true;
    }

    /**
     * An update has no separate path: it is started through DownloadManager.startDownload with the
     * same checks as onStartDownload.
     */
    @Override
    public boolean onStartUpdate(final ApkInfo apk, final int position,final int groupPosition, final String type) {
        if (Utils.isNetWorkAvaiable(this.mContext)) {
            if (Utils.isWIFINetWork(this.mContext)) {
                DownloadManager.startDownload(apk, position, groupPosition, type, this.mContext);
            } else if (PreferenceUtil.getInstance(this.mContext).getBoolean("open_wifi", true)) {
                showNetworkDialog(this.mContext, apk, position, groupPosition, type);
            } else {
                DownloadManager.startDownload(apk, position, groupPosition, type, this.mContext);
            }
        } else {
            ToastUtil.show(this.mContext.getResources().getString(R.string.net_work_connect_fail));
        }
        return true;
    }

    @Override
    public boolean onStartInstall(ApkInfo apk) {
        installApk(apk);
        return true;
    }

    private void showNetworkDialog(Context context, final ApkInfo apk, final int position, final int groupPosition, final String type) {
        // The dialog is built once and then reused. While mDialog is non-null, a later call only
        // shows it again, and its buttons keep the arguments of the call that built it. Both
        // buttons, back and a tap outside set mDialog to null, so the next call builds a fresh dialog.
        if (mDialog == null) {
            mDialog = new Dialog(context, R.style.dialog);
            View contentView = View.inflate(context, R.layout.download_tips_dialog, null);
            // Dialog width is the screen width held in DisplayUtil.Winwidth minus the
            // dialog_window_margin dimension, cast to int. For example, 1080 minus 96.5 gives 983.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(DisplayUtil.Winwidth -context.getResources().getDimension(R.dimen.dialog_window_margin)), RelativeLayout.LayoutParams.WRAP_CONTENT);
            mDialog.setContentView(contentView, params);
            TextView textView = (TextView) mDialog.findViewById(R.id.update_content_textView);
            Button buttonCancel = (Button) contentView.findViewById(R.id.button_cancel);
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The isShowing check keeps dismiss from running on a dialog that is already
                    // hidden. Clearing the field afterwards is what makes the next call build a
                    // new dialog.
                    if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
                    mDialog = null;
                }
            });
            Button buttonDownload = (Button) contentView.findViewById(R.id.button_download);
            buttonDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the arguments captured when this dialog was built, and the listener's
                    // own mContext rather than the context passed in.
                    DownloadManager.startDownload(apk, position, groupPosition, type, mContext);
                    if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
                    mDialog = null;
                }
            });
            mDialog.setTitle(null);
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mDialog = null;
                }
            });
        }
        // Calls made while the dialog is already visible change nothing.
        if (!mDialog.isShowing()) mDialog.show();
    }

    /**
     * Hands off to Utils.installApk only when the apk and its download URL are both non-null.
     * Otherwise the request is silently ignored.
     */
    public void installApk(ApkInfo virtualApk) {
        if (virtualApk != null) {
            if (virtualApk != null && virtualApk.getDown_url() != null && virtualApk != null) {
                Utils.installApk(this.mContext, virtualApk);
            }
        }
    }

    @Override
    public void onPauseDownload(ApkInfo apk) {
        // Pausing is done by stopping the download through DownloadManager.stopDownload.
        DownloadManager.stopDownload(apk, this.mContext);
    }
}
