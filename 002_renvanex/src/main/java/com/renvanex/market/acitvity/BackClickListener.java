/*
 * Click listener that forwards a tap to the download manager activity's back-press handling.
 */
package com.renvanex.market.acitvity;

import android.view.View;

class BackClickListener implements View.OnClickListener {
	final DownloadManagerActivity activity;
	BackClickListener(DownloadManagerActivity activity) {
		this.activity=activity;
	}
	
	@Override
	public void onClick(View v) {
	    activity.onBackPressed();
	}
}
