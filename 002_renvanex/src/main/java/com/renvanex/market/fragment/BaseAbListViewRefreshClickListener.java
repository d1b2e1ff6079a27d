package com.renvanex.market.fragment;

import android.view.View;

class BaseAbListViewRefreshClickListener implements View.OnClickListener {
	final BaseAbListViewFragment fragment;

	BaseAbListViewRefreshClickListener(BaseAbListViewFragment fragment) {
		this.fragment = fragment;
	}
	/**
	 * Tapping the bound view asks the owning fragment to reload its content.
	 */
	public void onClick(View view) {
		fragment.reload();
	}
}
