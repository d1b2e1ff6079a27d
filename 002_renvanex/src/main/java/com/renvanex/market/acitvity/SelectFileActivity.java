/*
 * Hosts a four-tab picker of files to send, with the pages held in a ViewPager and kept in step
 * with a RadioGroup through listener classes. Selection counts live in public static fields that
 * getSelectedCount sums, and onDestroy sets them back to zero. Each fragment registers itself in
 * fragmentMap on attach under its "tag" argument. The select-all label reaches the current page's
 * fragment through that map. The send button opens QRImageActivity only when at least one item is
 * selected.
 */
package com.renvanex.market.acitvity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renvanex.market.MarketApplication;
import com.renvanex.market.R;
import com.renvanex.market.fragment.FolderCache;
import com.renvanex.market.fragment.SelectCountListener;
import com.renvanex.market.fragment.SendAppFragment;
import com.renvanex.market.fragment.SendMusicFragment;
import com.renvanex.market.fragment.SendVideoFragment;
import com.renvanex.market.fragment.adapter.TabFragmentAdapter;
import com.renvanex.market.stats.MobileStats;
import com.renvanex.market.ui.MyViewPager;
import com.renvanex.market.util.Logger;

import java.util.HashMap;

public class SelectFileActivity extends BaseActivity implements
		View.OnClickListener, SelectCountListener {
	TabFragmentAdapter pagerAdapter;
	MyViewPager pager;
	RadioGroup tabGroup;
	TextView selectAllText;
	/**
	 * Lookup uses the current page title, so a fragment is found only when its tag argument equals
	 * that title.
	 */
	public HashMap<String, SelectAllListener> fragmentMap;
	private Button sendButton;
	public static int appSelectCount = 0, appTotalCount = 0;
	public static int photoSelectCount = 0, photoTotalCount = 0;
	public static int videoSelectCount = 0, videoTotalCount = 0;
	public static int musicSelectCount = 0, musicTotalCount = 0;
	/**
	 * Page index used for the select-all lookup; it is 0 until changed.
	 */
	int currentPage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTag="我要发送";
		fragmentMap = new HashMap<String, SelectAllListener>();
		pagerAdapter=new TabFragmentAdapter(
				getSupportFragmentManager(), this);
		// Tab order fixes page indices 0 to 3, which setCategoryTitle maps to category labels.
		pagerAdapter.addTab(SendAppFragment.class, null, "SendAppFragment");
		pagerAdapter.addTab(FolderCache.class, null, "SendPhotoFragment");
		pagerAdapter.addTab(SendVideoFragment.class, null, "SendVideoFragment");
		pagerAdapter.addTab(SendMusicFragment.class, null, "SendMusicFragment");
		pagerAdapter.notifyDataSetChanged();
		
		setContentView(R.layout.activity_select_file);
		initViews();
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.debug("activity requestCode:" + requestCode + ",resultCode:"
				+ resultCode + ",data:" + data);
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The label text doubles as the selection state: while it shows the select-all text, a click
	 * selects everything.
	 */
	public Boolean isAllSelected() {
		return selectAllText.getText().toString()
				.equals("全选");
	}

	public void setAllSelectedText(boolean selected) {
		if (selected) {
			selectAllText.setText("取消");
		} else
			selectAllText.setText("全选");
	}

	protected void initViews() {
		selectAllText = (TextView) findViewById(R.id.select_file_all);
		sendButton = (Button) findViewById(R.id.select_file_send);
		findViewById(R.id.select_file_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		selectAllText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The state is read before the label changes, so a true value selects all and then
				// switches the label to its other text.
				boolean toSelecetAll = isAllSelected();
				String tag = pagerAdapter.getPageTitle(currentPage).toString();
				SelectAllListener current = fragmentMap.get(tag);
				if (current != null) {
					current.selectAll(tag, toSelecetAll);
				} else {
					Logger.warn("监听器是空的 ：" + tag);
				}
				if (selectAllText != null)
					setAllSelectedText(toSelecetAll);
			}
		});

		sendButton.setOnClickListener(this);
		tabGroup = (RadioGroup) findViewById(R.id.heads);
		pager = (MyViewPager) findViewById(R.id.test_viewpager_id);
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(currentPage);
		MarketApplication.currentCategory = "应用";
		MobileStats.sendActivityPath(getApplicationContext(), mTag, 0L, "click",
				MarketApplication.currentCategory);
			
		// With four pages, a limit of 3 keeps every page alive, so registrations and selections
		// persist while swiping.
		pager.setOffscreenPageLimit(3);
		tabGroup.setOnCheckedChangeListener(new TabCheckedChangeListener(
				this));
		pager.setOnPageChangeListener(new PageChangeListener(this));

	}
	/**
	 * Positions outside 0 to 3 keep the previous category, but the stats event is still sent.
	 */
	protected void setCategoryTitle(int position) {
		switch (position) {
		case 0:
			MarketApplication.currentCategory = "应用";
			break;
		case 1:
			MarketApplication.currentCategory = "照片";
			break;
		case 2:
			MarketApplication.currentCategory = "视频";
			break;
		case 3:
			MarketApplication.currentCategory = "音乐";
			break;
		default:
			break;
		}
		MobileStats.sendActivityPath(getApplicationContext(), mTag, 0L, "click",
				MarketApplication.currentCategory);
	}

	@Override
	public void onClick(View arg0) {
		int i = getSelectedCount();
		if (i > 0) {
			Intent intent = new Intent();
			intent.setClass(SelectFileActivity.this, QRImageActivity.class);
			startActivity(intent);
		}
	}

	private void returnToTransfer() {
		Intent intent = new Intent(this, LigntTransActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		returnToTransfer();
	}
	@Override
	public void onAttachFragment(Fragment fragment) {
		try {
			final String tag = fragment.getArguments().getString("tag");
			Logger.debug("onAttachFragment tag:" + tag);
			fragmentMap.put(tag, (SelectAllListener) fragment);
		} catch (Exception e) {
		}
		super.onAttachFragment(fragment);
	}
	
	@Override
	public void onSelectCountChanged(String tag, int count, int selectCount) {
		int i = getSelectedCount();
		Logger.debug("tag:" + tag + ",allCount:" + count + ",selectCount:"
				+ selectCount + ",allcount:" + i);
		if (i > 0) {
			sendButton.setText("立即发送(" + i + ")");
		} else
			sendButton.setText("立即发送");

		if (count == selectCount && selectCount != 0) {
			setAllSelectedText(true);
		} else
			setAllSelectedText(false);
	}
	public static int getSelectedCount() {
		return appSelectCount + photoSelectCount + videoSelectCount
				+ musicSelectCount;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		appSelectCount = 0;
		appTotalCount = 0;
		photoSelectCount = 0;
		photoTotalCount = 0;
		videoSelectCount = 0;
		videoTotalCount = 0;
		musicSelectCount = 0;
		musicTotalCount = 0;
	}
}
