/*
 * Opens the list screen for one grid item. Each click builds an intent from the bound item's id,
 * title and image, adds the owning adapter's tag, and starts it with the adapter's context.
 */
package com.renvanex.market.fragment.adapter;

import android.content.Intent;
import android.view.View;

import com.renvanex.market.acitvity.CommListActivity;
import com.renvanex.market.model.ApkItem;

class ApkGridItemClickListener implements View.OnClickListener {
		private final ApkItem item;
		final ApkGridAdapter owner;

		ApkGridItemClickListener(ApkGridAdapter adapter, ApkItem apkItem) {
			owner = adapter;
			item = apkItem;
		}

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(owner.context, CommListActivity.class);
			intent.putExtra("id", item.getId());
			intent.putExtra("title", item.getTitle());
			// The method extra is a fixed string that does not depend on the item.
			intent.putExtra("method", "Topic20-getTopic");
			intent.putExtra("image", item.getImage());
			intent.putExtra("show", true);
			intent.putExtra("tag", owner.tag);
			owner.context.startActivity(intent);
		}

	}
