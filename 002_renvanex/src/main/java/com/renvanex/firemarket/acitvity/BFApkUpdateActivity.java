/*
 * Lists installed apps that have pending updates and lets the user upgrade or install them all.
 * readSQLdata reads data source 7 asynchronously into mArray. dealArrayList then sets each entry's
 * status, records which packages already have an install file, adds up patch savings, sorts by
 * update time and posts SUCCESSFULL to mHandler. That message reveals the list and, if the intent
 * asked for auto_update, runs downloadAll once. Four ViewStubs are inflated lazily, and showView
 * keeps one of them visible. Download-count callbacks post UPDATE_COUNT so the badge, and
 * sometimes a flying-icon animation, change on the handler's thread.
 */
package com.renvanex.firemarket.acitvity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.renvanex.firemarket.apkcontroll.ActionListener;
import com.renvanex.firemarket.apkcontroll.CountContentObserver;
import com.renvanex.firemarket.comm.ApkUtils;
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.PackageUtils;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.dao.Dao;
import com.renvanex.firemarket.dao.DownloadDao;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.fragment.adapter.ApkUpdateAdapter;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.ui.listview.PullToRefreshBase;
import com.renvanex.firemarket.ui.listview.PullToRefreshListView;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.GetSQLdateAsyn;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.util.ResultCallBack;
import com.renvanex.market.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 提示升级界面
 */
public class BFApkUpdateActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        CountContentObserver {
    /**
     * Tag used to cancel pending Volley requests when the activity is destroyed.
     */
    private static final String TAG = "BFApkUpdateActivity";
    /**
     * The same list instance is handed to ApkUpdateAdapter, so it is cleared and refilled in place
     * rather than replaced. Adapter positions index it directly.
     */
    private List<ApkInfo> mArray = new ArrayList<ApkInfo>();
    private PullToRefreshListView mListView;
    private Button mDownAllButton;// 全部下载按钮
    private ApkUpdateAdapter mAdapter;// 适配器
    private LinearLayout mEmptyLayout;// 空页面显示
    private TextView mEmptyText;
    private Button mFindMore;
    private HashMap<String, String> map;

    private Dao mDao;//数据库操作类
    private DownloadDao mDownloadDao;
    private UpdateCountReceiver mCountReceiver;//接收安装卸载更新UI
    private TextView mUpdateTextView;//共节省流量提示栏View
    private RelativeLayout mBottomLayout;//共节省流量根布局
    /**
     * Public title-bar views are bound in initTitleLayout. setTitle writes into titleText only
     * after it is bound.
     */
    public LinearLayout iconLayout;
    public TextView titleText;
    private Button mRefreshBtn;//加载刷新按钮

    public RelativeLayout seachLayout;
    public RelativeLayout downloadLayout;
    private PreferenceUtil mPreferenceUtil;
    private GetSQLdateAsyn mGetSQLdateAsyn;
    private ViewStub mLoadingStub;//加载时的ViewStub
    private ViewStub mVsError;//加载错误时ViewStub
    private ViewStub mInfoStub;//数据加载成功时ViewStub
    private ViewStub mNoNetwork;
    private View mLoadingView;
    private View mInfoView;//信息pulllistview页面
    private View mError;
    private View mNoNetWork;
    /**
     * True from onResume until onStop. While false, UPDATE_COUNT messages only update the badge
     * text and never create the flying icon.
     */
    protected boolean mIsShowAnim;//是否需要执行动画显示
    public TextView mDownTipsText;//下载提示TextView

    /**
     * Codes for what mHandler receives. They differ from UPDATE_COUNT and from the SHOW_* values,
     * which go to showView instead.
     */
    private static final int SUCCESSFULL = 0x2711;
    private static final int ERROR = 0x2712;
    private static final int NONETWORK = 0x2713;

    public static final int UPDATE_COUNT = 1000;//更新下载数
    /**
     * Arguments to showView, one per ViewStub. They are not handler message codes.
     */
    private final int SHOW_LOADING = 0;//显示加载View
    private final int SHOW_INFO = 1;//显示信息Listview
    private final int SHOW_ERROR = 2;//显示出错View
    private final int SHOW_NO_NETWORK = 3;//显示无网络连接View

    /**
     * Re-read from the "auto_update" intent extra in initViewAndData. The first SUCCESSFULL
     * message clears it and calls downloadAll, so an intent triggers at most one automatic
     * download.
     */
    private boolean mFlag = true;//是否启动时直接更新
    /**
     * Keyed by package name, and each stored value is DOWNLOAD_INSTALL. setButtonState compares
     * its size with mArray's size to choose the bottom button's label.
     */
    private Map<String, Integer> mInstallMap = new HashMap<String, Integer>();//记录已经下载好的应用的安装文件
    /**
     * dealArrayList sets this to the bytes saved by patch downloads. showView shows the savings
     * bar only when it is positive.
     */
    private int mUpdateSize = 0;//增量更新节省的流量
    private ImageView iconImage;
    private ImageView isUpdateImage;
    private Dialog mRedownDialog;
    private Dialog mHintDialog;
    private Dialog mDialog;

    //handler消息机制，主要是更新下载数量
    public Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case NONETWORK:
                    showView(SHOW_NO_NETWORK);
                    break;
                case SUCCESSFULL:
                    showView(SHOW_INFO);
                    // Clearing the flag before calling downloadAll means later reloads (onResume,
                    // broadcasts, retries) do not start downloads again.
                    if (mFlag) {
                        mFlag = false;
                        downloadAll();
                    }
                    break;
                case ERROR:
                    showView(SHOW_ERROR);
                    break;
                case UPDATE_COUNT:
                    // arg1 carries the current downloading count. Zero hides the badge entirely.
                    if (msg.arg1 != 0) {
                        Bundle b = msg.peekData();
                        // peekData returns null when no Bundle was attached. The no-argument
                        // getDownloadCount sends none, so it always takes the plain badge-update
                        // branch.
                        if (b != null && mIsShowAnim) {
                            int[] locations = new int[]{b.getInt("PointX"), b.getInt("PointY")};
                            String url = b.getString("url");
                            LogManager.d("UPDATE_COUNT x:" + locations[0] + ",y:" + locations[1] + ",url:" + url);
                            iconImage = new ImageView(BFApkUpdateActivity.this);
                            // The flying icon is a fresh 25dp square ImageView that shows the app
                            // icon loaded from the message's url.
                            iconImage.setLayoutParams(new LinearLayout.LayoutParams(DisplayUtil.dip2px(25),
                                    DisplayUtil.dip2px(25)));
                            iconImage.setScaleType(ImageView.ScaleType.FIT_XY);
                            imageLoader.displayImage(url, iconImage);
                            setAnim(iconImage, locations, msg.arg1);
                        } else {
                            // The badge never shows more than Constants.SHOW_DOWN_COUNT. Any
                            // larger count displays the cap itself.
                            if (msg.arg1 <= Constants.SHOW_DOWN_COUNT) {
                                mDownTipsText.setText(msg.arg1 + "");
                            } else {
                                mDownTipsText.setText(Constants.SHOW_DOWN_COUNT + "");
                            }
                            mDownTipsText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mDownTipsText.setVisibility(View.GONE);
                    }

                    break;
                default:
                    break;
            }
        }
    };
    private ViewGroup anim_mask_layout;
    private RequestQueue mRequestQueue;
    private AsyncTask<Void, Void, HashMap<String, String>> mPreAsyncTask;
    private int mNoUpdateSize = 0;//不提示更新的软件数量


    /**
     * initTitleLayout runs earlier in onCreate and gives iconLayout the shared listener, which
     * only finishes. This re-binds it so the icon follows onBackPressed and its auto-update hint
     * logic.
     */
    protected void initMainView() {
        mTag = "应用升级管理";

        iconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        initViewAndData(getIntent());
    }

    /**
     * Runs from onCreate and again from onNewIntent. It resets the list and the auto_update flag,
     * builds a new adapter and reloads data each time. The receiver is registered only once
     * because of the null check.
     */
    public void initViewAndData(Intent intent) {
        if (mArray != null) {
            mArray.clear();
        }
        if (mCountReceiver == null) {
            mCountReceiver = new UpdateCountReceiver();
            IntentFilter filter = new IntentFilter();
            // Any broadcast with this action reloads the list and title through
            // UpdateCountReceiver.
            filter.addAction("android.firefly.update.count");
            registerReceiver(mCountReceiver, filter);
        }

        mPreferenceUtil = PreferenceUtil.getInstance(getApplicationContext());
        mFlag = intent.getBooleanExtra("auto_update", false);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Dismisses any shown notification with id 55555 when this screen opens.
        manager.cancel(55555);
        mLoadingStub = (ViewStub) findViewById(R.id.viewstub_loading_layout);
        mVsError = (ViewStub) findViewById(R.id.viewstub_empty_layout);
        mInfoStub = (ViewStub) findViewById(R.id.viewstub_pulllist);
        mNoNetwork = (ViewStub) findViewById(R.id.viewstub_nonet_layout);
        // 适配器的监听
        final ActionListener itemActionListener = new ActionListener(BFApkUpdateActivity.this);
        // The adapter reports row-level actions back here: deleting a row, status changes, and
        // ignoring an update.
        ApkUpdateAdapter.Callback callback = new ApkUpdateAdapter.Callback() {

            @Override
            public void delItem(int position) {
                try {
                    // The database row of type 7 is deleted before the list entry is removed. Here
                    // the position indexes mArray directly, with no offset.
                    mDao.deleteAppinfoByTypeAndAppid(7, mArray.get(position).getAppid());
                    mArray.remove(position);
                    setEmpty();
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void stateChange(String pname, int state) {
                // Keeps mInstallMap in step with single rows. A row reaching DOWNLOAD_INSTALL is
                // added, any other state removes it, and the button label is recomputed.
                if (state == Constants.DOWNLOAD_INSTALL) {
                    mInstallMap.put(pname, state);
                } else if (mInstallMap.containsKey(pname)) {
                    mInstallMap.remove(pname);
                }
                setButtonState();
            }

            @Override
            public void cancelUpdate(int id, String name) {
                try {
                    // Marks the app as ignored in the database and bumps mNoUpdateSize. The row
                    // stays in mArray; this updates the title, switches the search icon to the eye
                    // image and shows a toast.
                    mDao.updateAppinfoByTypeAndAppid(id);
                    mNoUpdateSize++;
                    mUpdateSize = mArray.size();
                    customSetTitle(mUpdateSize);
                    isUpdateImage.setImageResource(R.drawable.eyes);
                    ToastUtil.show("您已经忽略了" + name + "的升级");
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    setEmpty();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };//监听

        // The adapter shares mArray, so any later change to the list needs notifyDataSetChanged to
        // appear.
        mAdapter = new ApkUpdateAdapter(BFApkUpdateActivity.this, mArray, itemActionListener, callback,
                imageLoader);
        mAdapter.setTagKey(mTag, "");
        // Must come after the adapter is created, because dealArrayList calls
        // mAdapter.notifyDataSetChanged when the read finishes.
        readSQLdata();//将数据库内容读取到arraylist中
    }

    /**
     * Uses mListView and mEmptyLayout, so it may run only after InitInfoView has inflated the list
     * stub. showView(SHOW_INFO) guarantees that before calling it.
     */
    public void setEmpty() {
        customSetTitle(mArray.size());

        // An empty list hides both the list and the bottom savings bar and shows the up-to-date
        // message.
        if (mArray.size() == 0) {
            mListView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
            mEmptyText.setText("矮油，你手机中的应用都是最新版哦，无需升级");
            if (mBottomLayout != null) {
                mBottomLayout.setVisibility(View.GONE);
            }
        } else {
            mListView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
            if (mBottomLayout != null) {
                mBottomLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initViewAndData(intent);
    }

    /**
     * @return 动画层
     */
    private ViewGroup createAnimLayout() {
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
        LinearLayout animLayout = new LinearLayout(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        animLayout.setLayoutParams(lp);
        animLayout.setId(Integer.MAX_VALUE);
        animLayout.setBackgroundResource(android.R.color.transparent);
        rootView.addView(animLayout);
        return animLayout;
    }

    /**
     * @param vg    动画运行的层
     * @param view  要运行动画的View
     * @param location  动画开始的地方
     * @return 设置好位置的View
     */
    private View addViewToAnimLayout(final ViewGroup vg, final View view, int[] location) {
        // Positions the view with margins equal to the start point, so inside the overlay it
        // starts at the coordinates reported in the message.
        int x = location[0];
        int y = location[1];
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = x;
        lp.topMargin = y;
        view.setLayoutParams(lp);
        return view;
    }

    /**
     * 执行动画
     * @param v 动画的View
     * @param startLocation 开始的坐标位置
     * @param count 下载数
     */
    private void setAnim(final View v, int[] startLocation, final int count) {
        // Builds a new overlay and adds the icon to it before computing the path, so the icon's
        // starting margins apply.
        anim_mask_layout = null;
        anim_mask_layout = createAnimLayout();
        anim_mask_layout.addView(v);
        final ViewGroup maskLayout = anim_mask_layout;
        View view = addViewToAnimLayout(anim_mask_layout, v, startLocation);
        int[] endLocation = new int[2];
        mDownTipsText.getLocationOnScreen(endLocation);
        // The offsets are relative to the start point. For example, a start of (100, 800) and a
        // badge at (600, 50) give endX = 600 - 100 - 40 = 460 and endY = 50 - 800 + 40 = -710.
        int endX = endLocation[0] - startLocation[0] - 40;
        int endY = endLocation[1] - startLocation[1] + 40;

        //一个抛物线，类似抛掷运动
        TranslateAnimation translateAnimationX = new TranslateAnimation(0, endX, 0, 0);
        translateAnimationX.setInterpolator(new LinearInterpolator());
        translateAnimationX.setRepeatCount(0);
        translateAnimationX.setFillAfter(true);

        TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0, 0, endY);
        translateAnimationY.setInterpolator(new AccelerateInterpolator());
        translateAnimationY.setRepeatCount(0);
        translateAnimationX.setFillAfter(true);

        // Passing false lets each child keep its own interpolator, which the curved path needs.
        // setDuration on the set applies 500 ms to both.
        AnimationSet set = new AnimationSet(false);
        set.setFillAfter(false);
        set.addAnimation(translateAnimationY);
        set.addAnimation(translateAnimationX);
        set.setDuration(500);// AnimationSet使用同一动画时间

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
                v.setVisibility(View.GONE);
                // Removal is posted instead of done inside the animation callback, so the overlay
                // leaves the decor view after the current callback returns.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((ViewGroup) getWindow().getDecorView()).removeView(maskLayout);
                    }
                });
                // When the icon lands, the badge shows the count captured when the message was
                // sent, capped the same way as in the handler.
                if (count <= Constants.SHOW_DOWN_COUNT) {
                    mDownTipsText.setText(count + "");
                } else {
                    mDownTipsText.setText(Constants.SHOW_DOWN_COUNT + "");
                }
                mDownTipsText.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * 从数据库
     * 中读出数据
     */
    public void readSQLdata() {
        // The loading view appears first and stays until dealArrayList posts SUCCESSFULL, or until
        // the empty branch calls showView itself.
        showView(SHOW_LOADING);//设置加载界面可见
        mGetSQLdateAsyn = new GetSQLdateAsyn(getApplicationContext(), new ResultCallBack() {

            @Override
            public void onResult(List<ApkInfo> list) {
                // The callback replaces the list contents instead of appending, so repeated
                // reloads from onResume or broadcasts never duplicate rows.
                mArray.clear();
                if (list != null && list.size() > 0) {
                    mArray.addAll(list);
                    dealArrayList();
                } else {
                    showView(SHOW_INFO);
                    mDao.deleteAppinfoByType(7);
                }
            }
        });
        // Utils.isChangeMethod picks between the default AsyncTask executor and the shared pool
        // from ExecutorServiceUtil. The same choice is made in startDownload.
        if (Utils.isChangeMethod()) {
            //数据源7:应用更新提示
            mGetSQLdateAsyn.execute(7);

        } else {
            mGetSQLdateAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(), 7);
        }
    }

    /**
     * 更改界面显示
     * @param size 数量
     */
    private void customSetTitle(int size) {
        // Builds the title as "应用升级(n)". For example, 3 pending apps give "应用升级(3)".
        String title = "应用升级(";
        title += String.valueOf(size);
        title += ")";
        setTitle(title);//标题数字更改
    }

    /**
     * 更改按钮内容
     */
    public void setButtonState() {
        if (mDownAllButton != null) {//如果文件已下载完，更改按钮为安装
            // Equal sizes mean every listed app already has a downloaded installer. For example, 3
            // rows with 3 map entries read "全部安装", and 3 rows with 2 entries read "全部升级". An empty
            // list also reads "全部安装".
            if (mInstallMap.size() == mArray.size()) {
                mDownAllButton.setText("全部安装");
            } else {
                mDownAllButton.setText("全部升级");
            }
        }
    }

    /**
     * 比较各应用的下载状态，记录可安装的应用并统计增量更新节省的流量
     */
    private void dealArrayList() {
        // The totals are reset first, because this runs after every reload over the freshly filled
        // mArray.
        mUpdateSize = 0;
        mInstallMap.clear();
        if (mArray != null && mArray.size() > 0) {
            for (ApkInfo info : mArray) {
                // ApkUtils.Compare sets each entry's download status from the stored download
                // records. An app that was never downloaded, or is already installed, is then
                // presented as updatable.
                info = ApkUtils.getInstance(this).Compare(info);//比较数据库，获得是否已下载，设置按钮状态
                if (info.getStatus() == Constants.DOWNLOAD_INIT
                        || info.getStatus() == Constants.DOWNLOAD_INSTALLED) {
                    info.setStatus(Constants.DOWNLOAD_UPDATE);
                }
                if (info.getStatus() == Constants.DOWNLOAD_INSTALL) {
                    mInstallMap.put(info.getApp_pname(), info.getStatus());
                } else if (mInstallMap.containsKey(info.getApp_pname())) {
                    mInstallMap.remove(info.getApp_pname());
                }
                // Only entries with a patch save traffic, counted as the full size minus the patch
                // size. For example, 20,000,000 minus 5,000,000 adds 15,000,000 bytes, which
                // showView prints as 14.31M.
                if (info.getPatch() != null && info.getPatch().length() > 0) {
                    mUpdateSize += (info.getApp_size() - info.getPatch_size());
                }
            }
            setButtonState();
        } else {
            mDao.deleteAppinfoByType(7);
        }

        if (mArray != null) {
            // Sorts the newest updates first before the title and list refresh.
            Collections.sort(mArray, new SortByDate());
            customSetTitle(mArray.size());
        }
        // Hands off to the handler, which reveals the list and may auto-start downloads. The
        // adapter is told about the new contents right after.
        mHandler.sendEmptyMessage(SUCCESSFULL);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Each ViewStub can be inflated only once, so the inflated view is stored and reused. Each
     * case shows its view and hides every other view already inflated.
     */
    public void showView(int type) {
        switch (type) {
            case SHOW_LOADING:
                if (mLoadingView == null) {
                    mLoadingView = mLoadingStub.inflate();

                }
                mLoadingView.setVisibility(View.VISIBLE);
                if (mInfoView != null) {
                    mInfoView.setVisibility(View.GONE);
                }
                if (mError != null) {
                    mError.setVisibility(View.GONE);
                }
                if (mNoNetWork != null) {
                    mNoNetWork.setVisibility(View.GONE);
                }
                break;
            case SHOW_INFO:
                if (mInfoView == null) {
                    // The list stub's views are wired up only on first inflation. Later SHOW_INFO
                    // calls just show the view again.
                    mInfoView = mInfoStub.inflate();
                    InitInfoView(mInfoView);
                }
                mInfoView.setVisibility(View.VISIBLE);
                setEmpty();
                if (mUpdateSize > 0) {// 节省流量提示栏显示的设置
                    if (mUpdateTextView != null) {
                        mUpdateTextView.setVisibility(View.VISIBLE);
                        // Converts bytes to megabytes with two decimals. For example, 15,000,000 /
                        // 1,048,576 prints as "共节省流量14.31M".
                        mUpdateTextView.setText("共节省流量"
                                + (new DecimalFormat("##0.00")).format((float) mUpdateSize / (1024 * 1024))
                                + "M");
                    }
                } else {
                    if (mUpdateTextView != null) {
                        mUpdateTextView.setVisibility(View.GONE);
                    }
                }
                if (mLoadingView != null) {
                    mLoadingView.setVisibility(View.GONE);
                }
                if (mError != null) {
                    mError.setVisibility(View.GONE);
                }
                if (mNoNetWork != null) {
                    mNoNetWork.setVisibility(View.GONE);
                }
                break;
            case SHOW_ERROR:
                if (mError == null) {
                    mError = mVsError.inflate();
                    ((TextView) mError.findViewById(R.id.tvContent)).setText("获取更新列表出错");
                    mError.findViewById(R.id.refresh_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            readSQLdata();
                        }
                    });
                }
                // The error and no-network states both reset the title count to 0.
                customSetTitle(0);
                mError.setVisibility(View.VISIBLE);
                if (mLoadingView != null) {
                    mLoadingView.setVisibility(View.GONE);
                }
                if (mInfoView != null) {
                    mInfoView.setVisibility(View.GONE);
                }
                if (mNoNetWork != null) {
                    mNoNetWork.setVisibility(View.GONE);
                }
                break;
            case SHOW_NO_NETWORK:
                if (mNoNetWork == null) {
                    mNoNetWork = mNoNetwork.inflate();
                    initEmptyView(mNoNetWork);
                }
                customSetTitle(0);
                mNoNetWork.setVisibility(View.VISIBLE);
                if (mLoadingView != null) {
                    mLoadingView.setVisibility(View.GONE);
                }
                if (mInfoView != null) {
                    mInfoView.setVisibility(View.GONE);
                }
                if (mError != null) {
                    mError.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 无网络显示界面的View，主要为重新加载按钮监听
     * @param view 无网络View
     */
    public void initEmptyView(View view) {
        // The no-network view's refresh button retries the database read, going back through the
        // loading view.
        mRefreshBtn = (Button) view.findViewById(R.id.refresh_btn);
        mRefreshBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                readSQLdata();
            }
        });
    }

    /**
     * 初始化PullToRefreshListView
     * @param view
     */
    public void InitInfoView(View view) {
        // Only the list view is looked up inside the inflated stub. The empty layout, bottom bar
        // and buttons are found in the activity's whole view tree.
        mListView = (PullToRefreshListView) view.findViewById(R.id.game_list_view);
        mEmptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
        mEmptyText = (TextView) findViewById(R.id.apk_empty_text);
        mFindMore = (Button) findViewById(R.id.goto_home);
        mFindMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.toHome(BFApkUpdateActivity.this);
                BFApkUpdateActivity.this.finish();

            }
        });
        // Pull-to-refresh gestures are turned off; reloading happens through onResume, broadcasts
        // and retry buttons instead.
        mListView.setMode(PullToRefreshBase.Mode.DISABLED);
        mDownAllButton = (Button) findViewById(R.id.apk_update_btn);

        // 获取按钮此时应该显示的文字
        setButtonState();
        mBottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
        mUpdateTextView = (TextView) findViewById(R.id.update_m_text);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        mDownAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The action depends on the exact label set by setButtonState. Any other text,
                // including "全部安装", leads to installAll.
                if (mDownAllButton.getText().equals("全部升级")) {
                    downloadAll();
                    MobileStats.onClickEvent(getApplicationContext(), "app_update", "update_all");
                } else {
                    installAll();
                }

            }
        });

    }

    /**
     * Splits the list by whether each app's installer file is present on disk. Missing files are
     * reset to DOWNLOAD_INIT with zero downloaded bytes and offered for re-download; present files
     * are installed one by one.
     */
    public void installAll() {
        if (mArray != null && mArray.size() > 0) {

            ArrayList<ApkInfo> mDelArray = new ArrayList<ApkInfo>();
            ArrayList<ApkInfo> mInstallArray = new ArrayList<ApkInfo>();

            for (ApkInfo info : mArray) {
                String path = Constants.getAppPath(info.getDown_url());
                File file = new File(path);
                if (file.exists() && file.isFile()) {
                    mInstallArray.add(info);
                } else {
                    info.setStatus(Constants.DOWNLOAD_INIT);
                    info.setDownSize(0);
                    mDelArray.add(info);
                }

            }
            // The re-download dialog and the install calls are not exclusive. A mixed list both
            // shows the dialog and starts installs for the apps whose files exist.
            if (mDelArray.size() > 0) {
                showRedownloadDialog(mDelArray);
            }
            if (mInstallArray.size() > 0) {
                for (ApkInfo info : mInstallArray) {
                    PackageUtils.install(BFApkUpdateActivity.this, Constants.getAppPath(info.getDown_url()), info);
                }
            }
        }
    }

    private void showRedownloadDialog(final ArrayList<ApkInfo> arrayList) {
        mRedownDialog = null;
        if (mRedownDialog == null) {
            mRedownDialog = new Dialog(this, R.style.dialog);
            View mContentView = View.inflate(this, R.layout.download_tips_dialog, null);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (DisplayUtil.Winwidth - getResources()
                    .getDimension(R.dimen.dialog_window_margin)), RelativeLayout.LayoutParams.WRAP_CONTENT);
            mRedownDialog.setContentView(mContentView, layoutParams);
            TextView showTextView = (TextView) mRedownDialog.findViewById(R.id.update_content_textView);
            showTextView.setText(R.string.redownload_tips);

            // Names the first app and adds "等" when more than one installer is missing. For
            // example, one missing app "A" gives "A安装包已经被删除，重新下载并安装？".
            showTextView.setText(arrayList.get(0).getApp_name() + (arrayList.size() == 1 ? "" : "等") + "安装包已经被删除，重新下载并安装？");
            Button cancelBtn = ((Button) mContentView.findViewById(R.id.button_cancel));
            cancelBtn.setText(R.string.cancel_str);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Declining re-download resets each listed app to DOWNLOAD_INIT, tells
                    // DownloadManager listeners about the change and deletes that package's type
                    // 10 rows.
                    for (ApkInfo info : arrayList) {
                        info.setStatus(Constants.DOWNLOAD_INIT);
                        DownloadManager.getInstance(BFApkUpdateActivity.this).notifyDownloadStateChanged(info.getApp_pname(), info.getVersion_code(),
                                info.getStatus(), 0);
                        mDao.deleteAppinfoByTypeAndPkg(10, info.getApp_pname());
                    }
                    if (mRedownDialog != null && mRedownDialog.isShowing()) {
                        mRedownDialog.dismiss();
                    }
                }
            });
            Button downloadBtn = ((Button) mContentView.findViewById(R.id.button_download));
            downloadBtn.setText(R.string.download_restart);
            downloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startDownload(mArray);//下载安装包
                    if (mRedownDialog != null && mRedownDialog.isShowing()) {
                        mRedownDialog.dismiss();
                        mRedownDialog = null;
                    }
                }
            });

            mRedownDialog.setTitle(null);
        }
        if (!mRedownDialog.isShowing()) {
            mRedownDialog.show();
        }
    }

    /**
     * 下载全部需要更新的应用，非WiFi网络时按设置弹出提示
     */
    public void downloadAll() {
        if (Utils.isNetWorkAvaiable(getApplicationContext())) {
            if (Utils.isWIFINetWork(getApplicationContext())) {
                startDownload(mArray);
            } else {
                if (mPreferenceUtil.getBoolean("open_wifi", true)) {
                    showNetworkDialog();
                } else {
                    startDownload(mArray);
                }
            }
        } else {
            ToastUtil.show(getResources().getString(R.string.net_work_connect_fail));
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The database helpers are created before initMainView because the data-load callbacks use
        // mDao. initTitleLayout must also come first, since initMainView binds iconLayout.
        super.onCreate(savedInstanceState);
        mDao = new Dao(getApplicationContext());
        mDownloadDao = new DownloadDao(getApplicationContext());
        int layout = getLayoutId();
        setContentView(layout);
        initTitleLayout();
        initMainView();
        // Registers this activity for download-count callbacks, which arrive at the
        // getDownloadCount methods. onDestroy unregisters it.
        DownloadManager.getInstance(this).registerCountObserver(this);
        sendLog(getApplicationContext(), getIntent());
    }

    private void initTitleLayout() {
        iconLayout = (LinearLayout) findViewById(R.id.apk_icon_layout);
        mDownTipsText = (TextView) findViewById(R.id.details_tips_text);
        seachLayout = (RelativeLayout) findViewById(R.id.search_layout);
        downloadLayout = (RelativeLayout) findViewById(R.id.download_layout);
        titleText = (TextView) findViewById(R.id.apk_name_text_up);

        iconLayout.setOnClickListener(mClickLisenter);
        seachLayout.setOnClickListener(mClickLisenter);
        downloadLayout.setOnClickListener(mClickLisenter);
        isUpdateImage = (ImageView) findViewById(R.id.details_search_image);
    }

    /**
     * Shared click handler for the title bar. The search slot opens the ignored-updates screen
     * when any update was ignored, and the search screen otherwise.
     */
    private View.OnClickListener mClickLisenter = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int btnId = view.getId();
            switch (btnId) {
                case R.id.apk_icon_layout:
                    finish();
                    break;
                case R.id.download_layout:
                    startActivity(new Intent(BFApkUpdateActivity.this, DownloadManagerActivity.class));
                    break;
                case R.id.search_layout:
                    if (mNoUpdateSize > 0) {
                        startActivity(new Intent(BFApkUpdateActivity.this, BFApkNoUpdateActivity.class));
                    } else {
                        startActivity(new Intent(BFApkUpdateActivity.this, SearchHintActivity.class));
                    }

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Built at most once while mHintDialog is non-null. Both buttons close it and leave through
     * Myfinish; only the second button turns on "setting_wifi_update".
     */
    private void showHintDialog() {
        if (mHintDialog == null) {
            mHintDialog = new Dialog(this, R.style.dialog);
            View mContentView = View.inflate(getApplicationContext(), R.layout.download_tips_dialog, null);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (DisplayUtil.Winwidth - getResources().getDimension(R.dimen.dialog_window_margin)), RelativeLayout.LayoutParams.WRAP_CONTENT);
            mHintDialog.setContentView(mContentView, layoutParams);
            TextView showTextView = (TextView) mHintDialog.findViewById(R.id.update_content_textView);
            showTextView.setText(R.string.auto_update_hint);

            Button cancelBtn = ((Button) mContentView.findViewById(R.id.button_cancel));
            cancelBtn.setText("知道了");
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mHintDialog != null && mHintDialog.isShowing()) {
                        mHintDialog.dismiss();
                    }
                    mHintDialog = null;
                    Myfinish();
                }
            });
            Button downloadBtn = ((Button) mContentView.findViewById(R.id.button_download));
            downloadBtn.setText("开启自动升级");
            downloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPreferenceUtil.setPrefrence("setting_wifi_update", true);
                    if (mHintDialog != null && mHintDialog.isShowing()) {
                        mHintDialog.dismiss();
                    }
                    mHintDialog = null;
                    Myfinish();
                }
            });

            mHintDialog.setTitle(null);
        }
        if (!mHintDialog.isShowing()) {
            mHintDialog.show();
            // Recording "first_setting_auto_update" when the dialog is shown means later back
            // presses skip it and finish directly.
            mPreferenceUtil.setPrefrence("first_setting_auto_update", true);
        }
    }

    /**
     * Reads the "send_log" extra on a background thread and reports a statistics click only when
     * the extra is true.
     */
    private void sendLog(final Context context, final Intent intent) {
        try {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    boolean isSendLog = intent.getBooleanExtra("send_log", false);
                    if (isSendLog) {
                        MobileStats.onOldPopAppUpdate(context, "click");
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showNetworkDialog() {
        // Confirms downloading on a mobile network. Each button clears mDialog after acting, so
        // the next call builds a new dialog.
        if (mDialog == null) {
            mDialog = new Dialog(this, R.style.dialog);
            View mContentView = View.inflate(getApplicationContext(), R.layout.download_tips_dialog, null);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (DisplayUtil.Winwidth - getResources().getDimension(R.dimen.dialog_window_margin)), RelativeLayout.LayoutParams.WRAP_CONTENT);
            mDialog.setContentView(mContentView, layoutParams);
            TextView showTextView = (TextView) mDialog.findViewById(R.id.update_content_textView);

            Button cancelBtn = ((Button) mContentView.findViewById(R.id.button_cancel));
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    mDialog = null;
                }
            });
            Button downloadBtn = ((Button) mContentView.findViewById(R.id.button_download));
            downloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startDownload(mArray);
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    mDialog = null;
                }
            });

            mDialog.setTitle(null);
        }
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    @SuppressLint("NewApi")
    public void startDownload(final List<ApkInfo> apkList) {
        // Copies the list so the background loop is unaffected if mArray is cleared or refilled on
        // the main thread meanwhile.
        final List<ApkInfo> list = new ArrayList<ApkInfo>(apkList);
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... arg0) {
                for (int i = 0; i < list.size(); i++) {
                    ApkInfo apkInfo = list.get(i);
                    // Only entries waiting to start, paused, marked for update or failed get
                    // started. Other states, such as already downloaded or in progress, are
                    // skipped.
                    if (apkInfo.getStatus() == Constants.DOWNLOAD_INIT || apkInfo.getStatus() == Constants.DOWNLOAD_PAUSE
                            || apkInfo.getStatus() == Constants.DOWNLOAD_UPDATE || apkInfo.getStatus() == Constants.DOWNLOAD_FAIL) {
                        DownloadManager.startDownload(apkInfo, getApplicationContext());
                    }

                }
                return null;
            }
        };
        if (Utils.isChangeMethod()) {
            asyncTask.execute((Void[]) null);
        } else {
            asyncTask.executeOnExecutor(ExecutorServiceUtil.getInstance(), null);
        }
    }

    /**
     * 更改需要更新的文件数
     */
    @Override
    public void onResume() {
        // Runs on every return to the screen. It registers the adapter for download-state updates,
        // sets the badge from the database, enables the fly-in animation and reloads the list.
        super.onResume();
        if (mAdapter != null) {
            DownloadManager.getInstance(this).registerObserver(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
        int count = mDownloadDao.getDownloadingCount();
        if (count != 0) {
            mDownTipsText.setVisibility(View.VISIBLE);
            if (count <= Constants.SHOW_DOWN_COUNT) {
                mDownTipsText.setText(String.valueOf(count));
            } else {
                mDownTipsText.setText(String.valueOf(Constants.SHOW_DOWN_COUNT));
            }
        } else {
            mDownTipsText.setVisibility(View.GONE);
        }
        mIsShowAnim = true;
        readSQLdata();
        getUpdateCount();//更新UI
        // The ignored count chooses both the search icon image here and the screen the search slot
        // opens.
        mNoUpdateSize = mDao.getNoUpdateCount();//获取已被忽略的文件数量
        if (mNoUpdateSize > 0) {
            isUpdateImage.setImageResource(R.drawable.eyes);
        } else {
            isUpdateImage.setImageResource(R.drawable.fh_user_top_search_bg);
        }
    }

    @Override
    protected void onStop() {
        // Turning animation off while hidden stops count callbacks from adding overlays that the
        // user could not see.
        super.onStop();
        mIsShowAnim = false;
    }

    /**
     * 获得更新文件的个数
     */
    public void getUpdateCount() {
        // Sets the title from the database's update count. Any exception is swallowed, leaving the
        // title unchanged.
        try {
            if (mDao == null) {
                mDao = new Dao(this);
            }
            int count = mDao.getUpdateCount();
            customSetTitle(count);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            DownloadManager.getInstance(this).unRegisterObserver(mAdapter);
        }
        DownloadManager.getInstance(this).unRegisterCountObserver(this);
        if (mCountReceiver != null) {
            unregisterReceiver(mCountReceiver);
        }
        if (mArray != null) {
            mArray.clear();
        }
        if (mPreAsyncTask != null) {
            mPreAsyncTask.cancel(true);
        }
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(TAG);
            mRequestQueue.stop();
        }
        if (map != null) {
            map.clear();
        }
    }


    protected int getLayoutId() {
        return R.layout.app_update_layout;
    }

    /**
     * Reloads the list and title whenever the update-count broadcast arrives.
     */
    public class UpdateCountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.firefly.update.count")) {
                readSQLdata();
                getUpdateCount();
            }
        }
    }

    /**
     * 日期排序
     */
    class SortByDate implements Comparator<ApkInfo> {

        @Override
        public int compare(ApkInfo s1, ApkInfo s2) {
            if (s1 != null && s2 != null) {
                return -s1.getApp_update_time().compareTo(s2.getApp_update_time());
            }
            return -1;
        }

    }

    /**
     * An overload taking String, so calls with a String write into the custom titleText view
     * rather than going to Activity's setTitle(CharSequence).
     */
    public void setTitle(String title) {
        if (titleText != null && title != null) {
            titleText.setText(title);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Subtracts one from the list position before indexing mArray, so the first data row is
        // expected at position 1.
        ApkInfo apk = mArray.get(position - 1);
        if (apk != null) {
            Intent intent = new Intent(BFApkUpdateActivity.this, ApkDetailsActivity.class);
            intent.putExtra("apkpkg", apk.getApp_pname());
            intent.putExtra("apkid", apk.getAppid());
            BFApkUpdateActivity.this.startActivity(intent);
        }
    }

    public void Myfinish() {
        // When this activity is the only one in its task, the main market screen is opened before
        // finishing, so leaving here lands in the app rather than outside it.
        ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfo = mActivityManager.getRunningTasks(1);
        if (tasksInfo != null) {
            ActivityManager.RunningTaskInfo taskInfo = tasksInfo.get(0);
            if (taskInfo.numActivities == 1) {
                Intent intent = new Intent();
                intent.setClass(BFApkUpdateActivity.this, BfMarketMainActivity.class);
                BFApkUpdateActivity.this.startActivity(intent);
                BFApkUpdateActivity.this.finish();
            } else {
                BFApkUpdateActivity.this.finish();
            }
        }

    }

    /**
     * 处理返回内容，需要判断是否需要开启设置页面
     */
    @Override
    public void onBackPressed() {
        // Once the hint has been shown, or auto-update is on, back simply leaves. Otherwise the
        // hint dialog appears first and leaves after the user answers.
        if (mPreferenceUtil.getBoolean("first_setting_auto_update", false) || mPreferenceUtil.getBoolean("setting_wifi_update", false)) {
            Myfinish();
        } else {
            showHintDialog();
        }
    }

    @Override
    public void getDownloadCount(String url, int x, int y, String tag) {
        // Queries the downloading count in the caller's thread, then passes the count and the
        // icon's start point to mHandler, so the badge and animation change on the handler's
        // thread.
        int count = mDownloadDao.getDownloadingCount();
        Message msg = mHandler.obtainMessage(UPDATE_COUNT, count, 0);
        LogManager.d("getDownloadCount  location :" + x + ",y:," + y);
        Bundle b = new Bundle();
        b.putInt("PointX", x);
        b.putInt("PointY", y);
        b.putString("url", url);
        b.putString("tag", mTag);
        msg.setData(b);
        mHandler.sendMessage(msg);
    }

    @Override
    public void getDownloadCount() {
        // Sends the count with no Bundle, so the handler only updates the badge and never
        // animates.
        int count = mDownloadDao.getDownloadingCount();

        mHandler.sendMessage(mHandler.obtainMessage(UPDATE_COUNT, count, 0));
    }
}
