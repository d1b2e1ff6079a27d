/*
 * Shows the user's game gifts: after the shared top bar is set up, the FhMyGameGiftView list
 * starts loading with this activity, then the title is set and the download and search views are
 * shown.
 */
package com.renvanex.firemarket.acitvity.userinfo;

import android.os.Bundle;
import android.view.Window;

import com.renvanex.firemarket.view.FhMyGameGiftView;
import com.renvanex.market.R;

/**
 * 我的游戏礼包界面
 * 
 */
public class FhMyGameGiftActivity extends FhBaseActivity {

	private FhMyGameGiftView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fh_userinfo_mygift_layout);
		initTopView();
		initView();

	}

	private void initView() {
		mListView = (FhMyGameGiftView) findViewById(R.id.fh_gift_list);
		mListView.startLoad(this);

		setTopTitle(getString(R.string.fh_userinfo_mygift_str));
		showDownloadAndSearchView();
	}

}
