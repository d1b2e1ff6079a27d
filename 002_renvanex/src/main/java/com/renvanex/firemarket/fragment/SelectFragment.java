/*
 * Hosts a three-page pager whose pages come from an adapter filled once in onCreate, with a radio
 * group kept in step with the current page in both directions. Clicking the radio child at index n
 * moves the pager to page n. Each page change checks the matching radio button, stores that page's
 * tag in the application-wide fields and sends a path log. A receiver registered in onAttach and
 * removed in onDetach returns the pager to the first page when its action arrives.
 */
package com.renvanex.firemarket.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

/**
 * 精选[推荐,必备,专题]
 */
public class SelectFragment extends BaseFragment {
	private RadioGroup mRadioGroup;
	private MyViewPager pager;
	private ActionTabsAdapter mActionTabsAdapter;
	private View rootView;

	public SelectFragment() {
		mTag = "SelectFragment";
		mChineseTag = "精选";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogManager.d("selectfragment oncreate");
		// The adapter uses the activity's fragment manager and is built before any view exists, so
		// onCreateView can attach it straight away. The order of addTab calls is the page order
		// that the radio children and onPageSelected assume.
		mActionTabsAdapter = new ActionTabsAdapter(getActivity()
				.getSupportFragmentManager(), getActivity());

		// 精选的3个tab
		mActionTabsAdapter.addTab(PopularFragment.class, null,
				"PopularFragment");
		mActionTabsAdapter.addTab(NecessFragment.class, null,
				"NecessFragment");
		mActionTabsAdapter.addTab(TopicFragment.class, null,
				"TopicFragment");
		// 刷新
		mActionTabsAdapter.notifyDataSetChanged();

	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		// Pairs with the registration in onAttach; unregistering a receiver that was never
		// registered throws, so the two calls must stay in step.
		getActivity().unregisterReceiver(mItemViewListClickReceiver);
		super.onDetach();
	}

	@Override
	public void onAttach(Activity activity) {
		// 注册广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.renvanex.firefly.recommend_home");
		activity.registerReceiver(mItemViewListClickReceiver, intentFilter);
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogManager.d("selectfragment onCreateView");
		rootView = inflater.inflate(R.layout.recomm_layout, null);
		mRadioGroup = (RadioGroup) rootView.findViewById(R.id.recomm_radio_group);
		pager = (MyViewPager) rootView
				.findViewById(R.id.recomm_main_layout);
		pager.setAdapter(mActionTabsAdapter);
		// 默认显示第一屏
		pager.setCurrentItem(0);
		//容器加载Fragment的个数
		pager.setOffscreenPageLimit(3);
		
		//给radiogroup设置监听
		for(int n = 0; n < mRadioGroup.getChildCount(); n++) {
			final View radio = mRadioGroup.getChildAt(n);
			final int position = n;
			radio.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mRadioGroup.check(radio.getId());
					pager.setCurrentItem(position);
				}
			});
		}
		
		// 设置ViewPager切换监听
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// Asks the adapter to load data for the page at the left edge of the scroll, so
				// loading starts while a swipe is still under way.
				mActionTabsAdapter.isInitData(arg0);
			}

			@Override
			public void onPageSelected(int arg0) {
				LogManager.d("select onPageSelected:" + arg0);
				if (arg0 == 0) {
					mRadioGroup.check(R.id.game_radio_btn);
				} else if (arg0 == 1) {
					mRadioGroup.check(R.id.need_radio_btn);
				} else if (arg0 == 2) {
					mRadioGroup.check(R.id.topic_radio_btn);
				}
				sendPath(arg0);
				mActionTabsAdapter.isInitData(arg0);
			}
		});

		// No page-change event fires for the initial page 0, so its data is requested here
		// directly.
		mActionTabsAdapter.isInitData(0);
		return rootView;
	}

	/**
	 * Does not call super, so the visibility hint is dropped for this fragment.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {

	}
	
	/**
	 * Maps page index 0, 1 or 2 to a tag stored in both global fields. Any other index leaves the
	 * tags unchanged but still logs the current tag.
	 */
	protected void sendPath(int checkedId) {
		switch (checkedId) {
		case 0:
			MarketApplication.mRecommendCurrentTag = "推荐";
			MarketApplication.mCurrentTag = "推荐";
			pager.setCurrentItem(0);
			break;
		case 1:
			MarketApplication.mRecommendCurrentTag = "必备";
			MarketApplication.mCurrentTag = "必备";
			pager.setCurrentItem(1);
			break;
		case 2:
			MarketApplication.mRecommendCurrentTag = "专题";
			MarketApplication.mCurrentTag = "专题";
			pager.setCurrentItem(2);
			break;
		default:
			break;
		}
		MobileStats.sendPathLog(getActivity(), MarketApplication.mCurrentTag, 0l, "start", "");
		return;

	}

	// 广播监听
	BroadcastReceiver mItemViewListClickReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {

			if (arg1.getAction().equals("com.renvanex.firefly.recommend_home")) {
				// pager is only set in onCreateView, so a broadcast that arrives after attach but
				// before the view exists is ignored.
				if (pager != null) {
					pager.setCurrentItem(0);
				}
			}
		}
	};
}
