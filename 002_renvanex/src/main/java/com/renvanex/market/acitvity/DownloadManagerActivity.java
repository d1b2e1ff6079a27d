/*
 * Download management screen with two pages, active tasks and finished tasks, shown in a view
 * pager that is paired with a radio-button tab group. Tab checks and page swipes are routed
 * through separate listener classes that hold this activity. Back, from the key or from the back
 * button, may open the main activity before this screen closes.
 */
package com.renvanex.market.acitvity;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.renvanex.market.R;
import com.renvanex.market.fragment.FinishedTaskFragment;
import com.renvanex.market.fragment.TaskFragment;
import com.renvanex.market.fragment.adapter.TabPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class DownloadManagerActivity extends BaseActivity {
	ViewPager viewPager;
	private ArrayList<Fragment> fragments;
	private FragmentManager fragmentManager = getSupportFragmentManager();
	private RadioGroup tabGroup;
	RadioButton taskTab, finishedTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_activity);
		mTag = "下载管理";
		viewPager = (ViewPager) findViewById(R.id.pager);
		tabGroup = (RadioGroup) findViewById(R.id.group);
		taskTab = (RadioButton) findViewById(R.id.task);
		finishedTab = (RadioButton) findViewById(R.id.finished);
		tabGroup.setOnCheckedChangeListener(new TabCheckedListener(this));
		initViewPager("task_tab");
		findViewById(R.id.back).setOnClickListener(new BackClickListener(this));
		findViewById(R.id.search).setOnClickListener(new SearchClickListener(this));
	}

	/**
	 * The task fragment is at index 0 and the finished fragment at index 1, and the pager starts
	 * on the task page.
	 */
	private void initViewPager(String tab) {
		fragments = new ArrayList<Fragment>();
		fragments.add(new TaskFragment());
		fragments.add(new FinishedTaskFragment());
		viewPager.setAdapter(new TabPagerAdapter(fragmentManager, fragments));
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(new TabPageChangeListener(this));
	}

	@Override
	public void onBackPressed() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> list = am.getRunningTasks(1);
		if (list != null) {
			RunningTaskInfo info = list.get(0);
			if (info.numActivities == 1) {
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(this, BfMarketMainActivity.class);
				startActivity(intent);
			}
		}
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The pager adapter is notified on every resume, so the pager re-evaluates its pages
		// whenever the screen returns.
		if (viewPager.getAdapter() != null) {
			viewPager.getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
