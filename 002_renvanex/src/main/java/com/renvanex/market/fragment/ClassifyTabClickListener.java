package com.renvanex.market.fragment;

import android.view.View;

class ClassifyTabClickListener implements View.OnClickListener {
	ClassifyTabClickListener(ClassifyFragment fragment,
			View tabView, int position) {
		this.fragment = fragment;
		this.tabView = tabView;
		this.position = position;
	}
	/**
	 * Checks this tab's radio button and shows the page at the same index, so tab order must match
	 * page order.
	 */
	public void onClick(View view) {
		fragment.tabGroup.check(tabView.getId());
		fragment.viewPager.setCurrentItem(position);
	}

	final ClassifyFragment fragment;
	private final View tabView;
	private final int position;
}
