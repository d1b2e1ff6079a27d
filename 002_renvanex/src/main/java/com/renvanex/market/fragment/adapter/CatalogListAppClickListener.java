/*
 * Opens the category screen for a whole top-level category. The category id is sent as both id and
 * sid, and its name as both title and ctitle. The from extra is 1 and position is 0, which sets
 * this path apart from the subcategory listener, which sends from 0.
 */
package com.renvanex.market.fragment.adapter;

import android.content.Intent;
import android.view.View;

import com.renvanex.market.acitvity.ClassyActivity;
import com.renvanex.market.model.ApkCategoryInfo;

class CatalogListAppClickListener implements View.OnClickListener {
		final CatalogListAdapter owner;
		private final ApkCategoryInfo info;

		CatalogListAppClickListener(CatalogListAdapter adapter,
				ApkCategoryInfo apkCategoryInfo) {
			owner = adapter;
			info = apkCategoryInfo;
		}

		@Override
		public void onClick(View view) {
			Intent intent = new Intent();
			intent.setClass(owner.context, ClassyActivity.class);
			intent.putExtra("id", info.getCid());
			intent.putExtra("title", info.getCategory_name());
			intent.putExtra("ctitle", info.getCategory_name());
			intent.putExtra("sid", info.getCid());
			intent.putExtra("from", 1);
			intent.putExtra("position", 0);
			owner.context.startActivity(intent);
		}

	}
