package com.renvanex.market.util;

import android.view.View;

class DismissDialogClickListener implements View.OnClickListener {
	DialogHolder holder;

	public void onClick(View v) {
		// Checks that the dialog is still showing so a dialog closed elsewhere is not dismissed
		// twice.
		if(holder.dialog != null && holder.dialog.isShowing()) {
            holder.dialog.dismiss();
        }
        // The holder is cleared in every case, so it never keeps a closed dialog.
        holder.dialog = null;
	}

}
