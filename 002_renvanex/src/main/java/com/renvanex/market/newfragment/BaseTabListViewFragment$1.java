package com.renvanex.market.newfragment;

import android.view.View;

/**
 * Click handler that asks the owning fragment to reload its data.
 */
class BaseTabListViewFragment$1 implements View.OnClickListener {

    final BaseTabListViewFragment fragment;

    BaseTabListViewFragment$1(BaseTabListViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.reloadData();
    }
}
