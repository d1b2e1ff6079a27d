/*
 * Shows a gift list under the shared top bar: the list view starts loading with this activity, the
 * title comes from a string resource, and the download and search views are made visible.
 */
package com.renvanex.firemarket.acitvity.userinfo;

import android.os.Bundle;
import android.view.Window;

import com.renvanex.firemarket.view.FhGameGiftView;
import com.renvanex.market.R;

public class FhGameGiftActivity extends FhBaseActivity{
    
    private FhGameGiftView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be called before setContentView, or Android throws an exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fh_userinfo_gift_layout);
        initTopView();
        initView();
    }

    private void initView() {
        mListView = (FhGameGiftView) findViewById(R.id.fh_gift_list);
        mListView.startLoad(this);
        setTopTitle(getString(R.string.fh_userinfo_gift_str));
        showDownloadAndSearchView();
    }
}
