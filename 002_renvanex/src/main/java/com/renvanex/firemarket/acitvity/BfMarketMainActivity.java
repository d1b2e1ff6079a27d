/*
 * Runs the market's main screen: a four-tab FragmentTabHost, a badge showing the number of active
 * downloads and a badge showing the number of available updates. onCreate must keep its order,
 * because initdata sets mContext and the DAOs, initTabData fills the arrays that setTabView reads,
 * and initViews finds the badge before paddingData writes to it. DownloadManager reports count
 * changes through the CountContentObserver callbacks, which post UPDATE_COUNT messages to
 * mHandler; the handler updates the badge, may fly an icon toward it, and passes the count to the
 * recommend fragment. Three NetWorkAsyn requests (hot search word, popup ad, auto-login) start at
 * launch, and their replies all arrive in onRequest, keyed by method name. When the download
 * service is not running, a DOWNLOAD_NOTI message offers to resume unfinished downloads through a
 * chain of dialogs that ends in startDownload.
 */
package com.renvanex.firemarket.acitvity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.renvanex.firemarket.MarketApplication;
import com.renvanex.firemarket.apkcontroll.CountContentObserver;
import com.renvanex.firemarket.apkcontroll.UpdateManager;
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.PackageUtils;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.dao.Dao;
import com.renvanex.firemarket.dao.DownloadDao;
import com.renvanex.firemarket.dao.IntersitialDao;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.fragment.ClassifyCatalogFragment;
import com.renvanex.firemarket.fragment.ManagerFragment;
import com.renvanex.firemarket.fragment.RankFragment;
import com.renvanex.firemarket.fragment.RecommadFragment;
import com.renvanex.firemarket.lucky.BFLuckyActivity;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.FeiHuoPlayer;
import com.renvanex.firemarket.model.IntersitialVO;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.view.DownloadCompleteDialog;
import com.renvanex.firemarket.view.DownloadDialog;
import com.renvanex.firemarket.view.InterstitalAdDialog;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing CountContentObserver lets DownloadManager call getDownloadCount here, and
 * OnRequestResult lets every NetWorkAsyn started by this activity report back to onRequest.
 */
public class BfMarketMainActivity extends BaseActivity implements CountContentObserver,OnRequestResult{
	private FragmentTabHost mTabHost;
	/**
	 * These three view fields are overwritten for each tab in getTabItemView, so after setTabView
	 * they refer to the last tab's views.
	 */
	private RelativeLayout mTabItemView;
	/** Tab图标**/
	private ImageView mTabItemCategoryImage;
	
	private TextView mTabItemTextView;
	
	/**
	 * Fragment classes in tab order; index i lines up with mTitleArray[i] and mIconArray[i], and
	 * setTabView loops over this array's length.
	 */
	private Class<?>[] mFragmentArray;
	
	/**
	 * initTabData replaces this initial array before setTabView reads it, so the icons that are
	 * actually shown come from initTabData.
	 */
	private int[] mIconArray = new int[]{R.drawable.recomm_btn_selector,
		R.drawable.category_btn_selector,
		R.drawable.top_btn_selector,
		R.drawable.more_btn_selector
		};
	
	/**
	 * Loaded from R.array.tab_title; each title is also used as its tab's tag, which is how
	 * mTitleArray[0] finds the recommend fragment elsewhere.
	 */
	private String[] mTitleArray ;
	
	private DownloadDao mDownloadDao;
	private IntersitialDao mIntersitialDao;
	private FeiHuoPlayer mFeiHuoPlayer;
	private UpdateCountReceiver mCountReceiver;
	private TextView mDownloadTipsText;
	/**
	 * Assigned only in getTabItemView, for the tab whose title equals tab_more_str; if no tab
	 * matches it stays null, and getUpdateCount's catch absorbs the resulting exception.
	 */
	private TextView updateText;
	private PreferenceUtil mPreferenceUtil;
	/**
	 * Message "what" for a download-count change; the count travels in arg1 and the optional
	 * animation data in the bundle.
	 */
	private final int UPDATE_COUNT = 1000;
	
	/**
	 * Sent once from onCreate, and only when the download service is not running, to offer
	 * resuming unfinished downloads.
	 */
	private final  int DOWNLOAD_NOTI = 2000;
	
	private DownloadDialog mDownloadDialog;
	
	
	private Context mContext;
	
	private MarketApplication mApplication;
	
	/**
	 * True while the first tab is selected and the user has not left it since; a tap on the first
	 * tab while this is true scrolls the recommend list to the top.
	 */
	private boolean mIsFirstChecked = true;
	
	private DownloadCompleteDialog mCompleteDialog;
	/**
	 * Filled by the DOWNLOAD_NOTI handler with the unfinished downloads; the continue, WiFi and
	 * complete dialogs all later hand this same list to startDownload.
	 */
	private ArrayList<ApkInfo> mArray;
	private InterstitalAdDialog mInterstitalAdDialog;
	
	/** 动画显示**/
	private boolean mIsShowAnim;
	
	private ImageLoader mImageLoader;  
	private ImageView iconImage;
	
	/**
	 * Each network request gets its own task object; all three report to onRequest, which tells
	 * them apart by the method string set on each.
	 */
	private NetWorkAsyn mAsyn;
	private NetWorkAsyn mNetAsyn;
	private String mSearchKey;
	private NetWorkAsyn mLoadInterstitialAsyn;
	private Dao mDao;
	
	/**
	 * Both dialogs are built lazily and set back to null when their buttons dismiss them, so the
	 * next call builds a fresh dialog.
	 */
	private Dialog mDeleteAppDialog,mDialog;
	
	DisplayImageOptions options;
	private int mTopPaddingHeight;
	private int mBottomHeight;
	
	/**
	 * Opens the download manager screen; FLAG_ACTIVITY_NO_USER_ACTION stops onUserLeaveHint from
	 * being called on this activity for that switch.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.download_layout:
				Intent intent = new Intent(BfMarketMainActivity.this, DownloadManagerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mTag comes from BaseActivity and names this screen.
		mTag = "首页";
		setContentView(R.layout.bf_main_layout);
		initdata();
		initTabData();
		setTabView();
		initViews();
		getSearchTip();
		checkUpdate();
		paddingData();
		// The download service is looked up by class name; the resume offer is posted only when
		// that service is not already running.
		boolean isServiceRunning = Utils.isServiceRunning(mContext, "com.renvanex.firemarket.download.DownloadService");  
		if (!isServiceRunning  ){
			mHandler.sendEmptyMessage(DOWNLOAD_NOTI);
		}
		// Both calls start asynchronous requests whose results come back in onRequest.
		loadAd();
		doAutoLogin();
		
	}

	
	/**
	 * Requests the hot search keyword without a progress indicator (setNotShow); the reply is
	 * handled in the "App-hotInput" branch of onRequest.
	 */
	private void getSearchTip(){
		mAsyn = new NetWorkAsyn(this);
		mAsyn.setmResult(this);
		mAsyn.setNotShow();
		mAsyn.setMethod("App-hotInput");
		// Every request in this class uses the same switch: Utils.isChangeMethod chooses between
		// plain AsyncTask.execute and running on the app's shared executor.
		if(Utils.isChangeMethod()){
			mAsyn.execute();
		}else{
			mAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance());
		}
	}
	
	
	
	/**
	 * Must run before the other setup steps, because it sets mContext, the DAOs and the preference
	 * helper that they use; the receiver registered here is unregistered in onDestroy.
	 */
	public void initdata() {
		mDownloadDao = new DownloadDao(getApplicationContext());
		mIntersitialDao = new IntersitialDao(getApplicationContext());
		mApplication =  (MarketApplication)getApplication();
		mFeiHuoPlayer = mApplication.getFeiHuoPlayer();
		mImageLoader = ImageLoader.getInstance();
		mCountReceiver = new UpdateCountReceiver();
		IntentFilter filter = new IntentFilter();
		// The first action refreshes the update badge through getUpdateCount; the second switches
		// to the tab at index 2 (see UpdateCountReceiver).
		filter.addAction("android.firefly.update.count");
		filter.addAction("com.fh.game.rank.action");
		mContext = this;
		registerReceiver(mCountReceiver, filter);
		mPreferenceUtil = PreferenceUtil.getInstance(getApplicationContext());
		// Image options: a default user icon for empty or failed URIs, caching in memory and on
		// disk, and RGB_565 bitmaps, which use 2 bytes per pixel instead of 4.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.fh_user_default_icon) // resource or drawable
		.showImageOnFail(R.drawable.fh_user_default_icon) // resource or drawable
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.build();
		
		mTopPaddingHeight = getResources().getDimensionPixelSize(R.dimen.fh_test_top_padding_height);
		mBottomHeight = getResources().getDimensionPixelSize(R.dimen.fh_tab_height);
	}
	
	/**
	 * Sets the badge from the current downloading count (0 hides it), then registers with
	 * DownloadManager so later changes arrive through getDownloadCount; onDestroy unregisters it.
	 */
	public void paddingData() {
		int count = mDownloadDao.getDownloadingCount();  
		if (count != 0) {
			mDownloadTipsText.setVisibility(View.VISIBLE);
			mDownloadTipsText.setText(String.valueOf(count));
		}else {
			mDownloadTipsText.setVisibility(View.GONE);
		}
		DownloadManager dm = DownloadManager.getInstance(this);
		dm.registerCountObserver(this);
	}
	
	private void initViews(){
		mDownloadTipsText = (TextView)findViewById(R.id.download_manage_text);
		mDownloadTipsText.setVisibility(View.GONE);
	}
	
	/**
	 * Supplies the titles, fragment classes and icons that setTabView reads; all three arrays must
	 * keep the same length and order.
	 */
	public void initTabData(){
		
		mTitleArray = getResources().getStringArray(R.array.tab_title);
		
		mFragmentArray = new Class[]{RecommadFragment.class,
				ClassifyCatalogFragment.class,
				RankFragment.class,
				ManagerFragment.class};
		
		mIconArray = new int[]{ R.drawable.fh_recomm_btn_bg,
				 R.drawable.fh_classify_btn_bg,
				 R.drawable.fh_rank_btn_bg,
				 R.drawable.fh_manager_btn_bg};
		
	}
	
	/**
	 * Adds one tab per fragment class, tagged by its title, and passes the fragment's class name
	 * in the tab's arguments under FRAGMENTTABHOST_KEY.
	 */
	private void setTabView(){
		mTabHost = (FragmentTabHost)findViewById(R.id.fragmentTabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		mTabHost.getTabWidget().setDividerDrawable(null);
		mTabHost.setBackgroundResource(R.drawable.fh_tab_background);
		int count = mFragmentArray.length;
		for (int i = 0; i < count; i++) {
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTitleArray[i]).setIndicator(getTabItemView(i));
			Bundle b = new Bundle();
			b.putString("FRAGMENTTABHOST_KEY",mFragmentArray[i].getName());
			
			mTabHost.addTab(tabSpec, mFragmentArray[i], b);
			
		}
		// Any switch to a tab other than the first clears mIsFirstChecked, so the next tap on the
		// first tab only selects it and does not scroll.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String title) {
				if (!title.equals(mTitleArray[0])) {
					mIsFirstChecked = false;
				}
			}
		});
		
		// Replacing the first indicator's click listener replaces the default tab selection, so
		// setCurrentTab(0) must be called here. Example: on the rank tab the flag is false; one
		// tap selects the first tab and sets the flag to true; a second tap finds it true and
		// calls scrollToFirst.
		mTabHost.getTabWidget().getChildAt(0).setOnClickListener(new View.OnClickListener() {  
			@Override  
			public void onClick(View v) {
				mTabHost.setCurrentTab(0);
				if (!mIsFirstChecked) {
					mIsFirstChecked = true;
				}else {
					Fragment f = mTabHost.getFragment(mTitleArray[0]);
					if (f!=null && f instanceof RecommadFragment) {
						RecommadFragment recommadFragment = (RecommadFragment)f;
						recommadFragment.scrollToFirst();
					}
				} 
			}
		}); 
	}



	/**
	 * 加载图标和标题
	 * @param index
	 * @return
	 */
	private View getTabItemView(int index) {
		// The layout is expected to hold the icon at child 0, the title at child 1 and the update
		// badge at child 2; it is inflated with no parent and then set as the tab indicator.
		mTabItemView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.fh_tab_item_view, null);
		mTabItemCategoryImage = (ImageView)mTabItemView.getChildAt(0);
		mTabItemCategoryImage.setImageResource(mIconArray[index]);
		mTabItemTextView = (TextView)mTabItemView.getChildAt(1);
		String title = mTitleArray[index];
		// Only the tab whose title matches tab_more_str keeps its child-2 view as the update
		// badge.
		if (title.equals(getResources().getString(R.string.tab_more_str))) {
			updateText = (TextView)mTabItemView.getChildAt(2);
		}
		mTabItemTextView.setText(title);
		return mTabItemView;
	}
	
	
	/**
	 * Requests the popup ad only when Utils.parseTime() is greater than the stored
	 * INTERSTITIAL_SHOW_TIME (0 if never stored); onRequest stores parseTime() after a successful
	 * reply, so no new request is made until that value grows.
	 */
	public void loadAd(){
		long curTime = Utils.parseTime();
		long lastTime = PreferenceUtil.getInstance(this.getApplicationContext()).getLong("INTERSTITIAL_SHOW_TIME",0L);
		if(curTime > lastTime){
			mLoadInterstitialAsyn = new NetWorkAsyn(getApplicationContext());
			mLoadInterstitialAsyn.setmResult(this);
			mLoadInterstitialAsyn.setMethod("Misc-popup");
			if(Utils.isChangeMethod()){
				// The popup request is sent with "1" and the app's channel as its parameters.
				mLoadInterstitialAsyn.execute("1",Utils.getUMENG_CHANNEL(getApplicationContext()));
			}else{
				mLoadInterstitialAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(),"1",Utils.getUMENG_CHANNEL(getApplicationContext()));
			}
		}
	}
	
	/**
	 * Runs only with a non-blank stored token and an available network; the token is the single
	 * request parameter, and onRequest either refreshes or clears it.
	 */
	private void doAutoLogin()
	{
		String userToken = PreferenceUtil.getInstance(getApplicationContext()).getString("user_auto_login", null);
		if (!StringUtils.isBlank(userToken) && Utils.isNetWorkAvaiable(getApplicationContext())) {
			mNetAsyn = new NetWorkAsyn(this);

			mNetAsyn.setMethod("User-autoLogin");
			
			mNetAsyn.setmResult(this);
			
			if(Utils.isChangeMethod()){
				mNetAsyn.execute(userToken);
			}else {
				mNetAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(),userToken);
			}
			
		}

	}
	
	
	/**
	 * Cleanup mirrors setup: pending handler messages are dropped so none touches views after
	 * destroy, the receiver and count observer registered during onCreate are removed, and the
	 * exit timer is cancelled.
	 */
	@Override
	protected void onDestroy() {
		LogManager.d(">>>>>>>>>BfMarketMainActivity onDestroy");
		System.gc();
		if (mFragmentArray != null) {
			for (int i = 0; i < mFragmentArray.length; i++) {
				mFragmentArray[i] = null;
			}
		}
		ToastUtil.eixt();
		LogManager.d(">>>>>> ToastUtil exit");
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		if (mCountReceiver !=null ) {
			unregisterReceiver(mCountReceiver);
		}
		
		DownloadManager dm = DownloadManager.getInstance(this);
		dm.unRegisterCountObserver(this);
		UpdateManager.getInstance().cancelDialog();
		mExitTimer.cancel();
		System.gc();
		super.onDestroy();
	}
	
	/**
	 * Checks for updates only when the update service is not already running.
	 */
	public void checkUpdate(){
		boolean isServiceRunning = Utils.isServiceRunning(mContext, "com.renvanex.firemarket.service.UpdateManagerService");  
		if (!isServiceRunning ){
			UpdateManager.getInstance().checkUpdate(this, false);	
		}
	}

	
	
	/**
	 * Shows a scanned URL; the negative button opens it with ACTION_VIEW, and the positive button
	 * only closes the dialog.
	 */
	private void showDialog(final String url){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("扫描结果");
		dialog.setMessage(url);
		dialog.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse(url);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		});
		
		dialog.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
		dialog.create().show();	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100) {
			if (data != null) {
				String url = data.getStringExtra("url");
				if(!url.startsWith("yyb")){
					if (url.startsWith("http://")) {
						showDialog(url);
					}
				}
			}
		}
	}
	
	/**
	 * Turns animation back on, refreshes the update badge in case it changed while the screen was
	 * hidden, and logs a path "start" with the current tag or a fixed default.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mIsShowAnim = true;
		getUpdateCount();
		
		String tag = MarketApplication.mCurrentTag;
		if (tag == null) {
			tag = "精选流行";
		}
		MobileStats.sendPathLog(this, tag, 0, "start", ""); 
	}
	
	
	/**
	 * Turns off the flying-icon animation while the screen is not visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		mIsShowAnim = false;
	}
	
	
	
	
	/**
	 * The Dao is created on first use; a count above 0 shows the badge and anything else hides it;
	 * any exception leaves the badge as it was.
	 */
	public void getUpdateCount(){
		int count = -1;
		try {
			if(mDao == null)mDao = new Dao(getApplicationContext());
			count = mDao.getUpdateCount();
			if (count > 0) {
				updateText.setText(count+"");
				updateText.setVisibility(View.VISIBLE);
			}else {
				updateText.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * On continue, dismisses the dialog, then starts downloading at once on WiFi; on other
	 * networks it asks first while the open_wifi preference (default true) is set; with no network
	 * it shows a toast. Either way the field is cleared afterwards.
	 */
	public void showCompleteDialog(boolean isContinue){
		mCompleteDialog = new DownloadCompleteDialog(BfMarketMainActivity.this, R.style.dialog,isContinue);
		mCompleteDialog.show();
		mCompleteDialog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (mCompleteDialog.getContinueState()) {
					mCompleteDialog.dismiss();
					if (Utils.isNetWorkAvaiable(mContext)) {
						if (Utils.isWIFINetWork(mContext )) {
							startDownload(mArray);
						}else {
							if (mPreferenceUtil.getBoolean("open_wifi", true)) {
								showNetworkDialog();
							}else {
								startDownload(mArray);
							}
						}
						
					}else {
						ToastUtil.show(mContext.getResources().getString(R.string.net_work_connect_fail));
					}
				}else {
					mCompleteDialog.dismiss();
				}
				mCompleteDialog = null;
			}
		});
	}
	
	
	
	/**
	 * Reuses an existing dialog and shows it only if it is not already showing; the width is the
	 * window width minus the dialog margin. Both buttons clear mDialog so the next call rebuilds
	 * it.
	 */
	private void showNetworkDialog(){
		if(mDialog == null){
			mDialog = new Dialog(BfMarketMainActivity.this,R.style.dialog);
			final View mContentView = View.inflate(getApplicationContext(), R.layout.download_tips_dialog, null);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(DisplayUtil.Winwidth - mContext.getResources().getDimension(R.dimen.dialog_window_margin)),RelativeLayout.LayoutParams.WRAP_CONTENT);
			mDialog.setContentView(mContentView,layoutParams);
			TextView view1 = (TextView) mDialog.findViewById(R.id.update_content_textView);
			Button cancelBtn = (Button) mContentView.findViewById(R.id.button_cancel);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mDialog !=null && mDialog.isShowing()){
						mDialog.dismiss();
					}
					mDialog = null;
				}
			});
			
			Button downloadBtn = (Button) mContentView.findViewById(R.id.button_download);
			downloadBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startDownload(mArray);
					if(mDialog !=null && mDialog.isShowing()){
						mDialog.dismiss();
					}
					mDialog = null;
				}
			});
			mDialog.setTitle(null);
		}
		if(!mDialog.isShowing()) mDialog.show();
	}
	
	
	/**
	 * The background step walks the list: entries in DOWNLOAD_INSTALL state are installed if their
	 * APK file still exists, otherwise their record is deleted and they are collected; every other
	 * entry is handed to DownloadManager.startDownload.
	 */
	public void startDownload(ArrayList<ApkInfo> arrayList) {
		AsyncTask<ArrayList<ApkInfo> ,Void , ArrayList<ApkInfo>> asyncTask = new AsyncTask<ArrayList<ApkInfo>, Void, ArrayList<ApkInfo>>() {
			@Override
			protected void onPostExecute(ArrayList<ApkInfo> result) {
				super.onPostExecute(result);
				// Only a non-empty list of missing files triggers a count refresh and the offer to
				// download them again.
				if (result != null && result.size() > 0) {
					DownloadManager.getInstance(BfMarketMainActivity.this).notifyCountChange();
					showRedownloadDialog(getApplicationContext(),result);
				}
			}
			@Override
			protected ArrayList<ApkInfo> doInBackground(
					ArrayList<ApkInfo>... params) {
				
				ArrayList<ApkInfo> dleteAppArrayList = null;
				
				ArrayList<ApkInfo> arrayList = params[0];
				if (arrayList != null) {
					for (int i = 0; i < arrayList.size(); i++) {
						ApkInfo apkInfo = arrayList.get(i);
						if (apkInfo.getStatus() == Constants.DOWNLOAD_INSTALL) {
							// 如果是已经下载完成的应用，点击直接开始安装
							String path = Constants.getAppPath(apkInfo.getDown_url());
							File file = new File(path);
							if (file.exists() && file.isFile()) {
								PackageUtils.install(getApplicationContext(), path, apkInfo);
							} else {
								if (dleteAppArrayList == null) {
									dleteAppArrayList = new ArrayList<ApkInfo>();
								}
								new DownloadDao(getApplicationContext()).deleteInstalledApp(apkInfo.getApp_pname());
								dleteAppArrayList.add(apkInfo);
							}
						} else {
							DownloadManager.startDownload(apkInfo, mContext);
						}
					}
					// The result is null when no installed-state file was missing, and
					// onPostExecute then does nothing.
					return dleteAppArrayList;
				}
				return dleteAppArrayList;
			}
		};
		if (Utils.isChangeMethod()) {
			asyncTask.execute(arrayList);
		}else {
			asyncTask.executeOnExecutor(ExecutorServiceUtil.getInstance(),arrayList);
		}
	}
	
	/**
	 * Cancel resets each app to DOWNLOAD_INIT with size 0 and notifies listeners; restart sets
	 * DOWNLOAD_WATING with size 0, notifies, then starts the download. If a dialog already exists
	 * it is shown as built, so its buttons act on the list captured when it was created.
	 */
	private void showRedownloadDialog(final Context context,final ArrayList<ApkInfo> arrayList){
		if(context == null)return;
		if(mDeleteAppDialog == null){
			mDeleteAppDialog = new Dialog(BfMarketMainActivity.this,R.style.dialog);
			final View mContentView = View.inflate(context, R.layout.download_tips_dialog, null);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(DisplayUtil.Winwidth - mContext.getResources().getDimension(R.dimen.dialog_window_margin)),RelativeLayout.LayoutParams.WRAP_CONTENT);
			mDeleteAppDialog.setContentView(mContentView,layoutParams);
			TextView view1 = (TextView) mDeleteAppDialog.findViewById(R.id.update_content_textView);
			view1.setText(R.string.redownload_tips);
			Button cancelBtn = (Button) mContentView.findViewById(R.id.button_cancel);
			cancelBtn.setText(R.string.cancel_str);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for (int i = 0; i < arrayList.size(); i++) {
						ApkInfo apkInfo = arrayList.get(i);
						apkInfo.setStatus(Constants.DOWNLOAD_INIT);
						apkInfo.setDownSize(0);
						DownloadManager.getInstance(context).notifyDownloadStateChanged(apkInfo);
					}
					if(mDeleteAppDialog !=null ){
						mDeleteAppDialog.dismiss();
					}
					mDeleteAppDialog = null;
				}
			});
			Button downloadBtn = (Button) mContentView.findViewById(R.id.button_download);
			downloadBtn.setText(R.string.download_restart);
			downloadBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					for (int i = 0; i < arrayList.size(); i++) {
						ApkInfo apkInfo = arrayList.get(i);
						apkInfo.setDownSize(0);
						apkInfo.setStatus(Constants.DOWNLOAD_WATING);
						DownloadManager.getInstance(mContext).notifyDownloadStateChanged(apkInfo);
						DownloadManager.startDownload(apkInfo, context);
					}
					if(mDeleteAppDialog!=null ){
						mDeleteAppDialog.dismiss();
					}
					mDeleteAppDialog = null;
				}
			});
			mDeleteAppDialog.setTitle(null);
		}
		if(!mDeleteAppDialog.isShowing()) mDeleteAppDialog.show();
	}
	
	
	/**
	 * State for the press-Back-twice exit: isExit marks the first press, and hasTask marks that a
	 * reset is scheduled on mExitTimer.
	 */
	private boolean isExit = false;
	private boolean hasTask = false;
	private Timer mExitTimer = new Timer();
	/**
	 * onKeyDown builds a new task before each schedule, so this first instance is replaced before
	 * it is ever scheduled.
	 */
	private TimerTask mTask = new TimerTask() {
		
		@Override
		public void run() {
			isExit = false;  
            hasTask = false; 
		}
	};
	
	
	/**
	 * The first Back shows a toast and arms a 2000 ms reset; a second Back inside that window
	 * finishes the activity. Example: presses at 0 s and 1.5 s exit; presses at 0 s and 2.5 s show
	 * the toast again. The method returns true for every key, so no key reaches the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if(!isExit){
				isExit = true;  
				ToastUtil.show(mContext.getResources().getString(R.string.press_again_exit));
				if(!hasTask){
					// A java.util.TimerTask can be scheduled only once, and a second schedule
					// throws IllegalStateException. A new task is made for each press that
					// arms the reset, and hasTask stays true while it is pending.
					hasTask = true;
					mTask = new TimerTask() {
						@Override
						public void run() {
							isExit = false;
							hasTask = false;
						}
					};
					mExitTimer.schedule(mTask, 2000);
				}
			}else {
				// Marks the app as left and logs a path "end" before finishing.
				MarketApplication.isLeave = true;
				MobileStats.sendPathLog(this, "离开应用", 0, "end", ""); 
				finish();
			} 
		}
		else if (keyCode == KeyEvent.KEYCODE_HOME) {
			event.getAction();
		}
		return true;
	}
	
	
	/**
	 * Only tags that start with one of the listed prefixes send the tap position and icon URL that
	 * the handler needs for the flying animation; a null tag or any other tag sends just the
	 * count.
	 */
	@Override
	public void getDownloadCount(String url,int x , int y,String tag) {
		LogManager.d("getDownloadCount  location :" +x+",y:,"+y+",tag:"+tag+",url:"+url);
		if (tag == null) {
			int count = mDownloadDao.getDownloadingCount(); 
			mHandler.sendMessage(mHandler.obtainMessage(UPDATE_COUNT, count, 0)); 
		}else {
			boolean isRequireGame = tag.startsWith("精选") || tag.startsWith("游戏排行榜") || tag.startsWith("软件排行榜") || tag.startsWith("推荐") || tag.startsWith("榜单");
			if (isRequireGame) {
				int count = mDownloadDao.getDownloadingCount();
				Message msg = mHandler.obtainMessage(UPDATE_COUNT, count, 0);
				Bundle b = new Bundle();
				b.putInt("PointX", x);
				b.putInt("PointY", y);
				b.putString("url", url);
				msg.setData(b);
				mHandler.sendMessage(msg);
			}else {
				int count = mDownloadDao.getDownloadingCount();
				mHandler.sendMessage(mHandler.obtainMessage(UPDATE_COUNT, count, 0));
			}
		}  
	}
	
	
	
	/**
	 * Sends only the count, so the handler updates the badge without animating.
	 */
	@Override
	public void getDownloadCount() {
		int count = mDownloadDao.getDownloadingCount(); 
		mHandler.sendMessage(mHandler.obtainMessage(UPDATE_COUNT, count, 0)); 
	}
	
	/**
	 * Runs on the main thread, so observer callbacks can change views safely by posting here.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == UPDATE_COUNT) {
				// A count of 0 hides the badge, but the recommend fragment below still receives
				// it.
				if (msg.arg1 != 0) {
					mDownloadTipsText.setVisibility(View.VISIBLE);
					boolean isShowAnim = false;
					final int[] start_location = new int[2];
					String url = null;
					Bundle b = msg.getData();
					// getData creates an empty bundle when none was set, so bare count messages
					// read x and y as 0, and the animation stays off.
					if (b!=null) {
						start_location[0] = b.getInt("PointX");
						start_location[1] = b.getInt("PointY");
						url = b.getString("url");
					    // Animation needs both coordinates nonzero and a non-blank URL; for
					    // example, a tap at x=0 only updates the text.
					    isShowAnim =  !(start_location[0] ==0 || start_location[1] == 0 || StringUtils.isBlank(url)); 
					}
					if (!mIsShowAnim) {
						isShowAnim = false;
					}
					if (isShowAnim ) {
						LogManager.d("UPDATE_COUNT"+" x:"+start_location[0]+",y:"+start_location[1]+",url:"+url);
						iconImage = new ImageView(mContext);
						iconImage.setLayoutParams(new LinearLayout.LayoutParams(DisplayUtil.dip2px(25), DisplayUtil.dip2px(25)));
						iconImage.setScaleType(ImageView.ScaleType.FIT_XY);
						iconImage.setBackgroundResource(R.drawable.logo_bg);
						imageLoader.displayImage(url, iconImage);
						setAnim(iconImage,start_location,msg.arg1);
					}else {
						// Counts above Constants.SHOW_DOWN_COUNT are shown as that cap value.
						if (msg.arg1 <= Constants.SHOW_DOWN_COUNT) {
							mDownloadTipsText.setText(msg.arg1+"");
						}else {
							mDownloadTipsText.setText(Constants.SHOW_DOWN_COUNT+"");
						}
					}
				}else {
					mDownloadTipsText.setVisibility(View.GONE);
				}
				Fragment f = mTabHost.getFragment(mTitleArray[0]);
				if (f!=null && f instanceof RecommadFragment) {
					RecommadFragment recommadFragment = (RecommadFragment)f;
					recommadFragment.setDownloadCount(msg.arg1);
				}
			}else if (msg.what == DOWNLOAD_NOTI) {
				//如果下载通知没弹出过
				if(!mPreferenceUtil.getBoolean("show_download_noti", false)){
					if(Utils.isNetWorkAvaiable(mContext)){
						if (mDownloadDao == null) mDownloadDao = new DownloadDao(getApplicationContext());
						mArray = (ArrayList<ApkInfo>) mDownloadDao.getNoDownloadedCompleteList();
						if (mArray != null && mArray.size() > 0) {
							mDownloadDialog = new DownloadDialog(BfMarketMainActivity.this, R.style.dialog);
							mDownloadDialog.show();
							mDownloadDialog.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
								if (mDownloadDialog != null) {
									mDownloadDialog.dismiss();
								}
								// Both buttons read show_download_noti again: when it is true they
								// hand off to showCompleteDialog (false for cancel, true for
								// continue); otherwise cancel does nothing more and continue
								// follows the same network checks as showCompleteDialog.
								switch (v.getId()) {
								case R.id.button_cancel:
									if(mPreferenceUtil.getBoolean("show_download_noti", false)){
										showCompleteDialog(false);
									}
									break;
								case R.id.button_continue:
									if(mPreferenceUtil.getBoolean("show_download_noti", false)){
										showCompleteDialog(true);
									}else {
										if (Utils.isNetWorkAvaiable(mContext)) {
											if (Utils.isWIFINetWork(mContext)) {
												startDownload(mArray);
											}else {
												if (mPreferenceUtil.getBoolean("open_wifi", true)) {
													showNetworkDialog();
												}else {
													startDownload(mArray);
												}
											}
										} else {
											ToastUtil.show(mContext.getResources().getString(R.string.net_work_connect_fail));
										}
									}
									break;
								default:
									break;
								}
								mDownloadDialog = null;
								}
							});
						}
					  }
				   }
			}
		}
	};
	
	/**
	 * 在Activity类中，动态添加一个布局用来完成动画
	 * @return
	 */
	private ViewGroup anim_mask_layout;
	/**
	 * Adds a full-screen transparent layer to the decor view so the flying icon can be drawn above
	 * all content at screen coordinates; each animation creates its own layer, and setAnim removes
	 * it when the animation ends.
	 */
	private ViewGroup createAnimLayout() {
		ViewGroup rootView = (ViewGroup) this.getWindow().getDecorView();
		LinearLayout animLayout = new LinearLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		animLayout.setLayoutParams(lp);
		animLayout.setId(Integer.MAX_VALUE);
		animLayout.setBackgroundResource(android.R.color.transparent);
		rootView.addView(animLayout);
		return animLayout;
	}

	/**
	 * 动态添加一个View，并进行定位
	 * @param vg
	 * @param view
	 * @param location
	 * @return
	 */
	private View addViewToAnimLayout(final ViewGroup vg, final View view,int[] location	) {
		// Places the view by setting its left and top margins to the given screen location, then
		// returns the same view.
		int x = location[0];
		int y = location[1];  
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = x;
		lp.topMargin = y;
		view.setLayoutParams(lp);
		return view;
	}
	
	/**
	 * Moves the icon from the tap point toward the badge in 500 ms, with linear motion on X and
	 * accelerating motion on Y. Example: start (100, 800) with the badge at (600, 100) gives endX
	 * = 600-100-40 = 460 and endY = 100-800+40 = -660.
	 */
	private void setAnim(final View v, int[] start_location,final int count){
		anim_mask_layout = null; 
		anim_mask_layout = createAnimLayout(); 
		anim_mask_layout.addView(v);
		final ViewGroup maskLayout = anim_mask_layout;
		final View view = addViewToAnimLayout(anim_mask_layout, v, start_location);  
		int[] end_location = new int[2];
		mDownloadTipsText.getLocationOnScreen(end_location);     
 
		// 计算位移 
		int endX =  end_location[0] - start_location[0] -40;
		int  endY = end_location[1] - start_location[1] + 40;
		 
		TranslateAnimation translateAnimationX = new TranslateAnimation(0, endX, 0,0);
		translateAnimationX.setInterpolator(new LinearInterpolator());
		translateAnimationX.setRepeatCount(0);
		translateAnimationX.setFillAfter(true);
		
		TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0, 0, endY); 
		translateAnimationY.setInterpolator(new AccelerateInterpolator());
		translateAnimationY.setRepeatCount(0);
		translateAnimationX.setFillAfter(true);

		// AnimationSet(false) lets each child keep its own interpolator, which together give the
		// curved path.
		AnimationSet set = new AnimationSet(false);
		set.setFillAfter(false);  
		set.addAnimation(translateAnimationY);
		set.addAnimation(translateAnimationX);
		set.setDuration(500);  
		view.startAnimation(set);
		set.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				v.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// At the end the icon is hidden, the layer is removed in a posted runnable so the
				// removal runs after this callback returns, and only then is the badge text
				// updated, with the same cap.
				v.setVisibility(View.GONE);
				final View decorView = getWindow().getDecorView();
				decorView.post(new Runnable() {
					@Override
					public void run() {
						((ViewGroup) decorView).removeView(maskLayout);
					}
				});
				if (count <= Constants.SHOW_DOWN_COUNT) {
					mDownloadTipsText.setText(count+"");
				}else {
					mDownloadTipsText.setText(Constants.SHOW_DOWN_COUNT+"");
				}
			}
		});
	}
		 
	/**
	 * Handles the two actions registered in initdata; other actions are ignored.
	 */
	public class UpdateCountReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("android.firefly.update.count")) {
				getUpdateCount();
			}else if (action.equals("com.fh.game.rank.action")) { 
				// Index 2 is the third entry of mFragmentArray.
				mTabHost.setCurrentTab(2);//排行榜　
			}
		}
	}
	
	
	/**
	 * When the intent carries FLAG_ACTIVITY_CLEAR_TOP, the screen goes back to the first tab.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		int flag = intent.getFlags();
		if ((flag & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			toRecommendHome();
		} 
	}

	/**
	 * Selects the first tab and broadcasts recommend_home; nothing happens if the tab host has not
	 * been set up yet.
	 */
	private void toRecommendHome() {
		if (mTabHost != null) {
			mTabHost.setCurrentTab(0);
			sendBroadcast(new Intent("com.renvanex.firefly.recommend_home"));
		}
	}
	

	/**
	 * Each stats call runs on its own new thread; the catch only covers failures to start that
	 * thread.
	 */
	protected void sendLog(final Context context ,final String noticeId,final String status,final String pos){
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					MobileStats.onAdNotice(context,noticeId,status,pos);
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * The upper-case copy is used only for the "HTTP" prefix test; the original URL is what gets
	 * passed on. Any other URL is read as a numeric app id; for example, "123" opens details for
	 * app 123, while "abc" opens nothing but is still logged as a click.
	 */
	protected void interstitialClick(IntersitialVO intersitialVO,String pos){
		if (intersitialVO != null) {
			String url = intersitialVO.getUrl().toUpperCase();
			Intent intent = new Intent();
			if (url.startsWith("HTTP")) {
				intent.setClass(this, BFLuckyActivity.class);
				intent.putExtra("link", intersitialVO.getUrl());
				intent.putExtra("adesc", intersitialVO.getTitle());
				startActivity(intent);
			}else {
				try {
					intent.setClass(this, ApkDetailsActivity.class);
					intent.putExtra("apkid", Integer.parseInt(url));
					startActivity(intent);
				} catch (Exception e) {}
			}
			sendLog(this,intersitialVO.getId(), "click", pos);
		}
	}
	
	
	/**
	 * The ad dialog appears only after its image has loaded into a non-null bitmap; failed or
	 * cancelled loads show nothing. The "pop" log sends the title, while the click and close logs
	 * send the id.
	 */
	public void showIntersitialAd(final IntersitialVO intersitialVO){  
		
		mImageLoader.loadImage(intersitialVO.getPic(), new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) { 
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
				
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
				if (loadedImage != null) {
					
					sendLog(getApplicationContext(),intersitialVO.getTitle(), "pop", "client_win_center");
					mInterstitalAdDialog = new InterstitalAdDialog(BfMarketMainActivity.this, R.style.dialog,intersitialVO,loadedImage);
					mInterstitalAdDialog.show();
					mInterstitalAdDialog.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.interstitial_center_layout:
								interstitialClick(intersitialVO, "client_win_center");
								break;
							case R.id.interstitial_center_button:
								if (mInterstitalAdDialog != null) { 
									mInterstitalAdDialog.dismiss();
								}
								sendLog(getApplicationContext(),intersitialVO.getId(), "close", "client_win_center");
								break;
							default:
								break;
							}
							// Every click ends by dismissing the dialog, so tapping the image both
							// opens the target and closes the ad.
							if (mInterstitalAdDialog != null) { 
								mInterstitalAdDialog.dismiss();
							}
						}
					});
					
				}
				 
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
			
		});
	}

	/**
	 * Dispatches on the method name set on each NetWorkAsyn; a code of 0 is the only one treated
	 * as success for data.
	 */
	@Override
	public void onRequest(String method, int code, String json) {
		LogManager.e("method :"+method+"\t  "+json);
		if (method == "App-hotInput") {
			if (code == 0) {
			    try {
					// The "data" field becomes the app-wide search key and, if the recommend
					// fragment exists, its search hint.
					JSONObject obj = new JSONObject(json);
					mSearchKey = obj.optString("data");
					if (!StringUtils.isBlank(mSearchKey)) {
						if (mApplication != null) {
							mApplication.setSearchKey(mSearchKey);
						}
						Fragment f = mTabHost.getFragment(mTitleArray[0]);
						if (f!=null && f instanceof RecommadFragment) {
							RecommadFragment recommadFragment = (RecommadFragment)f;
							recommadFragment.setSearchHint(mSearchKey);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else if ("Misc-popup".equals(method)) {
			if (code == 0) {
				// Records the show time as soon as a popup parses, and shows it only if its sign
				// is not already stored with type "1", so the same popup is never inserted or
				// shown twice.
				IntersitialVO intersitialVO = IntersitialVO.parseIntersitial(json);
				if (intersitialVO != null) {
					intersitialVO.setType(1);
					PreferenceUtil.getInstance(getApplicationContext()).setPrefrence("INTERSTITIAL_SHOW_TIME" , Utils.parseTime());
					if (!mIntersitialDao.isExist(intersitialVO.getSign(),"1")) {
						mIntersitialDao.insertintersitialInfo(intersitialVO);
						showIntersitialAd(intersitialVO);
					}
				}
			}
		}else if ("User-autoLogin".equals(method)) {
			// On success the user data is saved and, if it parses, the refreshed auto-login token
			// replaces the old one; any failure code except -1 clears both, and -1 leaves them
			// unchanged.
			if (code == 0) {
				try {
					JSONObject obj = new JSONObject(json);
					String dataStr = obj.optString("data");
				    PreferenceUtil.getInstance(getApplicationContext()).setPrefrence("user", dataStr);
				    FeiHuoPlayer mPlay = FeiHuoPlayer.parsePlayer(dataStr);
				    if (mPlay != null) {
						PreferenceUtil.getInstance(getApplicationContext()).setPrefrence("user_auto_login", mPlay.getAuto_login_token());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if (code != -1) {
				PreferenceUtil.getInstance(getApplicationContext()).setPrefrence("user_auto_login", null);
				PreferenceUtil.getInstance(getApplicationContext()).setPrefrence("user", null);
			}
		}
	}
}
