/*
 * Shows a paged list of topics, first from a local cache and then from the network. readSQLdata
 * loads cached rows off the UI thread, shows them if there are any, and then calls loadData to
 * request the current page. NetWorkAsyn reports back through onRequest, which parses the reply
 * into mApkGroup, caches page 1, advances mPage and refreshes the adapter. lastPage marks the page
 * of the pending request so that loadData does not send it twice, and onRequest resets it to 0
 * when an answer arrives.
 */
package com.renvanex.firemarket.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.renvanex.firemarket.acitvity.CommListActivity;
import com.renvanex.firemarket.apkcontroll.ActionListener;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.dao.SeminarDao;
import com.renvanex.firemarket.fragment.adapter.TopicMainAdapter;
import com.renvanex.firemarket.model.ApkItem;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.util.SaveApkItemAsy;
import com.renvanex.market.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicFragment extends BaseAbListViewFragment implements OnRequestResult {

	protected SeminarDao mDao;

	/**
	 * Backing list handed to TopicMainAdapter; it is changed in place with clear and addAll, so
	 * freshViewData only needs to notify the adapter.
	 */
	private List<ApkItem> mApkGroup = new ArrayList<ApkItem>();
	private TopicMainAdapter mListAdapter;
	private NetWorkAsyn mAsyn;
	private ItemActionListener mItemActionListener;

	/**
	 * Set once cached rows are on screen, so a later network failure on page 1 does not replace
	 * them with the error view.
	 */
	private boolean mIsGetData;
	/**
	 * Page of the pending request. loadData sends nothing while mPage still equals it, so one page
	 * is not requested twice before onRequest answers and clears it.
	 */
	int lastPage;
	private SaveApkItemAsy mApkItemAsy;

	public TopicFragment() {
		super();
		mTag = "TopicFragment";
		mChineseTag = "专题";
		// Page size, sent as the second request argument.
		mTotalSize = 20;
		mDao = new SeminarDao(getActivity());
	}

	@Override
	public void initData() {
		super.initData();
		readSQLdata();
	}

	/**
	 * Empty override, so the base class's handling of visibility changes does not run for this
	 * fragment.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	}

	/**
	 * Reads the rows stored under the same key that saveSQLData writes to. onPostExecute runs on
	 * the UI thread and calls loadData whether or not any rows were found, so the network request
	 * always follows the cache read.
	 */
	@SuppressLint("NewApi")
	public void readSQLdata() {
		LogManager.d("necess readSQLdata");
		AsyncTask<Void, Void, List<ApkItem>> asy = new AsyncTask<Void, Void, List<ApkItem>>() {

			@Override
			protected void onPostExecute(List<ApkItem> result) {

				LogManager.d("necess result:" + result.size());
				if (result != null && result.size() > 0) {
					mApkGroup.clear();
					mApkGroup.addAll(result);
					showView(1);
					freshViewData();
					mIsGetData = true;
					// Clearing the returned list is harmless because addAll has already copied its
					// elements into mApkGroup.
					result.clear();
				}
				loadData();

			}

			@Override
			protected List<ApkItem> doInBackground(Void... params) {
				return mDao.getSeminarList(108);
			}
		};
		// Utils.isChangeMethod selects between AsyncTask's default execute and the shared
		// ExecutorServiceUtil pool; the same switch appears in each task start below.
		if (Utils.isChangeMethod()) {
			asy.execute((Void[]) null);
		} else {
			asy.executeOnExecutor(ExecutorServiceUtil.getInstance(),
					(Void[]) null);
		}
	}

	/**
	 * Requires an attached activity and no pending request for mPage. For example, with mPage 2
	 * and lastPage 0 it sends "2" and "20" and sets lastPage to 2, and a second call before the
	 * reply does nothing.
	 */
	@Override
	public void loadData() {
		if (mActivity != null && lastPage != mPage) {
			if (NetUtils.isAvailable()) {
				mAsyn = new NetWorkAsyn(getActivity());
				mAsyn.setmResult(TopicFragment.this);
				mAsyn.setMethod("Topic20-getTopicList");

				if (Utils.isChangeMethod()) {
					lastPage = mPage;
					mAsyn.execute(String.valueOf(mPage), String.valueOf(mTotalSize));
				} else {
					lastPage = mPage;
					mAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(),
							String.valueOf(mPage), String.valueOf(mTotalSize));
				}

			} else {
				// When offline, the error view appears only if nothing is cached, but the toast
				// always shows and onRefreshComplete ends the pull gesture.
				if (!mIsGetData) {
					showView(2);
				}
				ToastUtil.show(getResources().getString(
						R.string.net_work_connect_fail_text));
				onRefreshComplete();
			}
		}
	}

	public void addListViewSetting() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is not a data row, so positions 1 to size map to indices 0 to size-1;
				// for example, position 3 opens item 2.
				if (position > 0 && position <= mApkGroup.size()) {
					ApkItem ai = mApkGroup.get(position - 1);
					Intent intent = new Intent(getActivity(),
							CommListActivity.class);
					intent.putExtra("show", true);
					intent.putExtra("id", ai.getId());
					intent.putExtra("title", ai.getTitle());
					intent.putExtra("desc", ai.getIntro());
					intent.putExtra("image", ai.getImage());
					intent.putExtra("tag", "专题列表");
					// Passes the method name and the topic id so that CommListActivity can request
					// this topic's contents.
					intent.putExtra("method", "Topic20-getTopic");
					getActivity().startActivity(intent);
				}
			}
		});
	}

	/**
	 * Creates the action listener and the adapter lazily on the first call, binding the adapter to
	 * mApkGroup and attaching the click handler once; later calls only notify the adapter.
	 */
	public void freshViewData() {
		if (mItemActionListener == null) {
			mItemActionListener = new ActionListener(getActivity());
		}
		if (mListAdapter == null) {
			mListAdapter = new TopicMainAdapter(getActivity(), mApkGroup,
					mListView, mImageLoader);
			mListView.setAdapter(mListAdapter);
			addListViewSetting();
		}
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onRequest(String method, int what, String obj) {
		LogManager.e("method:" + method + "\t json:" + obj);
		super.onRequest(method, what, obj);
		// Clears the pending-page guard on every reply, success or failure, so the next loadData
		// can send a request.
		lastPage = 0;
		if (what == 0) {
			showView(1);
		} else {
			// A -1 failure on the first page shows the error view and returns before any
			// method-specific handling; other failures show a toast and fall through.
			if (what == -1 && mPage == 1) {
				showView(2);
				onRefreshComplete();
				return;
			}
			onRefreshComplete();
			if (mActivity != null) {
				Toast.makeText(getActivity(),
						"\u52a0\u8f7d\u5931\u8d25\uff0c\u4e0a\u62c9\u91cd\u65b0\u52a0\u8f7d", Toast.LENGTH_SHORT)
						.show();
			}

		}
		if (method.equals("Topic20-getTopicList")) {

			if (what == 0) {
				try {
					try {
						JSONObject jsonobj = new JSONObject(obj)
								.optJSONObject("data");
						// Total number of pages reported by the server, compared with mPage below.
						mPages = jsonobj.optInt("pages");
						if (mApkGroup == null) {
							mApkGroup = new ArrayList<ApkItem>();
						}
						// Page 1 replaces the list and later pages append to it; only page 1 is
						// passed to the cache.
						if (mPage == 1) {
							mApkGroup.clear();
						}
						mApkGroup.addAll(ApkItem.parseTopicInfoList(obj));
						if (mPage == 1) {
							saveSQLData(mApkGroup);
						}
						onRefreshComplete();
						// For example, with mPages 3 and mPage 3 the list is marked as finished,
						// and mPage then becomes 4.
						if (mPages <= mPage) {
							setLastPage();
						}
						mPage+=1;
						if (mListView == null) {
							showView(1);
						}
						freshViewData();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} finally {
				}

			} else {
				// A failure on a later page, or while cached rows are shown, keeps the current
				// view.
				if (!mIsGetData && mPage == 1) {
					showView(2);
				}
			}
		}
	}

	@SuppressLint("NewApi")
	public void saveSQLData(List<ApkItem> apkItems) {
		mApkItemAsy = new SaveApkItemAsy(getActivity(), 108, null);
		if (Utils.isChangeMethod()) {
			mApkItemAsy.execute(apkItems);
		} else {
			mApkItemAsy.executeOnExecutor(ExecutorServiceUtil.getInstance(),
					apkItems);
		}
	}
}
