/*
 * Hosts four pager pages (app, photo, video, music send fragments) for picking files to send. It
 * keeps a radio group and the pager in step and shows the combined selected count on the send
 * button. Each fragment registers itself in mListenerMap when attached, keyed by the "tag" in its
 * arguments, and the select-all label forwards its action to the listener of the current page.
 * Per-category totals and selected counts are static fields that getSendSize sums and onDestroy
 * zeroes. Sending opens QRImageActivity only when something is selected, and going back opens
 * LigntTransActivity.
 */
package com.renvanex.firemarket.acitvity;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renvanex.firemarket.MarketApplication;
import com.renvanex.firemarket.fragment.SendAppFragment;
import com.renvanex.firemarket.fragment.SendMusicFragment;
import com.renvanex.firemarket.fragment.SendPhotoFragment;
import com.renvanex.firemarket.fragment.SendVideoFragment;
import com.renvanex.firemarket.fragment.adapter.ActionTabsAdapter;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.ui.MyViewPager;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.util.HashMap;

public class SelectFileActivity extends BaseActivity implements View.OnClickListener,SendAppFragment.OnFragmentSelectListener{
	private RadioGroup mRadioGroup;
	/**
	 * Index of the visible page, 0 to 3, matching the addTab order in onCreate.
	 */
	private int mCurrent;
	private MyViewPager pager;
	private ActionTabsAdapter mActionTabsAdapter; 
	/**
	 * Filled by onAttachFragment; the select-all handler looks entries up by the adapter's page
	 * title for mCurrent, so a fragment is reached only when that title equals the tag in its
	 * arguments.
	 */
	public HashMap<String, OnSelectListener> mListenerMap;
	private TextView mSelectAllCB;
	private Button mSendBtn;
	// Totals and selected counts per category
	public static  int mAppSum,mPhotoSum,mMusicSum,mVideoSum;
	public static int mSelectAppCount,mSelectPhotoCount,mSelectVideoCount,mSelectMusicCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before initMainView, which passes it to MobileStats.sendPathLog.
		mTag = "\u6211\u8981\u53d1\u9001";
		mListenerMap = new HashMap<String, OnSelectListener>();
		mActionTabsAdapter = new ActionTabsAdapter(getSupportFragmentManager(),this);
		
		 // Insertion order fixes the page indices (0 app, 1 photo, 2 video, 3 music) that the
		 // radio switch, onPageSelected and sendPath hard-code.
		 mActionTabsAdapter.addTab(SendAppFragment.class, null, "SendAppFragment");
         mActionTabsAdapter.addTab(SendPhotoFragment.class, null, "SendPhotoFragment");
         mActionTabsAdapter.addTab(SendVideoFragment.class, null, "SendVideoFragment");
         mActionTabsAdapter.addTab(SendMusicFragment.class, null, "SendMusicFragment");
         mActionTabsAdapter.notifyDataSetChanged();
	
         setContentView(R.layout.activity_select_layout);
         initMainView();
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		LogManager.d("activity requestCode:" + requestCode + ",resultCode:"
				+ resultCode + ",data:" + data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * True while the label shows the text that setCheck(false) writes, i.e. the not-all-selected
	 * state.
	 */
	public Boolean isChecked() {
		return mSelectAllCB.getText().toString().equals("\u5168\u9009");
	}

	public void setCheck(boolean flag) {
		if (flag) {
			mSelectAllCB.setText("\u53d6\u6d88");
		} else {
			mSelectAllCB.setText("\u5168\u9009");
		}
	}	

	protected void initMainView() {
		mSelectAllCB = (TextView)findViewById(R.id.all_checkbox);
		mSendBtn = (Button)findViewById(R.id.send_files_btn);
		View backView = findViewById(R.id.back_view);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mSelectAllCB.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Example: the label shows the setCheck(false) text, so isCheck is true, the
				// current page's listener is told to select all, and setCheck(true) then switches
				// the label to the other text.
				boolean isCheck = isChecked();
				String tag = mActionTabsAdapter.getPageTitle(mCurrent).toString();
				OnSelectListener oncListener  = mListenerMap.get(tag);
				if(oncListener != null){
					oncListener.onSelectAllAction(tag, isCheck);
				}else{
					LogManager.e("\u76d1\u542c\u5668\u662f\u7a7a\u7684 \uff1a" + tag);
				}
				if(mSelectAllCB != null){
					setCheck(isCheck);
				}
			}
		});
		mSendBtn.setOnClickListener(this);
		
		mRadioGroup = (RadioGroup)findViewById(R.id.select_radio_group);
		pager = (MyViewPager) findViewById(R.id.select_main_layout);
       pager.setAdapter(mActionTabsAdapter);
       pager.setCurrentItem(mCurrent);
       // The page-change listener is attached further down, so the log for the first page is sent
       // here by hand.
       MarketApplication.mCurrentTag = "\u5e94\u7528";
       MobileStats.sendPathLog(getApplicationContext(), mTag, 0L, "click", MarketApplication.mCurrentTag);

       // With four pages, a limit of 3 keeps every other page alive, so their fragments stay
       // attached and stay reachable through mListenerMap.
       pager.setOffscreenPageLimit(3);
       mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				String tag = null;
				int allCount = 0;
				int selectCount = 0;
				// An unknown id leaves tag null, both counts 0 and mCurrent unchanged.
				switch (checkedId) {
				case R.id.app_radio_btn:
					mCurrent = 0;
					tag = "SendAppFragment";
					allCount = mAppSum;
					selectCount = mSelectAppCount;
					break;
				case R.id.photo_radio_btn:
					mCurrent = 1;
					tag = "SendPhotoFragment";
					allCount = mPhotoSum;
					selectCount = mSelectPhotoCount;
					break;
				case R.id.vedio_radio_btn:
					mCurrent = 2;
					tag = "SendVideoFragment";
					allCount = mVideoSum;
					selectCount = mSelectVideoCount;
					break;
				case R.id.music_radio_btn:
					mCurrent = 3;
					tag = "SendMusicFragment";
					allCount = mMusicSum;
					selectCount = mSelectMusicCount;
					break;
				default:
					break;
				}
				// Radio and pager drive each other; the loop stops because RadioGroup.check on the
				// already checked id does not fire the listener again.
				pager.setCurrentItem(mCurrent);
				onCountChange(tag, allCount, selectCount);
			}
		});
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				if(position == 0){
					mRadioGroup.check(R.id.app_radio_btn);
				}else if(position == 1){
					mRadioGroup.check(R.id.photo_radio_btn);
				}else if(position == 2){
					mRadioGroup.check(R.id.vedio_radio_btn);
				}else if(position == 3){
					mRadioGroup.check(R.id.music_radio_btn);
				}
				sendPath(position);
				mActionTabsAdapter.isInitData(position);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// arg0 is the index of the leftmost page on screen while scrolling.
				mActionTabsAdapter.isInitData(arg0);
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
	}
	
	 /**
	  * Positions outside 0 to 3 keep the previous MarketApplication.mCurrentTag, which is still
	  * logged.
	  */
	 protected void sendPath(int position) {
		 switch(position){
		 case 0:
			 MarketApplication.mCurrentTag = "\u5e94\u7528";
			 break;
		 case 1:
			 MarketApplication.mCurrentTag = "\u7167\u7247";
			 break;
		 case 2:
			 MarketApplication.mCurrentTag = "\u89c6\u9891";
			 break;
		 case 3:
			 MarketApplication.mCurrentTag = "\u97f3\u4e50";
			 break;
		 }
		 MobileStats.sendPathLog(getApplicationContext(), mTag, 0L, "click", MarketApplication.mCurrentTag);
	}

	@Override
	public void onClick(View v) {
		// Only the send button is registered with this listener, so any click here is a send
		// request.
		if(getSendSize() > 0 ){
			Intent intent = new Intent();
			intent.setClass(SelectFileActivity.this, QRImageActivity.class);
			startActivity(intent);
		}
	}
	
	private void toLightActivity() {
		Intent intent = new Intent(this, LigntTransActivity.class);
		// CLEAR_TOP reuses an existing LigntTransActivity in the task instead of stacking a new
		// one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		toLightActivity();
	}
	
	
	public String GetIpAddress(){
		WifiManager wifiManager = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
		 
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int i = wifiInfo.getIpAddress();
		String ip = (i & 0xFF)+"."+((i>>8)&0xFF)+"."+((i>>16) & 0xFF)+"."+(i>>24 & 0xFF);
		return ip;
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		try {
			// A fragment without arguments, or one that is not an OnSelectListener, throws here;
			// the exception is swallowed, so it is just left unregistered while super still runs.
			String tag = fragment.getArguments().getString("tag");
			LogManager.d("onAttachFragment tag:"+tag);
			mListenerMap.put(tag, (OnSelectListener) fragment);
		} catch (Exception e) {
		}
		super.onAttachFragment(fragment);
	}
	
	@Override
	public void onCountChange(String tag,int allCount, int selectCount) {
		int size = getSendSize();
		LogManager.d("tag:"+tag+",allCount:"+allCount+",selectCount:"+selectCount+",allcount:"+size);
		if(size > 0){
			mSendBtn.setText("\u7acb\u5373\u53d1\u9001(" + size + ")");
		}else{
			mSendBtn.setText("\u7acb\u5373\u53d1\u9001");
		}
		if (allCount == selectCount && selectCount != 0) {
			setCheck(true);
		} else {
			setCheck(false);
		}
	}
	
	/**
	 * Sums only the selected counts, not the totals.
	 */
	public  static int getSendSize(){
		return mSelectAppCount + mSelectPhotoCount  + mSelectVideoCount + mSelectMusicCount;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Because the fields are static, zeroing them here makes the next instance start from
		// empty counts.
		mSelectAppCount = 0;
		mAppSum = 0;
		mSelectPhotoCount = 0;
		mPhotoSum = 0;
		mSelectVideoCount = 0;
		mVideoSum = 0;
		mSelectMusicCount = 0;
		mMusicSum = 0;
	}
	
}
