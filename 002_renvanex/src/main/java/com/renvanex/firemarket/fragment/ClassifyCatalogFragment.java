/*
 * Shows one category list, games or apps depending on the flag argument, first from the local
 * database and then from the server. readSQLdata loads cached categories and recommendation
 * pictures on a background task and shows them, then always calls loadData. A successful category
 * response replaces mList, is written back to the database and redrawn, and only then does
 * getRecInfo send the recommendation request. Both requests report to onRequest, which tells them
 * apart by method name. freshViewData and freshHeadView share mList, mRecList, the single adapter
 * and the header view, so the header is attached before the adapter is first set.
 */
package com.renvanex.firemarket.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ListView;

import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.dao.CategoryDao;
import com.renvanex.firemarket.dao.PictureDao;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.fragment.adapter.CatalogListAdapter;
import com.renvanex.firemarket.model.ApkCategoryInfo;
import com.renvanex.firemarket.model.Picture;
import com.renvanex.firemarket.ui.listview.PullToRefreshBase;
import com.renvanex.firemarket.ui.listview.PullToRefreshListView;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LoadDataMessage;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.util.SaveCatalogAsy;
import com.renvanex.firemarket.view.ClassRecHeadView;
import com.renvanex.market.R;

import java.util.ArrayList;
import java.util.List;

public class ClassifyCatalogFragment extends BaseAbListViewFragment implements LoadDataMessage {
	/**
	 * Database key for the cached categories, 109 or 111; it also picks the picture key, 108 or
	 * 110, used for recommendations.
	 */
	protected int			mFlag			= -1;
	
	private List<Picture>	mRecList;
	private View			mDialogView;
	private View			mNetErrorView;
	
	ClassRecHeadView		mHeaderView;
	private PictureDao		mPicDao;
	private CategoryDao		mCategoryDao;
	private SaveCatalogAsy	mCateAsy;
	private List<ApkCategoryInfo>	mList;
	private CatalogListAdapter		mAdapter;
	/**
	 * Sent as the first request argument: 2 for flag 109, 1 for flag 111, and 0 for any other
	 * flag, because neither branch in onCreate then runs.
	 */
	private int				mRequestMethonType;
	/**
	 * True once cached categories are on screen, so a failed network load keeps them showing
	 * instead of switching to the error state.
	 */
	private boolean mIsGetData = false;
	
	private String mRequestMethonName = "Category-getAllCate";
	
	/**
	 * Recommendation method name, set from the flag in onCreate and left null for a flag other
	 * than 109 or 111.
	 */
	private String mRequestMethonName1;
	private NetWorkAsyn	mAsyn1;
	
	boolean isNetWorkError;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
		mPicDao = new PictureDao(getActivity());
		mCategoryDao = new CategoryDao(getActivity());
		// Set before the branch below, which takes the tag, recommendation method and request type
		// from it. The main screen's tab passes no flag and gets the game categories.
		mFlag = getArguments() == null ? 109 : getArguments().getInt("flag", 109);
		if (mFlag == 109) {
			mTag = "ClassifyGameFragment";
			mRequestMethonName1 = "Topic20-getGameCate";
			mChineseTag = "游戏分类";
			mRequestMethonType = 2;// 2是游戏
		} else if (mFlag == 111) {
			mRequestMethonType = 1;
			mTag = "ClassifyAppFragment";
			mRequestMethonName1 = "Topic20-getSoftCate";
			mChineseTag = "软件分类";
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.game_fragment_layout, container, false);
		mLoadingStub = (ViewStub) view.findViewById(R.id.viewstub_loading_layout);
		mEmptyStub = (ViewStub) view.findViewById(R.id.viewstub_empty_layout);
		mInfoStub = (ViewStub) view.findViewById(R.id.viewstub_pulllist);
		// A ViewStub's layout must be set before it is inflated, so this is assigned before
		// showView(0) runs.
		mInfoStub.setLayoutResource(R.layout.fh_classify_layout);
		showView(0);
		// Starts the cache read, whose completion then triggers the network load.
		initData();
		return view;
	}

	@Override
	public void initData() {
		super.initData();
		// A new list on every call, so loadingData drops whatever was shown before the cache is
		// read again.
		mList = new ArrayList<ApkCategoryInfo>();
		LogManager.d("classcate initData:");
		/**
		 * 从数据库读取数据
		 */
		readSQLdata();
	}
	
	public void isShowError(boolean isshow) {
		if (mNetErrorView != null) {
			mNetErrorView.setVisibility(isshow ? View.VISIBLE : View.GONE);
		}
	}
	
	public void isShowLoading(boolean isshow) {
		if (mDialogView != null) {
			mDialogView.setVisibility(isshow ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	/**
	 * 下拉更新
	 */
	@Override
	public void freshData() {
		loadData();
	}
	
	/**
	 * 加载本地数据
	 */
	public void readSQLdata() {
		LogManager.d("classcate readSQLdata:");
		AsyncTask<Void, Void, List<ApkCategoryInfo>> loadSQLData = new AsyncTask<Void, Void, List<ApkCategoryInfo>>() {
			
			@Override
			protected void onPostExecute(List<ApkCategoryInfo> result) {
				// A null or empty cache leaves the view unchanged, and the code goes straight on
				// to the network load below; the load runs whether or not the cache had rows.
				if (result != null && result.size() > 0) {
					mIsGetData = true;
					mList.clear();
					mList.addAll(result);
					showView(1);
					freshViewData();
					// 这里加载推荐数据
					if (mFlag == 111) {
						mRecList = mPicDao.getPictureList(110);
					} else {
						mRecList = mPicDao.getPictureList(108);
					}
					if (mRecList != null && mRecList.size() > 0) {
						freshHeadView();
					}
					
				}
				/**
				 * 获取网络数据
				 */
				loadData();
			}
			
			@Override
			protected List<ApkCategoryInfo> doInBackground(Void... params) {
				// Runs off the UI thread and reads only the rows stored under the current flag.
				LogManager.d("readsql doInBackground mFlag:" + mFlag);
				if (mFlag == 109) {
					List<ApkCategoryInfo> array = mCategoryDao.getCategoryList(109);
					return array;
				} else {// 111
					List<ApkCategoryInfo> array = mCategoryDao.getCategoryList(111);
					return array;
				}
			}
		};
		
		// Utils.isChangeMethod picks between plain execute and the shared pool from
		// ExecutorServiceUtil; every task and request in this class makes the same choice.
		if (Utils.isChangeMethod()) {
			loadSQLData.execute();
		} else {
			loadSQLData.executeOnExecutor(ExecutorServiceUtil.getInstance());
		}
	}
	
	@Override
	public void initInfoView(View view) {
		super.initInfoView(view);
		initTopViews(view);
		mListView = (PullToRefreshListView) view.findViewById(R.id.game_list_view);
		mListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// When the page counter has passed a nonzero page total, only the refresh
				// indicator is closed and no request is sent.
				if (mPages < mPage && mPages != 0) {
					onRefreshComplete();
					return;
				}
				loadData();
				
			}
		});
		// The mode ends as DISABLED, overriding the PULL_UP_TO_REFRESH set above, so the listener
		// stays registered while pulling is off.
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
	}
	
	/**
	 * 存入本地数据库
	 */
	public void saveSQLData(final List<ApkCategoryInfo> datas) {
		// onPreExecute deletes the flag's rows on the UI thread before doInBackground inserts the
		// new rows in one transaction. For flag 111 that means deleting the 111 rows, then one
		// insert per item under 111.
		AsyncTask<List<ApkCategoryInfo>, Void, Void> loadSQLData = new AsyncTask<List<ApkCategoryInfo>, Void, Void>() {
			@Override
			protected Void doInBackground(List<ApkCategoryInfo>... params) {
				try {
					List<ApkCategoryInfo> array = params[0];
					// A null or empty list skips the inserts, so the rows deleted in onPreExecute
					// are not replaced.
					if (array != null && array.size() > 0) {
						int size = array.size();
						mCategoryDao.beginTransaction();
						for (int i = 0; i < size; i++) {
							if (mFlag == 109) {
								mCategoryDao.insertCategoryInfo(array.get(i), 109);
							} else {// 111
								mCategoryDao.insertCategoryInfo(array.get(i), 111);
							}
						}
						mCategoryDao.commit();
					}
				} catch (Exception e) {
					// An exception stops the loop before commit and is only printed.
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPreExecute() {// 先删除
				if (mFlag == 109) {
					mCategoryDao.deleteCategoryInfo(109);
				} else {// 111
					mCategoryDao.deleteCategoryInfo(111);
				}
				super.onPreExecute();
			}
			
			@Override
			protected void onPostExecute(Void result) {
			}
		};
		if (Utils.isChangeMethod()) {
			loadSQLData.execute(datas);
		} else {
			loadSQLData.executeOnExecutor(ExecutorServiceUtil.getInstance(), datas);
		}
	}
	
	@Override
	public void loadingData() {
		super.loadingData();
		initData();
	}
	
	@Override
	public void loadData() {
		// With no activity attached, no request is made and no toast is shown.
		if (null == mActivity) {
			return;
		}
		if (NetUtils.isAvailable()) {// 先判断有没有网络
			NetWorkAsyn	mAsyn = new NetWorkAsyn(getActivity());
			mAsyn.setmResult(this);
			mAsyn.setMethod(mRequestMethonName);
			// Global flag that is raised while the category request runs; onRequest and onDestroy
			// clear it.
			Constants.NET_REQ_DOWNLOADING = true;
			if (Utils.isChangeMethod()) {
				// The arguments are the category type followed by the fixed value 6.
				mAsyn.execute("" + mRequestMethonType,"6");
			} else {
				mAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(), "" + mRequestMethonType,"6");
			}
		} else {
			// The error state is shown only when no cached list is on screen; the toast shows in
			// either case.
			if (!mIsGetData) {
				showView(2);
			}
			ToastUtil.show(getResources().getString(R.string.net_work_connect_fail_text));
			onRefreshComplete();
		}
	}
	
	@Override
	public void onRequest(String methodName, int code, String json) {
		LogManager.d("loadData code:" + code + ",json:" + json);
		Constants.NET_REQ_DOWNLOADING = false;
		isNetWorkError = false;
		// Any response whose method is not the category method is handled as the recommendation
		// response.
		if (methodName == mRequestMethonName) {
			if (code == 0) {
				// mList now points at the parsed list, which saveSQLData stores and freshViewData
				// hands to the adapter.
				mList = ApkCategoryInfo.getApkCatArrayJson(json);
				saveSQLData(mList);
				showView(1);
				freshViewData();
				// The recommendation request is sent only after a successful category load.
				getRecInfo();
			} else if (code == -1 && !mIsGetData) {
				isNetWorkError = true;
				showView(2);
				isShowError(isNetWorkError);
			}
		} else {
			if (code == 0) {
				if (code == 0) {
					mRecList = Picture.parsePictureList(json);
					LogManager.d("ApkCategoryInfo mRecList:" + mRecList.toString());
					savePictureSQLData(mRecList);
					freshHeadView();
				}
			}
		}
		mIsGetData = false;
	};
	
	public void savePictureSQLData(List<Picture> list) {
		if (mFlag == 109) {
			// Pictures are saved under key 108 for games and 110 otherwise, the keys that
			// readSQLdata reads back.
			mCateAsy = new SaveCatalogAsy(getActivity(), 108, null);
		} else {
			mCateAsy = new SaveCatalogAsy(getActivity(), 110, null);
		}
		if (Utils.isChangeMethod()) {
			mCateAsy.execute(list);
		} else {
			mCateAsy.executeOnExecutor(ExecutorServiceUtil.getInstance(), list);
		}
	}
	
	private void freshHeadView() {
		// While the list reports at most one header, a new ClassRecHeadView is built and added;
		// after that, the existing header is refilled with mRecList.
		if (this.getHeadViewCount() <= 1) {
			mHeaderView = new ClassRecHeadView(getActivity(), mImageLoader, mRecList);
			addHeadView(mHeaderView);
		} else if (mHeaderView != null) {
			mHeaderView.initRecInfo(mRecList);
		}
	}
	
	private void getRecInfo() {
		mAsyn1 = new NetWorkAsyn(mActivity);
		mAsyn1.setmResult(this);
		// Unlike the category request, this one calls setNotShow and leaves the global download
		// flag alone.
		mAsyn1.setNotShow();
		mAsyn1.setMethod(mRequestMethonName1);
		if (Utils.isChangeMethod()) {
			mAsyn1.execute("" + mRequestMethonType);
		} else {
			mAsyn1.executeOnExecutor(ExecutorServiceUtil.getInstance(), "" + mRequestMethonType);
		}
	}
	
	/**
	 * 刷新adapter
	 */
	public void freshViewData() {
		// The adapter is built once, and the header is added before the first setAdapter call. The
		// server's list replaces the cached one shown first.
		if (mAdapter == null) {
			freshHeadView();
			mAdapter = new CatalogListAdapter(getActivity(), mList, mImageLoader);
			mAdapter.setPullListView(mListView);
			mListView.setAdapter(mAdapter);
		} else if (mListView.getRefreshableView().getAdapter() == null) {
			freshHeadView();
			mAdapter.setPullListView(mListView);
			mListView.setAdapter(mAdapter);
		}
		// Runs on every call, so the adapter always receives the current mList, even right after
		// it was built with that list.
		mAdapter.setmArray(mList);
		this.onRefreshComplete();
		mAdapter.notifyDataSetChanged();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the global flag in case a request was still running.
		Constants.NET_REQ_DOWNLOADING = false;
		if(mList != null){
			mList.clear();
		}
	}
}
