/*
 * Hosts two pages of ClassifyCatalogFragment, the first with flag 109 and the second with flag
 * 111, in a pager kept in step with a radio group. Clicking radio child i selects page i.
 * Selecting a page checks the matching button, records the current tag in MarketApplication, sends
 * a path log and calls isInitData on the tab adapter.
 */
package com.renvanex.firemarket.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.renvanex.firemarket.MarketApplication;
import com.renvanex.firemarket.fragment.adapter.ActionTabsAdapter;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.ui.MyViewPager;
import com.renvanex.market.R;

public class ClassifyFragment extends BaseFragment {
	private MyViewPager mPager;
	private ActionTabsAdapter mActionTabsAdapter;
	private RadioGroup mRadioGroup;
	private View rootView;
	
	public ClassifyFragment() {
		super();
		mTag = "ClassifyFragment";
		mChineseTag = "分类";
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tabs are added once per fragment instance, before onCreateView gives the adapter to
		// the pager.
		mActionTabsAdapter = new ActionTabsAdapter(getActivity().getSupportFragmentManager(), getActivity());
		Bundle args = new Bundle();
		args.putInt("flag", 109);
		mActionTabsAdapter.addTab(ClassifyCatalogFragment.class, args, "ClassifyGameFragment");
		
		Bundle args2 = new Bundle();
		args2.putInt("flag", 111);
		mActionTabsAdapter.addTab(ClassifyCatalogFragment.class, args2, "ClassifyAppFragment");
		
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.classify_layout, null);
		mRadioGroup = (RadioGroup) rootView.findViewById(R.id.classi_radio_group);
		mPager = (MyViewPager) rootView.findViewById(R.id.classi_pageview);
		mPager.setAdapter(mActionTabsAdapter);
		mPager.setCurrentItem(0);
		// Keeps one page on each side alive, so with two tabs both stay loaded.
		mPager.setOffscreenPageLimit(1);
		
		// Relies on child order: child i of the radio group maps to page i.
		for (int i = 0; i < mRadioGroup.getChildCount(); i++) {
			final int position = i;
			final View radio = mRadioGroup.getChildAt(i);
			radio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mRadioGroup.check(radio.getId());
					mPager.setCurrentItem(position);
				}
			});
		}
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Positions other than 0 and 1 leave the radio group as it was.
				if (position == 0) {
					mRadioGroup.check(R.id.game_radio_btn);
				} else if (position == 1) {
					mRadioGroup.check(R.id.app_radio_btn);
				}
				sendPath(position);
				mActionTabsAdapter.isInitData(position);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// Also called during a scroll, with the index of the leftmost visible page.
				mActionTabsAdapter.isInitData(arg0);
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		return rootView;
	}
	
	protected void sendPath(int position) {
		// For any other position the tags stay unchanged, and the log below reuses the previous
		// tag.
		switch (position) {
		case 0:
			MarketApplication.mClassCurrentTag = "分类游戏";
			MarketApplication.mCurrentTag = MarketApplication.mClassCurrentTag;
			mPager.setCurrentItem(0);
			break;
		case 1:
			MarketApplication.mClassCurrentTag = "分类软件";
			MarketApplication.mCurrentTag = MarketApplication.mClassCurrentTag;
			mPager.setCurrentItem(1);
			break;
		}
		MobileStats.sendPathLog(getActivity(), MarketApplication.mCurrentTag, 0l, "start", "");
	}
}
