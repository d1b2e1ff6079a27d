/*
 * Closes the download manager's delete dialog on cancel. A null or already hidden dialog is left
 * alone, so repeated clicks do nothing.
 */
package com.renvanex.market.fragment.adapter;

import android.app.Dialog;
import android.view.View;

class DownloadManagerDismissListener implements View.OnClickListener {
		final DownloadManagerAdapter owner;
		private final Dialog dialog;

		DownloadManagerDismissListener(DownloadManagerAdapter adapter,
				Dialog dialog) {
			owner = adapter;
			this.dialog = dialog;
		}

		@Override
		public void onClick(View view) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}
