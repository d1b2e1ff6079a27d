/*
 * Opens the details screen for one download entry and starts it with the owning adapter's context.
 * The app's package name goes under apkpkg and its id under apkid, the same key pair the history
 * and list detail listeners send.
 */
package com.renvanex.market.fragment.adapter;

import android.content.Intent;
import android.view.View;

import com.renvanex.market.acitvity.ApkDetailsActivity;
import com.renvanex.market.model.ApkInfo;

class DownloadManagerDetailsClickListener implements View.OnClickListener {
		final DownloadManagerAdapter owner;
		private final ApkInfo info;

		DownloadManagerDetailsClickListener(DownloadManagerAdapter adapter,
				ApkInfo apkInfo) {
			owner = adapter;
			info = apkInfo;
		}

		@Override
		public void onClick(View view) {
			Intent detailsIntent = new Intent(owner.context,
					ApkDetailsActivity.class);
			detailsIntent.putExtra("apkpkg", info.getApp_pname());
			detailsIntent.putExtra("apkid", info.getAppid());
			owner.context.startActivity(detailsIntent);
		}

	}
