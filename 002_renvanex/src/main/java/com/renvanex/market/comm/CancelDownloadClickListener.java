package com.renvanex.market.comm;

import android.content.Context;
import android.view.View;

import com.renvanex.market.download.DownloadManager;
import com.renvanex.market.model.ApkInfo;

/**
 * On click, resets the item to status 0 with no downloaded bytes, drops its download task, then
 * closes the shared dialog if it is showing.
 */
class CancelDownloadClickListener implements View.OnClickListener{

	
	private final ApkInfo info;
	private final Context context;

	CancelDownloadClickListener(final ApkInfo info,final Context context){
		this.info = info;
		this.context = context;
	}
	@Override
	public void onClick(View arg0) {
		info.setStatus(0);
		info.setDownSize(0);
		DownloadManager.getInstance(context).removeTask(info);
		if(AppUtils.dialog != null && AppUtils.dialog.isShowing()){
			AppUtils.dialog.dismiss();
		}
	}
	
}
