/*
 * Click listener that closes the download dialog activity by finishing it, starting no download.
 */
package com.renvanex.market.acitvity;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
	final DownloadDialogActivity activity;
	
	CancelClickListener(DownloadDialogActivity activity) {
		this.activity=activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.finish();
	}

}
