/*
 * Shows the details page for one app in the store, found by package name or numeric id taken from
 * the launching intent. Loading starts an "App-getApp" request and switches among loading, info,
 * empty and no-info views, each inflated lazily from a ViewStub. A successful reply fills the
 * header and a three-page ViewPager of info, discussion and recommendations. Discussion and
 * recommendation data are fetched when their pages are first selected, and every reply comes back
 * through onRequest keyed by method name. The activity also observes DownloadManager so both
 * download buttons follow progress for the shown package, and releaseMemory undoes that
 * registration.
 */
package com.renvanex.firemarket.acitvity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.renvanex.firemarket.apkcontroll.ActionListener;
import com.renvanex.firemarket.apkcontroll.DownloadObserver;
import com.renvanex.firemarket.comm.ApkUtils;
import com.renvanex.firemarket.comm.BFMobclickAgent;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.dao.Dao;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.download.button.AbsStatusButton;
import com.renvanex.firemarket.download.button.ClickButton;
import com.renvanex.firemarket.download.button.ProgressButton;
import com.renvanex.firemarket.fragment.adapter.ApkImageAdapter;
import com.renvanex.firemarket.fragment.adapter.DiscussListAdapter;
import com.renvanex.firemarket.fragment.adapter.RecommandListAdapter;
import com.renvanex.firemarket.lucky.EvaluationActivity;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.ApkItem;
import com.renvanex.firemarket.model.DiscussVO;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.ui.EllipsisTextView;
import com.renvanex.firemarket.ui.MyRatingBar;
import com.renvanex.firemarket.ui.SharePop;
import com.renvanex.firemarket.ui.TagLayout;
import com.renvanex.firemarket.ui.listview.PullToRefreshBase;
import com.renvanex.firemarket.ui.listview.PullToRefreshListView;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.view.GrapeGridview;
import com.renvanex.firemarket.view.ProgressView;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用详情模块
 */
public class ApkDetailsActivity extends BaseTitleActivity implements
		OnRequestResult, DownloadObserver, PlatformActionListener {

	/**
	 * Intent extra holding the numeric app id; it is read only when the package extra is empty.
	 */
	public static final String APKID = "apkid";
	/**
	 * Intent extra holding the package name; when present it takes precedence over APKID for
	 * loading, collecting and uncollecting.
	 */
	public static final String APKPKG = "apkpkg";

	/**
	 * Codes passed to showView; its switch uses the literals 0 to 3, so these values must stay in
	 * that order.
	 */
	private final int SHOW_LOADING = 0;
	private final int SHOW_INFO = 1;
	private final int SHOW_EMPTY = 2;
	private final int SHOW_NULL = 3;

	/**
	 * Each view stays null until its stub is first inflated, which is why showView checks for null
	 * before hiding the others.
	 */
	private View InfoView;
	private ViewStub InfoStub;
	private View EmptyView;
	private ViewStub EmptyStub;
	private View LoadingView;
	private ViewStub LoadingStub;

	/**
	 * Retry button inside the empty view; a tap reaches onClick and calls readData again.
	 */
	private Button refreshBtn;

	/**
	 * Total discussion pages reported by the server and set as a side effect of
	 * resolveDiscussList; it is 0 before the first reply.
	 */
	private int pages;
	/**
	 * Current discussion page, 1-based; onPullUpToRefresh increments it before requesting, and
	 * failure paths step it back.
	 */
	private int page = 1;
	private int count = 20; // 一页请求数据个数
	/**
	 * Width of the tab cursor image, and the left margin that centres it inside one third of the
	 * screen; both are set in initImageView.
	 */
	private int bmpW, offset;
	/**
	 * Index of the previously selected page, used by onPageSelected to pick where the cursor
	 * animation starts.
	 */
	private int currIndex = 0;

	private Context mContext;
	
	private Dao mDao;

	/**
	 * Guard around readData in initViewAndData; it is reset to false at the start of each call, so
	 * every call reloads.
	 */
	private boolean getDate;
	/**
	 * True while an App-getApp request is outstanding. The reply and the 60 second timeout both
	 * clear it, and whichever comes second does nothing.
	 */
	private boolean mState = false;
	private ViewPager mViewPager;
	/**
	 * The three pager pages in the order info, discussion, recommendations; MyPagerAdapter indexes
	 * this list by position.
	 */
	private List<View> listViews;
	private DiscussListAdapter mDiscussListAdapter;
	private RecommandListAdapter mListAdapter;
	private PullToRefreshListView mListView;

	private Button mDiscussButton;
	private TextView mAppInfoTextView;
	private TextView mAppDiscussTextView;
	private TextView mAppRecommandTextView;
	private View mAppInfoView;
	private View mDisscussView;
	private View mRecommandView;
	private TextView mApkVersion;
	private TextView mApkUpdate;
	private ImageView cursor;

	private LinearLayout mAppLayout;

	private TextView officialText;

	private TextView safeText;

	private TextView noADText; 
	private TextView officialText1;

	private TextView safeText1;

	private TextView noADText1;

	private TextView safeDesText;

	private TextView noADDesText;

	private TextView mScoresText;

	private TextView mApkSizeText;

	private Button mCollectButton;
	private Button mShareButton;

	/**
	 * Set while a share to the moments or chat platform is in flight, so repeated taps do not
	 * start a second share. setShareFlag and onResume clear them.
	 */
	private boolean isShareWX;
	private boolean isSharePY;
	/**
	 * Whether the app is in the local collection; it is read from Dao in initViewAndData and
	 * flipped in onClick.
	 */
	private boolean mCollectState;

	private RelativeLayout mBottomLayout;

	/**
	 * Record of the app being shown. It is null until App-getApp succeeds and again after
	 * releaseMemory, so the download callbacks check it first.
	 */
	private ApkInfo info;

	private TextView mApkTypeText;

	private EllipsisTextView mApkDescText;

	private ImageView mApkArrowImage;

	private TextView mApkPermissionText;

	private TextView mApkCollText;

	private LinearLayout collpaseLayout;

	private Button mEvaButton;
	private Button mEvaButton1;

	private RelativeLayout mRecommLayout;

	private TextView mRecommText;

	private TextView mDownloadCountText;

	private TagLayout myTagLayout;

	private MyRatingBar mRatingBar;

	private ImageView mPermissionArrow;

	private LinearLayout permissionLayout;

	private View rlApkInfo;

	private ScrollView svDetailInfo;

	/**
	 * Progress and error view over the recommendation list; its click listener is replaced with a
	 * retry whenever a request fails.
	 */
	private ProgressView mRecommadnProgressView;

	private ProgressView mDiscussProgressView;

	private PullToRefreshBase.OnRefreshListener2<ListView> mRefreshListener;

	/**
	 * Bottom-bar download button that shows byte progress; mUpDownloadBtn is the header button
	 * that shows a percentage.
	 */
	private ProgressButton mDownDownloadBtn;

	private ImageView mReportImageView;

	private LinearLayout mFeatDesLayout;
	ImageView mMark;
	private ImageView mFeatureArrow;
	// 推荐页数据
	private List<ApkInfo> mApkGroup;
	private ListView mRecommandListView;
	private ActionListener itemActionListener;
	
	private ImageView mApkImageIcon;
	private TextView mApkNameText;

	private ApkImageAdapter adapter;
	
	private SharePop sharepop;
	private ClickButton mUpDownloadBtn;
	
	private Bitmap mBitmap;
	/**
	 * Pixel size given to the screenshot grid, computed in initGrid from the number of
	 * screenshots.
	 */
	int scaleWidth;
	int scaleHeight;
	
	private HashMap<Integer, String> tagHashMap;
	
	/**
	 * Task for App-getApp; readData cancels the previous task before starting a new one.
	 */
	private NetWorkAsyn mNetWorkAsyn;
	/**
	 * Shared by recommendation and comment requests; each new request replaces the reference
	 * without cancelling the old task.
	 */
	private NetWorkAsyn mNetWorkAsyn1;

	DisplayImageOptions options;
	
	/**
	 * Backing list of the discussion adapter. Pages are appended to the end, and a comment just
	 * posted is inserted at index 0.
	 */
	private List<DiscussVO> mDiscussVOList;
	/**
	 * Result of the most recent parse, kept only until releaseMemory clears it.
	 */
	private List<DiscussVO> mTempList;
	private List<ApkInfo> mTempAPKList;

	private String apkPkg; // 通过包名获取APK信息
	/**
	 * Used only when apkPkg is empty; together with apkPkg it must identify the app, otherwise
	 * initViewAndData shows an error and finishes.
	 */
	private int apkId;

	/**
	 * Footer marking the end of the discussion list; it is inflated in InitInfoView and reused by
	 * addFootView and ifAddFooterView.
	 */
	private View mFootView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mTag is set before anything else because it is later passed to the download listener,
		// the statistics calls and the loaded info.
		mTag = "应用详情";
		sendLog();
		initViewAndData(getIntent());
	}
	
	/**发送日志**/
	private void sendLog() {
		// Reads the launch intent on a background thread and reports a click statistic only when
		// the page was opened from a message that carries a non-empty id.
		try {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					boolean isFromMsg = getIntent().getBooleanExtra("from_check_msg", false);
					String id = getIntent().getStringExtra("id");
					if(isFromMsg && !TextUtils.isEmpty(id)) {
						MobileStats.onOldNotice(getApplicationContext(), id, "click");
					}
				}
			}).start();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取推荐页信息
	 */
	private void getRecommd() {
		// Asks for 20 recommendations using the app's category, the tag layout's tag and the app's
		// own id; info must already be loaded, which holds because this runs only after the
		// recommendation page is selected.
		if (NetUtils.isAvailable()) {
			mNetWorkAsyn1 = new NetWorkAsyn(mContext);
			mNetWorkAsyn1.setMethod("App-getRec");
			mNetWorkAsyn1.setmResult(this);
			mNetWorkAsyn1.setNotShow();
			// Utils.isChangeMethod selects between plain execute and the shared pool from
			// ExecutorServiceUtil; both branches pass the same arguments.
			if (Utils.isChangeMethod()) {
				mNetWorkAsyn1.execute(info.getApp_category() + "", "20",
						myTagLayout.getTag(), info.getAppid() + "");
			} else {
				mNetWorkAsyn1.executeOnExecutor(
						ExecutorServiceUtil.getInstance(), info.getApp_category() + "", "20",
						myTagLayout.getTag(), info.getAppid() + "");
			}
		} else {
			// With no network the progress view shows an error, and tapping it retries this
			// method.
			ToastUtil.show("网络连接失败");
			mRecommadnProgressView
					.showErrorMessage(getString(R.string.net_work_connect_fail_text));
			mRecommadnProgressView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getRecommd();
				}
			});
		}
	}

	public void initViewAndData(Intent intent) {
		mContext = this;

		// Listener that the header and bottom download buttons use to start, pause, install or
		// open the app.
		itemActionListener = new ActionListener(this);

		mDao = new Dao(getApplicationContext());
		getDate = false;
		try {
			if (intent != null) {
				// The package name wins; the numeric id is read only when no package was given, so
				// the id stays 0 for package-based launches.
				apkPkg = intent.getStringExtra(APKPKG);
				LogManager.d("apkPkg:"+apkPkg);
				if(TextUtils.isEmpty(apkPkg)){
					apkId = intent.getIntExtra(APKID, 0);
				}
				
				if(TextUtils.isEmpty(apkPkg) && apkId <= 0){
					ToastUtil.show("Parameter Error");
					finish();
				}
			} else {
				finish();
			}
		} catch (Exception e) {
			ToastUtil.show("Parameter Error:"+e.getMessage());
			e.printStackTrace();
		}
		// Because getDate was just reset to false, this branch runs on every call, including the
		// one made from onNewIntent.
		if (!getDate) {
			getDate = true;
			readData();
		}

		// Image options used for the app icon: a logo placeholder while loading, for an empty URI
		// and on failure, with memory and disk caching and RGB_565 decoding to halve memory per
		// pixel.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.logo_bg)
				.showImageForEmptyUri(R.drawable.logo_bg)
				.showImageOnFail(R.drawable.logo_bg).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// Registration is undone in releaseMemory, which runs from onDestroy and before a reload
		// in onNewIntent.
		DownloadManager.getInstance(mContext).registerObserver(this);
		
		// Uses the same key rule as readData: the package if present, otherwise the numeric id.
		if(TextUtils.isEmpty(apkPkg)){
			mCollectState = mDao.isCollect(apkId);
		}else{
			mCollectState = mDao.isCollect(apkPkg);
		}
	}

	/**
	 * 获取评论
	 */
	private void getDiscussInfo() {
		// Requests page `page` of `count` comments for the loaded app. For example, with count 20
		// and page 2 it asks for comments 21 to 40.
		if (NetUtils.isAvailable()) {
			mNetWorkAsyn1 = new NetWorkAsyn(mContext);
			mNetWorkAsyn1.setMethod("Comment-get");
			mNetWorkAsyn1.setmResult(this);
			mNetWorkAsyn1.setNotShow();
			if (Utils.isChangeMethod()) {
				mNetWorkAsyn1.execute(info.getAppid() + "", null,
						String.valueOf(page), count + "");
			} else {
				mNetWorkAsyn1.executeOnExecutor(
						ExecutorServiceUtil.getInstance(), info.getAppid() + "", null,
						String.valueOf(page), count + "");
			}
		} else {
			ToastUtil.show("网络连接失败");
			// The first page shows a retryable error in the progress view. A later page undoes the
			// increment made by onPullUpToRefresh: if page went from 2 to 3, it returns to 2 and
			// the spinner stops.
			if (page == 1) {
				mDiscussProgressView
						.showErrorMessage(getString(R.string.net_work_connect_fail_text));
				mDiscussProgressView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getDiscussInfo();
					}
				});
			} else {
				page--;
				mListView.onRefreshComplete();
			}
		}
	}

	/**
	 * 读取要下载的应用信息
	 */
	private void readData() {
		if (NetUtils.isAvailable()) {
			// Shows the loading view, then marks a details request as running in
			// Constants.NET_REQ_DOWNLOADING; onRequest and onDestroy clear the flag.
			showView(SHOW_LOADING);
			Constants.NET_REQ_DOWNLOADING = true;
			if (mNetWorkAsyn != null) {
				mNetWorkAsyn.cancel(true);
			}
			mNetWorkAsyn = new NetWorkAsyn(mContext);
			mNetWorkAsyn.setMethod("App-getApp");
			mNetWorkAsyn.setmResult(this);
			// mState must be true before the task runs so that onRequest accepts the reply.
			mState = true;
			String key = null;
			// The request key is the package name, or the id as a string when the package is
			// empty.
			if(TextUtils.isEmpty(apkPkg)){
				key = String.valueOf(apkId);
			}else {
				key = apkPkg;
			}
			if (Utils.isChangeMethod()) {
				mNetWorkAsyn.execute(key);
			} else {
				mNetWorkAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(), 
						key);
			}
			// Timeout: if no reply has cleared mState within 60 seconds, the empty view appears
			// and a later reply is ignored. releaseMemory removes this callback along with the
			// rest of mHandler's queue.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (mState) {
						mState = false;
						showView(SHOW_EMPTY);
					}
				}
			}, 60 * 1000);
		} else {
			// Offline, the empty view appears straight away with its retry button.
			showView(SHOW_EMPTY);
		}
	}

	public void showView(int type) {
		// Cases 0 to 3 are SHOW_LOADING, SHOW_INFO, SHOW_EMPTY and SHOW_NULL. Each case makes its
		// own view visible and hides whichever of the others are already inflated.
		switch (type) {
		case 0:
			// The loading case does nothing unless initMainView found the loading stub.
			if (LoadingStub != null) {
				if (LoadingView == null) {
					LoadingView = LoadingStub.inflate();
				}
				LoadingView.setVisibility(View.VISIBLE);
				if (InfoView != null) {
					InfoView.setVisibility(View.GONE);
				}
				if (EmptyView != null) {
					EmptyView.setVisibility(View.GONE);
				}
			}
			break;
		case 1:
			// Inflating and wiring the info view happens only once; later calls only change
			// visibility.
			if (InfoView == null) {
				InfoView = InfoStub.inflate();
				InitInfoView(InfoView);
			}
			InfoView.setVisibility(View.VISIBLE);
			if (LoadingView != null) {
				LoadingView.setVisibility(View.GONE);
			}
			if (EmptyView != null) {
				EmptyView.setVisibility(View.GONE);
			}
			break;
		case 2:
			// The empty view gets its retry wiring only when this case is the one that inflates
			// it.
			if (EmptyView == null) {
				EmptyView = EmptyStub.inflate();
				initEmptyView(EmptyView);
			}
			EmptyView.setVisibility(View.VISIBLE);
			if (LoadingView != null) {
				LoadingView.setVisibility(View.GONE);
			}
			if (InfoView != null) {
				InfoView.setVisibility(View.GONE);
			}
			break;
		// No-info case: it reuses the empty layout but hides the retry button and replaces the
		// text with the no-info message, because retrying would not help.
		case 3:
			if (EmptyView == null) {
				EmptyView = EmptyStub.inflate();
			}
			EmptyView.setVisibility(View.VISIBLE);
			((Button) EmptyView.findViewById(R.id.refresh_btn))
					.setVisibility(View.GONE);
			((TextView) EmptyView.findViewById(R.id.tvContent))
					.setText(getResources().getString(R.string.ap_detail_noinfo));
			if (LoadingView != null) {
				LoadingView.setVisibility(View.GONE);
			}
			if (InfoView != null) {
				InfoView.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	public void initEmptyView(View view) {
		// The retry button sends clicks to onClick, which calls readData on its refresh_btn case.
		refreshBtn = (Button) view.findViewById(R.id.refresh_btn);
		refreshBtn.setOnClickListener(this);
	}

	public void InitInfoView(View view) {
		// Wires the header, both download buttons, the bottom bar, the share popup, the tabs and
		// the ViewPager inside the inflated info view. onNewIntent calls this again on the
		// existing view.
		mFootView = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.foot_view, null);
		((TextView) mFootView.findViewById(R.id.pull_to_refresh_text))
				.setText(R.string.pull_to_refresh_discuss_last);

		// 官方、安全、广告标识
		mAppLayout = (LinearLayout) view.findViewById(R.id.app_layout);
		officialText = (TextView) view.findViewById(R.id.official_text);
		safeText = (TextView) view.findViewById(R.id.safe_text);
		noADText = (TextView) view.findViewById(R.id.no_ad_text);
		mReportImageView = (ImageView) view.findViewById(R.id.report_button);
		mReportImageView.setOnClickListener(this);
		officialText1 = (TextView) view.findViewById(R.id.official1_text);
		safeText1 = (TextView) view.findViewById(R.id.safe1_text);
		noADText1 = (TextView) view.findViewById(R.id.no_ad1_text);

		officialDesText = (TextView) view.findViewById(R.id.official_des_text);
		safeDesText = (TextView) view.findViewById(R.id.safe_des_text);
		noADDesText = (TextView) view.findViewById(R.id.no_ad_des_text);
		mFeatDesLayout = (LinearLayout) view
				.findViewById(R.id.feature_des_layout);
		mFeatureArrow = (ImageView) view.findViewById(R.id.apk_feature_arrow);
		mFeatureArrow.setOnClickListener(this);

		view.findViewById(R.id.apk_header_layout).setBackgroundColor(Color.WHITE);
		mApkImageIcon = (ImageView) view.findViewById(R.id.apk_icon);
		mApkNameText = (TextView) view.findViewById(R.id.apk_name_text);
		mMark = (ImageView) view.findViewById(R.id.app_mark_img);
		mRatingBar = (MyRatingBar) view.findViewById(R.id.apk_rating_bar);
		mScoresText = (TextView) view.findViewById(R.id.apk_score_text);
		mDownloadCountText = (TextView) view
				.findViewById(R.id.apk_download_count);
		mApkSizeText = (TextView) view.findViewById(R.id.apk_size_text);
		mUpDownloadBtn = (ClickButton) view.findViewById(R.id.apk_download_up_btn);
		// Header button: update and download clicks pass the icon's on-screen window position
		// along with info and mTag to the action listener.
		mUpDownloadBtn.setButtonClickListener(new AbsStatusButton.ButtonStateListener() {
			
			@Override
			public void onUpdateClick(AbsStatusButton actionButton, int clickType) {
				int[] start_location = new int[2];
				mApkImageIcon.getLocationInWindow(start_location);// 获取在当前窗口内的绝对坐标
				itemActionListener.onStartUpdate(info, start_location[0],
						start_location[1], mTag);
			}
			
			@Override
			public void onStopClick(AbsStatusButton actionButton, int clickType) {
				itemActionListener.onPauseDownload(info);
			}
			
			@Override
			public void onOpenClick(AbsStatusButton actionButton, int clickType) {
				Constants.openApp(ApkDetailsActivity.this, info, itemActionListener);
			}
			
			@Override
			public void onInstallClick(AbsStatusButton actionButton, int clickType) {
				itemActionListener.onStartInstall(info);
			}
			
			@Override
			public void onDownloadClick(AbsStatusButton actionButton, int clickType) {
				int[] start_location = new int[2];
				mApkImageIcon.getLocationInWindow(start_location);// 获取在当前窗口内的绝对坐标
				itemActionListener.onStartDownload(info, start_location[0],
						start_location[1], mTag);
			}
		});
		
		mDownDownloadBtn = (ProgressButton) view
				.findViewById(R.id.apk_download_btn);
		mBottomLayout = (RelativeLayout) view.findViewById(R.id.bottom_layout);
		mCollectButton = (Button) view.findViewById(R.id.collect_button);
		mCollectButton.setOnClickListener(this);
		mShareButton = (Button) view.findViewById(R.id.share_button);
		mShareButton.setOnClickListener(this);
		// Sets the collect button's background from the state read in initViewAndData before any
		// data arrives.
		if (mCollectState) {
			mCollectButton.setBackgroundResource(R.drawable.collect_bg_p);
		} else {
			mCollectButton.setBackgroundResource(R.drawable.collect_bg_n);
		}

		// The popup's first callback passes "wxpy", which share maps to the moments platform; any
		// other string, including "sina", falls through to the chat platform branch.
		sharepop = new SharePop(this, mBottomLayout, new SharePop.Callback() {

			@Override
			public void shareWXPY() {
				share("wxpy");
			}

			@Override
			public void shareSina() {
				share("sina");
			}
		});

		// Opens the compose screen for a comment; it is shown only while the discussion tab is
		// active.
		mDiscussButton = (Button) view.findViewById(R.id.apk_discuss_btn);
		mDiscussButton.setOnClickListener(this);

		// Bottom button: an update click here calls onStartDownload, while the header button's
		// update click calls onStartUpdate.
		mDownDownloadBtn.setButtonClickListener(new ProgressButton.ButtonStateListener() {
			
			@Override
			public void onUpdateClick(ProgressButton actionButton, int clickType) {
				int[] start_location = new int[2];
				mApkImageIcon.getLocationInWindow(start_location);// 获取在当前窗口内的绝对坐标
				itemActionListener.onStartDownload(info, start_location[0],
						start_location[1], mTag);
			}
			
			@Override
			public void onStopClick(ProgressButton actionButton, int clickType) {
				itemActionListener.onPauseDownload(info);
			}
			
			@Override
			public void onOpenClick(ProgressButton actionButton, int clickType) {
				Constants.openApp(ApkDetailsActivity.this, info, itemActionListener);
			}
			
			@Override
			public void onInstallClick(ProgressButton actionButton, int clickType) {
				itemActionListener.onStartInstall(info);
			}
			
			@Override
			public void onDownloadClick(ProgressButton actionButton, int clickType) {
				int[] start_location = new int[2];
				mApkImageIcon.getLocationInWindow(start_location);// 获取在当前窗口内的绝对坐标
				itemActionListener.onStartDownload(info, start_location[0],
						start_location[1], mTag);
			}
		});
		
		// The pager and tab labels are looked up on the activity layout, not on the inflated info
		// view.
		mViewPager = (ViewPager) findViewById(R.id.appinfo_vPager); // APK详情页的分页界面

		// 应用信息
		mAppInfoTextView = (TextView) findViewById(R.id.appinfo_layout);
		// 应用讨论
		mAppDiscussTextView = (TextView) findViewById(R.id.appinfo_discuss);
		// 应用推荐
		mAppRecommandTextView = (TextView) findViewById(R.id.appinfo_recommend);
		mAppInfoTextView.setOnClickListener(this);
		mAppDiscussTextView.setOnClickListener(this);
		mAppRecommandTextView.setOnClickListener(this);
		// initImageView must run before the MyOnPageChangeListener below is constructed, because
		// that listener captures offset and bmpW in its field initialisers.
		initImageView();
		listViews = new ArrayList<View>();
		LayoutInflater mInflater = getLayoutInflater();
		mAppInfoView = mInflater.inflate(R.layout.apk_details_info, null);
		mDisscussView = mInflater.inflate(R.layout.apk_details_discuss, null);
		mRecommandView = mInflater.inflate(R.layout.apk_details_recommend,
				null);
		// Order fixes page positions: 0 info, 1 discussion, 2 recommendations, matching the tab
		// handlers and onPageSelected.
		listViews.add(mAppInfoView);
		listViews.add(mDisscussView);
		listViews.add(mRecommandView);
		mViewPager.setAdapter(new MyPagerAdapter());// 设置ViewPager的适配器
		mViewPager.setCurrentItem(0);
		mAppInfoTextView.setTextColor(getResources().getColor(R.color.fh_ff633e));
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());

		// 初始化三个显示界面
		initAppInfoView(mAppInfoView); // 初始化应用信息界面
		initRecommandView(mRecommandView);// 初始化推荐界面
		initDiscussView(mDisscussView);// 初始化评论界面

		// Bottom bar state for the info tab, the same state appInfoClick sets.
		mCollectButton.setVisibility(View.VISIBLE);
		mBottomLayout.setVisibility(View.VISIBLE); // 底部布局
		mDownDownloadBtn.setVisibility(View.VISIBLE);
		mDiscussButton.setVisibility(View.GONE);
	}

	/**
	 * 分享
	 */
	protected void share(String shareTo) {
		// Builds the share text from the app name and sends a web-page share. wxpy goes to
		// WechatMoments with a long title, and anything else goes to Wechat with a short one.
		if (NetUtils.isAvailable()) {
			String contentStr;
			contentStr = "小伙伴们，我在应用贝发现了一款不错的应用“"
					+ info.getApp_name() + "”，真是太有意思了，赶快来试试吧，我在这里等你哦~ ";
			try {
				if (shareTo.equals("wxpy")) {
					Platform plat = ShareSDK.getPlatform(this,
							WechatMoments.NAME);
					// isValid false means the platform client cannot be used, so only a toast
					// appears; the in-flight flag blocks a second share until a callback or
					// onResume clears it.
					if (plat.isValid()) {
						if (!isShareWX) {
							WechatMoments.ShareParams wsp = new WechatMoments.ShareParams();
							wsp.shareType = Platform.SHARE_WEBPAGE;
							wsp.text = contentStr;
							wsp.title = "好东西就是要分享，我在应用贝发现了一款不错的应用“"
									+ info.getApp_name() + "”，快来试试！";
							wsp.url = "http://m.appstore.example/";
							plat.setPlatformActionListener(this);
							plat.share(wsp);
							isShareWX = true;
						}
					} else {
						ToastUtil.show("您还没有安装微信或者微信版本太低");
					}
				} else {
					Platform plat = ShareSDK.getPlatform(this, Wechat.NAME);
					if (plat.isValid()) {
						if (!isSharePY) {
							Wechat.ShareParams wsp = new Wechat.ShareParams();
							wsp.shareType = Platform.SHARE_WEBPAGE;
							wsp.text = contentStr;
							wsp.title = "应用贝";
							wsp.url = "http://m.appstore.example/";
							plat.setPlatformActionListener(this);
							plat.share(wsp);
							isSharePY = true;
						}
					} else {
						ToastUtil.show("您还没有安装微信或者微信版本太低");
					}
				}

			} catch (Exception e) {
				ToastUtil.show("权限被拒，无法分享");
			}
		} else {
			ToastUtil.show("网络连接失败");
		}
	}

	/**
	 * 初始化移动箭头
	 */
	private void initImageView() {
		// Centres the cursor under the first tab and animates it there. Example: a 1080 px wide
		// screen with bmpW 200 gives offset (360 - 200) / 2 = 80, and move (80 * 2 + 200) * 2 =
		// 720, so the cursor slides from the third tab slot to the first over 300 ms.
		cursor = (ImageView) findViewById(R.id.cursor); // 箭头图片
		bmpW = BitmapFactory
				.decodeResource(getResources(), R.drawable.apk_details_bottom_bg)
				.getWidth();// 获取图片宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽度
		offset = (screenW / 3 - bmpW) / 2; // 计算偏移量
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		cursor.setImageMatrix(matrix);// 设置动画初始位置
		mAppRecommandTextView.setTextColor(Color.BLACK);
		int move = (offset * 2 + bmpW) * 2;
		Animation animation = new TranslateAnimation(move, 0, 0, 0);
		animation.setFillAfter(true);// True:图片停在动画结束位置
		animation.setDuration(300);
		cursor.startAnimation(animation);
	}

	/**
	 * 初始化评论界面
	 *
	 */
	public void initDiscussView(View view) {
		// The data observer calls ifAddFooterView after each notifyDataSetChanged, so the
		// end-of-list footer is recomputed whenever comments change.
		mDiscussVOList = new ArrayList<DiscussVO>();
		mDiscussListAdapter = new DiscussListAdapter(getApplicationContext(),
				mDiscussVOList);
		mDiscussListAdapter.registerDataSetObserver(new DataSetObserver() {

			@Override
			public void onChanged() {
				super.onChanged();
				ifAddFooterView();
			}

		});
		mListView = (PullToRefreshListView) view
				.findViewById(R.id.discuss_list_view);
		// Only pulling up is enabled; it loads the next page.
		mListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);

		mListView.setAdapter(mDiscussListAdapter);
		// Removes a footer left from an earlier setup before the list is filled again.
		if (mListView.getRefreshableView().getFooterViewsCount() > 0) {
			mListView.getRefreshableView().removeFooterView(mFootView);
		}

		mDiscussListAdapter.notifyDataSetChanged();

		mRefreshListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Loads more only while pages exceed page. For example, with pages 3 and page 3,
				// the spinner stops and pulling is disabled.
				if (pages > page) {
					page++;
					getDiscussInfo();
				} else {
					mListView.onRefreshComplete();
					mListView.setMode(PullToRefreshBase.Mode.DISABLED);
				}
			}
		};

		mListView.setOnRefreshListener(mRefreshListener);
		mDiscussProgressView = (ProgressView) view
				.findViewById(R.id.discuss_progressview);
	}

	/**
	 * 初始化推荐应用界面
	 */
	public void initRecommandView(View view) {
		mRecommandListView = (ListView) view.findViewById(R.id.list_view);
		// This local ActionListener hides the field of the same name; recommendation rows use
		// their own instance.
		final ActionListener itemActionListener = new ActionListener(this);
		mApkGroup = new ArrayList<ApkInfo>();
		mListAdapter = new RecommandListAdapter(this, mApkGroup, itemActionListener,
				imageLoader);
		mRecommandListView.setAdapter(mListAdapter);
		// Universal Image Loader's listener with pauseOnScroll false and pauseOnFling true, so
		// image loading pauses only while the list is flung.
		PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader,
				false, true);
		mRecommandListView.setOnScrollListener(listener);// 设置滑动监听器

		mListAdapter.setListView(mRecommandListView);
		
		if (mListAdapter != null) {
			// The adapter observes downloads so row buttons update; releaseMemory unregisters it.
			DownloadManager.getInstance(this).registerObserver(mListAdapter);
		}
		mListAdapter.notifyDataSetChanged();

		mRecommadnProgressView = (ProgressView) view
				.findViewById(R.id.recommand_progressview);
	}

	public void refreshRecommandList() {
		mListAdapter.setmArray(mApkGroup);
		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * 初始化应用信息界面
	 *
	 */
	public void initAppInfoView(View view) {
		// The scroll view reference is kept from the first call, because onClick scrolls it after
		// the permission section expands.
		if (svDetailInfo == null) {
			svDetailInfo = (ScrollView) view.findViewById(R.id.svDetailInfo);
		}
		listView = (GrapeGridview) view.findViewById(R.id.apk_image_grid);
		mApkVersion = (TextView) view.findViewById(R.id.apk_version_value);
		mApkUpdate = (TextView) view.findViewById(R.id.apk_update_value);
		mApkOs = (TextView) view.findViewById(R.id.apk_os_value);
		myTagLayout = (TagLayout) view.findViewById(R.id.my_tag_layout);
		mApkTypeText = (TextView) view.findViewById(R.id.apk_type_value);
		mApkDescText = (EllipsisTextView) view
				.findViewById(R.id.apk_desc_ellip_text);

		mApkPermissionText = (TextView) view
				.findViewById(R.id.apk_permission_ellip_text);
		mApkCollText = (TextView) view.findViewById(R.id.apk_collpase_text);
		collpaseLayout = (LinearLayout) view
				.findViewById(R.id.apk_collpase_layout);
		// Tapping the collapse row toggles the description between 3 and 99 lines in onClick.
		collpaseLayout.setOnClickListener(this);
		mApkArrowImage = (ImageView) view.findViewById(R.id.apk_arrow_image);
		mPermissionArrow = (ImageView) view.findViewById(R.id.apk_permission_arrow);
		view.findViewById(R.id.permission_header_layout)
				.setOnClickListener(this);
		rlApkInfo = view.findViewById(R.id.rlApkInfo);
		permissionLayout = (LinearLayout) view
				.findViewById(R.id.permission_include);
		tagLayout = (LinearLayout) view.findViewById(R.id.tag_layout);
		mEvaButton = (Button) view.findViewById(R.id.recommd_btn);
		mEvaButton1 = (Button) view.findViewById(R.id.recommd_btn1);
		mRecommLayout = (RelativeLayout) view.findViewById(R.id.recommd_layout);
		mRecommText = (TextView) view.findViewById(R.id.recommd_des_text);
		mEvaButton.setOnClickListener(this);
		mEvaButton1.setOnClickListener(this);

	}

	/**
	 * Container of the tag area; setApkInfo hides it when the app has no tags.
	 */
	private LinearLayout tagLayout;
	private TextView officialDesText;
	private TextView mApkOs;
	
	@SuppressLint("NewApi") @Override
	public void onClick(View view) {
		int btnId = view.getId();
		switch (btnId) {
		case R.id.collect_button:
			// Writes the change to Dao first, then flips the state and redraws the button
			// background to match.
			if (mCollectState) {
				addOrDeleteCollectApp(false);
				mCollectState = false;
			} else {
				addOrDeleteCollectApp(true);//应用收藏
				mCollectState = true;
			}
			if (mCollectState) {
				mCollectButton.setBackgroundResource(R.drawable.collect_bg_p);
			} else {
				mCollectButton.setBackgroundResource(R.drawable.collect_bg_n);
			}
			break;
		case R.id.share_button:
			sharepop.show();
			break;
		case R.id.apk_icon_layout:
			onBackPressed();
			break;
		case R.id.permission_header_layout:// 权限信息展开界面
			// Toggles the permission text and, after 50 ms so layout has run, scrolls so that the
			// bottom edge of rlApkInfo sits at the top of the scroll view. getY needs a newer API,
			// which is why this method carries SuppressLint NewApi.
			if (mApkPermissionText.getVisibility() == View.VISIBLE) {
				mPermissionArrow.setImageResource(R.drawable.down_arrow);
				mApkPermissionText.setVisibility(View.GONE);
			} else {
				mPermissionArrow.setImageResource(R.drawable.up_arrow);
				mApkPermissionText.setVisibility(View.VISIBLE);
			}
			svDetailInfo.postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						if (!Utils.isChangeMethod()) {
							float yy = rlApkInfo.getY()
									+ rlApkInfo.getMeasuredHeight();
							svDetailInfo.scrollTo(0, (int) yy);
						}
					} catch (Exception e) {
					}
				}
			}, 50);
			mAppInfoTextView = (TextView) findViewById(R.id.appinfo_layout);
			// 应用讨论
			mAppDiscussTextView = (TextView) findViewById(R.id.appinfo_discuss);
			// 应用推荐
			mAppRecommandTextView = (TextView) findViewById(R.id.appinfo_recommend);
			break;
		case R.id.appinfo_layout:
			appInfoClick();
			break;
		case R.id.appinfo_discuss:
			appDiscussClick(false);
			break;
		case R.id.appinfo_recommend:
			appRecommendClick(false);
			break;

		// The result comes back in onActivityResult under DISCUSS_FLAG.
		case R.id.apk_discuss_btn:
			Intent discussintent = new Intent(this, BFDiscussActivity.class);
			discussintent.putExtra("appid", info.getAppid() + "");
			startActivityForResult(discussintent, DISCUSS_FLAG);
			break;
			
		case R.id.report_button:
			Intent reportIntent = new Intent(this, BFReportActivity.class);
			// Passes the whole ApkInfo as an extra; info must be loaded for the report button to
			// be reachable.
			reportIntent.putExtra("apkinfo", info);
			startActivity(reportIntent);
			break;
		case R.id.apk_feature_arrow:
			if (mFeatDesLayout.getVisibility() == View.GONE) {
				mFeatureArrow.setImageResource(R.drawable.up_arrow);
				mFeatDesLayout.setVisibility(View.VISIBLE);
			} else {
				mFeatureArrow.setImageResource(R.drawable.down_arrow);
				mFeatDesLayout.setVisibility(View.GONE);
			}
			break;

		case R.id.recommd_btn:
		case R.id.recommd_btn1:
			toEvaActivity();
			break;

		case R.id.apk_collpase_layout:
			// Exactly 3 lines means collapsed; any other count is treated as expanded and
			// collapses back to 3.
			if (mApkDescText.getMaxLines() == 3) {
				mApkDescText.setMaxLines(99);
				mApkCollText.setText(R.string.apk_desc_collpase);
				mApkArrowImage.setImageResource(R.drawable.up_arrow);
			} else {
				mApkDescText.setMaxLines(3);
				mApkCollText.setText(R.string.apk_desc_unfold);
				mApkArrowImage.setImageResource(R.drawable.down_arrow);
			}
			break;
		case R.id.download_layout:
			Intent i = new Intent(this,DownloadManagerActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			startActivity(i);
			break;
		case R.id.search_layout:
			Intent searchIntent = new Intent(this,SearchHintActivity.class);
			searchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			startActivity(searchIntent);
			break;
		case R.id.refresh_btn:
			// Retry from the empty view restarts the details request.
			readData();
			break;
		default:
			break;
		}
	}


	/**
	 * Selecting page 0 directly makes onPageSelected run this again; both paths leave the same tab
	 * colours and bottom bar.
	 */
	public void appInfoClick() {
		mViewPager.setCurrentItem(0);
		mAppInfoTextView.setTextColor(getResources().getColor(R.color.fh_ff633e));
		mAppDiscussTextView.setTextColor(getResources().getColor(R.color.gray_33));
		mAppRecommandTextView.setTextColor(getResources().getColor(R.color.gray_33));
		mBottomLayout.setVisibility(View.VISIBLE);
		mDiscussButton.setVisibility(View.GONE);
		mCollectButton.setVisibility(View.VISIBLE);
		mDownDownloadBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * Sends the app and the source "detail" to the evaluation screen.
	 */
	protected void toEvaActivity() {
		Intent intent = new Intent(this, EvaluationActivity.class);
		intent.putExtra("apkinfo", info);
		intent.putExtra("from", "detail");
		startActivity(intent);
	}

	/**
	 * Tab clicks pass false. The page change they cause reaches onPageSelected, which calls again
	 * with true, so data loads once per selection and only while the list is empty.
	 */
	public void appDiscussClick(boolean isgetData) {
		mViewPager.setCurrentItem(1);
		mAppDiscussTextView.setTextColor(getResources().getColor(R.color.fh_ff633e));
		mAppRecommandTextView.setTextColor(getResources().getColor(R.color.gray_33));
		mAppInfoTextView.setTextColor(getResources().getColor(R.color.gray_33));
		mBottomLayout.setVisibility(View.VISIBLE);
		mDiscussButton.setVisibility(View.VISIBLE);
		mCollectButton.setVisibility(View.GONE);
		mDownDownloadBtn.setVisibility(View.GONE);
		if (isgetData) {
			// 第一次请求弹出进度条
			if (mDiscussVOList == null || mDiscussVOList.size() == 0) {
				mDiscussProgressView.setVisibility(View.VISIBLE);
				mDiscussProgressView.show();
				getDiscussInfo();
			}
		}
	}

	/**
	 * The recommendation page hides the whole bottom bar, unlike the other two tabs.
	 */
	public void appRecommendClick(boolean isgetData) {
		mViewPager.setCurrentItem(2);
		mAppRecommandTextView.setTextColor(getResources().getColor(R.color.fh_ff633e));
		mAppDiscussTextView.setTextColor(getResources().getColor(R.color.gray_33));
		mAppInfoTextView.setTextColor(getResources().getColor(R.color.gray_33));
		mBottomLayout.setVisibility(View.GONE);

		if (isgetData) {
			// 第一次请求弹出进度条
			if (mApkGroup == null || mApkGroup.size() == 0) {
				mRecommadnProgressView.setVisibility(View.VISIBLE);
				mRecommadnProgressView.show();
				getRecommd();
			}
		}

	}

	private static final int DISCUSS_FLAG = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Accepts the posted comment regardless of resultCode, as long as data holds a DiscussVO.
		// It is inserted at the top, and when it is the only comment the list is marked as
		// finished.
		if (requestCode == DISCUSS_FLAG && data != null) {
			DiscussVO discussVO = (DiscussVO) data.getSerializableExtra("discuss");
			if(discussVO != null) {
				if (mDiscussVOList == null) {
					mDiscussVOList = new ArrayList<DiscussVO>();
				}
				mDiscussProgressView.hiddle();
				mDiscussVOList.add(0, discussVO);
				mDiscussListAdapter.notifyDataSetChanged();
				if(mDiscussVOList.size() == 1) {
					setLastPage();
				}
			}
		}
	}

	protected void setLastPage() {
		// A Handler created on the main thread posts the work, so it runs after the current
		// adapter update has been handled.
		Handler handler = new Handler();
		handler.post(new Runnable() {

			@Override
			public void run() {
				mListView.onRefreshComplete();
				addFootView(getApplication());
				mListView.setMode(PullToRefreshBase.Mode.DISABLED);
			}
		});
	}

	/**
	 * 增加脚部视图
	 */
	public void addFootView(Context context) {
		// Adds the footer only while the list has at most one footer view, which keeps repeated
		// calls from stacking copies.
		initFootView(context);
		if (mListView != null
				&& mListView.getRefreshableView().getFooterViewsCount() <= 1) {
			mListView.getRefreshableView().addFooterView(mFootView);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Returning to the page clears both share flags, so sharing works again even if the share
		// app never reported back.
		isShareWX = false;
		isSharePY = false;

	}

	private void initFootView(Context context) {
		if (context != null) {
			// Inflates the footer only when it does not exist yet, so the instance made in
			// InitInfoView is reused.
			if (mFootView == null) {// 设置显示的视图
				mFootView = LayoutInflater.from(context).inflate(
						R.layout.foot_view, null);
			}
		}
	}

	/**
	 * 添加或取消收藏
	 * @param state
	 */
	public void addOrDeleteCollectApp(boolean state) {
		if (state) {
			// Stores the current info under type 6; removal uses the same package-or-id key rule
			// as loading.
			mDao.insertAppInfo(info, 6);
			ToastUtil.show("应用收藏成功！");
		} else {
			if(TextUtils.isEmpty(apkPkg)){
				mDao.deleteCollect(apkId);
			}else{
				mDao.deleteCollect(apkPkg);
			}
			
			ToastUtil.show("取消收藏成功！");
		}
	}

	@Override
	public void onRequest(String method, int code, String json) {
		try {
			// Details reply. Code 0 shows the info view first, so its widgets exist, then parses
			// "data", merges local install state through Compare and fills the page. A parse
			// failure or code 2005 shows the no-info view, and any other code shows the retryable
			// empty view.
			if (method == "App-getApp") {
				Constants.NET_REQ_DOWNLOADING = false;
				// When mState is false the 60 second timeout already fired, so a late reply is
				// dropped.
				if (mState) {
					mState = false;
					if (code == 0) {
						showView(SHOW_INFO);
						try {
							info = ApkInfo.getApkFromJson(new JSONObject(json)
									.optJSONObject("data"));
							info = ApkUtils.getInstance(this).Compare(info);
							info.setTag(mTag);
							LogManager.d("info :"+json);
							setApkInfo();
						} catch (Exception e) {
							showView(SHOW_NULL);
						}
					} else if (code == 2005) {
						showView(SHOW_NULL);
					} else {
						showView(SHOW_EMPTY);
					}
				}
			}else if(method == "App-getRec"){
					// Rebuilds mApkGroup from the parsed list, skipping items for which Compare
					// returns null, then shows either the list or a no-recommendations message.
					if (code == 0) {
						String data = json;
						mTempAPKList = ApkItem.parseRecommApkInfoList(data);
						if (mApkGroup != null) {
							mApkGroup.clear();
							for (int i = 0; i < mTempAPKList.size(); i++) {
								ApkInfo info = ApkUtils.getInstance(
										getApplicationContext()).Compare(
										mTempAPKList.get(i));
								if (info!=null) {
									mApkGroup.add(info);
								}
							}
							refreshRecommandList();
							if (mApkGroup == null || mApkGroup.size() == 0) {
								mRecommadnProgressView.showErrorMessage("暂无相关推荐");
							} else {
								mRecommadnProgressView.setVisibility(View.GONE);
							}
						}		
						
					} else if (code == -2 || code == -1) {
						ToastUtil.show(getResources().getString(R.string.net_work_connect_fail_text));
						mRecommadnProgressView
						.showErrorMessage(getString(R.string.net_work_connect_fail_text));
				mRecommadnProgressView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								getRecommd();
							}
						});
					} else {
						mRecommadnProgressView
								.showErrorMessage(new JSONObject(json).getString("data"));
						mRecommadnProgressView
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										getRecommd();
									}
								});
						ToastUtil.show(new JSONObject(json).getString("data"));
					}
			}else if (method == "Comment-get") {
				// A non-empty page is appended; an empty first page shows the no-discussion
				// message. With pages 2, a reply for page 1 keeps pulling enabled, and the reply
				// for page 2 disables it.
				if (code == 0) {
					mTempList = resolveDiscussList(json);
					if (mTempList != null && mTempList.size() > 0) {
						mDiscussVOList.addAll(mTempList);
						mDiscussListAdapter.notifyDataSetChanged();
						if (page == 1) {
							mDiscussProgressView.setVisibility(View.GONE);
						}
					} else if (page == 1) {
						mDiscussProgressView
								.showErrorMessage(getResources().getString(R.string.discuss_no_discuss));
					}
					if (pages <= page) {
						mListView.setMode(PullToRefreshBase.Mode.DISABLED);
					} else {
						if (page > 1) {
							mListView.onRefreshComplete();
						}
					}
				} else {
					// failedPage keeps the requested page before rollback, so the error view
					// appears only when page 1 failed. For example, a failure on page 3 sets page
					// back to 2 and only shows a toast.
					int failedPage = page;
					if (page > 1) {
						page--;
						mListView.onRefreshComplete();
					}
					if (code == -2 || code == -1) {
						ToastUtil.show(getResources().getString(R.string.net_work_connect_fail_text));
						if (failedPage == 1) {
							mDiscussProgressView.showErrorMessage(getString(R.string.net_work_connect_fail_text));
							mDiscussProgressView.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									getDiscussInfo();
								}
							});
						}
					} else {
						ToastUtil.show(new JSONObject(json).getString("data"));
						if (failedPage == 1) {
							mDiscussProgressView.showErrorMessage(new JSONObject(json).getString("data"));
							mDiscussProgressView.setOnClickListener(new View.OnClickListener() {
							
								@Override
								public void onClick(View v) {
									getDiscussInfo();
								}
							});
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (method == "App-getApp") {
				showView(SHOW_EMPTY);
			}
		}
	}

	/**
	 * Decides whether to show the end-of-list footer. It measures one row, multiplies by the data
	 * row count after removing header and footer, and compares the result with the list height.
	 * For example, 10 rows of 120 px against an 800 px list gives 1200 > 800, so on the last page,
	 * or when pages is 0, the footer is re-added and pulling is disabled.
	 */
	private void ifAddFooterView() {
		if (mListView.isRefreshing()) {
			mListView.onRefreshComplete();
		}
		LogManager.d("if add footer view");
		ListView lv = mListView.getRefreshableView();
		Adapter adp = lv.getAdapter();
		if (adp != null && adp.getCount() > 0) {
			View v = adp.getView(1, null, lv);
			v.measure(0, 0);
			int lvMHeight = lv.getMeasuredHeight();
			int vMHeight = v.getMeasuredHeight();
			int count = adp.getCount();
			if (lv.getHeaderViewsCount() > 0) {
				count--;
			}
			if (lv.getFooterViewsCount() > 0) {
				count--;
			}
			if ((count * vMHeight > lvMHeight)
					&& (pages == 0 || pages == page)) {
				// Removing before adding keeps the footer from being attached twice.
				lv.removeFooterView(mFootView);
				lv.addFooterView(mFootView);
				mListView.setMode(PullToRefreshBase.Mode.DISABLED);
			}
		}
	}

	/**
	 * 讨论列表反序列化
	 * 
	 * @param jsonStr
	 * @return
	 */
	public List<DiscussVO> resolveDiscussList(String jsonStr) {

		// Parses data.pages into the pages field and data.rows into DiscussVO objects, replacing
		// the author "guest" with the localised visitor label. It returns null when rows is empty
		// or parsing fails before the first row; a failure partway returns the rows parsed so far.
		List<DiscussVO> list = null;

		try {
			JSONObject jsonObject = new JSONObject(jsonStr).getJSONObject("data");
			pages = jsonObject.getInt("pages");

			JSONArray jsonArray = jsonObject.getJSONArray("rows");
			if (jsonArray != null && jsonArray.length() > 0) {

				list = new ArrayList<DiscussVO>();
				int length = jsonArray.length();
				String mobile;
				for (int i = 0; i < length; i++) {
					DiscussVO discussVO = new DiscussVO();

					JSONObject itemJsonObject = jsonArray.getJSONObject(i);
					mobile = itemJsonObject.getString("author");
					if (mobile != null && mobile.equals("guest")) {
						mobile = "游客";
					}

					discussVO.setMobile(mobile);
					discussVO.setContent(itemJsonObject.getString("content"));
					discussVO.setDate(Utils.convertTime(itemJsonObject
							.getInt("ctime")));

					list.add(discussVO);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	
	/**
	 * 设置APK信息
	 */
	private void setApkInfo() {
		// Buttons are synced with download state before the rest of the page is filled.
		handleDataState();
		if(info.getTags() != null) {
			myTagLayout.clearAllView();
			myTagLayout.setAppId(info.getAppid());
			myTagLayout.setArray(info.getTags());
			tagLayout.setVisibility(View.VISIBLE);
		} else {
			tagLayout.setVisibility(View.GONE);
		}
		// The statistics key is id and name joined by an underscore, for example "42_Foo".
		mExtraKey = info.getAppid() + "_" + info.getApp_name();
		BFMobclickAgent.onPageStart(this, mTag, mExtraKey);//计数
		
		mAppLayout.setVisibility(View.VISIBLE);
		mApkNameText.setText(info.getApp_name());
		mScoresText.setVisibility(View.VISIBLE);
		mScoresText.setText(info.getApp_score_str());
		mRatingBar.setRating(info.getApp_vote_show());
		mApkSizeText.setText(info.getApp_size_str());

		setOfficialState(officialText, info.getIs_official());
		setSafeState(safeText, info.getIs_safety());
		setAdsState(noADText, info.getHas_ad());

		setOfficialState(officialText1, info.getIs_official());
		setSafeState(safeText1, info.getIs_safety());
		setAdsState(noADText1, info.getHas_ad());
		
		// Only "gift", "first" and "promotion" get a corner image; "golden", any other value, or a
		// blank value clears it.
		String mark =  info.getMarking();
		if(StringUtils.isBlank(mark)) {
			mMark.setImageResource(0);
		} else {
			if(mark.equals("gift")){
				mMark.setImageResource(R.drawable.mark_gift);
			}else if(mark.equals("golden")){
				mMark.setImageResource(0);
			}else if(mark.equals("first")){
				mMark.setImageResource(R.drawable.mark_first);
			}else if(mark.equals("promotion")){
				mMark.setImageResource(R.drawable.mark_promotion);
			}else{
				mMark.setImageResource(0);
			}
		}
		
		officialDesText.setText(info.getOfficial_desc());
		noADDesText.setText(info.getAds_desc());
		safeDesText.setText(info.getSecurity_desc());
		mDownloadCountText.setText(info.getDown_count_str());
		// Off Wi-Fi with the setting_showpic preference turned off, an empty URI is loaded so the
		// logo placeholder from options shows instead of the icon.
		if(!NetUtils.isWifi() && !PreferenceUtil.getInstance(getApplicationContext()).getBoolean("setting_showpic", true)) {
			imageLoader.displayImage("", mApkImageIcon, options);
		} else {
			imageLoader.displayImage(info.getIcon_url(), mApkImageIcon, options);
		}
		
		

		if (mCollectState) {
			mCollectButton.setBackgroundResource(R.drawable.collect_bg_p);
		} else {
			mCollectButton.setBackgroundResource(R.drawable.collect_bg_n);
		}
		if (mBitmap != null) {
			mApkImageIcon.setImageResource(R.drawable.logo_bg);
		}

		initGrid();
		// Picks the screenshot size. On 2G it uses small; otherwise density 1 or less uses small,
		// between 1 and 2 uses medium, and 2 or more uses big. For example, density 1.5 gives
		// medium and 3.0 gives big.
		if(Utils.is2GNetWork(mContext)) {
			adapter = new ApkImageAdapter(this, info.getSmall_Screenshots_url(), imageLoader);
		} else {
			DisplayMetrics metric = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metric);
			float density = metric.density;
			if (density <= 1) {
				adapter = new ApkImageAdapter(this,
						info.getSmall_Screenshots_url(), imageLoader);
			} else if (density < 2 && density > 1) {
				adapter = new ApkImageAdapter(this,
						info.getMedium_Screenshots_url(), imageLoader);
			} else {
				adapter = new ApkImageAdapter(this,
						info.getBig_Screenshots_url(), imageLoader);
			}
		}
		listView.setAdapter(adapter);

		// Opening a screenshot passes the full screenshot list and the tapped position, whichever
		// size the grid shows.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(ApkDetailsActivity.this,
						BFInfoImgActivity.class);
				intent.putExtra("position", position);
				intent.putExtra("urls", info.getScreenshots_url());
				startActivity(intent);
			}
		});

		mApkPermissionText.setText(info.getApp_permission());
		mApkVersion.setText(info.getVersion_name());
		mApkUpdate.setText(info.getApp_update_time());
		mApkOs.setText(info.getSys());
		mApkTypeText.setText(info.getApp_cate());		
		String desStr = info.getApp_des();
		// The description is HTML and is rendered as styled text.
		Spanned s = Html.fromHtml(desStr);
		mApkDescText.setText(s);

		mApkDescText.setCallBack(new EllipsisTextView.Callback() {

			// The collapse row is hidden only when the text fits without being ellipsized.
			@Override
			public void handTextEllipsized(boolean isEnough, boolean isEllipsized) {
				if (isEnough && !isEllipsized) {
					collpaseLayout.setVisibility(View.GONE);
				} else {
					collpaseLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		if (StringUtils.isEmpty(info.getApp_permission())) {
			permissionLayout.setVisibility(View.GONE);
		} else {
			permissionLayout.setVisibility(View.VISIBLE);
		}
		

		// Review and recommendation text select the layout. Both present shows the recommendation
		// box with mEvaButton. Only a review shows mEvaButton1 alone. Only a recommendation shows
		// the box with no buttons, and neither hides everything.
		String evaStr = info.getReview_url();  //测评信息
		String recommStr = info.getApp_rec_intro();  //推荐信息
		LogManager.d("evaStr:"+evaStr+",recommStr:"+recommStr);
		if(!StringUtils.isBlank(evaStr)) {
			if(!StringUtils.isBlank(recommStr)) { //什么都显示
				mRecommLayout.setVisibility(View.VISIBLE);
				mRecommText.setText(info.getApp_rec_intro());
				mEvaButton1.setVisibility(View.GONE);
				mEvaButton.setVisibility(View.VISIBLE);
			} else { //显示测评
				mRecommLayout.setVisibility(View.GONE);
				mEvaButton1.setVisibility(View.VISIBLE);
				mEvaButton.setVisibility(View.GONE);
			}
		} else {
			mEvaButton1.setVisibility(View.GONE);
			mEvaButton.setVisibility(View.GONE);
			if(!StringUtils.isBlank(recommStr)) {
				mRecommText.setText(info.getApp_rec_intro());
				mRecommLayout.setVisibility(View.VISIBLE);
			} else {
				mRecommLayout.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Renders the official badge: green text with the verified icon when flag is true, grey
	 * "unofficial" text with its icon otherwise. Any exception is only logged.
	 */
	private void setOfficialState(TextView textview, boolean flag) {
		try {
			Drawable dw;
			if (flag) {
				textview.setTextColor(getResources().getColor(R.color.text_green));
				dw = this.getResources().getDrawable(R.drawable.icon_verify_yes);
				dw.setBounds(0, 0, 124, 0);
				textview.setText("官方");// 文字内容
				textview.setCompoundDrawablesWithIntrinsicBounds(dw, null,
						null, null);
			} else {
				textview.setTextColor(getResources().getColor(R.color.text_gray));
				textview.setText("非官方");// 文字内容
				dw = this.getResources().getDrawable(R.drawable.not_offical);
				dw.setBounds(0, 0, 124, 0);
				textview.setCompoundDrawablesWithIntrinsicBounds(dw, null,
						null, null);
				// On SDK 14 and later the drawable is also set in start-relative form, so it sits
				// on the leading side in right-to-left layouts.
				if(android.os.Build.VERSION.SDK_INT >= 14)
					textview.setCompoundDrawablesRelativeWithIntrinsicBounds(dw,null,null,null);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern as setOfficialState: a true flag renders green safe text, and false renders red
	 * unsafe text with the warning icon.
	 */
	private void setSafeState(TextView textview, boolean flag) {
		try {
			Drawable dw;
			if (flag) {
				textview.setTextColor(getResources().getColor(R.color.text_green));
				dw = this.getResources().getDrawable(R.drawable.icon_verify_yes);
				dw.setBounds(0, 0, 124, 0);
				textview.setText("安全");// 文字内容
				textview.setCompoundDrawablesWithIntrinsicBounds(dw, null,
						null, null);
			} else {
				textview.setTextColor(getResources().getColor(R.color.icon_not_red));
				textview.setText("不安全");// 文字内容
				dw = this.getResources().getDrawable(R.drawable.icon_verify_no);
				dw.setBounds(0, 0, 124, 0);
				textview.setCompoundDrawablesWithIntrinsicBounds(dw, null,
						null, null);
				if(android.os.Build.VERSION.SDK_INT >= 14)
					textview.setCompoundDrawablesRelativeWithIntrinsicBounds(dw,null,null,null);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The flag is info.getHas_ad(). True renders the green no-ads label and false the red has-ads
	 * label, the same pattern as the other two badges.
	 */
	private void setAdsState(TextView textview, boolean flag) {
		try {
			Drawable dw;
			if (flag) {
				textview.setTextColor(getResources().getColor(R.color.text_green));
				dw = this.getResources().getDrawable(R.drawable.icon_verify_yes);
				dw.setBounds(0, 0, 124, 0);
				textview.setText("无广告");// 文字内容
				textview.setCompoundDrawablesWithIntrinsicBounds(dw, null,
						null, null);
			} else {
				textview.setTextColor(getResources().getColor(R.color.icon_not_red));
				textview.setText("有广告");// 文字内容
				dw = this.getResources().getDrawable(R.drawable.icon_verify_no);
				dw.setBounds(0, 0, 124, 0);
				textview.setCompoundDrawablesWithIntrinsicBounds(dw, null,
						null, null);
				if(android.os.Build.VERSION.SDK_INT >= 14)
					textview.setCompoundDrawablesRelativeWithIntrinsicBounds(dw,null,null,null);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化截图信息
	 */
	private void initGrid() {
		// Lays out the screenshots as one row with one column each, sized width * n + (n + 1) *
		// margin. For example, 4 shots at 200 px with 10 px margins give 800 + 50 = 850 px. The
		// grid is hidden when there are none.
		int size = info.getScreenshots_url().size();
		if (size == 0) {
			listView.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.VISIBLE);
		}
		int width = (int) mContext.getResources().getDimension(R.dimen.apk_detail_scroll_image_width);
		int margin = (int) mContext.getResources().getDimension(R.dimen.apk_detail_scroll_image_margin);
		scaleWidth = width * size + (size + 1) * margin;
		scaleHeight = (int) mContext.getResources().getDimension(R.dimen.apk_detail_scroll_image_height);

		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
				scaleWidth, scaleHeight);
		listView.setLayoutParams(mLayoutParams);
		listView.setNumColumns(info.getScreenshots_url().size());
	}

	/**
	 * 下载按钮状态的处理
	 * 
	 */
	private void handleDataState() {
		// Runs only after the info view exists, because both buttons live inside it. The bottom
		// button's total is the patch size when one is set, otherwise the full app size; a 5 MB
		// patch therefore shows progress out of 5 MB.
		if (InfoView != null) {
			mUpDownloadBtn.resetButtonState(info.getStatus(), info.getPersent());
			if (info.getPatch_size() > 0) {
				mDownDownloadBtn.reSet(info.getStatus(), info.getDownSize(), info.getPatch_size());
			} else {
				mDownDownloadBtn.reSet(info.getStatus(), info.getDownSize(), info.getApp_size());
			}
		}
	}

	@Override
	public void onDownloadProgressed(ApkInfo info) {
		// Matches by package name and copies size, status and patch size into this.info rather
		// than replacing it, so fields from the details reply are kept.
		if (this.info != null && info != null
				&& info.getApp_pname().equals(this.info.getApp_pname())) {
			this.info.setDownSize(info.getDownSize());
			this.info.setApp_size(info.getApp_size());
			this.info.setStatus(info.getStatus());
			this.info.setPatch_size(info.getPatch_size());
			handleDataState();
		}
	}

	@Override
	public void onDownloadStateChanged(String apkName, int state) {
		// Status-only update for the shown package, followed by a button refresh.
		if (info != null && apkName.equals(this.info.getApp_pname())) {
			info.setStatus(state);
			handleDataState();
		}
	}

	@Override
	protected void initMainView() {
		// Stubs used by showView; it expects them to be found before the first readData.
		LoadingStub = (ViewStub) findViewById(R.id.viewstub_loading_layout);

		EmptyStub = (ViewStub) findViewById(R.id.viewstub_empty_layout);

		InfoStub = (ViewStub) findViewById(R.id.viewstub_info);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.apk_details_layout;
	}

	@Override
	protected String setTitel() {
		return "应用详情";
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Reload for a new app in the same instance: releaseMemory(false) clears the lists and
		// unregisters the observers, the info view is rewired if it was already inflated, paging
		// and the tab index reset, and initViewAndData registers again and reloads.
		super.onNewIntent(intent);
		releaseMemory(false);
		if (InfoView != null) {
			InitInfoView(InfoView);
		}
		page = 1;
		currIndex = 0;
		initViewAndData(intent);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the request flag so a details request that was still running does not leave it
		// set.
		Constants.NET_REQ_DOWNLOADING = false;
		releaseMemory(true);	
	}
	
	@SuppressWarnings("unused")
	private void releaseMemory(boolean isNull) {
		// Removing every callback and message on mHandler also cancels the pending 60 second
		// timeout from readData.
		if(mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		if (listViews != null) {
			listViews.clear();
		}
		if (mDiscussVOList != null) {
			mDiscussVOList.clear();
		}
		if (mApkGroup != null) {
			mApkGroup.clear();
		}
		
		// Recycles the screenshot bitmaps this page put in the image loader's memory cache and
		// removes their entries.
		if(adapter !=null) {
			List<String> urlList = adapter.getUrlList();
			if(urlList != null) {
				int size = urlList.size();
				for(int i=0; i<size; i++) {
					Bitmap bitmap = imageLoader.getMemoryCache().get(urlList.get(i));
					if(bitmap !=null && !bitmap.isRecycled()) {
						bitmap.recycle();
					}
					imageLoader.getMemoryCache().remove(urlList.get(i));
				}
				urlList.clear();
			}
			
		}
		
		if(tagHashMap != null) {
			tagHashMap.clear();
		}
		if(mTempAPKList != null) {
			mTempAPKList.clear();
		}
		if(mTempList != null) {
			mTempList.clear();
		}
		info = null;
		
		try {
			if (mListAdapter != null) {
				DownloadManager.getInstance(this).unRegisterObserver(
						mListAdapter);
			}
			DownloadManager.getInstance(mContext).unRegisterObserver(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only onDestroy passes true; onNewIntent keeps the objects so InitInfoView and
		// initViewAndData can refill them.
		if(isNull) {
			listViews = null;
			mDiscussVOList = null;
			mApkGroup = null;
			adapter = null;
			mListAdapter = null;
			tagHashMap = null;
			mTempAPKList = null;
			mTempList = null;
		}
		System.gc();
	}
	
	/**
	 * Moves the tab cursor when the page changes and calls the matching tab handler with true so
	 * the page's data loads.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Distance between neighbouring tab slots, and twice that. With offset 80 and bmpW 200,
		 * one is 360 and two is 720. Both are captured when the listener is built in InitInfoView.
		 */
		int one = offset * 2 + bmpW;
		int two = one * 2;

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			Animation animation = null;
			switch (arg0) {
			// The animation starts from the slot of currIndex and ends at the new slot; page 1
			// coming from page 0 starts at offset.
			case 0:
				if (currIndex == 1) {
					animation = new TranslateAnimation(one, 0, 0, 0);
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, 0, 0, 0);
				}
				appInfoClick();
				break;
			case 1:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, one, 0, 0);
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, one, 0, 0);
				}
				appDiscussClick(true);
				break;
			case 2:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, two, 0, 0);
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(one, two, 0, 0);
				}
				appRecommendClick(true);
				break;
			default:
				break;
			}
			// currIndex must be updated before the next selection so that the next animation
			// starts from this page.
			currIndex = arg0;
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			cursor.startAnimation(animation);
		}

	}

	/**
	 * 定义适配器
	 * 
	 */
	private class MyPagerAdapter extends PagerAdapter {

		/**
		 * Pages are the fixed views in listViews. instantiateItem adds the view and returns it as
		 * the page key, so isViewFromObject is an identity check; destroyItem removes the view
		 * again.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {// 销毁position位置的界面
			((ViewPager) container).removeView(listViews.get(position));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return listViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(listViews.get(position));
			return listViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved or restored.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open share popup. Otherwise, if this is the only activity in the
		// top task, the market main screen is started with CLEAR_TOP before finishing, so leaving
		// does not close the app.
		if(sharepop != null && sharepop.isShowing()){
			sharepop.dismiss();
		}else {
			ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE); 
			List<ActivityManager.RunningTaskInfo> tasksInfo = mActivityManager.getRunningTasks(1);
			if (tasksInfo != null) {
				ActivityManager.RunningTaskInfo taskInfo = tasksInfo.get(0);
				if (taskInfo.numActivities == 1) { 
					Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setClass(this, BfMarketMainActivity.class);
					startActivity(intent);
				}
			}
			finish();
		}
	}
	
	@Override
	public void onCancel(Platform platform, int action) {
		// Cancel and complete both clear the platform's in-flight flag and close the popup;
		// onError clears the flag but leaves the popup open.
		ToastUtil.show("您取消了分享~");
		setShareFlag(platform);
		if (sharepop != null) {
			sharepop.dismiss();
		}
	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> data) {
		ToastUtil.show("分享成功了~");
		setShareFlag(platform);

		if (sharepop != null) {
			sharepop.dismiss();
		}
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		t.printStackTrace();
		setShareFlag(platform);
		ToastUtil.show("分享失败了~");
	}

	private void setShareFlag(Platform platform) {
		// The platform name decides which flag to clear; any other platform leaves both unchanged.
		String name = platform.getName();
		if (name.equals(WechatMoments.NAME)) {
			isShareWX = false;
		} else if (name.equals(Wechat.NAME)) {
			isSharePY = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
