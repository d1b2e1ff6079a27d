/*
 * Decides on a delete click whether to ask first. While the stored show_del flag is false or
 * absent, the adapter shows a confirm dialog; once it is true, the item is deleted straight away.
 */
package com.renvanex.market.fragment.adapter;

import android.view.View;

import com.renvanex.market.comm.SettingsStore;
import com.renvanex.market.model.ApkInfo;

class DownloadManagerDeleteListener implements View.OnClickListener {
		final DownloadManagerAdapter owner;
		private final ApkInfo info;
		private final int position;

		DownloadManagerDeleteListener(DownloadManagerAdapter adapter,
				ApkInfo apkInfo, int position) {
			owner = adapter;
			info = apkInfo;
			this.position = position;
		}

		@Override
		public void onClick(View view) {
			if (!SettingsStore.getInstance(owner.context).getBoolean("show_del", false))
				owner.showDeleteDialog(owner.context, info, position);
			else
				owner.deleteItem(info, position);
		}
	}
