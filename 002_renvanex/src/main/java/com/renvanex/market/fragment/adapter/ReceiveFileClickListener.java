/*
 * Forwards the clicked row position to the adapter's item listener. That listener must be set
 * before any click, because it is called without a check.
 */
package com.renvanex.market.fragment.adapter;

import android.view.View;

class ReceiveFileClickListener implements View.OnClickListener {
		final ReceiveFileAdapter owner;
		private final int position;

		ReceiveFileClickListener(ReceiveFileAdapter adapter, int i) {
			owner = adapter;
			position = i;
		}

		@Override
		public void onClick(View view) {
			owner.listener.onItemClick(position);
		}

	}
