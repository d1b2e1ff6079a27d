package com.renvanex.market.fragment;

import android.view.View;

import com.renvanex.market.comm.AppUtils;

class HistoryFindMoreClickListener implements View.OnClickListener {
	final FinishedTaskFragment fragment;

	HistoryFindMoreClickListener(FinishedTaskFragment fragment) {
		this.fragment = fragment;
	}
	/**
	 * Handles the empty-list action, then finishes the host activity. The fragment must still be
	 * attached.
	 */
	public void onClick(View view) {
		AppUtils.handleEmptyTaskClick(fragment.getActivity());
		fragment.getActivity().finish();
	}
}
