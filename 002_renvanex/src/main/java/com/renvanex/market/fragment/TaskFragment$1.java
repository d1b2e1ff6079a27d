package com.renvanex.market.fragment;

import android.view.View;

import com.renvanex.market.comm.AppUtils;

class TaskFragment$1 implements View.OnClickListener {
	final TaskFragment fragment;

	TaskFragment$1(TaskFragment fragment) {
		this.fragment = fragment;
	}
	/**
	 * Handles the empty-task action, then finishes the host activity. The fragment must still be
	 * attached.
	 */
	public void onClick(View view) {
		AppUtils.handleEmptyTaskClick(fragment.getActivity());
		fragment.getActivity().finish();
	}
}
