/*
 * Passes the clicked position to the adapter's item listener. When no listener is set, the click
 * is ignored.
 */
package com.renvanex.market.fragment.adapter;

import android.view.View;

class ImageSelectClickListener implements View.OnClickListener { 
		final ImageSelectAdapter owner;
		private final int position;

		 ImageSelectClickListener(ImageSelectAdapter adapter, int i) {
			owner = adapter;
			position = i;
		}

		@Override
		public void onClick(View view) {
			if(owner.listener != null){
				owner.listener.onItemClick(position);
			}
		}

	}
