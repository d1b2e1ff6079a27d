package com.renvanex.market.fragment;

import android.view.View;

/**
 * Any click on the attached view calls reload() on the page.
 */
class ClassifyGameRefreshClickListener implements View.OnClickListener
{
    final GameClassifyPage fragment;
    
    ClassifyGameRefreshClickListener(final GameClassifyPage fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onClick(final View view) {
        fragment.reload();
    }
}
