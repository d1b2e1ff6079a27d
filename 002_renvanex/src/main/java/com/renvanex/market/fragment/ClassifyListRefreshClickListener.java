package com.renvanex.market.fragment;

import android.view.View;

/**
 * Click handler that asks the owning fragment to reload its data.
 */
class ClassifyListRefreshClickListener implements View.OnClickListener {

    final ClassifyListFragment fragment;


    ClassifyListRefreshClickListener(ClassifyListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.reloadData();
    }
}
