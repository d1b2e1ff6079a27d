/*
 * Shows the details page for one store app. It reads a package name or numeric id from the
 * launching intent, requests the app's info, and switches between three lazily inflated stub views
 * (loading, info, empty/error) through showState. Once info arrives, refreshView fills the header,
 * badges, screenshots and description, and a three-page ViewPager holds the info, comments and
 * recommendations pages; comments and recommendations are requested on demand and come back
 * through the same onRequest callback, told apart by affair string. While this activity is
 * registered with DownloadManager, download events redraw the download and open buttons; release
 * unregisters it and drops cached bitmaps on a new intent or on destroy. Sharing targets the
 * moments or friends platform, with one flag per target blocking repeated share calls until a
 * callback or onResume clears it.
 */
package com.renvanex.market.acitvity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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

import com.renvanex.market.apkcontroll.ActionDialog;
import com.renvanex.market.apkcontroll.DownloadProgressListener;
import com.renvanex.market.comm.ApkInfoManager;
import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.comm.NetworkUtil;
import com.renvanex.market.comm.PageStats;
import com.renvanex.market.comm.SettingsStore;
import com.renvanex.market.comm.ToastUtil;
import com.renvanex.market.comm.request.RequestListener;
import com.renvanex.market.comm.request.RequestTask;
import com.renvanex.market.db.ApkDatabaseHelper;
import com.renvanex.market.download.DownloadManager;
import com.renvanex.market.download.button.ClickButton;
import com.renvanex.market.download.button.ProgressButton;
import com.renvanex.market.fragment.adapter.DiscussAdapter;
import com.renvanex.market.fragment.adapter.RecommendAdapter;
import com.renvanex.market.fragment.adapter.ScreenshotAdapter;
import com.renvanex.market.lucky.EvaluationActivity;
import com.renvanex.market.model.ApkInfo;
import com.renvanex.market.model.ApkItem;
import com.renvanex.market.model.DiscussVO;
import com.renvanex.market.ui.EllipsisTextView;
import com.renvanex.market.ui.MyRatingBar;
import com.renvanex.market.ui.SharePop;
import com.renvanex.market.ui.TagLayout;
import com.renvanex.market.ui.listview.PullRefreshListener;
import com.renvanex.market.ui.listview.PullToRefreshBase;
import com.renvanex.market.ui.listview.PullToRefreshListView;
import com.renvanex.market.util.Logger;
import com.renvanex.market.util.ThreadPool;
import com.renvanex.market.view.GrapeGridview;
import com.renvanex.market.view.ProgressView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the one receiver for three kinds of callback: share results from the SDK platforms,
 * download events from DownloadManager, and request results from RequestTask, which onRequest
 * separates by affair string.
 */
public class ApkDetailsActivity extends BaseTitleActivity implements PlatformActionListener,
        DownloadProgressListener, RequestListener {

    // ===========================================================
    // 常量
    // ===========================================================

    private final int STATE_LOADING = 0;
    /**
     * These values mirror the cases of showState, though the calls in this class pass the literal
     * numbers instead.
     */
    private final int STATE_INFO = 1;
    private final int STATE_EMPTY = 2;
    private final int STATE_ERROR = 3;

    /**
     * Page size for the comment request; the recommendation request sends its own fixed count of
     * 20.
     */
    private int pageSize = 20;

    // ===========================================================
    // 成员变量
    // ===========================================================

    private Context context;

    /**
     * 应用包名
     */
    private String apkPkg;
    /**
     * 应用id
     */
    private int appId;

    /**
     * 应用信息
     */
    ApkInfo apkInfo;

    /**
     * Cleared at the start of every handleIntent and set just before loadApkInfo, so each handled
     * intent calls loadApkInfo once.
     */
    private boolean initialized;

    /**
     * Set once a share call has been handed to the platform and cleared by resetShareState or
     * onResume; while set, another tap on the same target sends nothing.
     */
    private boolean momentsShared;
    private boolean wechatShared;

    /**
     * Found by initMainView and inflated lazily by showState, which keeps the inflated views in
     * infoView, emptyView and loadingView.
     */
    private ViewStub infoStub;
    private ViewStub emptyStub;
    private ViewStub progressStub;

    // 基本信息
    ImageView iconView;
    private TextView nameView;
    private MyRatingBar ratingBar;
    private TextView scoreView;
    private TextView downloadCountView;
    private TextView sizeView;
    private ProgressButton downloadButton;
    private ClickButton openButton;
    // 详细信息
    private TextView versionView;
    private TextView updateTimeView;
    private TextView sysView;
    private TextView cateView;
    EllipsisTextView descView;
    TextView permissionView;
    ImageView permissionIconView;
    TextView expandTextView;
    ImageView expandIconView;
    private LinearLayout tagsLayout;
    private LinearLayout detailContent;
    LinearLayout descLayout;

    ActionDialog downloadController;
    private ScreenshotAdapter screenshotAdapter;

    private TextView officialTagView;
    private TextView safetyTagView;
    private TextView adTagView;

    private TextView officialBadgeView;
    private TextView safetyBadgeView;
    private TextView adBadgeView;
    private TextView officialDescView;
    private TextView securityDescView;
    private TextView adDescView;

    ImageView markingView;
    LinearLayout detailLayout;
    private LinearLayout permissionLayout;
    ImageView detailToggleIcon;

    /**
     * 应用信息请求
     */
    private RequestTask infoRequest;
    /**
     * 评论/推荐应用请求
     */
    private RequestTask pageRequest;

    /**
     * 收藏/取消收藏
     */
    boolean favorited;

    // Tab
    ImageView tabCursor;
    /**
     * Page count from the last comment response, written by parseDiscussList; once currentPage
     * reaches it pull-up loading is disabled, and checkFooter also treats 0 as the last page.
     */
    int totalPages;
    /**
     * 游标偏移量
     */
    int cursorOffset = 0;
    // Tab容器
    private ViewPager tabPager;
    // Tab标题
    TextView tabInfoView;
    TextView tabDiscussView;
    TextView tabRecommendView;
    // Tab内容
    List<View> pageViews;
    private View appInfoPage;
    private View discussPage;
    private View recommendPage;
    // 推荐应用列表
    private List<ApkInfo> recommendRaw;
    /**
     * Shown recommendations: the parsed entries after each passes ApkInfoManager.updateState, with
     * null results left out; this list is what RecommendAdapter is given.
     */
    private List<ApkInfo> recommendList;
    private ListView recommendListView;
    private RecommendAdapter recommendAdapter;
    private RelativeLayout recommendLayout;
    private TextView recommendIntroView;
    private ProgressView recommendProgress;
    // 评论列表
    private View footerView;
    /**
     * Backing list for DiscussAdapter: later comment pages are appended at the end, and a comment
     * returned from the compose screen is inserted at index 0.
     */
    private List<DiscussVO> discussList;
    private List<DiscussVO> newComments;
    private DiscussAdapter discussAdapter;
    PullToRefreshListView discussListView;
    private PullRefreshListener<ListView> discussRefresher;
    private ProgressView discussProgress;

    /**
     * One-based comment page sent with the next Comment-get request; when a page after the first
     * fails, it is stepped back by one so the next load asks for the same page again.
     */
    int currentPage = 1;

    private View infoView;
    private View loadingView;
    private View emptyView;
    private Button rateButtonTop;
    private Button rateButtonBottom;
    private Button emptyRetryButton;

    SharePop sharePopup;

    private Bitmap cachedBitmap;

    private RelativeLayout bottomBar;
    private Button commentButton;
    Button favoriteButton;
    private Button shareButton;
    private ApkDatabaseHelper favoriteStore;

    View descDividerView;
    /**
     * 截图列表宽高
     */
    int screenshotWidth;
    int screenshotHeight;
    ScrollView scrollView;

    /**
     * 标签布局
     */
    private TagLayout tagLayout;
    /**
     * 标签Map
     */
    private HashMap<Integer, String> idNameMap;

    /**
     * 当前Tab游标位置
     */
    int cursorIndex = 0;

    /**
     * 显示图片配置项
     */
    DisplayImageOptions displayOptions;

    /**
     * 标记正在加载应用信息
     */
    boolean loadingInfo = false;

    /**
     * Pixel width of the cursor bitmap, used with the screen width to centre the cursor inside a
     * tab.
     */
    int arrowWidth;

    /**
     * One listener for all clickable views on the page; it dispatches by view id.
     */
    private View.OnClickListener clickListener = new DetailsClickListener(this);

    // ===========================================================
    // Override方法
    // ===========================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShareSDK.initSDK(this);
        // mTag is set before handleIntent so it is in place when an info response attaches it to
        // apkInfo and refreshView reports the page view with it.
        mTag = "\u5e94\u7528\u8be6\u60c5";
        loadInBackground();
        handleIntent(getIntent());
    }

    /**
     * Starts BackgroundLoadRunnable on its own thread; the catch only covers failure to start that
     * thread, since exceptions inside the runnable are thrown on the other thread.
     */
    private void loadInBackground() {
        try {
            new Thread(new BackgroundLoadRunnable(this)).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests recommendations with the app's category, a fixed count of 20, the tag string from
     * tagLayout and the app id, so it needs apkInfo and tagLayout from a loaded info page.
     * Offline, it shows the network message in recommendProgress and makes a tap on it call this
     * method again.
     */
    final void loadRecommend() {
        if (NetworkUtil.isNetworkAvailable()) {
            pageRequest = new RequestTask(context);
            pageRequest.setAffair("App-getRec");
            pageRequest.setListener(this);
            pageRequest.setSilent();
            // On older platforms the task is started with execute; otherwise it runs on the shared
            // executor from ThreadPool. The parameters are identical in both paths, as in the
            // other request methods.
            if (AppUtils.isOldSdk()) {
                pageRequest.execute(new String[]{String.valueOf(apkInfo.getApp_category()), "20",
                        tagLayout.getTag(), String.valueOf(apkInfo.getAppid())});
            } else {
                pageRequest.executeOnExecutor(ThreadPool.getExecutor(),
                        new String[]{String.valueOf(apkInfo.getApp_category()), "20",
                        tagLayout.getTag(), String.valueOf(apkInfo.getAppid())});
            }
        } else {
            ToastUtil.show("\u7f51\u7edc\u8fde\u63a5\u5931\u8d25");
            recommendProgress.showText(getString(2131296392));
            recommendProgress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadRecommend();
                }
            });
        }
    }

    /**
     * Resets per-intent state and starts loading. An apkpkg extra wins over apkid: an intent with
     * no apkpkg and apkid 42 loads by the key "42", while one with neither shows the parameter
     * toast and finishes. finish() only schedules the close, so the rest of the method still runs.
     */
    public void handleIntent(Intent intent) {
        context = this;
        downloadController = new ActionDialog(this);
        favoriteStore = new ApkDatabaseHelper(getApplicationContext());
        initialized = false;
        try {
            if (intent != null) {
                apkPkg = intent.getStringExtra("apkpkg");
                Logger.d("apkPkg:" + apkPkg);
                if (TextUtils.isEmpty(apkPkg)) {
                    appId = intent.getIntExtra("apkid", 0);
                }
                if (TextUtils.isEmpty(apkPkg) && appId <= 0) {
                    ToastUtil.show("Parameter Error");
                    finish();
                }
            } else {
                finish();
            }
        } catch (Exception e) {
            ToastUtil.show("Parameter Error:" + e.getMessage());
            e.printStackTrace();
        }
        // initialized was cleared above and nothing in between sets it, so this branch is taken on
        // every call.
        if (!initialized) {
            initialized = true;
            loadApkInfo();
        }
        // One placeholder serves while loading, for an empty URI and on failure; images are cached
        // in memory and on disk and decoded as RGB_565, which takes two bytes per pixel instead of
        // four.
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(2130837656).showImageForEmptyUri(2130837656).showImageOnFail(2130837656).cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        // Registers for download events; release removes this listener again, and onNewIntent
        // calls release before coming back here.
        DownloadManager.getInstance(context).addListener((DownloadProgressListener) this);
        // The favorite lookup uses the same key choice as loadApkInfo: package name when present,
        // otherwise the numeric id.
        if (TextUtils.isEmpty(apkPkg)) {
            favorited = favoriteStore.isFavorite(appId);
        } else {
            favorited = favoriteStore.isFavorite(apkPkg);
        }
    }

    /**
     * Requests page currentPage of comments for the loaded app with pageSize rows per page; the
     * second parameter is sent as null. The answer comes back through onRequest under Comment-get.
     */
    final void loadDiscuss() {
        if (NetworkUtil.isNetworkAvailable()) {
            pageRequest = new RequestTask(context);
            pageRequest.setAffair("Comment-get");
            pageRequest.setListener(this);
            pageRequest.setSilent();
            if (AppUtils.isOldSdk()) {
                pageRequest.execute(new String[]{String.valueOf(apkInfo.getAppid()), null,
                        String.valueOf(currentPage), String.valueOf(pageSize)});
            } else {
                pageRequest.executeOnExecutor(ThreadPool.getExecutor(),
                        new String[]{String.valueOf(apkInfo.getAppid()), null,
                        String.valueOf(currentPage), String.valueOf(pageSize)});
            }
        } else {
            ToastUtil.show("\u7f51\u7edc\u8fde\u63a5\u5931\u8d25");
            // Offline on the first page, the message and a tap-to-retry go into discussProgress;
            // on later pages the page number is rolled back and the pull-up spinner is stopped.
            if (currentPage == 1) {
                discussProgress.showText(getString(2131296392));
                discussProgress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadDiscuss();
                    }
                });
            } else {
                currentPage--;
                discussListView.onRefreshComplete();
            }
        }
    }

    /**
     * Shows the loading state, sets loadingInfo so onRequest handles just the first App-getApp
     * answer, and sends either the package name or the id as the only parameter. Offline, it goes
     * straight to state 2, the empty page with its retry button.
     */
    final void loadApkInfo() {
        if (NetworkUtil.isNetworkAvailable()) {
            showState(0);
            infoRequest = new RequestTask(context);
            infoRequest.setAffair("App-getApp");
            infoRequest.setListener(this);
            loadingInfo = true;
            String key;
            if (TextUtils.isEmpty(apkPkg)) {
                key = String.valueOf(appId);
            } else {
                key = apkPkg;
            }
            if (AppUtils.isOldSdk()) {
                infoRequest.execute(new String[]{key});
            } else {
                infoRequest.executeOnExecutor(ThreadPool.getExecutor(), new String[]{key});
            }
            // InitInfoViewTimeout is not used; InfoTimeoutRunnable is posted on mHandler 60000 ms
            // (one minute) later, and release removes all pending mHandler callbacks, so
            // onNewIntent and onDestroy drop it.
            mHandler.postDelayed(new InfoTimeoutRunnable(this), 60000L);
        } else {
            showState(2);
        }
    }

    /**
     * 0 加载中，1 应用信息，2 空页面(可重试)，3 错误提示
     */
    public void showState(int state) {
        // Each state inflates its stub at most once, keeps the inflated view, shows it and hides
        // the other two. The loading state does nothing when progressStub is null, and
        // InitInfoView runs only on the first inflation of the info stub.
        switch (state) {
            case 0:
                if (progressStub != null) {
                    if (loadingView == null) {
                        loadingView = progressStub.inflate();
                    }
                    loadingView.setVisibility(View.VISIBLE);
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                    if (emptyView != null) {
                        emptyView.setVisibility(View.GONE);
                    }
                }
                break;
            case 1:
                if (infoView == null) {
                    infoView = infoStub.inflate();
                    InitInfoView(infoView);
                }
                infoView.setVisibility(View.VISIBLE);
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                }
                break;
            case 2:
                if (emptyView == null) {
                    emptyView = emptyStub.inflate();
                }
                if (emptyRetryButton == null) {
                    initEmptyView(emptyView);
                }
                // State 3 hides this same retry view, so state 2 makes it visible again each time.
                emptyRetryButton.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.VISIBLE);
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (infoView != null) {
                    infoView.setVisibility(View.GONE);
                }
                break;
            case 3:
                if (emptyView == null) {
                    emptyView = emptyStub.inflate();
                }
                emptyView.setVisibility(View.VISIBLE);
                // State 3 reuses the empty layout without its retry button and replaces its
                // message text.
                emptyView.findViewById(2131100016).setVisibility(View.GONE);
                ((TextView) emptyView.findViewById(2131100015)).setText(getResources().getString(2131296418));
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                if (infoView != null) {
                    infoView.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Binds the retry button; showState(2) calls this only while emptyRetryButton is still null.
     */
    public void initEmptyView(View view) {
        emptyRetryButton = (Button) view.findViewById(2131100016);
        emptyRetryButton.setOnClickListener(clickListener);
    }

    /**
     * Binds every view of the inflated info stub and builds the three-page ViewPager. Pages are
     * added in the order info, comments, recommendations, matching the indexes 0, 1 and 2 used by
     * showInfoTab, showDiscussTab and showRecommendTab. The tab titles, cursor and pager are
     * looked up on the activity rather than inside view. It ends in the same bottom-bar state as
     * showInfoTab.
     */
    public void InitInfoView(View view) {
        // A fresh footer is inflated on each call here, whereas inflateFooter only inflates when
        // footerView is still null.
        footerView = LayoutInflater.from(getApplicationContext()).inflate(2130903116, null);
        ((TextView) footerView.findViewById(2131099953)).setText(2131296345);
        detailContent = (LinearLayout) view.findViewById(2131099751);
        officialTagView = (TextView) view.findViewById(2131099762);
        safetyTagView = (TextView) view.findViewById(2131099763);
        adTagView = (TextView) view.findViewById(2131099764);
        officialBadgeView = (TextView) view.findViewById(2131099767);
        safetyBadgeView = (TextView) view.findViewById(2131099769);
        adBadgeView = (TextView) view.findViewById(2131099771);
        officialDescView = (TextView) view.findViewById(2131099768);
        securityDescView = (TextView) view.findViewById(2131099770);
        adDescView = (TextView) view.findViewById(2131099772);
        detailLayout = (LinearLayout) view.findViewById(2131099766);
        detailToggleIcon = (ImageView) view.findViewById(2131099765);
        detailToggleIcon.setOnClickListener(clickListener);
        view.findViewById(2131099773).setBackgroundColor(Color.WHITE);
        iconView = (ImageView) view.findViewById(2131099723);
        nameView = (TextView) view.findViewById(2131099725);
        markingView = (ImageView) view.findViewById(2131099779);
        ratingBar = (MyRatingBar) view.findViewById(2131099726);
        scoreView = (TextView) view.findViewById(2131099727);
        downloadCountView = (TextView) view.findViewById(2131099728);
        sizeView = (TextView) view.findViewById(2131099729);
        openButton = (ClickButton) view.findViewById(2131099775);
        openButton.setButtonClickListener(new OpenButtonListener(this));
        downloadButton = (ProgressButton) view.findViewById(2131099686);
        bottomBar = (RelativeLayout) view.findViewById(2131099684);
        favoriteButton = (Button) view.findViewById(2131099757);
        favoriteButton.setOnClickListener(clickListener);
        shareButton = (Button) view.findViewById(2131099685);
        shareButton.setOnClickListener(clickListener);
        // favorited is read in handleIntent; refreshView applies the same background again once
        // info arrives.
        if (favorited) {
            favoriteButton.setBackgroundResource(2130837545);
        } else {
            favoriteButton.setBackgroundResource(2130837544);
        }
        // The share popup is anchored on the bottom bar, and item choices in it go to
        // ShareItemListener.
        sharePopup = new SharePop(this, bottomBar, new ShareItemListener(this));
        commentButton = (Button) view.findViewById(2131099758);
        commentButton.setOnClickListener(clickListener);
        downloadButton.setButtonClickListener(new DownloadButtonListener(this));
        tabPager = (ViewPager) findViewById(2131099756);
        tabInfoView = (TextView) findViewById(2131099752);
        tabDiscussView = (TextView) findViewById(2131099753);
        tabRecommendView = (TextView) findViewById(2131099754);
        tabInfoView.setOnClickListener(clickListener);
        tabDiscussView.setOnClickListener(clickListener);
        tabRecommendView.setOnClickListener(clickListener);
        initCursor();
        pageViews = new ArrayList<>();
        LayoutInflater layoutInflater = getLayoutInflater();
        appInfoPage = layoutInflater.inflate(2130903059, null);
        discussPage = layoutInflater.inflate(2130903057, null);
        recommendPage = layoutInflater.inflate(2130903061, null);
        pageViews.add(appInfoPage);
        pageViews.add(discussPage);
        pageViews.add(recommendPage);
        tabPager.setAdapter(new DetailsPagerAdapter(this));
        tabPager.setCurrentItem(0);
        tabInfoView.setTextColor(getResources().getColor(2131165190));
        tabPager.setOnPageChangeListener(new TabPageChangeListener(this));
        // The page views are initialised after the pager adapter is set; initAppInfoView also
        // binds tagLayout, which loadRecommend later reads.
        initAppInfoView(appInfoPage);
        initRecommandView(recommendPage);
        initDiscussView(discussPage);
        favoriteButton.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.VISIBLE);
        commentButton.setVisibility(View.GONE);
    }

    /**
     * Shares a text built around the app name, so apkInfo must be loaded. The key "wxpy" selects
     * the moments target and any other non-null key the friends target; a null key throws inside
     * the try and ends in the catch toast. Each target's flag is set after share() so repeated
     * taps send nothing until a callback or onResume clears it.
     */
    protected void share(String platformKey) {
        if (NetworkUtil.isNetworkAvailable()) {
            String text = "\u5c0f\u4f19\u4f34\u4eec\uff0c\u6211\u5728\u5e94\u7528\u8d1d\u53d1\u73b0\u4e86\u4e00\u6b3e\u4e0d\u9519\u7684\u5e94\u7528\u201c"
                    + apkInfo.getApp_name()
                    + "\u201d\uff0c\u771f\u662f\u592a\u6709\u610f\u601d\u4e86\uff0c\u8d76\u5feb\u6765\u8bd5\u8bd5\u5427\uff0c\u6211\u5728\u8fd9\u91cc\u7b49\u4f60\u54e6~ ";
            try {
                if (platformKey.equals("wxpy")) {
                    // 微信朋友圈
                    Platform platform = ShareSDK.getPlatform(this, WechatMoments.NAME);
                    // When isValid is false, a toast is shown instead of attempting the share.
                    if (platform.isValid()) {
                        if (!momentsShared) {
                            WechatMoments.ShareParams params = new WechatMoments.ShareParams();
                            params.shareType = 4;
                            params.text = text;
                            params.title = "\u597d\u4e1c\u897f\u5c31\u662f\u8981\u5206\u4eab\uff0c\u6211\u5728\u5e94\u7528\u8d1d\u53d1\u73b0\u4e86\u4e00\u6b3e\u4e0d\u9519\u7684\u5e94\u7528\u201c"
                                    + apkInfo.getApp_name() + "\u201d\uff0c\u5feb\u6765\u8bd5\u8bd5\uff01";
                            params.url = "http://m.appstore.example/";
                            platform.setPlatformActionListener(this);
                            platform.share(params);
                            momentsShared = true;
                        }
                    } else {
                        ToastUtil.show("\u60a8\u8fd8\u6ca1\u6709\u5b89\u88c5\u5fae\u4fe1\u6216\u8005\u5fae\u4fe1\u7248\u672c\u592a\u4f4e");
                    }
                } else {
                    // 微信好友
                    Platform platform = ShareSDK.getPlatform(this, Wechat.NAME);
                    if (platform.isValid()) {
                        if (!wechatShared) {
                            Wechat.ShareParams params = new Wechat.ShareParams();
                            params.shareType = 4;
                            params.text = text;
                            params.title = "\u5e94\u7528\u8d1d";
                            params.url = "http://m.appstore.example/";
                            platform.setPlatformActionListener(this);
                            platform.share(params);
                            wechatShared = true;
                        }
                    } else {
                        ToastUtil.show("\u60a8\u8fd8\u6ca1\u6709\u5b89\u88c5\u5fae\u4fe1\u6216\u8005\u5fae\u4fe1\u7248\u672c\u592a\u4f4e");
                    }
                }
            } catch (Exception e) {
                ToastUtil.show("\u6743\u9650\u88ab\u62d2\uff0c\u65e0\u6cd5\u5206\u4eab");
            }
        } else {
            ToastUtil.show("\u7f51\u7edc\u8fde\u63a5\u5931\u8d25");
        }
    }

    /**
     * Centres the cursor under the first of three equal tabs and slides it there. Example: a 720
     * px screen and a 40 px arrow give cursorOffset (240 - 40) / 2 = 100; fromX is (2 × 100 + 40)
     * × 2 = 480, two tab widths, so the cursor slides from under the third tab to the first over
     * 300 ms and stays there because of setFillAfter.
     */
    private void initCursor() {
        tabCursor = (ImageView) findViewById(2131099755);
        arrowWidth = BitmapFactory.decodeResource(getResources(), 2130837504).getWidth();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        cursorOffset = (metrics.widthPixels / 3 - arrowWidth) / 2;
        // 初始化游标位置
        Matrix matrix = new Matrix();
        matrix.postTranslate(cursorOffset, 0.0F);
        tabCursor.setImageMatrix(matrix);
        tabRecommendView.setTextColor(Color.BLACK);
        int fromX = (cursorOffset * 2 + arrowWidth) * 2;
        Animation animation = new TranslateAnimation(fromX, 0.0F, 0.0F, 0.0F);
        animation.setFillAfter(true);
        animation.setDuration(300L);
        tabCursor.startAnimation(animation);
    }

    /**
     * Creates a new comment list and adapter on each call, so comments loaded earlier are dropped
     * when InitInfoView runs again. Pull-up is the only refresh mode, handled by
     * DiscussRefreshListener, and footerView is removed if the list already has a footer.
     */
    public void initDiscussView(View view) {
        discussList = new ArrayList<>();
        discussAdapter = new DiscussAdapter(getApplicationContext(), discussList);
        discussAdapter.registerDataSetObserver(new DiscussDataObserver(this));
        discussListView = (PullToRefreshListView) view.findViewById(2131099739);
        discussListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
        discussListView.setAdapter(discussAdapter);
        if (discussListView.getRefreshableView().getFooterViewsCount() > 0) {
            discussListView.getRefreshableView().removeFooterView(footerView);
        }
        discussAdapter.notifyDataSetChanged();
        discussRefresher = new DiscussRefreshListener(this);
        discussListView.setOnRefreshListener(discussRefresher);
        discussProgress = (ProgressView) view.findViewById(2131099740);
    }

    /**
     * Recommendation rows get their own ActionDialog. PauseOnScrollListener with false, true keeps
     * images loading during touch scrolling and pauses them only while flinging. The adapter is
     * registered with DownloadManager so its rows follow download events; release unregisters it.
     */
    public void initRecommandView(View view) {
        recommendListView = (ListView) view.findViewById(2131099749);
        ActionDialog controller = new ActionDialog(this);
        recommendList = new ArrayList<>();
        recommendAdapter = new RecommendAdapter(this, recommendList, controller, imageLoader);
        recommendListView.setAdapter(recommendAdapter);
        recommendListView.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(imageLoader, false, true));
        recommendAdapter.setListView(recommendListView);
        if (recommendAdapter != null) {
            DownloadManager.getInstance((Context) this).addListener(recommendAdapter);
        }
        recommendAdapter.notifyDataSetChanged();
        recommendProgress = (ProgressView) view.findViewById(2131099750);
    }

    /**
     * Hands recommendList to the adapter again and redraws the rows after onRequest has refilled
     * the list.
     */
    public void refreshRecommendList() {
        recommendAdapter.setList(recommendList);
        recommendAdapter.notifyDataSetChanged();
    }

    /**
     * scrollView is bound only on the first call and kept afterwards; every other view is looked
     * up again on each call, and the description, permission and rating views get the shared
     * clickListener.
     */
    public void initAppInfoView(View view) {
        if (scrollView == null) {
            scrollView = (ScrollView) view.findViewById(2131099744);
        }
        listView = (GrapeGridview) view.findViewById(2131099747);
        versionView = (TextView) view.findViewById(2131099783);
        updateTimeView = (TextView) view.findViewById(2131099787);
        sysView = (TextView) view.findViewById(2131099789);
        tagLayout = (TagLayout) view.findViewById(2131099791);
        cateView = (TextView) view.findViewById(2131099785);
        descView = (EllipsisTextView) view.findViewById(2131099797);
        permissionView = (TextView) view.findViewById(2131099722);
        expandTextView = (TextView) view.findViewById(2131099799);
        descLayout = (LinearLayout) view.findViewById(2131099798);
        descLayout.setOnClickListener(clickListener);
        expandIconView = (ImageView) view.findViewById(2131099800);
        permissionIconView = (ImageView) view.findViewById(2131099721);
        view.findViewById(2131099720).setOnClickListener(clickListener);
        descDividerView = view.findViewById(2131099780);
        permissionLayout = (LinearLayout) view.findViewById(2131099748);
        tagsLayout = (LinearLayout) view.findViewById(2131099790);
        rateButtonTop = (Button) view.findViewById(2131099794);
        rateButtonBottom = (Button) view.findViewById(2131099796);
        recommendLayout = (RelativeLayout) view.findViewById(2131099792);
        recommendIntroView = (TextView) view.findViewById(2131099795);
        rateButtonTop.setOnClickListener(clickListener);
        rateButtonBottom.setOnClickListener(clickListener);
    }

    /**
     * Pager index 0; on this tab the bottom bar shows favorite and download, not the comment
     * button.
     */
    public void showInfoTab() {
        tabPager.setCurrentItem(0);
        tabInfoView.setTextColor(getResources().getColor(2131165190));
        tabDiscussView.setTextColor(Color.BLACK);
        tabRecommendView.setTextColor(Color.BLACK);
        bottomBar.setVisibility(View.VISIBLE);
        commentButton.setVisibility(View.GONE);
        favoriteButton.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.VISIBLE);
    }

    /**
     * Opens EvaluationActivity with the loaded apkInfo and a source marker of detail.
     */
    protected void openEvaluation() {
        Intent intent = new Intent(this, EvaluationActivity.class);
        intent.putExtra("apkinfo", apkInfo);
        intent.putExtra("from", "detail");
        startActivity(intent);
    }

    /**
     * Pager index 1, with the comment button in place of favorite and download. Comments are
     * requested only when load is true and none are held yet; title taps pass false, so they just
     * switch pages.
     */
    public void showDiscussTab(boolean load) {
        tabPager.setCurrentItem(1);
        tabDiscussView.setTextColor(getResources().getColor(2131165190));
        tabRecommendView.setTextColor(Color.BLACK);
        tabInfoView.setTextColor(Color.BLACK);
        bottomBar.setVisibility(View.VISIBLE);
        commentButton.setVisibility(View.VISIBLE);
        favoriteButton.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        if (load && (discussList == null || discussList.size() == 0)) {
            discussProgress.setVisibility(View.VISIBLE);
            discussProgress.showLoading();
            loadDiscuss();
        }
    }

    /**
     * Pager index 2 hides the whole bottom bar; loading follows the same rule as showDiscussTab.
     */
    public void showRecommendTab(boolean load) {
        tabPager.setCurrentItem(2);
        tabRecommendView.setTextColor(getResources().getColor(2131165190));
        tabDiscussView.setTextColor(Color.BLACK);
        tabInfoView.setTextColor(Color.BLACK);
        bottomBar.setVisibility(View.GONE);
        if (load && (recommendList == null || recommendList.size() == 0)) {
            recommendProgress.setVisibility(View.VISIBLE);
            recommendProgress.showLoading();
            loadRecommend();
        }
    }

    /**
     * Request code 1 is the one DetailsClickListener uses to open the comment screen. The returned
     * comment goes to the top of the list; when it is the only entry, the footer check is posted
     * so it measures after the list has updated.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1 && intent != null) {
            DiscussVO discuss = (DiscussVO) intent.getSerializableExtra("discuss");
            if (discuss != null) {
                if (discussList == null) {
                    discussList = new ArrayList<>();
                }
                discussProgress.hide();
                discussList.add(0, discuss);
                discussAdapter.notifyDataSetChanged();
                if (discussList.size() == 1) {
                    postFooterCheck();
                }
            }
        }
    }

    /**
     * The Handler is created on the calling thread, so checkFooter runs in a later message of that
     * thread's queue rather than inside the current call.
     */
    protected void postFooterCheck() {
        new Handler().post(new FooterCheckRunnable(this));
    }

    /**
     * Adds footerView only while the list holds at most one footer view.
     */
    public void addFooter(Context context) {
        inflateFooter(context);
        if (discussListView != null && discussListView.getRefreshableView().getFooterViewsCount() <= 1) {
            discussListView.getRefreshableView().addFooterView(footerView);
        }
    }

    /**
     * Clearing both flags lets the user share again after coming back from the share target, even
     * if no callback arrived.
     */
    @Override
    public void onResume() {
        super.onResume();
        momentsShared = false;
        wechatShared = false;
    }

    private void inflateFooter(Context context) {
        if (context != null && footerView == null) {
            footerView = LayoutInflater.from(context).inflate(2130903116, null);
        }
    }

    /**
     * Writes or deletes the favorite record and shows a toast; the caller updates favorited and
     * the button. Removal uses the same key choice as handleIntent: the id when there is no
     * package name.
     */
    public void setFavorite(boolean favorite) {
        if (favorite) {
            favoriteStore.addFavorite(apkInfo, 6);
            ToastUtil.show("\u5e94\u7528\u6536\u85cf\u6210\u529f\uff01");
        } else {
            if (TextUtils.isEmpty(apkPkg)) {
                favoriteStore.removeFavorite(appId);
            } else {
                favoriteStore.removeFavorite(apkPkg);
            }
            ToastUtil.show("\u53d6\u6d88\u6536\u85cf\u6210\u529f\uff01");
        }
    }

    /**
     * Results are told apart by affair. A code of 0 means success, and -1 and -2 are treated as
     * the network-failure case. An exception ends on the empty page only for the app info request.
     */
    @Override
    public void onRequest(String affair, int code, String result) {
        // App-getApp results count only while loadingInfo is set, and the flag is cleared first,
        // so a second answer for the same load is ignored. Code 0 switches to state 1 before
        // parsing, so InitInfoView has bound the views refreshView fills; a parse or fill failure
        // falls back to state 3, code 2005 also gives state 3, and any other code gives state 2.
        try {
            if (affair == "App-getApp") {
                if (loadingInfo) {
                    loadingInfo = false;
                    if (code == 0) {
                        showState(1);
                        try {
                            // The info comes from the data object of the response; the return
                            // value of updateState replaces apkInfo, and the page tag is attached
                            // before the views are filled.
                            apkInfo = ApkInfo.getApkFromJson(new JSONObject(result).optJSONObject("data"));
                            apkInfo = ApkInfoManager.getInstance(this).updateState(apkInfo);
                            apkInfo.setTag(mTag);
                            Logger.d("info :" + result);
                            refreshView();
                        } catch (Exception e) {
                            showState(3);
                        }
                    } else if (code == 2005) {
                        showState(3);
                    } else {
                        showState(2);
                    }
                }
            } else if (affair == "App-getRec") {
                if (code == 0) {
                    // Each parsed entry goes through updateState and null results are skipped.
                    // After release(true) recommendList is null and the whole result is ignored.
                    recommendRaw = ApkItem.parseRecommApkInfoList(result);
                    if (recommendList != null) {
                        recommendList.clear();
                        for (int i = 0; i < recommendRaw.size(); i++) {
                            ApkInfo info = ApkInfoManager.getInstance(getApplicationContext()).updateState(recommendRaw.get(i));
                            if (info != null) {
                                recommendList.add(info);
                            }
                        }
                        refreshRecommendList();
                        if (recommendList != null && recommendList.size() != 0) {
                            recommendProgress.setVisibility(View.GONE);
                        } else {
                            recommendProgress.showText("\u6682\u65e0\u76f8\u5173\u63a8\u8350");
                        }
                    }
                } else if (code != -2 && code != -1) {
                    // For other error codes the message is read from the data string of the body;
                    // if the body is not JSON, the exception lands in the outer catch, which
                    // changes the page state only for App-getApp.
                    recommendProgress.showText(new JSONObject(result).getString("data"));
                    recommendProgress.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadRecommend();
                        }
                    });
                    ToastUtil.show(new JSONObject(result).getString("data"));
                } else {
                    ToastUtil.show(getResources().getString(2131296392));
                    recommendProgress.showText(getString(2131296392));
                    recommendProgress.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadRecommend();
                        }
                    });
                }
            } else if (affair == "Comment-get") {
                if (code == 0) {
                    // parseDiscussList also sets totalPages before the paging check below.
                    newComments = parseDiscussList(result);
                    if (newComments != null && newComments.size() > 0) {
                        discussList.addAll(newComments);
                        discussAdapter.notifyDataSetChanged();
                        if (currentPage == 1) {
                            discussProgress.setVisibility(View.GONE);
                        }
                    } else if (currentPage == 1) {
                        discussProgress.showText(getResources().getString(2131296416));
                    }
                    // Example: with pages 3, the third successful page disables pull-up; for pages
                    // 1 and 2 the spinner is stopped only past page 1, since the first page is
                    // loaded through discussProgress rather than a pull.
                    if (totalPages <= currentPage) {
                        if (currentPage == 1 && newComments != null) {
                            newComments.size();
                        }
                        discussListView.setMode(PullToRefreshBase.Mode.DISABLED);
                    } else if (currentPage > 1) {
                        discussListView.onRefreshComplete();
                    }
                } else if (code != -2 && code != -1) {
                    // Error paths mirror the offline handling in loadDiscuss: on page 1 the
                    // message and a retry tap go to discussProgress, on later pages the spinner
                    // stops and currentPage is rolled back.
                    if (currentPage > 1) {
                        discussListView.onRefreshComplete();
                    }
                    ToastUtil.show(new JSONObject(result).getString("data"));
                    if (currentPage == 1) {
                        discussProgress.showText(new JSONObject(result).getString("data"));
                        discussProgress.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadDiscuss();
                            }
                        });
                    } else {
                        currentPage--;
                    }
                } else {
                    if (currentPage > 1) {
                        discussListView.onRefreshComplete();
                    }
                    ToastUtil.show(getResources().getString(2131296392));
                    if (currentPage == 1) {
                        discussProgress.showText(getString(2131296392));
                        discussProgress.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadDiscuss();
                            }
                        });
                    } else {
                        currentPage--;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (affair == "App-getApp") {
                showState(2);
            }
        }
    }

    /**
     * 评论列表超出一屏且已无更多数据时加上底部视图
     */
    final void checkFooter() {
        // Stops any running pull, then estimates content height as rows times the measured height
        // of the adapter item at position 1, leaving one header and one footer out of the count;
        // measure(0, 0) asks for the item's unconstrained size. Example: 8 items with one footer
        // and 100 px rows give 700 px; against a 600 px list on the last page, or with totalPages
        // 0, the footer is added and pull-up is disabled.
        if (discussListView.isRefreshing()) {
            discussListView.onRefreshComplete();
        }
        Logger.d("if add footer view");
        ListView refreshableView = discussListView.getRefreshableView();
        Adapter adapter = refreshableView.getAdapter();
        if (adapter != null && adapter.getCount() > 0) {
            View itemView = adapter.getView(1, null, refreshableView);
            itemView.measure(0, 0);
            int listHeight = refreshableView.getMeasuredHeight();
            int itemHeight = itemView.getMeasuredHeight();
            int count = adapter.getCount();
            if (refreshableView.getHeaderViewsCount() > 0) {
                count--;
            }
            if ((refreshableView.getFooterViewsCount() > 0 ? count - 1 : count) * itemHeight > listHeight
                    && (totalPages == 0 || totalPages == currentPage)) {
                // Removing before adding keeps at most one copy of footerView in the list.
                refreshableView.removeFooterView(footerView);
                refreshableView.addFooterView(footerView);
                discussListView.setMode(PullToRefreshBase.Mode.DISABLED);
            }
        }
    }

    /**
     * Reads data.pages into totalPages, then turns each row into a DiscussVO with author, content
     * and formatted ctime; the author value guest is replaced by a fixed label. Returns null for
     * an empty rows array or when the JSON fails before any row; a failure partway through returns
     * the rows parsed so far.
     */
    public List<DiscussVO> parseDiscussList(String result) {
        List<DiscussVO> list = null;
        try {
            JSONObject data = new JSONObject(result).getJSONObject("data");
            totalPages = data.getInt("pages");
            JSONArray rows = data.getJSONArray("rows");
            if (rows != null && rows.length() > 0) {
                list = new ArrayList<>();
                int length = rows.length();
                for (int i = 0; i < length; i++) {
                    DiscussVO vo = new DiscussVO();
                    JSONObject row = rows.getJSONObject(i);
                    String author = row.getString("author");
                    if (author != null && author.equals("guest")) {
                        author = "\u6e38\u5ba2";
                    }
                    vo.setMobile(author);
                    vo.setContent(row.getString("content"));
                    vo.setDate(AppUtils.formatTime(row.getInt("ctime")));
                    list.add(vo);
                }
                return list;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 设置信息
     */
    private void refreshView() {
        // Fills the info page from apkInfo; it needs InitInfoView to have run, which onRequest
        // ensures by calling showState(1) first.
        refreshDownloadState();
        if (apkInfo.getTags() != null) {
            tagLayout.clear();
            tagLayout.setArray(apkInfo.getTags());
            tagsLayout.setVisibility(View.VISIBLE);
        } else {
            tagsLayout.setVisibility(View.GONE);
        }
        // The stats key joins id and name, for example 42_Demo for app id 42 named Demo.
        mExtraKey = String.valueOf(apkInfo.getAppid()) + "_" + apkInfo.getApp_name();
        PageStats.onPageView(this, mTag, mExtraKey);
        detailContent.setVisibility(View.VISIBLE);
        nameView.setText(apkInfo.getApp_name());
        scoreView.setVisibility(View.VISIBLE);
        scoreView.setText(apkInfo.getApp_score_str());
        ratingBar.setRating(apkInfo.getApp_vote_show());
        sizeView.setText(apkInfo.getApp_size_str());
        // Each flag is applied twice with the same helper, once to the small tag row and once to
        // the detail badges.
        setOfficialTag(officialTagView, apkInfo.getIs_official());
        setSafetyTag(safetyTagView, apkInfo.getIs_safety());
        setAdTag(adTagView, apkInfo.getHas_ad());
        setOfficialTag(officialBadgeView, apkInfo.getIs_official());
        setSafetyTag(safetyBadgeView, apkInfo.getIs_safety());
        setAdTag(adBadgeView, apkInfo.getHas_ad());
        String marking = apkInfo.getMarking();
        // Four marking values map to an image; blank or any other value clears the image with
        // resource 0.
        if (StringUtils.isBlank(marking)) {
            markingView.setImageResource(0);
        } else if (marking.equals("gift")) {
            markingView.setImageResource(2130837660);
        } else if (marking.equals("golden")) {
            markingView.setImageResource(2130837661);
        } else if (marking.equals("first")) {
            markingView.setImageResource(2130837659);
        } else if (marking.equals("promotion")) {
            markingView.setImageResource(2130837662);
        } else {
            markingView.setImageResource(0);
        }
        officialDescView.setText(apkInfo.getOfficial_desc());
        adDescView.setText(apkInfo.getAds_desc());
        securityDescView.setText(apkInfo.getSecurity_desc());
        downloadCountView.setText(apkInfo.getDown_count_str());
        // 非WiFi且关闭图片显示时不加载图标
        if (!NetworkUtil.isWifi()
                && !SettingsStore.getInstance(getApplicationContext()).getBoolean("setting_showpic", true)) {
            // Off Wi-Fi with the setting_showpic preference turned off (it defaults to true), an
            // empty URI is passed so the placeholder from displayOptions is shown instead of
            // downloading the icon.
            imageLoader.displayImage("", iconView, displayOptions);
        } else {
            imageLoader.displayImage(apkInfo.getIcon_url(), iconView, displayOptions);
        }
        if (favorited) {
            favoriteButton.setBackgroundResource(2130837545);
        } else {
            favoriteButton.setBackgroundResource(2130837544);
        }
        if (cachedBitmap != null) {
            iconView.setImageResource(2130837656);
        }
        // initScreenshotGrid sizes the grid from the full screenshot list before the adapter below
        // picks a size-specific list.
        initScreenshotGrid();
        // 按屏幕密度选择截图尺寸
        if (AppUtils.preferSmallImages(context)) {
            screenshotAdapter = new ScreenshotAdapter(this, apkInfo.getSmall_Screenshots_url(), imageLoader);
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float density = metrics.density;
            // When preferSmallImages is false, density picks the screenshot size: at most 1.0
            // gives small, strictly between 1.0 and 2.0 (for example 1.5) gives medium, and 2.0 or
            // more gives big.
            if (density <= 1.0F) {
                screenshotAdapter = new ScreenshotAdapter(this, apkInfo.getSmall_Screenshots_url(), imageLoader);
            } else if (density < 2.0F && density > 1.0F) {
                screenshotAdapter = new ScreenshotAdapter(this, apkInfo.getMedium_Screenshots_url(), imageLoader);
            } else {
                screenshotAdapter = new ScreenshotAdapter(this, apkInfo.getBig_Screenshots_url(), imageLoader);
            }
        }
        listView.setAdapter(screenshotAdapter);
        listView.setOnItemClickListener(new ScreenshotClickListener(this));
        permissionView.setText(apkInfo.getApp_permission());
        versionView.setText(apkInfo.getVersion_name());
        updateTimeView.setText(apkInfo.getApp_update_time());
        sysView.setText(apkInfo.getSys());
        cateView.setText(apkInfo.getApp_cate());
        // Html.fromHtml turns the HTML description into styled text, and DescriptionCallback is
        // set as descView's callback.
        Spanned desc = Html.fromHtml(apkInfo.getApp_des());
        descView.setText(desc);
        descView.setCallBack(new DescriptionCallback(this));
        // The permission block is hidden when there is no permission text.
        if (StringUtils.isEmpty(apkInfo.getApp_permission())) {
            permissionLayout.setVisibility(View.GONE);
        } else {
            permissionLayout.setVisibility(View.VISIBLE);
        }
        String reviewUrl = apkInfo.getReview_url();
        String recIntro = apkInfo.getApp_rec_intro();
        Logger.d("evaStr:" + reviewUrl + ",recommStr:" + recIntro);
        // Four cases: review URL and intro show the intro with the top rate button; review URL
        // alone shows only the bottom rate button; intro alone shows the intro with no rate
        // button; neither hides all three.
        if (!StringUtils.isBlank(reviewUrl)) {
            if (!StringUtils.isBlank(recIntro)) {
                recommendLayout.setVisibility(View.VISIBLE);
                recommendIntroView.setText(recIntro);
                rateButtonBottom.setVisibility(View.GONE);
                rateButtonTop.setVisibility(View.VISIBLE);
            } else {
                recommendLayout.setVisibility(View.GONE);
                rateButtonBottom.setVisibility(View.VISIBLE);
                rateButtonTop.setVisibility(View.GONE);
            }
        } else {
            rateButtonBottom.setVisibility(View.GONE);
            rateButtonTop.setVisibility(View.GONE);
            if (!StringUtils.isBlank(recIntro)) {
                recommendIntroView.setText(recIntro);
                recommendLayout.setVisibility(View.VISIBLE);
            } else {
                recommendLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * true gets one color and drawable, false another; on API 14 and above the false drawable is
     * also set in the relative start position. Any exception, such as a missing resource, is
     * printed rather than thrown.
     */
    private void setOfficialTag(TextView view, boolean official) {
        try {
            if (official) {
                view.setTextColor(getResources().getColor(2131165232));
                Drawable drawable = getResources().getDrawable(2130837636);
                drawable.setBounds(0, 0, 124, 0);
                view.setText("\u5b98\u65b9");
                view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            } else {
                view.setTextColor(getResources().getColor(2131165233));
                view.setText("\u975e\u5b98\u65b9");
                Drawable drawable = getResources().getDrawable(2130837666);
                drawable.setBounds(0, 0, 124, 0);
                view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                if (Build.VERSION.SDK_INT >= 14) {
                    view.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as setOfficialTag: true uses the official color and drawable, false its own
     * color and drawable.
     */
    private void setSafetyTag(TextView view, boolean safe) {
        try {
            if (safe) {
                view.setTextColor(getResources().getColor(2131165232));
                Drawable drawable = getResources().getDrawable(2130837636);
                drawable.setBounds(0, 0, 124, 0);
                view.setText("\u5b89\u5168");
                view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            } else {
                view.setTextColor(getResources().getColor(2131165221));
                view.setText("\u4e0d\u5b89\u5168");
                Drawable drawable = getResources().getDrawable(2130837635);
                drawable.setBounds(0, 0, 124, 0);
                view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                if (Build.VERSION.SDK_INT >= 14) {
                    view.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern again, with the same colors and drawables as setSafetyTag for each value of
     * flag.
     */
    private void setAdTag(TextView view, boolean flag) {
        try {
            if (flag) {
                view.setTextColor(getResources().getColor(2131165232));
                Drawable drawable = getResources().getDrawable(2130837636);
                drawable.setBounds(0, 0, 124, 0);
                view.setText("\u65e0\u5e7f\u544a");
                view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            } else {
                view.setTextColor(getResources().getColor(2131165221));
                view.setText("\u6709\u5e7f\u544a");
                Drawable drawable = getResources().getDrawable(2130837635);
                drawable.setBounds(0, 0, 124, 0);
                view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                if (Build.VERSION.SDK_INT >= 14) {
                    view.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 按截图数量设置横向截图列表的宽度和列数
     */
    private void initScreenshotGrid() {
        // Sizes the horizontal screenshot grid so all screenshots sit in one row: width is n item
        // widths plus n + 1 spacings. Example: 3 screenshots, 200 px items and 10 px spacing give
        // 600 + 4 × 10 = 640 px with 3 columns. With no screenshots the grid is hidden.
        int size = apkInfo.getScreenshots_url().size();
        if (size == 0) {
            listView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
        int itemWidth = (int) context.getResources().getDimension(2131230735);
        int spacing = (int) context.getResources().getDimension(2131230737);
        int itemsWidth = itemWidth * size;
        size++;
        screenshotWidth = size * spacing + itemsWidth;
        screenshotHeight = (int) context.getResources().getDimension(2131230736);
        // A transparent selector removes the pressed highlight on screenshot items.
        listView.setSelector(new ColorDrawable(0));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenshotWidth, screenshotHeight);
        listView.setLayoutParams(params);
        listView.setNumColumns(apkInfo.getScreenshots_url().size());
    }

    /**
     * Does nothing until the info view exists. Progress is measured against the patch size when it
     * is positive, otherwise against the full app size.
     */
    private void refreshDownloadState() {
        if (infoView != null) {
            openButton.setState(apkInfo.getStatus(), apkInfo.getPersent());
            if (apkInfo.getPatch_size() > 0) {
                downloadButton.setState(apkInfo.getStatus(), apkInfo.getDownSize(), apkInfo.getPatch_size());
            } else {
                downloadButton.setState(apkInfo.getStatus(), apkInfo.getDownSize(), apkInfo.getApp_size());
            }
        }
    }

    @Override
    public void onDownloadProgressed(ApkInfo info) {
        // Events are matched by package name; only the download fields are copied into apkInfo
        // before the buttons are redrawn.
        if (apkInfo != null && info != null && info.getApp_pname().equals(apkInfo.getApp_pname())) {
            apkInfo.setDownSize(info.getDownSize());
            apkInfo.setApp_size(info.getApp_size());
            apkInfo.setStatus(info.getStatus());
            apkInfo.setPatch_size(info.getPatch_size());
            refreshDownloadState();
        }
    }

    @Override
    public void onDownloadStateChanged(String pkg, int status) {
        // After release apkInfo is null, so events are ignored until new info arrives.
        if (apkInfo != null && pkg.equals(apkInfo.getApp_pname())) {
            apkInfo.setStatus(status);
            refreshDownloadState();
        }
    }

    @Override
    protected void initMainView() {
        // These three stubs are the containers that showState inflates.
        progressStub = (ViewStub) findViewById(2131099715);
        emptyStub = (ViewStub) findViewById(2131099714);
        infoStub = (ViewStub) findViewById(2131099713);
    }

    @Override
    protected int getLayoutId() {
        return 2130903060;
    }

    @Override
    protected String setTitel() {
        return "\u5e94\u7528\u8be6\u60c5";
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // release(false) empties lists and caches and unregisters listeners but keeps the objects;
        // the existing info view is then rebound, paging and cursor are reset, and handleIntent
        // registers again and loads the new app.
        release(false);
        if (infoView != null) {
            InitInfoView(infoView);
        }
        currentPage = 1;
        cursorIndex = 0;
        handleIntent(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ShareSDK.stopSDK(this);
        // The share SDK is stopped and everything is released with references cleared.
        release(true);
    }

    /**
     * 释放列表数据与缓存图片，clearAll为true时同时置空引用
     */
    private void release(boolean clearAll) {
        // Removing all mHandler callbacks also cancels the pending info timeout.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (pageViews != null) {
            pageViews.clear();
        }
        if (discussList != null) {
            discussList.clear();
        }
        if (recommendList != null) {
            recommendList.clear();
        }
        // Screenshot and recommendation bitmaps are recycled and dropped from the image loader's
        // memory cache by URL, then the URL lists are emptied.
        if (screenshotAdapter != null) {
            List urls = screenshotAdapter.getImageUrls();
            if (urls != null) {
                int size = urls.size();
                for (int i = 0; i < size; i++) {
                    Bitmap bitmap = imageLoader.getMemoryCache().get((String) urls.get(i));
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    imageLoader.getMemoryCache().remove((String) urls.get(i));
                }
                urls.clear();
            }
        }
        if (recommendAdapter != null) {
            List urls = recommendAdapter.getImageUrls();
            if (urls != null) {
                int size = urls.size();
                for (int i = 0; i < size; i++) {
                    Bitmap bitmap = imageLoader.getMemoryCache().get((String) urls.get(i));
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    imageLoader.getMemoryCache().remove((String) urls.get(i));
                }
                urls.clear();
            }
        }
        if (idNameMap != null) {
            idNameMap.clear();
        }
        if (recommendRaw != null) {
            recommendRaw.clear();
        }
        if (newComments != null) {
            newComments.clear();
        }
        // apkInfo stays null from here until the next successful App-getApp answer.
        apkInfo = null;
        try {
            if (recommendAdapter != null) {
                DownloadManager.getInstance((Context) this).removeListener(recommendAdapter);
            }
            DownloadManager.getInstance(context).removeListener((DownloadProgressListener) this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only a full release drops the references; a partial release leaves the emptied lists for
        // reuse.
        if (clearAll) {
            pageViews = null;
            discussList = null;
            recommendList = null;
            screenshotAdapter = null;
            recommendAdapter = null;
            idNameMap = null;
            recommendRaw = null;
            newComments = null;
        }
        // System.gc only requests a collection.
        System.gc();
    }

    @Override
    public void onBackPressed() {
        if (sharePopup != null && sharePopup.isShowing()) {
            sharePopup.dismiss();
        } else {
            // getRunningTasks(1) returns the front task; when this page is its only activity, the
            // main activity is started with FLAG_ACTIVITY_CLEAR_TOP before finishing, so back
            // leads into the app rather than out of it.
            List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
                    .getRunningTasks(1);
            // 当前任务只有本页面时回到主页
            if (runningTasks != null && runningTasks.get(0).numActivities == 1) {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(this, BfMarketMainActivity.class);
                startActivity(intent);
            }
            finish();
        }
    }

    @Override
    public void onCancel(Platform platform, int action) {
        ToastUtil.show("\u60a8\u53d6\u6d88\u4e86\u5206\u4eab~");
        // Clearing the target's flag allows another share to the same target.
        resetShareState(platform);
        if (sharePopup != null) {
            sharePopup.dismiss();
        }
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
        ToastUtil.show("\u5206\u4eab\u6210\u529f\u4e86~");
        resetShareState(platform);
        if (sharePopup != null) {
            sharePopup.dismiss();
        }
    }

    @Override
    public void onError(Platform platform, int action, Throwable t) {
        // Unlike the cancel and complete callbacks, an error leaves the popup open.
        t.printStackTrace();
        resetShareState(platform);
        ToastUtil.show("\u5206\u4eab\u5931\u8d25\u4e86~");
    }

    private void resetShareState(Platform platform) {
        // Matches the callback platform to one of the two flags by name; other platforms change
        // nothing.
        String name = platform.getName();
        if (name.equals(WechatMoments.NAME)) {
            momentsShared = false;
        } else if (name.equals(Wechat.NAME)) {
            wechatShared = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
