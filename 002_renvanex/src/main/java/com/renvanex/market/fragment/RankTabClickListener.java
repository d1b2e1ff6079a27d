package com.renvanex.market.fragment;

import android.view.View;

class RankTabClickListener implements View.OnClickListener {
	RankTabClickListener(RankFragment fragment,
			int position) {
		this.fragment = fragment;
		this.position = position;
	}
	/**
	 * pagePath is updated from the tab's label before switching, and position must be a valid
	 * index into tabButtons.
	 */
	public void onClick(View view) {
		fragment.pagePath = fragment.pathPrefix + fragment.tabButtons[position].getText().toString();
		fragment.tabGroup.check(fragment.tabButtons[position].getId());
		fragment.viewPager.setCurrentItem(position);
	}
	
	final RankFragment fragment;
	private final int position;
}
