/*
 * Opens the category screen for one subcategory inside its parent category. The subcategory
 * supplies id and ctitle, the parent supplies title and sid, and from is set to 0.
 */
package com.renvanex.market.fragment.adapter;

import android.content.Intent;
import android.view.View;

import com.renvanex.market.acitvity.ClassyActivity;
import com.renvanex.market.model.ApkCategoryInfo;
import com.renvanex.market.model.SecondeCategory;

class CatalogListCategoryClickListener implements View.OnClickListener {
		private final SecondeCategory category;
		final CatalogListAdapter owner;
		private final ApkCategoryInfo info;
		private final int position;

		CatalogListCategoryClickListener(CatalogListAdapter adapter,
				SecondeCategory secondeCategory, ApkCategoryInfo apkCategoryInfo,
				int position) {
			owner = adapter;
			category = secondeCategory;
			info = apkCategoryInfo;
			this.position = position;
		}

		@Override
		public void onClick(View view) {
			Intent intent = new Intent();
			intent.setClass(owner.context, ClassyActivity.class);
			intent.putExtra("id", category.getSid());
			intent.putExtra("title", info.getCategory_name());
			intent.putExtra("ctitle", category.getCategory_name());
			intent.putExtra("sid", info.getCid());
			intent.putExtra("from", 0);
			// Position is shifted by one, so the first subcategory (position 0) is sent as 1.
			// CatalogListAppClickListener sends 0 for the whole category, so the two never
			// collide.
			intent.putExtra("position", position + 1);
			owner.context.startActivity(intent);
		}

	}
