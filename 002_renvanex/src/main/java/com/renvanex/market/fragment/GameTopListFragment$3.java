package com.renvanex.market.fragment;

import android.view.View;

/**
 * Click handler that asks the owning fragment to reload its data.
 */
class GameTopListFragment$3 implements View.OnClickListener {

    final GameTopListFragment fragment;

    GameTopListFragment$3(GameTopListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.reloadData();
    }
}
