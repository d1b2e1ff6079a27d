/*
 * Shows one ranking list, chosen by the flag, method and id arguments. It loads the list page by
 * page from the network and falls back to a local cache when offline. Network results pass through
 * onRequest to parseData, which splits the first three items of page one into a head view and
 * appends the rest to the list. parseData also caches page one and calls freshViewData to build or
 * refresh the adapter. lastPage blocks a second request for the same page until a response
 * arrives.
 */
package com.renvanex.firemarket.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.renvanex.firemarket.apkcontroll.ActionListener;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.comm.ApkUtils;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.fragment.adapter.TopMainListAdapter;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.ApkItem;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.GetSQLdateAsyn;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.util.ResultCallBack;
import com.renvanex.firemarket.util.SaveAppInfoAsy;
import com.renvanex.firemarket.util.SaveCallBack;
import com.renvanex.firemarket.view.RankHeadView;
import com.renvanex.market.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 排行榜列表页
 */
public class TopListFragment extends BaseAbListViewFragment implements
		OnRequestResult {

	TopMainListAdapter mAdapter;
	private List<ApkInfo> mApkGroup;
	private List<ApkInfo> mHeadList;

	private List<ApkInfo> mTempList;
	/**
	 * Holds the page of the request in flight, or 0 when none is pending. loadData skips a request
	 * whose page equals it.
	 */
	int lastPage;
	private GetSQLdateAsyn mGetSQLdateAsyn;
	private NetWorkAsyn mAsyn;
	private SaveAppInfoAsy mSaveAppInfoAsy;
	private int mId;
	private int mFlag;
	private int mType;
	private String method;
	/**
	 * Set when the cache read returns, whether or not it held rows. Once set, page one no longer
	 * shows the loading page.
	 */
	private boolean mIsGetData;
	/* 头部View */
	private RankHeadView mHeadView;
	private int mRequestMethonType;
	private ItemActionListener mItemActionListener;
	private String data;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		mApkGroup = new ArrayList<ApkInfo>();
		if (bundle != null) {
			mFlag = bundle.getInt("flag");
			method = bundle.getString("method");
			data = bundle.getString("data");
			mId = bundle.getInt("id");
			// Any other method leaves mType at its default of 0, the same value as downRiseFast.
			if ("downRiseFast".equals(method)) {
				mType = 0;
			} else if ("downAll".equals(method)) {
				mType = 1;
			} else if ("voteAll".equals(method)) {
				mType = 2;
			}
			if (mFlag == 1) {
				mChineseTag = "软件排行榜" + method;
			} else {
				mChineseTag = "游戏排行榜" + method;
			}

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater , ViewGroup container ,
					Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.base_fragment_layout ,
						container , false);
		mLoadingStub = (ViewStub)rootView
						.findViewById(R.id.viewstub_loading_layout);
		mEmptyStub = (ViewStub)rootView.findViewById(R.id.viewstub_empty_layout);
		mInfoStub = (ViewStub)rootView.findViewById(R.id.viewstub_pulllist);
		/* 加载正在加载页 */
		showView(0);
		loadData();
		return rootView;
	}

	@Override
	public void initInfoView(View v) {
		super.initInfoView(v);

	}

	@Override
	public void initData() {
		super.initData();
		// Ids that are multiples of ten are not reloaded here; they rely on the load started in
		// onCreateView.
		if (mId % 10 != 0) {
			loadData();
		}
	}

	/**
	 * 读取sql
	 */
	public void readSQLdata() {

		mGetSQLdateAsyn = new GetSQLdateAsyn(getActivity(), new ResultCallBack() {

			@Override
			public void onResult(List<ApkInfo> list) {
				mIsGetData = true;
				LogManager.d("readsql id:" + mId + ",list:" + list);
				if (list != null && list.size() > 0) {
					if (mApkGroup == null) {
						mApkGroup = new ArrayList<ApkInfo>();
					}
					mApkGroup.clear();
					for (int i = 0; i < list.size(); i++) {
						ApkInfo apkInfo = ApkUtils.getInstance(mActivity)
								.Compare(list.get(i));

						mApkGroup.add(apkInfo);
					}
					list.clear();
					// the cached first page holds the podium's three as well, as parseData splits it
					mHeadList = new ArrayList<ApkInfo>();
					// Example: a cached list of ten rows yields three head items and seven list
					// rows. A cached list of two rows yields two head items and an empty list.
					while (mHeadList.size() < 3 && mApkGroup.size() > 0) {
						mHeadList.add(mApkGroup.remove(0));
					}
					freshViewData();
				}
			}
		});
		// Utils.isChangeMethod chooses between the plain execute call and the shared executor. The
		// same choice is made for network loads and for cache saves.
		if (Utils.isChangeMethod()) {
			mGetSQLdateAsyn.execute(mId);
		} else {
			mGetSQLdateAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(),
					mId);
		}
	}

	/**
	 * 加载数据
	 */
	@Override
	public void loadData() {
		if (mActivity != null)
			if (NetUtils.isAvailable()) {
				// The loading page appears only for the first page, and only before any cache read
				// has returned.
				if (mPage == 1 && !mIsGetData) {
					showView(0);
				}
				LogManager.d("mpage:" + mPage + ",lastPage:" + lastPage);
				// Example: if loadData runs twice for page 2, only one request is sent. lastPage
				// stays 2 until onRequest resets it to 0.
				if (lastPage != mPage) {
					// This shared flag is raised while a ranking request is pending. onRequest
					// lowers it, and onDestroy raises it again.
					Constants.NET_REQ_DOWNLOADING = true;
					mAsyn = new NetWorkAsyn(mActivity);
					mAsyn.setmResult(this);
					mAsyn.setMethod("Rank-" + method);
					if (Utils.isChangeMethod()) {
						lastPage = mPage;
						// Sends the flag, the page number and mTotalSize, all as strings.
						mAsyn.execute(mFlag + "", mPage + "", mTotalSize
								+ "");
					} else {
						lastPage = mPage;
						mAsyn.executeOnExecutor(
								ExecutorServiceUtil.getInstance(),
								mFlag + "", mPage + "", mTotalSize + "");
					}

				}
			} else {
				// The cache read is asynchronous, so on a first offline load mIsGetData is usually
				// still false and the error page shows. If the read returns rows, freshViewData
				// later replaces the error page with the list.
				readSQLdata();
				if (!mIsGetData) {
					/* 加载页面内容错误页 */
					showView(2);
					ToastUtil.show(getActivity() , R.string.net_work_connect_fail_text);
				}

			}

	}

	public void freshViewData() {
		showView(1);
		if (mItemActionListener == null) {
			mItemActionListener = new ActionListener(getActivity());
		}
		// The adapter and head view are built only on the first call. Later calls just refresh the
		// existing adapter and do not update the head view.
		if (mAdapter == null) {
		    freshHeadView();
			mAdapter = new TopMainListAdapter(mActivity ,
					mItemActionListener , mApkGroup , mImageLoader , mType);
			mAdapter.setTagKey(mChineseTag , "");
			mAdapter.setPullListView(mListView);
			mListView.setAdapter(mAdapter);
			DownloadManager.getInstance(mActivity).registerObserver(
					mAdapter);
		}
		onRefreshComplete();
		mAdapter.notifyDataSetChanged();
		// This runs before parseData increments mPage. So with pages = 3, the third response marks
		// the list as finished.
		if (mPages <= mPage) {
			// 已经是最后一页数据
			setLastPage();
		}
	}

	/**
	 * 请求结果
	 */
	@Override
	public void onRequest(String methond , int code , String result) {
		super.onRequest(methond , code , result);
		Constants.NET_REQ_DOWNLOADING = false;
		// Reset so the same page can be requested again after a failure.
		lastPage = 0;
		// Codes other than 0 and -1 are ignored. A -1 on the first page ends the refresh without a
		// toast.
		if (code == 0) {
			try {
				JSONObject json = new JSONObject(result);
				JSONObject jsonData = json.optJSONObject("data");
				// A JSONException skips parseData, so mPage does not advance and the same page is
				// requested next time.
				parseData(jsonData);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (code == -1 && mPage <= 1) {
			/* 断网，并且是没有数据的时候 */
			onRefreshComplete();
		} else if (code == -1) {
			onRefreshComplete();
			ToastUtil.show("加载失败，上拉重新加载");
		}
	}

	/**
	 * Writes the list to the cache under mId. parseData passes mTempList here, and the completion
	 * callback clears it and sets it to null.
	 */
	public void saveSQLData(List<ApkInfo> list) {
		mSaveAppInfoAsy = new SaveAppInfoAsy(getActivity(), mId,
				new SaveCallBack() {

					@Override
					public void onResult() {
						if (mTempList != null) {
							mTempList.clear();
							mTempList = null;
						}
					}
				});
		if (Utils.isChangeMethod()) {
			mSaveAppInfoAsy.execute(list);
		} else {
			mSaveAppInfoAsy.executeOnExecutor(ExecutorServiceUtil.getInstance(),
					list);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Raised on the way out, the same state as while a request is pending.
		Constants.NET_REQ_DOWNLOADING = true;
		LogManager.d("toplist onDestroy");
		if (mAsyn != null) {
			mAsyn.cancel(true);
		}
		if (mApkGroup != null) {
			mApkGroup.clear();
		}
		mApkGroup = null;
		if (mAdapter != null) {
			DownloadManager.getInstance(mActivity).unRegisterObserver(
					mAdapter);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {

	}


	public void parseData(JSONObject jsonData) {
		// pages is stored before the items are handled, so freshViewData compares mPage against
		// this response's count.
		mPages = jsonData.optInt("pages");
		mTempList = ApkItem.parseTopicApkInfoList(jsonData.toString());
		LogManager.d("mTempList:" + (mTempList != null ? mTempList.size() : 0));
		if (mTempList != null) {
			if (mApkGroup == null) {
				mApkGroup = new ArrayList<ApkInfo>();
			}
			if (mHeadList == null) {
				mHeadList = new ArrayList<ApkInfo>();
			}
			if (mPage == 1) {
				mApkGroup.clear();
				mHeadList.clear();
			}
			for (int i = 0, size = mTempList.size(); i < size; i++) {
				ApkInfo apkinfo = ApkUtils.getInstance(mActivity)
						.Compare(mTempList.get(i));
				// the first three items of the first page go into the head view
				if (mPage == 1
						&& i < 3) {
					mHeadList.add(apkinfo);
				} else {
					mApkGroup.add(apkinfo);
				}

			}

			// Only page one is cached. The cached rows include the three head items, which
			// readSQLdata splits off again.
			if (mPage <= 1) {
				saveSQLData(mTempList);
			}
			freshViewData();
		}
        // mPage advances even when no list could be parsed from the response.
        mPage++;
		mListView.onRefreshComplete();
	}

	private void freshHeadView() {
		// A new head view is created and added only while the list reports at most one header.
		// Otherwise an existing head view just receives the new list.
		if (getHeadViewCount() <= 1) {
			initHeadView();
			addHeadView(mHeadView);
			mHeadView.setList(mHeadList);
		} else if(mHeadView != null){
			mHeadView.setList(mHeadList);
		}
	}

	public void initHeadView() {
		if (mHeadView == null) {
			mHeadView = new RankHeadView(getActivity(), mImageLoader, mType);
		}
	}
}
