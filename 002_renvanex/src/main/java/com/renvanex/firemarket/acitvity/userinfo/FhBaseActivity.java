/*
 * Base activity for the user-info screens. It drops the window title, registers a receiver that
 * finishes the screen on the "com.fh.game.user.close" broadcast, and provides a shared top bar
 * with a title, a back button, an optional "more" action, and download and search buttons.
 * Subclasses call initTopView after setContentView; the show and set methods do nothing until it
 * has run. Showing the download button reads the downloading count from DownloadDao and registers
 * with DownloadManager as a count observer, and each callback re-reads the count. onResume reloads
 * mFeiHuoPlayer from the application and then calls freshUserInfo, an empty hook that subclasses
 * override.
 */
package com.renvanex.firemarket.acitvity.userinfo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renvanex.firemarket.MarketApplication;
import com.renvanex.firemarket.acitvity.DownloadManagerActivity;
import com.renvanex.firemarket.acitvity.SearchHintActivity;
import com.renvanex.firemarket.apkcontroll.CountContentObserver;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.dao.DownloadDao;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.model.FeiHuoPlayer;
import com.renvanex.market.R;

public class FhBaseActivity extends Activity implements OnClickListener, CountContentObserver, OnRequestResult{
	private TextView mTitleTextView;
	private ImageButton mBackButton;
	private TextView mMoreTextView;
	private View mDownloadLayout;
	private View mSearchLayout;//search View
	private TextView mDownloadCountTextView;
	private DownloadDao mDownloadDao;
	private boolean mIsRegisterCountObserver;//是否已注册下载数量监听，销毁时据此取消注册

	protected MarketApplication mApplication;
	protected FeiHuoPlayer mFeiHuoPlayer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before content is set, so subclasses
		// must call setContentView only after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The receiver is registered here and unregistered in onDestroy, so it lives for the whole
		// life of the activity.
		initBrocast();
		mApplication = (MarketApplication) getApplication();
	}

	/**
	 * 初始化额头部信息
	 */
	public void initTopView(){
		mTitleTextView = (TextView) findViewById(R.id.fh_top_title);
		mBackButton = (ImageButton) findViewById(R.id.fh_top_back);
		mMoreTextView = (TextView) findViewById(R.id.fh_top_more);
		mBackButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mDownloadLayout = findViewById(R.id.fh_download_layout);
		mSearchLayout = findViewById(R.id.fh_search_layout);
		mDownloadCountTextView = (TextView) findViewById(R.id.download_manage_text);

	}

	/**
	 * If a null listener is passed, the text is still shown but any earlier click listener is
	 * kept.
	 */
	public void showMoreLayout(String more,OnClickListener onClickListener){
		if(mMoreTextView != null){
			mMoreTextView.setText(more);
			mMoreTextView.setVisibility(View.VISIBLE);
			if(onClickListener != null){
				mMoreTextView.setOnClickListener(onClickListener);
			}
		}
	}

	public void setTopTitle(String title){
		if(mTitleTextView != null){
			mTitleTextView.setText(title);

		}
	}

	//显示下载和搜索按钮
	public void showDownloadAndSearchView(){
		// The download badge and observer registration come from showDownloadView, so this method
		// also subscribes to count updates.
		showDownloadView();//调用显示下载按钮
		if(mSearchLayout != null){
			mSearchLayout.setVisibility(View.VISIBLE);
			mSearchLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(FhBaseActivity.this,SearchHintActivity.class);
					startActivity(intent);
				}
			});
		}
	}

	//显示下载按钮
	public void showDownloadView(){
		if(mDownloadLayout != null){
			mDownloadLayout.setVisibility(View.VISIBLE);
			mDownloadLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 启动下载界面
					Intent intent = new Intent(getApplicationContext(), DownloadManagerActivity.class);
					// FLAG_ACTIVITY_NO_USER_ACTION stops the current activity from receiving
					// onUserLeaveHint for this switch.
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
					startActivity(intent);
				}
			});

			//注册下载监听事件
			loadDownLoadCount(true);
		}
	}

	/**
	 * Empty so that subclasses can handle clicks on views that they register with this activity.
	 */
	@Override
	public void onClick(View view) {

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The player is fetched again on every resume, so freshUserInfo in subclasses sees data
		// changed by other screens.
		mFeiHuoPlayer = mApplication.getFeiHuoPlayer();
		freshUserInfo();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(myBroadcastReceiver != null){
			unregisterReceiver(myBroadcastReceiver);
		}
		
		// The observer is registered only by showDownloadView, so the flag avoids unregistering on
		// screens that never showed the download button.
		if(mIsRegisterCountObserver){
			DownloadManager.getInstance(FhBaseActivity.this).unRegisterCountObserver(this);
		}
	}
	/**
	 * Hook that runs on every onResume after mFeiHuoPlayer is refreshed; subclasses fill their
	 * views from the player here.
	 */
	public void freshUserInfo(){
		
	}
	@Override
	public void onRequest(String method, int code, String json) {
		
	}
	
	

	public class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Comparing against the literal handles a null action without throwing.
			if("com.fh.game.user.close".equals(action)){
				finish();
			}
		}
	}

	private MyBroadcastReceiver myBroadcastReceiver;
	public void initBrocast(){
		myBroadcastReceiver = new MyBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter("com.fh.game.user.close");
		registerReceiver(myBroadcastReceiver, intentFilter);
	}

	/**
	 * 会有下载进程的回调接口
	 */
	@Override
	public void getDownloadCount(String pkgName, int position, int count,
			String pageTag) {
		// Both count callbacks only re-read and redraw the count; they pass false so the observer
		// is not registered again.
		loadDownLoadCount(false);
	}

	/**
	 * 加载下载数量，如果有，显示，如果没有隐藏
	 */
	private void loadDownLoadCount(boolean regist){
		// The DAO is created on first use with the application context, so it does not hold a
		// reference to this activity.
		if(mDownloadDao == null){
			mDownloadDao = new DownloadDao(getApplicationContext());
		}
		int count = mDownloadDao.getDownloadingCount();

		paddingDownloadData(count);
		if(regist){
			mIsRegisterCountObserver = true;
			DownloadManager.getInstance(FhBaseActivity.this).registerCountObserver(this);
		}
	}

	/**
	 * 根据下载数量刷新数量显示
	 * @param downLoadingCount
	 */
	private void paddingDownloadData(int downLoadingCount){
		if (mDownloadCountTextView != null) {
			// A count of 0 hides the badge entirely. A nonzero count is shown, but any count above
			// Constants.SHOW_DOWN_COUNT is displayed as that limit.
			if (downLoadingCount != 0) {
				if(downLoadingCount <= Constants.SHOW_DOWN_COUNT){
					mDownloadCountTextView.setText(downLoadingCount + "");
				}else{
					// 如果下载数大于给定值，只显示给定值
					mDownloadCountTextView.setText(Constants.SHOW_DOWN_COUNT + "");
				}
				mDownloadCountTextView.setVisibility(View.VISIBLE);
			} else {
				mDownloadCountTextView.setVisibility(View.GONE);
			}
		}
	}
	@Override
	public void getDownloadCount() {
		//刷新下载数量
		loadDownLoadCount(false);

	}
}
