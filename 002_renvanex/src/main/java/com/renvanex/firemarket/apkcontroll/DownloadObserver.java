/*
 * Callback that receives an ApkInfo when a download progresses, and a string id with an int state
 * when its state changes.
 */
package com.renvanex.firemarket.apkcontroll;

import com.renvanex.firemarket.model.ApkInfo;

public interface DownloadObserver {
    public void onDownloadProgressed(ApkInfo virtualApk);

    public void onDownloadStateChanged(String id, int state);
}
