package com.renvanex.market.util;

import android.content.Context;
import android.view.View;

import com.renvanex.market.download.DownloadManager;
import com.renvanex.market.model.ApkInfo;

class StartDownloadClickListener implements View.OnClickListener {
	private ApkInfo apkInfo;
	private Context context;
	DialogHolder holder;
	
	public void onClick(View arg0) {
		// The download starts first and runs even if the dialog is already gone.
		DownloadManager.download(apkInfo, context);
		if(holder.dialog != null && holder.dialog.isShowing()) {
            holder.dialog.dismiss();
        }
        // The holder is cleared whether or not a dismiss happened.
        holder.dialog = null;
	}

}
