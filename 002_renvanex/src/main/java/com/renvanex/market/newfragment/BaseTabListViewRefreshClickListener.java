package com.renvanex.market.newfragment;

import android.view.View;

/**
 * Click handler that asks the owning fragment to reload its data.
 */
class BaseTabListViewRefreshClickListener implements View.OnClickListener {

    final BaseTabListViewFragment fragment;

    BaseTabListViewRefreshClickListener(BaseTabListViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.reloadData();
    }
}
