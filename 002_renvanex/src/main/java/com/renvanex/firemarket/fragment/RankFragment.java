/*
 * Shows a ranking screen. Up to three ranking titles from "Rank-getTitles" each become a
 * TopListFragment tab in a pager, with radio buttons kept in step with the pager. onCreate fixes
 * mRequestMethonType to 2, which selects the game tags and loadType 113. onCreateView shows the
 * loading view and calls loadData. The reply, or the titles read from RankDao when offline, goes
 * to initView, which builds the tabs and saves the titles under loadType.
 * Constants.NET_REQ_DOWNLOADING is raised while a request is out and lowered on the reply or in
 * onDestroyView.
 */
package com.renvanex.firemarket.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RadioButton;

import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.dao.RankDao;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.fragment.adapter.ActionTabsAdapter;
import com.renvanex.firemarket.model.RankList;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.ui.MyViewPager;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.util.SaveAppInfoAsy;
import com.renvanex.firemarket.view.FHRadioGroup;
import com.renvanex.market.R;

import java.util.ArrayList;
import java.util.List;

public class RankFragment extends BaseAbListViewFragment {
	private ActionTabsAdapter mActionTabsAdapter;
	private MyViewPager mPager;
	private NetWorkAsyn mAsyn;
	private List<RankList> marray;
	/**
	 * Three buttons, matching the at most three tabs that initView creates.
	 */
	RadioButton[] mRadioButtons = new RadioButton[3];
	private FHRadioGroup mRadioGroup;
	/**
	 * Sent as the first request argument and as "flag" in each tab's bundle.
	 */
	private int mRequestMethonType;
	private String mRequestMethonName = "Rank-getTitles";
	private String mTitleTag;
	private SaveAppInfoAsy mSaveAppInfoAsy;
	/**
	 * Key for cached titles in RankDao and base of each tab's id.
	 */
	private int loadType;
	private String type;
	RankDao mDao;
	private boolean mIsGetData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
		mDao = new RankDao(getActivity());
		// Always 2 here, so the game branch below is the one taken.
		mRequestMethonType = 2;
		if (mRequestMethonType == 2) {
			mTag = "GameRankFragment";
			mChineseTag = "游戏";
			mTitleTag = "游戏";
			loadType = 113;
		} else if (mRequestMethonType == 1) {
			mTitleTag = "软件";
			mTag = "AppRankFragment";
			mChineseTag = "软件";
			loadType = 112;
		}
		mActionTabsAdapter = new ActionTabsAdapter(getChildFragmentManager(),
				getActivity());
	}

	@Override
	public void loadingData() {
		super.loadingData();
		initData();
	}

	@Override
	public void initData() {
		super.initData();
		loadData();
	}

	/**
	 * Reads cached titles for loadType in the background. If any exist, initView builds the tabs
	 * from them and mIsGetData is set.
	 */
	@SuppressLint("NewApi")
	public void readSQLdata() {

		AsyncTask<Void, Void, List<RankList>> mTask = new AsyncTask<Void, Void, List<RankList>>() {

			@Override
			protected void onPostExecute(List<RankList> result) {
				LogManager.d("necess result:" + result.size());
				if (result != null && result.size() > 0) {
					// Copied into a new list so that clearing result below leaves marray intact.
					marray = new ArrayList<RankList>(result);
					initView();
					mIsGetData = true;
					result.clear();
				}
			}

			@Override
			protected List<RankList> doInBackground(Void... params) {

				return mDao.getSeminarList(loadType);
			}
		};
		if (Utils.isChangeMethod()) {
			mTask.execute((Void[]) null);
		} else {
			mTask.executeOnExecutor(ExecutorServiceUtil.getInstance(), null);
		}

	}

	@Override
	public void loadData() {
		LogManager.d("rank loaddata:"+mTag);
		if (mActivity == null) {
			return;
		}

		if (NetUtils.isAvailable()) {
			showView(0);
			// Raised while the titles request is pending; onRequest clears it on any reply.
			Constants.NET_REQ_DOWNLOADING = true;
			mAsyn = new NetWorkAsyn(mActivity);
			mAsyn.setmResult(this);
			mAsyn.setMethod(mRequestMethonName);
			if (Utils.isChangeMethod()) {
				// The type and mTotalSize are sent as strings.
				mAsyn.execute(mRequestMethonType + "", mTotalSize + "");
			} else {
				mAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(),
						mRequestMethonType + "", mTotalSize + "");
			}
		} else {
			readSQLdata();
			// readSQLdata is asynchronous, so at this point mIsGetData reflects only cached titles
			// shown by an earlier call.
			if (!mIsGetData) {
				ToastUtil.show(getActivity(), R.string.net_work_connect_fail_text);
				LogManager.d("rank loaddata mIsGetData:"+mIsGetData);
				showView(2);
			}
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Constants.NET_REQ_DOWNLOADING = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.game_fragment_layout, container,
				false);
		mLoadingStub = (ViewStub) mView
				.findViewById(R.id.viewstub_loading_layout);
		mEmptyStub = (ViewStub) mView.findViewById(R.id.viewstub_empty_layout);
		mInfoStub = (ViewStub) mView.findViewById(R.id.viewstub_pulllist);
		// The list stub gets the rank_fragment layout before showView is first called.
		mInfoStub.setLayoutResource(R.layout.rank_fragment);
		showView(0);
		if (mRequestMethonType == 2)
			loadData();
		return mView;
	}

	@Override
	public void initInfoView(View info) {
		initTopViews(info);
		mRadioGroup = (FHRadioGroup) info.findViewById(R.id.rank_radio_group);
		mRadioGroup.setVisibility(View.GONE);
		mRadioButtons[0] = (RadioButton) info.findViewById(R.id.rank_1_btn);
		mRadioButtons[1] = (RadioButton) info.findViewById(R.id.rank_2_btn);
		mRadioButtons[2] = (RadioButton) info.findViewById(R.id.rank_3_btn);
		mPager = (MyViewPager) info.findViewById(R.id.rank_pagerview);

		for (int i = 0; i < mRadioButtons.length; i++) {
			final int position = i;
			mRadioButtons[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping button i builds the tag from its text, checks it and moves the pager
					// to page i.
					mChineseTag = mTitleTag + mRadioButtons[position].getText().toString();
					mRadioGroup.check(mRadioButtons[position].getId());
					mPager.setCurrentItem(position);
				}
			});
		}

		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// isInitData receives the index of the page being scrolled.
				mActionTabsAdapter.isInitData(arg0);
			}

			@Override
			public void onPageSelected(int position) {

				LogManager.d("rank onPageSelected:"+position);
				// Keeps the radio group in step when the page changes by swiping.
				if (position == 0) {
					mRadioGroup.check(R.id.rank_1_btn);

				} else if (position == 1) {
					mRadioGroup.check(R.id.rank_2_btn);
				} else if (position == 2) {
					mRadioGroup.check(R.id.rank_3_btn);

				}
				mActionTabsAdapter.isInitData(position);
				mChineseTag = mTitleTag + mRadioButtons[position].getText().toString();
				// Logs a "start" path event under the new tab's tag.
				MobileStats.sendPathLog(getActivity(), mChineseTag, 0L, "start", "");
			}

		});

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	}

	@Override
	public void onRequest(String method, int status, String result) {
		super.onRequest(method, status, result);
		// Cleared on every reply, whether it succeeded or failed; only status 0 rebuilds the tabs.
		Constants.NET_REQ_DOWNLOADING = false;
		if (status == 0) {
			LogManager.d("onrequst");
			marray = RankList.parseRankTitleList(result);
			initView();

		}
	}

	private void initView() {
		showView(1);
		mRadioGroup.setVisibility(View.VISIBLE);
		// Old tabs are removed first, so a second cache or network result does not duplicate them.
		mActionTabsAdapter.clear();
		for (int i = 0; i < marray.size() && i < 3; i++) {
			RankList item = marray.get(i);
			if (i == 0) {
				mChineseTag = mTitleTag + item.getTitle();
				MobileStats.sendPathLog(getActivity(), mChineseTag, 0L, "start", "");
			}

			// Example: with loadType 113, the tabs get ids 1130, 1131 and 1132.
			item.setId(loadType * 10 + i);
			mRadioButtons[i].setText(item.getTitle());
			Bundle bundle = new Bundle();
			bundle.putInt("flag", mRequestMethonType);
			bundle.putString("method", item.getMethod());
			bundle.putInt("id", item.getId());
			// Each tab is keyed by mTag plus the title's method name.
			mActionTabsAdapter.addTab(TopListFragment.class, bundle, mTag
					+ item.getMethod());

		}
		saveSQLData();

		mPager.setAdapter(mActionTabsAdapter);

		mPager.setCurrentItem(0);
		// A limit of 2 keeps all three tabs alive from either end page.
		mPager.setOffscreenPageLimit(2);
	}

	private void saveSQLData() {
		// Inserts every title in marray, not just the first three, under loadType inside one
		// transaction. It reads the field marray and ignores params. An exception is printed and
		// skips the commit.
		AsyncTask<List<RankList>, Void, Void> mAsyTask = new AsyncTask<List<RankList>, Void, Void>() {

			@Override
			protected Void doInBackground(List<RankList>... params) {
				try {
					mDao.beginTransaction();
					for (int i = 0; i < marray.size(); i++) {
						RankList mRank = marray.get(i);
						mDao.insertRankinfo(mRank, loadType);
						mSaveAppInfoAsy = new SaveAppInfoAsy(getActivity(),
								mRank.getId(), null);
					}
					mDao.commit();

				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			protected void onPostExecute(Void result) {
			}
		};

		if (Utils.isChangeMethod()) {
			mAsyTask.execute(marray);
		} else {
			mAsyTask.executeOnExecutor(ExecutorServiceUtil.getInstance(), marray);
		}
	}

}
