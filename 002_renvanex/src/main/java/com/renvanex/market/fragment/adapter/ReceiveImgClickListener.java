/*
 * Forwards the clicked position to the adapter's item listener, ignoring the click when no
 * listener is set.
 */
package com.renvanex.market.fragment.adapter;

import android.view.View;

class ReceiveImgClickListener implements View.OnClickListener {
		final ReceiveImgAdapter owner;
		private final int position;

		ReceiveImgClickListener(ReceiveImgAdapter adapter, int i) {
			owner = adapter;
			position = i;
		}

		@Override
		public void onClick(View view) {
			if (owner.listener != null) {
				owner.listener.onItemClick(position);
			}
		}
	}
