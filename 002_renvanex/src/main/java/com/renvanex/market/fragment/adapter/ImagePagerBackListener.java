/*
 * Finishes the activity held by the image pager adapter, which closes the pager screen on click.
 */
package com.renvanex.market.fragment.adapter;

import android.view.View;

class ImagePagerBackListener implements View.OnClickListener { // 返回监听
		final ImagePagerAdapter owner;

		ImagePagerBackListener(ImagePagerAdapter adapter) {
			owner = adapter;
		}

		@Override
		public void onClick(View view) {
			owner.activity.finish();
		}

	}
