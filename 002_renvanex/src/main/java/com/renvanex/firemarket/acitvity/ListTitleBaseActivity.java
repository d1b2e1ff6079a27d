/*
 * Base activity for paged lists that switches among a loading view, a pull-up list and an empty
 * view with a retry button. Each of the three views is inflated from its ViewStub the first time
 * it is shown. initMainView finds the stubs and calls loadData, which subclasses override to fetch
 * a page. Pulling up calls loadData again unless mPages is nonzero and below mPage. mPage, mPages
 * and mTotalSize are shared with subclasses for paging. setLastPage closes the list with a footer
 * and turns pulling off, and initPullState scrolls to the top and turns it back on.
 */
package com.renvanex.firemarket.acitvity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.ui.listview.PullToRefreshBase;
import com.renvanex.firemarket.ui.listview.PullToRefreshListView;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.view.HeadView;
import com.renvanex.market.R;

public class ListTitleBaseActivity extends BaseTitleActivity{
	protected LinearLayout mEmptyLayout;
	protected final int SHOW_LOADING = 0;
	protected final int SHOW_INFO = 1;
	protected final int SHOW_EMPTY = 2;

	protected ViewStub mLoadingStub;
	protected ViewStub mInfoStub;
	protected ViewStub mEmptyStub;

	private View mLoadingView;
	private View mInfoView;
	private View mEmptyView;
	private Button mRefreshBtn;
	private View mFootView;
	private  Button mFindMore;
	
	protected PullToRefreshListView mListView;
	private HeadView mHeadView;
	
	/**
	 * mPage is the next page to request and starts at 1. mTotalSize is the page size. mPages is
	 * the total page count, which subclasses set; 0 means it is not known yet.
	 */
	protected int mPage = 1;
	protected int mTotalSize = 20;
	protected int mPages;
	

	@Override
	protected void initMainView() {
		mLoadingStub = (ViewStub) findViewById(R.id.viewstub_loading_layout);
		mEmptyStub = (ViewStub) findViewById(R.id.viewstub_empty_layout);
		mInfoStub = (ViewStub) findViewById(R.id.viewstub_pulllist);
		mEmptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
		mFindMore = (Button) findViewById(R.id.goto_home);
		mFindMore.setOnClickListener(this);
		// Runs after the stubs are found, so a showView call from loadData can inflate them.
		loadData();
	}

	/**
	 * Inflates the stub for the requested type on its first use, then shows that view and hides
	 * the other two if they exist. Unknown types are ignored. The init methods run only on first
	 * inflation, since a ViewStub can be inflated only once.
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
			if (mEmptyView != null) {
				mEmptyView.setVisibility(View.GONE);
			}
			break;
		case SHOW_INFO:
			if (mInfoView == null) {
				mInfoView = mInfoStub.inflate();
				InitInfoView(mInfoView);
			}
			mInfoView.setVisibility(View.VISIBLE);

			if (mLoadingView != null) {
				mLoadingView.setVisibility(View.GONE);
			}
			if (mEmptyView != null) {
				mEmptyView.setVisibility(View.GONE);
			}
			break;
		case SHOW_EMPTY:
			if (mEmptyView == null) {
				mEmptyView = mEmptyStub.inflate();
				initEmptyView(mEmptyView);
			}
			mEmptyView.setVisibility(View.VISIBLE);

			if (mLoadingView != null) {
				mLoadingView.setVisibility(View.GONE);
			}
			if (mInfoView != null) {
				mInfoView.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	public void InitInfoView(View view) {
		mListView = (PullToRefreshListView) view.findViewById(R.id.game_list_view);
		mListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
 
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Example: with mPages 3, loading page 3 leaves mPage at 4, so 3 < 4 ends the pull
				// without a request. With mPages 0 the count is unknown, so loading goes on.
				if (mPages < mPage && mPages != 0) {
					onRefreshComplete();
				} else {
					loadData();
				}
			}
		});
	}

	public void initEmptyView(View view) {
		mRefreshBtn = (Button) view.findViewById(R.id.refresh_btn);
		mRefreshBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				freshData();
			}
		});
	}

	/**
	 * Goes back to page 1 and turns pulling on again, since setLastPage may have set the mode to
	 * DISABLED.
	 */
	public void freshData() {
		if (mListView != null)
			mListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		mPage = 1;
		loadData();
	}

	protected void loadData() {

	}

	protected void onRefreshComplete() {
		// Posts the completion to a new Handler so it runs on a later pass of the current thread's
		// Looper. The calling thread must therefore have a Looper.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
					if (mListView != null)
						mListView.onRefreshComplete();
			}
		});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.tag_list_layout;
	}

	@Override
	protected String setTitel() {
		return null;
	}

	/**
	 * 获取头部布局的个数
	 */
	public int getHeadViewCount() {
		// Returns 0 while the list has not been inflated yet.
		int result = 0;
		if (mListView != null) {
			result = mListView.getRefreshableView().getHeaderViewsCount();
		} else {
			LogManager.d("getHeadViewCount:" + mHeadView);
		}
		return result;
	}

	/**
	 * The parameter shadows the field of the same name. Nothing is added until the info view has
	 * been inflated.
	 */
	public void addHeadView(View mHeadView) {
		if (mListView != null) {
			if (mHeadView != null) {
				mListView.getRefreshableView().addHeaderView(mHeadView);
			}
		}
	}
	
	/**
	 * 初始化列表项回滚期间状态
	 */
	protected void initPullState() {
		// Posted to the list so it runs after pending layout. It dereferences mListView, so it
		// must only be called after SHOW_INFO.
		mListView.getRefreshableView().post(new Runnable() {
			@Override
			public void run() {
				LogManager.d("initPullState");
				setListViewPos(0);
				if (mFootView != null) {
					mListView.getRefreshableView().removeFooterView(mFootView);
				}
				
				mListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
			}
		});
	}
	
	/**
	 * 滚动到指定列表项
	 */
	private void setListViewPos(int pos) {
		// Scrolls smoothly on API level 8 and later, and jumps directly to the item on older
		// releases.
		double version = (double) Build.VERSION.SDK_INT;
		if (version >= android.os.Build.VERSION_CODES.FROYO) {
			mListView.getRefreshableView().smoothScrollToPosition(pos);
		} else {
			mListView.getRefreshableView().setSelection(pos);
		}
	}
	
	
	protected void setLastPage() {
		new Handler().post(new Runnable() {
			
			@Override
			public void run() {
				// Completes the pull, appends the footer and disables further pulling. It needs
				// the list to be inflated.
				mListView.onRefreshComplete();
				addFootView(getApplication());
				mListView.setMode(PullToRefreshBase.Mode.DISABLED);
			}
		});
		
	}
	
	/**
	 * 初始化底部相关信息
	 */
	private void initFootView(Context context) {
		if (context != null) {
			if (mFootView == null) {
				// The footer is inflated once and reused. A null context leaves it null.
				mFootView = LayoutInflater.from(context).inflate(R.layout.foot_view, null);
			}
		}
	}
	
	/**
	 * 添加底部view
	 */
	public void addFootView(Context context) {
		initFootView(context);
		if (mListView != null) {
			// Adds the footer only while the list holds at most one footer view.
			if (mListView.getRefreshableView().getFooterViewsCount() <= 1) {
				mListView.getRefreshableView().addFooterView(mFootView);
			}
		}
	}
	
	/**
	 * 移除底部view
	 */
	public void removeFootView() {
		if (mListView != null && mFootView != null) {
			if (mListView.getRefreshableView().getFooterViewsCount() > 0) {
				mListView.getRefreshableView().removeFooterView(mFootView);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		int btnId = v.getId();
		switch (btnId) {
		case R.id.apk_icon_layout:
			onBackPressed();
			break;
		case R.id.goto_home:
			Utils.toHome(this);
			finish();
			break;
		case R.id.download_layout:
			Intent i = new Intent(mContext, DownloadManagerActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			startActivity(i);
			break;
		case R.id.search_layout:
			Intent intent = new Intent(mContext, SearchHintActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
