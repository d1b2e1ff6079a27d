/*
 * Shows a paged list of must-have apps under a header of recommended pictures. initData reads
 * cached app groups for key 107 on a background task, shows them if there are any, and then always
 * calls loadData to fetch the current page through "Topic20-getBaseNec". Replies come back in
 * onRequest. Each page's groups are flattened by initApkList into NecApkInfo rows in mApkList,
 * which the adapter displays. Page 1 also re-caches its groups and requests "Topic20-getOperNec"
 * for header pictures, which are cached under 106. lastPage and mPage together stop the same page
 * from being requested twice.
 */
package com.renvanex.firemarket.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.renvanex.firemarket.apkcontroll.ActionListener;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.dao.PictureDao;
import com.renvanex.firemarket.dao.SeminarDao;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.fragment.adapter.NecessAdapter;
import com.renvanex.firemarket.model.ApkItem;
import com.renvanex.firemarket.model.NecApkInfo;
import com.renvanex.firemarket.model.Picture;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.util.SaveApkItemAsy;
import com.renvanex.firemarket.util.SavePictureAsy;
import com.renvanex.firemarket.view.RecHeadView;
import com.renvanex.market.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NecessFragment extends BaseAbListViewFragment implements
		OnRequestResult {

	/**
	 * True once cached rows have been shown; a failed or offline load then keeps the existing list
	 * instead of switching to the error view (showView(2)).
	 */
	private boolean mIsGetData;
	private SaveApkItemAsy mApkItemAsy;
	private List<ApkItem> mApkGroup;
	protected SeminarDao mDao;
	private SavePictureAsy mPictureAsy;
	private PictureDao mPicDao;
	/**
	 * Page number of the last request sent. loadData does nothing while it equals mPage, so a page
	 * goes out only once until a successful reply advances mPage or a failure sets this to -1.
	 */
	int lastPage;

	private ItemActionListener mItemActionListener;
	private NecessAdapter mListAdapter;
	/**
	 * The same list instance is handed to NecessAdapter, so it is only cleared and appended to,
	 * never replaced.
	 */
	private List<NecApkInfo> mApkList;
	private NetWorkAsyn mAsyn;
	private List<Picture> mRecList;
	private NetWorkAsyn mAsyn1;

	public NecessFragment() {
		mTag = "NecessFragment";
		mChineseTag = "精选装机必备";
		mDao = new SeminarDao(getActivity());
		mPicDao = new PictureDao(getActivity());
	}

	@Override
	public void initData() {
		super.initData();
		mApkGroup = new ArrayList<ApkItem>();
		mApkList = new ArrayList<NecApkInfo>();
		readSQLdata();
	}

	/**
	 * Utils.isChangeMethod picks plain execute() or the shared ExecutorServiceUtil pool; every
	 * task in this class uses the same dispatch.
	 */
	public void savePictureSQLData(List<Picture> rlts, int loadingType) {
		mPictureAsy = new SavePictureAsy(getActivity(), loadingType, null);
		if (Utils.isChangeMethod()) {
			mPictureAsy.execute(rlts);
		} else {
			mPictureAsy.executeOnExecutor(ExecutorServiceUtil.getInstance(),
					rlts);
		}
	}

	@SuppressLint("NewApi")
	public void saveSQLData(List<ApkItem> rlts) {
		mApkItemAsy = new SaveApkItemAsy(getActivity(),
				107, null);
		if (Utils.isChangeMethod()) {
			mApkItemAsy.execute(rlts);
		} else {

			mApkItemAsy.executeOnExecutor(ExecutorServiceUtil.getInstance(),
					rlts);
		}
	}

	@SuppressLint("NewApi")
	public void readSQLdata() {
		LogManager.d("necess readSQLdata");
		AsyncTask<Void, Void, List<ApkItem>> mAsyTask = new AsyncTask<Void, Void, List<ApkItem>>() {

			@Override
			protected void onPostExecute(List<ApkItem> result) {
				// mApkGroup is null only after onDestroy, so a cache read that finishes after
				// destruction stops here.
				if (mApkGroup == null) {
					return;
				}
				LogManager.d("necess result:" + result.size());
				if (result != null && result.size() > 0) {
					mApkGroup.clear();
					mApkGroup.addAll(result);
					initApkList();
					showView(1);
					freshViewData();
					mIsGetData = true;
					result.clear();
					// Key 106 is the one onRequest passes to savePictureSQLData for header
					// pictures.
					mRecList = mPicDao
							.getPictureList(106);
					if (mRecList != null && mRecList.size() > 0) {
						freshHeadView();
					}
				}
				// Runs whether or not the cache had rows, so a network refresh always follows the
				// cache read.
				loadData();
			}

			@Override
			protected List<ApkItem> doInBackground(Void... params) {

				return mDao.getSeminarList(107);
			}
		};
		if (Utils.isChangeMethod()) {
			mAsyTask.execute((Void[]) null);
		} else {
			mAsyTask.executeOnExecutor(ExecutorServiceUtil.getInstance(), null);
		}
	}

	@Override
	public void loadData() {
		if (mActivity == null || lastPage == mPage) {
			return;
		}

		if (NetUtils.isAvailable()) {
			mAsyn = new NetWorkAsyn(mActivity);
			mAsyn.setmResult(this);
			mAsyn.setMethod("Topic20-getBaseNec");
			if (Utils.isChangeMethod()) {
				// Recorded before execute, so a second call made while this request is still
				// pending returns early at the lastPage check.
				lastPage = mPage;
				mAsyn.execute(mPage + "");
			} else {
				lastPage = mPage;
				mAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(), mPage
						+ "");
			}
		} else {
			// Offline: the error view appears only when nothing was shown from the cache; the
			// pull-refresh indicator is still stopped.
			if (!mIsGetData)
				showView(2);
			ToastUtil.show(getResources().getString(
					R.string.net_work_connect_fail_text));
			onRefreshComplete();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	}

	/**
	 * The first call creates the adapter, adds the header, and passes the header count as the
	 * position offset. Later calls only refresh the data.
	 */
	public void freshViewData() {
		if (mItemActionListener == null) {
			mItemActionListener = new ActionListener(getActivity());
		}
		if (mListAdapter == null) {
			// The header must be added before setAdapter so that getHeaderViewsCount includes it.
			freshHeadView();
			mListAdapter = new NecessAdapter(getActivity(), mApkList,
					mImageLoader, mItemActionListener);
			mListAdapter.setTagKey(mChineseTag, "");
			int head = mListView.getRefreshableView().getHeaderViewsCount();
			mListAdapter.setPosStart(head);
			mListAdapter.setPullListView(mListView);
			mListView.setAdapter(mListAdapter);
			DownloadManager.getInstance(mActivity).registerObserver(
					mListAdapter);

		}

		onRefreshComplete();
		mListAdapter.notifyDataSetChanged();

		// mPages of 0 means the total is not known yet. Example: with mPages=3, the page-3 reply
		// reaches here with mPage still 3, because onRequest increments it only afterwards, so the
		// last page is marked.
		if (mPage >= mPages && mPages != 0) {
			setLastPage();
		}

	}

	private void getRecInfo() {
		mAsyn1 = new NetWorkAsyn(mActivity);
		mAsyn1.setmResult(this);
		mAsyn1.setNotShow();
		mAsyn1.setMethod("Topic20-getOperNec");
		if (Utils.isChangeMethod()) {
			mAsyn1.execute();
		} else {
			mAsyn1.executeOnExecutor(ExecutorServiceUtil.getInstance());
		}
	}

	@Override
	public void onRequest(String method, int status, String result) {
		super.onRequest(method, status, result);
		if (method.equals("Topic20-getBaseNec")) {
			if (status == 0) {
				showView(1);
				JSONObject object;
				try {
					object = new JSONObject(result);
					JSONObject data = object.optJSONObject("data");
					mPages = data.optInt("pages");
					if (mApkGroup == null) {
						mApkGroup = new ArrayList<ApkItem>();
					}
					// Page 1 means a fresh load. Both lists are emptied and the header pictures
					// are fetched again.
					if (mPage == 1) {
						mApkGroup.clear();
						mApkList.clear();
						getRecInfo();
					}
					// mApkGroup is replaced by this page's groups alone, while initApkList appends
					// to mApkList. Example: page 1 with 2 groups of 3 apps gives 6 rows, and page
					// 2's rows are added after them.
					mApkGroup = ApkItem.parse2List(data.optJSONArray("rows")
							.toString());
					initApkList();
					// Only page 1 is written to the cache, so readSQLdata restores just the first
					// page.
					if (mPage == 1) {
						saveSQLData(mApkGroup);
					}
					onRefreshComplete();
					if (mListView == null) {
						showView(1);
					}

					LogManager.d("mApkGroup:" + mApkGroup.size());
					freshViewData();
					// After this, mPage differs from lastPage, so the next loadData requests the
					// following page.
					mPage++;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				if (!mIsGetData) {
					showView(2);
				}
				// Lets loadData retry the same page.
				lastPage = -1;
				onRefreshComplete();
			}
		} else if (method.equals("Topic20-getOperNec")) {
			if (status == 0) {
				mRecList = Picture.parsePicList(result);
				// Header pictures are cached under 106, the key readSQLdata reads them back with.
				savePictureSQLData(mRecList,
						106);
				freshHeadView();
			}
		}
	}

	/**
	 * Flattens groups into rows. Each row gets its group's title, its index j within the group and
	 * the group index i. Example: group 0 holding two apps yields rows (0,0) and (0,1).
	 */
	private void initApkList() {
		for (int i = 0; i < mApkGroup.size(); i++) {
			int size = mApkGroup.get(i).parseExtra2NecList().size();
			for (int j = 0; j < size; j++) {
				NecApkInfo mInfo = mApkGroup.get(i)
						.parseExtra2NecList().get(j);
				mInfo.setTitle(mApkGroup.get(i).getTitle());
				mInfo.setPosition(j);
				mInfo.setFposition(i);
				mApkList.add(mInfo);
			}
		}
	}

	RecHeadView mHeaderView;

	private void freshHeadView() {
		LogManager.d("freshHeadView:" + mRecList);
		// With one or fewer headers, a new RecHeadView is built and added; otherwise the existing
		// one is refilled. Repeated calls therefore keep a single recommendation header.
		if (getHeadViewCount() <= 1) {
			mHeaderView = new RecHeadView(getActivity(), mImageLoader, mRecList);
			addHeadView(mHeaderView);
		} else {
			if (mHeaderView != null) {
				mHeaderView.initRecInfo(mRecList);
			}
		}
		if (mListAdapter != null) {
			// Keeps the adapter's position offset equal to the header count after a header has
			// been added.
			mListAdapter.setPosStart(getHeadViewCount());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mAsyn != null)
			mAsyn.cancel(true);
		if (mApkGroup != null) {
			mApkGroup.clear();
		}
		mApkGroup = null;
		if (mListAdapter != null) {
			DownloadManager.getInstance(mActivity).unRegisterObserver(
					mListAdapter);
		}
	}

}
