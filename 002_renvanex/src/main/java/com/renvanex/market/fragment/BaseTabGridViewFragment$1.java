package com.renvanex.market.fragment;

import android.view.View;

class BaseTabGridViewFragment$1 implements View.OnClickListener {
	final BaseTabGridViewFragment fragment;

	BaseTabGridViewFragment$1(BaseTabGridViewFragment fragment) {
		this.fragment = fragment;
	}
	/**
	 * Tapping the bound view asks the owning fragment to reload its content.
	 */
	public void onClick(View view) {
		fragment.reload();
	}
}
