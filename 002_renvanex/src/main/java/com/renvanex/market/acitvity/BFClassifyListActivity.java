/*
 * Shows one category's apps in three swipeable tabs, each a ClassifyListFragment given the same
 * flag and cateid and differing only in its "classify" value ("down", "time" or "vote"). A
 * RadioGroup and a MyViewPager mirror each other: a checked button moves the pager, and a selected
 * page checks the matching button. Intent extras must be read before the tab bundles are built,
 * which initViews does first. Each resume reports a stats event under statName.
 */
package com.renvanex.market.acitvity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.renvanex.market.R;
import com.renvanex.market.data.LocalStore;
import com.renvanex.market.fragment.AppListFragment;
import com.renvanex.market.fragment.ClassifyListFragment;
import com.renvanex.market.fragment.adapter.TabPagerAdapter;
import com.renvanex.market.stats.MobileStats;
import com.renvanex.market.ui.MyViewPager;

import java.util.List;

/**
 * 应用市场分类列表activity，包括最热、最新、评论最多三个模块
 */
public class BFClassifyListActivity extends  BaseTitleActivity implements
		OnPageChangeListener {
	private LocalStore localStore;

	private RadioGroup radioGroup;

	
	private int isGame;
	private String cateId;
	private TabPagerAdapter pagerAdapter;
	String statName;

	/** 获取数据 */
	public void loadIntentExtras() {
		Intent intent = getIntent();
		// Expects "isgame" as an Integer extra and "cateid" and "catename" as String extras; the
		// category name becomes the title text, since getTitleText returns an empty string.
		isGame = (Integer) intent.getSerializableExtra("isgame"); //应用或者游戏
		cateId = (String) intent.getSerializableExtra("cateid");//分类id
		String cateName = (String) intent.getSerializableExtra("catename");//分类名字
		titleView.setText(cateName);
		
	}
	 MyViewPager viewPager;
	private List<AppListFragment> fragments;
	/**
	 * Maps each of the three radio ids to pager index 0, 1 or 2; any other id is ignored.
	 */
	private class RadioCheckListener implements OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.find_radio_1:
				viewPager.setCurrentItem(0);
				break;
			case R.id.find_radio_2:
				viewPager.setCurrentItem(1);
				break;
			case R.id.find_radio_3:
				viewPager.setCurrentItem(2);
				break;
			
			default:
				break;
			}
		}

	}

	@Override
	public void onPageSelected(int i) {
		// Checking a radio button here fires RadioCheckListener, which sets the pager to the page
		// that is already current. Any index other than 0 or 1 checks the third button.
		pagerAdapter.setCurrentPage(i);
		if (i==0) {
			radioGroup.check(R.id.find_radio_1);
		}else if (i==1) {
			radioGroup.check(R.id.find_radio_2);
		}else{
			radioGroup.check(R.id.find_radio_3);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		pagerAdapter.setCurrentPage(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {}
	
	@Override
	protected void initViews() {
		// Must run before the bundles below, because they copy isGame and cateId.
		loadIntentExtras();
		mTag="分类详情";
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), this);//初始化pagerAdapter
		Bundle bundle = new Bundle();
		bundle.putInt("flag", isGame);
		bundle.putString("cateid", cateId);
		bundle.putString("classify", "down");
		
		pagerAdapter.addTab(ClassifyListFragment.class, bundle,"HitClassifyListFragment");//将bundle传入adapter的列表
		
		
		Bundle bundle1 = new Bundle();
		bundle1.putInt("flag", isGame);
		bundle1.putString("cateid", cateId);
		bundle1.putString("classify", "time");
		
		pagerAdapter.addTab(ClassifyListFragment.class, bundle1,"NewClassifyListFragment");//将bundle传入adapter的列表
		
		
		Bundle bundle2 = new Bundle();
		bundle2.putInt("flag", isGame);
		bundle2.putString("cateid", cateId);
		bundle2.putString("classify", "vote");
		
		pagerAdapter.addTab(ClassifyListFragment.class, bundle2,"discussClassifyListFragment");//将bundle传入adapter的列表
		
		localStore=new LocalStore(getApplicationContext());
		radioGroup = (RadioGroup) findViewById(R.id.find_radio_group);
		radioGroup.setOnCheckedChangeListener(new RadioCheckListener());
		viewPager = (MyViewPager) findViewById(R.id.find_viewpager);
		viewPager.setCurrentItem(0);
		statName="分类详情热门";
		
		// With three tabs, a limit of 2 keeps both non-visible pages alive, so switching tabs does
		// not recreate their fragments.
		viewPager.setOffscreenPageLimit(2);//缓存2个
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		
		
	}
	


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (fragments != null) {
			fragments.clear();
		}
	
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.bf_activity_commapplist;
	}
	@Override
	protected String getTitleText() {
		return "";
	}
	/**
	 * Sends the start event under statName, which initViews fixes to the hot-list name whichever
	 * tab is showing.
	 */
	public void onResume(){
		super.onResume();
		MobileStats.onEvent(BFClassifyListActivity.this, statName, 0, "start", "");
	}
}
