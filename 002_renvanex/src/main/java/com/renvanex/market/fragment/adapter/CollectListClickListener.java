/*
 * Reports a click on a collected row by posting a message to the adapter's handler, with what set
 * to 1 and arg1 set to the row position.
 */
package com.renvanex.market.fragment.adapter;

import android.os.Message;
import android.view.View;

class CollectListClickListener implements View.OnClickListener {
		private final int position;
		final CollectListAdapter owner;

		CollectListClickListener(CollectListAdapter adapter, int position) {
			owner = adapter;
			this.position = position;
		}

		public void onClick(View view) {
			// With no handler set, the click does nothing and no message is built.
			if (owner.handler != null) {
				owner.message = new Message();
				owner.message.what = 1;
				owner.message.arg1 = position;
				owner.handler.sendMessage(owner.message);
			}
		}
	}
