package com.renvanex.market.acitvity;

import android.view.View;

class BFSettingActivity$1 implements View.OnClickListener {

	final BFSettingActivity activity;

	BFSettingActivity$1(BFSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.rootDialog != null && activity.rootDialog.isShowing())
			activity.rootDialog.dismiss();
		// Clearing the field makes showRootDialog build a new dialog next time.
		activity.rootDialog = null;
	}

}
