/*
 * Hosts four FastItmeFragment tabs for apps, photos, videos and music in a pager that is kept in
 * step with a row of radio buttons. The tabs are added in onCreate with flags 0 to 3, so each
 * pager position equals its tab's flag and its radio button's child index. On a page change it
 * checks the matching radio button, updates MarketApplication.mCurrentTag and
 * BFFastRecordActivity.mFlag, tells FastManager about the tab, logs a path event and calls
 * isInitData for that page. A radio click moves the pager, which then goes through the same
 * page-change path.
 */
package com.renvanex.firemarket.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.renvanex.firemarket.MarketApplication;
import com.renvanex.firemarket.acitvity.BFFastRecordActivity;
import com.renvanex.firemarket.fastutil.FastManager;
import com.renvanex.firemarket.fragment.adapter.ActionTabsAdapter;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.ui.MyViewPager;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

public class FastRecordFragment extends BaseFragment {

	private ActionTabsAdapter mActionTabsAdapter;

	private RadioGroup mRadioGroup;

	private View rootView;
	private MyViewPager pager;

	public FastRecordFragment() {
		// Set in the constructor so the tag exists before any lifecycle call; it names this screen
		// in path logs.
		mTag = "闪电传收发记录";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order of addTab calls fixes the pager positions: 0 apps, 1 photos, 2 videos, 3
		// music, and each tab gets the same number as its "flag" argument.
		mActionTabsAdapter = new ActionTabsAdapter(getActivity()
				.getSupportFragmentManager(), getActivity());

		Bundle args1 = new Bundle();
		args1.putInt("flag", 0);
		mActionTabsAdapter.addTab(FastItmeFragment.class, args1, "应用");

		Bundle args2 = new Bundle();
		args2.putInt("flag", 1);
		mActionTabsAdapter.addTab(FastItmeFragment.class, args2, "照片");

		Bundle args3 = new Bundle();
		args3.putInt("flag", 2);
		mActionTabsAdapter.addTab(FastItmeFragment.class, args3, "视频");

		Bundle args4 = new Bundle();
		args4.putInt("flag", 3);
		mActionTabsAdapter.addTab(FastItmeFragment.class, args4, "音乐");

		mActionTabsAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogManager.d("selectfragment onCreateView");
		rootView = inflater.inflate(R.layout.fast_frament_layout, null);
		mRadioGroup = (RadioGroup) rootView.findViewById(R.id.fast_radio_group);

		pager = (MyViewPager)rootView.findViewById(R.id.fast_main_layout);
		
		
		pager.setAdapter(mActionTabsAdapter);
		// The page listener is attached only further down, so the first tab's current tag, path
		// log and FastManager notice are set here by hand.
		pager.setCurrentItem(0);
		MarketApplication.mCurrentTag = "应用";
		MobileStats.sendPathLog(getActivity(), mTag, 0,
				"click", MarketApplication.mCurrentTag);
		FastManager.getInstance(getActivity()).notifyTabChange(0);
		// With a limit of 3 on each side, all four tabs stay alive once created, and switching
		// tabs does not rebuild them.
		pager.setOffscreenPageLimit(3);

		// Relies on the radio children being in tab order: child i checks itself and moves the
		// pager to page i.
		for (int i = 0; i < mRadioGroup.getChildCount(); i++) {
			final View radio = mRadioGroup.getChildAt(i);
			final int position = i;
			radio.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mRadioGroup.check(radio.getId());
					pager.setCurrentItem(position);
				}
			});
		}
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
				// Called on every scroll callback with the index of the leftmost visible page, so
				// isInitData runs while a tab is being dragged into view as well as after
				// selection.
				mActionTabsAdapter.isInitData(arg0);
			}

			@Override
			public void onPageSelected(int position) {
				LogManager.d("select onPageSelected:" + position);
				

				if (position == 0) {
					mRadioGroup.check(R.id.app_radio_btn);
				} else if (position == 1) {
					mRadioGroup.check(R.id.photo_radio_btn);
				} else if (position == 2) {
					mRadioGroup.check(R.id.vedio_radio_btn);
				} else if (position == 3) {
					mRadioGroup.check(R.id.music_radio_btn);
				}
				// sendPath also sets the pager to this same position before it notifies
				// FastManager and logs the path.
				sendPath(position);
				// A static field that is read outside this fragment; it mirrors the selected
				// category index.
				BFFastRecordActivity.mFlag = position;
				mActionTabsAdapter.isInitData(position);
			}
		});
		// Calls isInitData for the first tab directly, since no page-change event arrives for the
		// initial page.
		mActionTabsAdapter.isInitData(0);
		return rootView;
	}

	protected void sendPath(int currentItem) {
		switch (currentItem) {
		case 0:
			MarketApplication.mCurrentTag = "应用";
			pager.setCurrentItem(0);
			break;
		case 1:
			MarketApplication.mCurrentTag = "照片";
			pager.setCurrentItem(1);
			break;
		case 2:
			MarketApplication.mCurrentTag = "视频";
			pager.setCurrentItem(2);
			break;
		case 3:
			MarketApplication.mCurrentTag = "音乐";
			pager.setCurrentItem(3);
			break;
		default:
			break;
		}
		FastManager.getInstance(getActivity()).notifyTabChange(currentItem);
		MobileStats.sendPathLog(getActivity(), mTag, 0,
				"click", MarketApplication.mCurrentTag);
	}

	/**
	 * Empty without super, so the parent class's visibility handling is skipped here.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		
	}
	BroadcastReceiver mItemViewListClickReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The pager null check covers a broadcast that arrives before onCreateView has created
			// the pager.
			if (action.equals("com.renvanex.firefly.recommend_home")&&pager!=null) {
				pager.setCurrentItem(0);
			}
		}
	};
}
