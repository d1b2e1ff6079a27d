/*
 * Lists the send and receive records of one file category, chosen by the "flag" argument (0 apps,
 * 1 photos, 2 videos, 3 music), reading them from FastDao on a background task. It registers with
 * FastManager to receive select-all and refresh calls. After each load or select-all it reports
 * the category's item count and selected count back to FastManager. The adapter is created on the
 * first load that has data and is given new lists afterwards.
 */
package com.renvanex.firemarket.fragment;

import android.os.AsyncTask;
import android.os.Bundle;

import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.dao.FastDao;
import com.renvanex.firemarket.fastutil.FastDataChangListen;
import com.renvanex.firemarket.fastutil.FastManager;
import com.renvanex.firemarket.fragment.adapter.FastRecordAdapter;
import com.renvanex.firemarket.model.SendFile;
import com.renvanex.firemarket.ui.listview.PullToRefreshBase;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.market.R;

import java.util.ArrayList;
import java.util.List;

public class FastItmeFragment extends BaseAbListViewFragment implements
		OnRequestResult,FastDataChangListen {

	private FastRecordAdapter mFastRecordAdapter;

	private List<SendFile> mSendFileList;

	public FastDao mFastDao;

	private int mFlag;

	/**
	 * 手动启动一个线程
	 */
	private AsyncTask<Integer, Void, List<SendFile>> mGetDataAsyncTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSendFileList = new ArrayList<SendFile>();
		mFastDao = new FastDao(getActivity());
		mEmptyString = getString(R.string.empty_string_tip);
		Bundle bundle = getArguments();
		if (bundle != null) {
			// Without arguments mFlag stays 0, so the fragment behaves as the apps tab.
			mFlag = bundle.getInt("flag");
		}

		switch (mFlag) {
		case 0:
			mTag = "应用";
			break;
		case 1:
			mTag = "照片";
			break;
		case 2:
			mTag = "视频";
			break;
		case 3:
			mTag = "音乐";
			break;
		default:
			break;
		}
		// Pairs with the unRegisterObserver call in onDestroy.
		FastManager.getInstance(getActivity()).registerObserver(this);
	}

	@Override
	public void initData() {
		super.initData();
		readSQLdata();
	}

	/**
	 * 读取数据库，由于耗时，手动启用一个线程
	 */
	public void readSQLdata() {

		mGetDataAsyncTask = new AsyncTask<Integer, Void, List<SendFile>>() {

			@Override
			protected List<SendFile> doInBackground(Integer... arg0) {
				// The category arrives as the task's single parameter, passed when the task is
				// executed.
				int flag = arg0[0];
				return mFastDao.getFastInfoList(flag);
			}

			@Override
			protected void onPostExecute(List<SendFile> result) {
				super.onPostExecute(result);
				// The result replaces the list reference rather than refilling it, so
				// freshViewData must give the new list to the adapter.
				mSendFileList = result;
				if (mSendFileList == null || mSendFileList.size() <= 0) {
					showView(2);
					showOnlyEmptyTextview();
				} else {
					showView(1);
					freshViewData();
				}
				// Each load reports the total with zero selected; for example, 5 records on the
				// photo tab send (1, 5, 0, null).
				FastManager.getInstance(getActivity()).notifySelectCountChange(mFlag, mSendFileList == null ? 0 : mSendFileList.size(), 0, null);
			}
		};
		if (Utils.isChangeMethod()) {
			mGetDataAsyncTask.execute(mFlag);
		} else {
			mGetDataAsyncTask.executeOnExecutor(
					ExecutorServiceUtil.getInstance(), mFlag);
		}
	}

	public void freshViewData() {

		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
		if (mFastRecordAdapter == null) {
			mFastRecordAdapter = new FastRecordAdapter(getActivity(),
					mSendFileList, mFlag);
			mListView.setAdapter(mFastRecordAdapter);
		} else {
			// An existing adapter is handed the new list object, since onPostExecute replaced
			// mSendFileList.
			mFastRecordAdapter.setList(mSendFileList);
		}
		onRefreshComplete();
		// 通知界面数据刷新了
		mFastRecordAdapter.notifyDataSetChanged();
	}

	/**
	 * Left empty without calling super, so the parent class's version of this method never runs
	 * for this fragment.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mSendFileList != null) {
			mSendFileList.clear();
			mSendFileList = null;
		}
		FastManager.getInstance(getActivity()).unRegisterObserver(this);
	}

	@Override
	public void onSelectAll(int flag, boolean isselect) {
		// The call carries a category flag, and a fragment whose flag differs ignores it.
		if (mFlag == flag) {
			if (mSendFileList == null || mSendFileList.size() <= 0) {
				return;
			}
			int len = mSendFileList.size();
			// Marks every record, so the selected count reported below is either all of them or
			// none.
			for (int i = 0; i < len; i++) {
				mSendFileList.get(i).setSelect(isselect);
			}
			if (mFastRecordAdapter != null) {
				mFastRecordAdapter.notifyDataSetChanged();
			}
			// With 4 records, selecting all reports (flag, 4, 4, list), and deselecting reports
			// (flag, 4, 0, null).
			FastManager.getInstance(getActivity()).notifySelectCountChange(
					mFlag, len, isselect ? len : 0, isselect ? mSendFileList : null);
		}
	}

	@Override
	public void fresh() {
		// A refresh request starts a new read task and replaces mGetDataAsyncTask with it.
		readSQLdata();
	}

}
