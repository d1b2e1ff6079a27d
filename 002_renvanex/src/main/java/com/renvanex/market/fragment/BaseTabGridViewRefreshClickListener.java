package com.renvanex.market.fragment;

import android.view.View;

class BaseTabGridViewRefreshClickListener implements View.OnClickListener {
	final BaseTabGridViewFragment fragment;

	BaseTabGridViewRefreshClickListener(BaseTabGridViewFragment fragment) {
		this.fragment = fragment;
	}
	/**
	 * Tapping the bound view asks the owning fragment to reload its content.
	 */
	public void onClick(View view) {
		fragment.reload();
	}
}
