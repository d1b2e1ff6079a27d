/*
 * Handles the confirm button of the delete dialog in the download manager list. It resets the
 * item's download size first. Then, only while the dialog is still showing, it removes the item
 * through the adapter, may store the choice to stop asking, and closes the dialog.
 */
package com.renvanex.market.fragment.adapter;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.renvanex.market.comm.SettingsStore;
import com.renvanex.market.model.ApkInfo;

class DownloadManagerConfirmListener implements View.OnClickListener {
		final DownloadManagerAdapter owner;
		private final Button button;
		private final Dialog dialog;
		private final ApkInfo info;
		private final CheckBox checkBox;
		private final int position;

		DownloadManagerConfirmListener(DownloadManagerAdapter adapter,
				ApkInfo apkInfo, Button view, Dialog dialog2, int i,
				CheckBox checkBox) {
			owner = adapter;
			info = apkInfo;
			button = view;
			dialog = dialog2;
			position = i;
			this.checkBox = checkBox;
		}

		@Override
		public void onClick(View view) {
			info.setDownSize(0);
			int[] location = new int[2];
			button.getLocationInWindow(location);
			if (dialog != null && dialog.isShowing()) {
				owner.deleteItem(info, position);
				// A checked box stores show_del as true, so DownloadManagerDeleteListener deletes
				// at once, without this dialog, on later clicks.
				if (checkBox.isChecked()) {
					SettingsStore settings = SettingsStore.getInstance(owner.context);
					settings.putBoolean("show_del", true);
				}
				dialog.dismiss();
			}
		}
	}
