/*
 * Opens the details screen for an app in this adapter's list, sending the package name as apkpkg
 * and the app id as apkid through the adapter's context. Each row gets its own listener, so each
 * one holds only its own ApkInfo.
 */
package com.renvanex.market.fragment.adapter;

import android.content.Intent;
import android.view.View;

import com.renvanex.market.acitvity.ApkDetailsActivity;
import com.renvanex.market.model.ApkInfo;

class NecessListClickListener implements View.OnClickListener {
		final NecessListAdapter owner;
		private final ApkInfo info;

		NecessListClickListener(NecessListAdapter adapter, ApkInfo apkInfo) {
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
