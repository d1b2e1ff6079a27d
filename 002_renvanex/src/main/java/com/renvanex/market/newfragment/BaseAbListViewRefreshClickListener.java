package com.renvanex.market.newfragment;

import android.view.View;

/**
 * Click handler that asks the owning fragment to reload its data.
 */
class BaseAbListViewRefreshClickListener implements View.OnClickListener {

    final BaseAbListViewFragment fragment;


    BaseAbListViewRefreshClickListener(BaseAbListViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.reloadData();
    }
}
