package com.renvanex.market.fragment;

import android.view.View;

class BaseTabListViewRefreshClickListener implements View.OnClickListener {
	final BaseTabListViewFragment fragment;

	BaseTabListViewRefreshClickListener(BaseTabListViewFragment fragment) {
		this.fragment = fragment;
	}
	/**
	 * Tapping the bound view asks the owning fragment to reload its content.
	 */
	public void onClick(View view) {
		fragment.reload();
	}
}
