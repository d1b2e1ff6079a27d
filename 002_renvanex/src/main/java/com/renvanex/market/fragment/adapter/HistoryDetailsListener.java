/*
 * Opens the details screen for one history entry through the adapter's context. It puts the app's
 * package name under apkpkg and its id under apkid, the same keys the download manager listener
 * uses.
 */
package com.renvanex.market.fragment.adapter;

import android.content.Intent;
import android.view.View;

import com.renvanex.market.acitvity.ApkDetailsActivity;
import com.renvanex.market.model.ApkInfo;

class HistoryDetailsListener implements View.OnClickListener {
		final HistoryAdapter owner;
		private final ApkInfo info;

		HistoryDetailsListener(HistoryAdapter adapter, ApkInfo apkInfo) {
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
