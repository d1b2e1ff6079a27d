/*
 * Actions a list item can ask for on an ApkInfo: start a download, start an update, install, or
 * pause. ActionListener implements them.
 */
package com.renvanex.firemarket.apkcontroll;

import com.renvanex.firemarket.model.ApkInfo;

public interface ItemActionListener {
    /*开始下载*/
    public boolean onStartDownload(ApkInfo apk, int groudPosition,int childPosition, String ptype);

    /*开始更新*/
    public boolean onStartUpdate(ApkInfo apk, int groudPosition,int childPosition, String ptype);

    public boolean onStartInstall(ApkInfo apk);

    public void onPauseDownload(ApkInfo apk);
}
