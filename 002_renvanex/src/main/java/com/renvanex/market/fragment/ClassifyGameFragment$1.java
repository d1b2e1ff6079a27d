package com.renvanex.market.fragment;

import android.view.View;

/**
 * Any click on the attached view calls reload() on the page.
 */
class ClassifyGameFragment$1 implements View.OnClickListener
{
    final GameClassifyPage fragment;
    
    ClassifyGameFragment$1(final GameClassifyPage fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onClick(final View view) {
        fragment.reload();
    }
}
