/*
 * Builds a tab host of nested child fragments with two tabs, one for games and one for apps. Both
 * tabs show RankFragment and differ only in their flag argument. Each tab label is inflated from a
 * shared item layout, and the title is set on the root's second child.
 */
package com.renvanex.firemarket.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.FragmentTabHost;
import com.renvanex.market.R;

public class TopTabFragment extends BaseFragment {

	private FragmentTabHost mTabHost;
	private Class<?>[] mFragmentArray;
	private String[] mTitleArray;
	private RelativeLayout mTabItemView;
	private TextView mTabItemTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.top_main_layout, container, false);
		initTabData();
		setTabView(rootView);
		return rootView;
	}

	public void initTabData() {
		getResources();
		mTitleArray = new String[] {"游戏","应用"};
		// Both tabs use the same fragment class; only the flag set in setTabView tells them apart.
		mFragmentArray = new Class<?>[] { RankFragment.class,
				RankFragment.class};
	}

	private void setTabView(View rootView) {
		mTabHost = (FragmentTabHost) rootView.findViewById(R.id.fragmentTabhost);
		// The child fragment manager nests the tab fragments under this fragment, and their
		// content goes into the realtabcontent container.
		mTabHost.setup(mActivity, getChildFragmentManager(),
				R.id.realtabcontent);
		mTabHost.getTabWidget().setDividerDrawable(null); // 去掉线条
		int count = mFragmentArray.length;
		for (int i = 0; i < count; i++) {
			TabHost.TabSpec spec = mTabHost.newTabSpec(
					mTitleArray[i]).setIndicator(
					getTabItemView(i));
			Bundle bundle = new Bundle();
			// The first tab gets flag 1 and the second gets flag 2.
			bundle.putInt("flag",i + 1);
			mTabHost.addTab(spec,
					mFragmentArray[i], bundle);
		}
	}
	
	private View getTabItemView(int index) {
		mTabItemView =(RelativeLayout)LayoutInflater.from(mActivity).inflate(
				R.layout.tab_main_layout, null);
		// The second child of the tab item's root must be a TextView, or this cast fails.
		mTabItemTextView =(TextView)mTabItemView.getChildAt(1);

		String title = mTitleArray[index];

		mTabItemTextView.setText(title);
		return mTabItemView;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the entries but keeps the array itself.
		if(mFragmentArray != null) {
			for(int i = 0; i < mFragmentArray.length; i++) {
				mFragmentArray[i] = null;
			}
		}
	}
}
