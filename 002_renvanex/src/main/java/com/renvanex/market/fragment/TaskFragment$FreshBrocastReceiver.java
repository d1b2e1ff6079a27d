package com.renvanex.market.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TaskFragment$FreshBrocastReceiver extends
			BroadcastReceiver {
	final TaskFragment fragment;

	public TaskFragment$FreshBrocastReceiver(
			TaskFragment fragment) {
		this.fragment = fragment;
	}
	/**
	 * Reloads the task list only for the refresh action the fragment registered, and ignores any
	 * other action.
	 */
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.bianfng.new.dow n_action".equals(action)) {
			fragment.loadApks();
		}
	}
}
