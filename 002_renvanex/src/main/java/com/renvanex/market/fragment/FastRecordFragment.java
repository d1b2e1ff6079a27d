/*
 * Shows transfer records for the app in four swipeable tabs, each a FastRecordListFragment told
 * which category to list by a "flag" argument from 0 to 3. onCreate builds the pager adapter
 * before any view exists, and onCreateView attaches it, selects tab 0 and wires the tab buttons
 * and page listener. selectTab keeps four things in step for one index: the pager page, the global
 * MarketApplication.currentTabName, FastRecordManager's current type, and a MobileStats path
 * event.
 */
package com.renvanex.market.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.renvanex.market.MarketApplication;
import com.renvanex.market.R;
import com.renvanex.market.fragment.adapter.TabFragmentAdapter;
import com.renvanex.market.manager.FastRecordManager;
import com.renvanex.market.stats.MobileStats;
import com.renvanex.market.ui.MyViewPager;
import com.renvanex.market.util.Logger;

@SuppressLint({ "ValidFragment", "CutPasteId" })
public class FastRecordFragment extends BaseFragment {

	private View rootView;

	RadioGroup tabGroup;
	MyViewPager viewPager;
	TabFragmentAdapter pagerAdapter;
	BroadcastReceiver receiver = new FastRecordReceiver(this);

	public FastRecordFragment() {
		// pageName is the page label passed to every MobileStats.sendActivityPath call below.
		pageName = "闪电传收发记录";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built in onCreate rather than onCreateView so the adapter and its four tabs exist before
		// the view attaches it; each tab's "flag" equals its pager position, the same index
		// selectTab passes to setCurrentType.
		pagerAdapter = new TabFragmentAdapter(getActivity().getSupportFragmentManager(),getActivity());
		Bundle bundle = new Bundle();
		bundle.putInt("flag", 0);
		pagerAdapter.addTab(FastRecordListFragment.class, bundle, "应用");
		Bundle bundle2 = new Bundle();
		bundle2.putInt("flag", 1);
		pagerAdapter.addTab(FastRecordListFragment.class, bundle2, "照片");
		Bundle bundle3 = new Bundle();
		bundle3.putInt("flag", 2);
		pagerAdapter.addTab(FastRecordListFragment.class, bundle3, "视频");
		Bundle bundle4 = new Bundle();
		bundle4.putInt("flag", 3);
		pagerAdapter.addTab(FastRecordListFragment.class, bundle4, "音乐");
		pagerAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		Logger.d("selectfragment onCreateView");
		rootView = inflater.inflate(R.layout.fastrecordfragmentlayout, null);
		tabGroup = (RadioGroup) rootView.findViewById(R.id.select_tab_group);
		viewPager = (MyViewPager) rootView.findViewById(R.id.select_viewpager);
		viewPager.setAdapter(pagerAdapter);
		// Resets the pager, the global tab name, the stats event and the manager type to tab 0
		// each time the view is created, so they agree even when the view is rebuilt.
		viewPager.setCurrentItem(0);
		MarketApplication.currentTabName = "应用";
		MobileStats.sendActivityPath(getActivity(), pageName, 0L,
				"click", MarketApplication.currentTabName);
		FastRecordManager.getInstance(getActivity()).setCurrentType(0);
		// A limit of 3 keeps up to three pages on each side of the current one, so with four tabs
		// all four list fragments stay alive while swiping.
		viewPager.setOffscreenPageLimit(3);
		// Child index i is used as the pager position, so the radio buttons in the layout must be
		// in the same order as the tabs added in onCreate.
		for (int i = 0; i < tabGroup.getChildCount(); i++){
			View tabView = tabGroup.getChildAt(i);
			tabView.setOnClickListener(new TabClickListener(this, tabView, i));
		}
		viewPager.setOnPageChangeListener(new FastRecordPageChangeListener(this));
		pagerAdapter.setSelectedPosition(0);
		return rootView;
	}

	// An index outside 0 to 3 matches no case, so the pager and tab name stay unchanged, yet
	// setCurrentType and the stats event still run with that index and the previous tab name.
	protected void selectTab(int tabId){
		switch(tabId){
		case 0:
			MarketApplication.currentTabName = "应用";
			viewPager.setCurrentItem(0);
			break;
		case 1:
			MarketApplication.currentTabName = "照片";
			viewPager.setCurrentItem(1);
			break;
		case 2:
			MarketApplication.currentTabName = "视频";
			viewPager.setCurrentItem(2);
			break;
		case 3:
			MarketApplication.currentTabName = "音乐";
			viewPager.setCurrentItem(3);
			break;
		}
		FastRecordManager.getInstance(getActivity()).setCurrentType(tabId);
		MobileStats.sendActivityPath(getActivity(), pageName, 0L, "click",
				MarketApplication.currentTabName);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {

	}

	// Checks the tapped radio button by its view id and moves the pager to the matching page; it
	// does not call selectTab itself.
	static class TabClickListener implements View.OnClickListener {
		TabClickListener(FastRecordFragment fragment,
				View tabView, int position) {
			this.fragment = fragment;
			this.tabView = tabView;
			this.position = position;
		}
		public void onClick(View view) {
			fragment.tabGroup.check(tabView.getId());
			fragment.viewPager.setCurrentItem(position);
		}
		
		final FastRecordFragment fragment;
		private final View tabView;
		private final int position;
	}
}
