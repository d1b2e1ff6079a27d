package com.renvanex.market.download;

import android.content.Context;
import android.view.View;

import com.renvanex.market.db.ApkInfoDao;

class RedownloadByUrlClickListener implements View.OnClickListener{

	private final String downloadUrl;

	private final Context context;

	RedownloadByUrlClickListener(final Context context,final String url) {
		this.context = context;
		this.downloadUrl = url;
	}

	@Override
	public void onClick(View arg0) {
		// Deletes the stored record for this URL before downloading it again, then closes and
		// clears the shared dialog.
		ApkInfoDao apkInfoDao = new ApkInfoDao(context);
		apkInfoDao.deleteByUrl(downloadUrl);
		DownloadManager.getInstance(context).downloadByUrl(downloadUrl, 0, 0, 0);
		if(DownloadConfig.dialog != null && DownloadConfig.dialog.isShowing()){
			DownloadConfig.dialog.dismiss();
			DownloadConfig.dialog = null;
		}
	}
	
}
