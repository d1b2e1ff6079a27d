/*
 * Click listener for the empty-state retry button; a tap restarts loading from page one through
 * refresh.
 */
package com.renvanex.market.acitvity;

import android.view.View;

class RetryClickListener implements View.OnClickListener {
	final ListTitleBaseActivity activity;

	RetryClickListener(ListTitleBaseActivity activity) {
		this.activity=activity;
	}

	@Override
	public void onClick(View v) {
		activity.refresh();
	}
}
