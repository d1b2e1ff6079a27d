package com.renvanex.market.apkcontroll;

import android.view.View;

import com.renvanex.market.download.DownloadManager;
import com.renvanex.market.model.ApkInfo;

class NetworkDialogDownloadListener
  implements View.OnClickListener
{
  final ActionDialog actionDialog;
  private final ApkInfo apkInfo;
  private final int groupType;
  private final int itemType;
  private final String filePath;

  NetworkDialogDownloadListener(ActionDialog actionDialog, ApkInfo apkInfo, int groupType, int itemType, String filePath)
  {
    this.actionDialog = actionDialog;
    this.apkInfo = apkInfo;
    this.groupType = groupType;
    this.itemType = itemType;
    this.filePath = filePath;
  }

  @Override
  public void onClick(View view)
  {
    // Uses the values captured when the listener was built. The dialog is then closed, and its
    // reference is cleared whether or not it was showing.
    DownloadManager.startDownload(this.apkInfo, this.groupType, this.itemType, this.filePath, this.actionDialog.context);
    if ((this.actionDialog.dialog != null) && (this.actionDialog.dialog.isShowing()))
      this.actionDialog.dialog.dismiss();
    this.actionDialog.dialog = null;
  }
}
