package com.renvanex.market.fragment;

import android.view.View;

import com.renvanex.market.comm.AppUtils;

class ReceiveAppGotoReceiveClickListener implements View.OnClickListener {
	final ReceiveAppFragment fragment;

	ReceiveAppGotoReceiveClickListener(ReceiveAppFragment fragment) {
		this.fragment = fragment;
	}
	/**
	 * Handles the empty-receive action, then closes the host activity. The fragment must still be
	 * attached.
	 */
	public void onClick(View view) {
		AppUtils.handleEmptyReceiveClick(fragment.getActivity());
		fragment.getActivity().finish();
	}
}
