/*
 * Shows the list of apps that are excluded from updates. The list is read asynchronously through
 * GetSQLdateAsyn into mArray, the list the ApkNoUpdateAdapter was built with. The screen is built
 * from four ViewStubs: loading, list, error and no network. showView inflates each stub the first
 * time it is needed and hides the others; inflating the list stub also wires the list, the empty
 * message and the bottom bar. onCreate must run first, because it finds the stubs and builds the
 * adapter and Dao before readSQLdata is called. Cancelling a row or pressing the bottom button
 * goes to the Dao, after which showEmpty decides between the list and the empty message from the
 * size of mArray.
 */
package com.renvanex.firemarket.acitvity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.dao.Dao;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.fragment.adapter.ApkNoUpdateAdapter;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.ui.listview.PullToRefreshBase;
import com.renvanex.firemarket.ui.listview.PullToRefreshListView;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.GetSQLdateAsyn;
import com.renvanex.firemarket.util.ResultCallBack;
import com.renvanex.market.R;

import java.util.ArrayList;
import java.util.List;

/***
 * 被免更的应用列表
 */
public class BFApkNoUpdateActivity extends BaseActivity {

    private static final String TAG = BFApkNoUpdateActivity.class
            .getSimpleName();

    /**
     * Found inside the inflated list stub, so it stays null until showView(SHOW_INFO) has run
     * once; showEmpty dereferences it.
     */
    private PullToRefreshListView mListView;

    /**
     * Backing list for the adapter. It is cleared and refilled in place and never reassigned, so
     * the adapter built in onCreate keeps referring to this same list object.
     */
    private List<ApkInfo> mArray = new ArrayList<ApkInfo>();

    private Dao mDao;

    private ApkNoUpdateAdapter mAdapter;
    private RelativeLayout mBottomLayout;

    private GetSQLdateAsyn mGetSQLdateAsyn;

    private LinearLayout mEmptyLayout;
    private Button mFindMore;

    private Button mCancelAllButton;

    /**
     * Views produced by inflating the matching stubs; each stays null until its state is shown for
     * the first time.
     */
    private View mLoadingView, mInfoView, mError, mNoNetWork;

    /**
     * Resolved in onCreate. A ViewStub can be inflated only once, which is why showView keeps the
     * inflated views and checks them for null.
     */
    private ViewStub mLoadingStub, mInfoStub, mVsError, mNoNetwork;

    public LinearLayout iconLayout;

    public TextView titleText;

    private TextView mEmptyText;

    private Button mRefreshBtn;

    private final int SHOW_LOADING = 0;

    private final int SHOW_INFO = 1;

    private final int SHOW_ERROR = 2;

    private final int SHOW_NO_NETWORK = 3;

    /**
     * Switches to the loading view, then queries asynchronously. The callback replaces the
     * contents of mArray, notifies the adapter and switches to the list view, which runs showEmpty
     * to pick the list or the empty message. The retry buttons of the error and no-network views
     * call this too, so each tap starts a fresh GetSQLdateAsyn.
     */
    public void readSQLdata() {
        showView(SHOW_LOADING);
        mGetSQLdateAsyn = new GetSQLdateAsyn(getApplicationContext(),
                new ResultCallBack() {

                    @Override
                    public void onResult(List<ApkInfo> apkInfos) {
                        mArray.clear();
                        mArray.addAll(apkInfos);
                        mAdapter.notifyDataSetChanged();
                        showView(SHOW_INFO);

                    }
                });
        // The task runs either through plain execute or on the shared executor from
        // ExecutorServiceUtil, depending on Utils.isChangeMethod; both branches pass the same
        // argument 12.
        if (Utils.isChangeMethod()) {
            mGetSQLdateAsyn.execute(12);
        } else {
            mGetSQLdateAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(),
                    12);
        }
    }

    /**
     * 显示相应的视图
     * 
     * @param type: 0:加载中 1:正常 2:异常 3:无网络
     */
    public void showView(int type) {
        // Every case follows one pattern. It inflates its stub on first use and attaches listeners
        // only at that moment, so they are added once. It then makes its view visible and hides
        // whichever other views already exist. Unknown types fall to default and leave the screen
        // unchanged.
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
                    mInfoView = mInfoStub.inflate();
                    // InitInfoView runs only on the first inflation; later SHOW_INFO calls reuse
                    // the views it found.
                    InitInfoView(mInfoView);
                }
                mInfoView.setVisibility(View.VISIBLE);
                // Must come after the inflation above, because showEmpty uses mListView and
                // mEmptyText, which InitInfoView sets.
                showEmpty();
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
                    mError.findViewById(R.id.refresh_btn).setOnClickListener(
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    readSQLdata();
                                }
                            });
                }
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
                    // Only the no-network view goes through initEmptyView; the error view attaches
                    // its own retry listener inline above.
                    initEmptyView(mNoNetWork);
                }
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
     * Binds the retry button of an inflated state view so that it reloads the data; the given view
     * must contain R.id.refresh_btn.
     */
    public void initEmptyView(View contentView) {
        mRefreshBtn = (Button)contentView.findViewById(R.id.refresh_btn);
        mRefreshBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                readSQLdata();
            }
        });
    }

    /**
     * The list is looked up in contentView, but the empty layout, buttons and bottom bar are
     * looked up on the activity. Those lookups only succeed because the stub's content has just
     * been added to the activity's view hierarchy.
     */
    public void InitInfoView(View contentView) {
        mListView = (PullToRefreshListView)contentView
                .findViewById(R.id.game_list_view);
        mEmptyLayout = (LinearLayout)findViewById(R.id.empty_layout);
        mEmptyText = (TextView)findViewById(R.id.apk_empty_text);
        mFindMore = (Button)findViewById(R.id.goto_home);
        mFindMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.toHome(BFApkNoUpdateActivity.this);
                finish();
            }
        });
        // Pull-to-refresh is switched off, so data is reloaded only through readSQLdata.
        mListView.setMode(PullToRefreshBase.Mode.DISABLED);
        mBottomLayout = (RelativeLayout)findViewById(R.id.bottom_layout);
        mCancelAllButton = (Button)findViewById(R.id.apk_update_btn);
        // The bottom button shares mClickLisenter, which dispatches on the clicked view's id.
        mCancelAllButton.setOnClickListener(mClickLisenter);

        // Visibility is set before the adapter is attached, so an empty mArray shows the empty
        // message at once.
        showEmpty();
        mListView.setAdapter(mAdapter);

    }

    /**
     * Picks the list or the empty message from the current size of mArray. With 0 entries it hides
     * the list and bottom bar and shows the message; with 3 entries it does the reverse. Requires
     * InitInfoView to have run, since only mBottomLayout is null-checked.
     */
    public void showEmpty() {
        if (mArray.size() == 0) {
            mListView.setVisibility(View.GONE);
            mEmptyText.setText("没有应用被忽略哦，去别处看看吧");
            mEmptyLayout.setVisibility(View.VISIBLE);
            if (mBottomLayout != null) {
                mBottomLayout.setVisibility(View.GONE);
            }
        } else {
            mEmptyLayout.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            if (mBottomLayout != null) {
                mBottomLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes from getLayoutId, so any layout used here must provide the back view
        // and the four stub ids looked up below.
        int layoutId = getLayoutId();
        setContentView(layoutId);
        View backview = findViewById(R.id.back_view);
        backview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mDao = new Dao(getApplicationContext());

        mLoadingStub = (ViewStub)findViewById(R.id.viewstub_loading_layout);
        mVsError = (ViewStub)findViewById(R.id.viewstub_empty_layout);
        mInfoStub = (ViewStub)findViewById(R.id.viewstub_pulllist);
        mNoNetwork = (ViewStub)findViewById(R.id.viewstub_nonet_layout);

        mAdapter = new ApkNoUpdateAdapter(BFApkNoUpdateActivity.this, mArray,
                imageLoader);
        // Cancelling one row asks the Dao to cancel the entry by its id, then re-runs showEmpty
        // against mArray as it stands.
        mAdapter.setCallback(new ApkNoUpdateAdapter.Callback() {

            @Override
            public void cancel(int id) {
                mDao.cancelNoUpDate(id);
                showEmpty();
            }
        });
        // Loading starts only after the stubs, Dao and adapter exist, because the load path and
        // its callback use them.
        readSQLdata();
    }

    @SuppressLint("NewApi")
    public void startDownload(final List<ApkInfo> apkInfos) {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                for (int i = 0; i < apkInfos.size(); i++) {
                    ApkInfo apkInfo = apkInfos.get(i);
                    if (apkInfo.getStatus() == Constants.DOWNLOAD_INIT
                            || apkInfo.getStatus() == Constants.DOWNLOAD_PAUSE
                            || apkInfo.getStatus() == Constants.DOWNLOAD_UPDATE
                            || apkInfo.getStatus() == Constants.DOWNLOAD_FAIL) {
                        DownloadManager.startDownload(apkInfo,
                                getApplicationContext());

                    }
                }
                return null;
            }
        };
        // Uses the same executor choice as readSQLdata.
        if (Utils.isChangeMethod()) {
            asyncTask.execute(new Void[] {});
        } else {
            asyncTask.executeOnExecutor(ExecutorServiceUtil.getInstance(),
                    new Void[] {});
        }
    }

    /**
     * Shared click handler that dispatches on view id. The bottom button calls
     * mDao.updateAppinfoByType, then empties mArray locally and refreshes. The screen therefore
     * switches to the empty message without querying again.
     */
    private android.view.View.OnClickListener mClickLisenter = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int btnId = v.getId();
            switch (btnId) {
                case R.id.apk_icon_layout:
                    finish();
                    break;
                case R.id.apk_update_btn:
                    mDao.updateAppinfoByType();
                    mArray.clear();
                    mAdapter.notifyDataSetChanged();
                    showEmpty();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows from mArray each time the activity returns to the foreground.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mArray != null) {
            mArray.clear();
        }
    }

    /**
     * Override point for the screen layout; onCreate calls it before looking up any views.
     */
    protected int getLayoutId() {
        return R.layout.app_no_update_layout;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

}
