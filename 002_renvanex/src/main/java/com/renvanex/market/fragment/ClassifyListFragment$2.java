package com.renvanex.market.fragment;

import android.view.View;

/**
 * Click handler that asks the owning fragment to reload its data.
 */
class ClassifyListFragment$2 implements View.OnClickListener {

    final ClassifyListFragment fragment;


    ClassifyListFragment$2(ClassifyListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.reloadData();
    }
}
