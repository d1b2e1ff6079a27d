package com.renvanex.market.view;

import android.view.View;

class HomeTagLayout$1 implements View.OnClickListener {
	final HomeTagLayout layout;
	
	HomeTagLayout$1(HomeTagLayout homeTagLayout) {
		layout = homeTagLayout;
	}

	/**
	 * Taps on tag images do nothing here.
	 */
	public void onClick(View v) {
		
	}
}
