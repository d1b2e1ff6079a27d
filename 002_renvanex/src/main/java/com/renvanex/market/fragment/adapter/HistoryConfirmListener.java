/*
 * Handles the confirm button of the delete dialog in the history list. It zeroes the item's
 * download size and resets its task through DownloadManager.updateTask. Then, only while the
 * dialog is showing, it deletes the row through the adapter, optionally stores the flag to stop
 * asking, and dismisses the dialog.
 */
package com.renvanex.market.fragment.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.renvanex.market.comm.SettingsStore;
import com.renvanex.market.download.DownloadManager;
import com.renvanex.market.model.ApkInfo;

class HistoryConfirmListener implements View.OnClickListener {
		final HistoryAdapter owner;
		private final Button button;
		private final Context context;
		private final Dialog dialog;
		private final ApkInfo info;
		private final CheckBox checkBox;
		private final int position;

		HistoryConfirmListener(HistoryAdapter adapter, ApkInfo apkInfo,
				Button view, Context context2, Dialog dialog2, int i,
				CheckBox checkBox) {
			owner = adapter;
			info = apkInfo;
			button = view;
			context = context2;
			dialog = dialog2;
			position = i;
			this.checkBox = checkBox;
		}

		@Override
		public void onClick(View view) {
			info.setDownSize(0);
			int[] location = new int[2];
			button.getLocationInWindow(location);
			// The task reset runs before the dialog check, so it happens even when the dialog is
			// no longer showing.
			DownloadManager.updateTask(info, 0, 0, "", context);
			if (dialog != null && dialog.isShowing()) {
				owner.deleteItem(info, position);
				// A checked box stores show_del_history as true, which HistoryDeleteListener reads
				// to skip the dialog.
				if (checkBox.isChecked()) {
					SettingsStore settings = SettingsStore.getInstance(owner.context);
					settings.putBoolean("show_del_history", true);
				}
				dialog.dismiss();
			}
		}
	}
