/*
 * Favourites screen with two tabs, evaluations then apps, shown in a ViewPager kept in step with a
 * RadioGroup. Tabs are added to the adapter before super.onCreate, and initMainView attaches it.
 * Tapping radio button i moves the pager to page i, and paging checks the matching button. Each
 * scroll, selection and the initial setup ask the adapter to load that page's data through
 * isInitData.
 */
package com.renvanex.firemarket.acitvity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;

import com.renvanex.firemarket.fragment.CollectAppFragment;
import com.renvanex.firemarket.fragment.CollectEvaluationFragment;
import com.renvanex.firemarket.fragment.adapter.ActionTabsAdapter;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.util.List;

public class BFCollectlActivity extends BaseTitleActivity {

	private ActionTabsAdapter mActionTabsAdapter;

	public static final int CANCEL_FLAG = 1;

	private ViewPager mPager;

	private RadioGroup mGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        mTag = "我的收藏";
		mActionTabsAdapter = new ActionTabsAdapter(getSupportFragmentManager(),
				this);
		mActionTabsAdapter.addTab(CollectEvaluationFragment.class, null, "CollectEvaluationFragment");
		mActionTabsAdapter.addTab(CollectAppFragment.class, null, "CollectAppFragment");
		mActionTabsAdapter.notifyDataSetChanged();
		super.onCreate(savedInstanceState);
	}

	/**
	 * When this is the only activity in its task, the main screen is started with CLEAR_TOP before
	 * finishing, so going back lands there instead of leaving the app.
	 */
	@Override
	public void onBackPressed() {
		ActivityManager mActivityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasksInfo = mActivityManager.getRunningTasks(1);
		if (tasksInfo != null) {
			ActivityManager.RunningTaskInfo taskInfo = tasksInfo.get(0);
			if (taskInfo.numActivities == 1) {
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(BFCollectlActivity.this, BfMarketMainActivity.class);
				startActivity(intent);
			}

		}
		this.finish();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void initMainView() {
		mPager = (ViewPager) findViewById(R.id.collect_viewpager);
		mGroup = (RadioGroup) findViewById(R.id.collect_radio_group);

		findViewById(R.id.apk_icon_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.search_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BFCollectlActivity.this,SearchHintActivity.class));
			}
		});
		mPager.setAdapter(mActionTabsAdapter);
		mPager.setCurrentItem(0);
		// A limit of 3 keeps both tab pages in memory while switching.
		mPager.setOffscreenPageLimit(3);
		// Child index i maps to page i, so the radio order must match the tab order added in
		// onCreate.
		for (int i = 0; i < mGroup.getChildCount(); i++) {
			final View radio = mGroup.getChildAt(i);
			final int position = i;
			radio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mGroup.check(radio.getId());
					mPager.setCurrentItem(position);
				}
			});
		}

		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				mActionTabsAdapter.isInitData(position);
			}

			@Override
			public void onPageSelected(int position) {
				LogManager.d("select onPageSelected:" + position);
				// Only positions 0 and 1 have buttons; any other position leaves the check
				// unchanged.
				if (position == 0) {
					mGroup.check(R.id.evaluation_radio_btn);
				} else if (position == 1) {
					mGroup.check(R.id.app_radio_btn);
				}
				mActionTabsAdapter.isInitData(position);
			}
		});
		// Loads the first page directly, since the listener was only attached after
		// setCurrentItem(0).
		mActionTabsAdapter.isInitData(0);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.collect_apk_layout;
	}

	@Override
	protected String setTitel() {
		return "我的收藏";
	}

}
