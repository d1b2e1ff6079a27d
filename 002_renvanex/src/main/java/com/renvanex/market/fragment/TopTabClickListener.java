package com.renvanex.market.fragment;

import android.view.View;

class TopTabClickListener implements View.OnClickListener {
	TopTabClickListener(TopFragment fragment,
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
		fragment.tabGroup.check(tabView.getId());//RadioGroup
		fragment.viewPager.setCurrentItem(position);
	}
	
	final TopFragment fragment;
	private final View tabView;
	private final int position;
}
