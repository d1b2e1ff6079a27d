/*
 * Click listener on the download manager screen that opens the search activity, using the manager
 * activity as the launching context.
 */
package com.renvanex.market.acitvity;

import android.content.Intent;
import android.view.View;

class SearchClickListener implements View.OnClickListener {
	final DownloadManagerActivity activity;
	
	SearchClickListener(DownloadManagerActivity activity) {
		this.activity=activity;
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity,SearchActivity.class);
		activity.startActivity(intent);
	}
}
