package com.renvanex.market.fragment;

import android.view.View;

class BaseTabListViewFragment$1 implements View.OnClickListener {
	final BaseTabListViewFragment fragment;

	BaseTabListViewFragment$1(BaseTabListViewFragment fragment) {
		this.fragment = fragment;
	}
	/**
	 * Tapping the bound view asks the owning fragment to reload its content.
	 */
	public void onClick(View view) {
		fragment.reload();
	}
}
