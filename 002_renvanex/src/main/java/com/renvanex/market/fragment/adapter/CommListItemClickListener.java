/*
 * Opens the category screen for the category an app belongs to. The app's category id fills both
 * id and sid, its category name fills both title and ctitle, and from is set to 1.
 */
package com.renvanex.market.fragment.adapter;

import android.content.Intent;
import android.view.View;

import com.renvanex.market.acitvity.ClassyActivity;
import com.renvanex.market.model.ApkInfo;

class CommListItemClickListener implements View.OnClickListener {
		final CommListAdapter owner;
		private final ApkInfo info;

		CommListItemClickListener(CommListAdapter adapter, ApkInfo apkInfo) {
			owner = adapter;
			info = apkInfo;
		}

		@Override
		public void onClick(View view) {
			Intent intent = new Intent();
			intent.setClass(owner.context, ClassyActivity.class);
			intent.putExtra("id", info.getApp_category());
			intent.putExtra("sid", info.getApp_category());
			intent.putExtra("title", info.getApp_cate());
			intent.putExtra("ctitle", info.getApp_cate());
			// No position extra is sent here, unlike the catalog listeners.
			intent.putExtra("from", 1);
			owner.context.startActivity(intent);
		}

	}
