/*
 * Click listener for the dialog's confirm button: it starts a download for every stored app when
 * downloads are allowed, and otherwise shows a failure toast.
 */
package com.renvanex.market.acitvity;

import android.view.View;

import com.renvanex.market.R;
import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.comm.ToastUtil;

class DownloadAllClickListener implements View.OnClickListener {
	final DownloadDialogActivity activity;
	
	DownloadAllClickListener(DownloadDialogActivity activity) {
		this.activity=activity;
	}
	
	@Override
	public void onClick(View v) {
		if(AppUtils.canDownload(activity.getApplicationContext())){
             activity.downloadAll(activity.apkInfos);
        }else{
        	ToastUtil.show(activity.getResources().getString(R.string.download_failed));
        }
        // The dialog closes in both cases, whether or not any download started.
        activity.finish();
	}
}
