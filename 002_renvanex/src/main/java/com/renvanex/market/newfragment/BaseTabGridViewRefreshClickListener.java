package com.renvanex.market.newfragment;

import android.view.View;

 /**
  * Click handler that asks the owning fragment to reload its data.
  */
 class BaseTabGridViewRefreshClickListener implements View.OnClickListener {

    final BaseTabGridViewFragment fragment;


    BaseTabGridViewRefreshClickListener(BaseTabGridViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.reloadData();
    }
}
