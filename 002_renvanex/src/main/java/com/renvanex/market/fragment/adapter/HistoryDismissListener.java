/*
 * Closes the history delete dialog on cancel, doing nothing when the dialog is null or no longer
 * showing.
 */
package com.renvanex.market.fragment.adapter;

import android.app.Dialog;
import android.view.View;

class HistoryDismissListener implements View.OnClickListener {
	final HistoryAdapter owner;
	private final Dialog dialog;

	HistoryDismissListener(HistoryAdapter adapter,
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
