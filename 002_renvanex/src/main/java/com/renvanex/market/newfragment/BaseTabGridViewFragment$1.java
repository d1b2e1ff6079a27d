package com.renvanex.market.newfragment;

import android.view.View;

 /**
  * Click handler that asks the owning fragment to reload its data.
  */
 class BaseTabGridViewFragment$1 implements View.OnClickListener {

    final BaseTabGridViewFragment fragment;


    BaseTabGridViewFragment$1(BaseTabGridViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.reloadData();
    }
}
