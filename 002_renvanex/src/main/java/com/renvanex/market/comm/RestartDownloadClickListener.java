package com.renvanex.market.comm;

import android.content.Context;
import android.view.View;

import com.renvanex.market.download.DownloadManager;
import com.renvanex.market.model.ApkInfo;

class RestartDownloadClickListener implements View.OnClickListener{

	
	private final ApkInfo info;
	private final Context context;

	RestartDownloadClickListener(final ApkInfo info,final Context context){
		this.info = info;
		this.context = context;
	}
	@Override
	public void onClick(View arg0) {
		// Size is zeroed and status set to 9 before the old task is removed, so the restarted
		// download begins from zero.
		info.setDownSize(0);
		info.setStatus(9);
		DownloadManager.getInstance(context).removeTask(info);
		DownloadManager.startDownload(info, context);
		if(AppUtils.dialog != null && AppUtils.dialog.isShowing()){
			AppUtils.dialog.dismiss();
			AppUtils.dialog = null;
		}
	}
	
}
