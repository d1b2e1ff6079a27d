package com.renvanex.market.fragment;

import android.view.View;

/**
 * Click handler that asks the owning fragment to reload its data.
 */
class GameTopListRefreshClickListener implements View.OnClickListener {

    final GameTopListFragment fragment;

    GameTopListRefreshClickListener(GameTopListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.reloadData();
    }
}
