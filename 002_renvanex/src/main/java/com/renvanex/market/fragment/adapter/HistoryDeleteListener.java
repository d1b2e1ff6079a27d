/*
 * Chooses between confirming and deleting on a history delete click. Unless show_del_history has
 * been stored as true, the adapter shows its confirm dialog; otherwise the item is removed
 * straight away.
 */
package com.renvanex.market.fragment.adapter;

import android.view.View;

import com.renvanex.market.comm.SettingsStore;
import com.renvanex.market.model.ApkInfo;

class HistoryDeleteListener implements View.OnClickListener {
		final HistoryAdapter owner;
		private final ApkInfo info;
		private final int position;

		HistoryDeleteListener(HistoryAdapter adapter, ApkInfo apkInfo, int position) {
			owner = adapter;
			info = apkInfo;
			this.position = position;
		}

		@Override
		public void onClick(View view) {
			if (!SettingsStore.getInstance(owner.context).getBoolean("show_del_history", false)) {
				owner.showDeleteDialog(owner.context, info, position);
			} else
				owner.deleteItem(info, position);
		}
	}
