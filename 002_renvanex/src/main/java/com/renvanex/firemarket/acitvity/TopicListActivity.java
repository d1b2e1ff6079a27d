/*
 * Shows a paged list of Evaluation items fetched with the "Review-getList" request, under the
 * title taken from the "title" intent extra. loadData starts at most one request per page number,
 * guarded by lastPage, and reports through onRequest. On success, onRequest reads the page count
 * into mPages, appends the "rows" array to mApkGroup (clearing it first for page 1), advances
 * mPage and calls freshViewData. freshViewData builds the adapter and click handler once,
 * refreshes the list and marks the end of paging. Constants.NET_REQ_DOWNLOADING is set true while
 * a request is out and false on a response or on destroy.
 */
package com.renvanex.firemarket.acitvity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.fragment.adapter.TopicMain1Adapter;
import com.renvanex.firemarket.lucky.EvaluationActivity;
import com.renvanex.firemarket.model.Evaluation;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged list of Evaluation items titled by the "title" extra. Each page is requested once unless
 * the request fails, and is appended to mApkGroup.
 */
public class TopicListActivity extends ListTitleBaseActivity implements OnRequestResult{
	private NetWorkAsyn mAsyn;
	private TopicMain1Adapter mAdapter;
	private String mTitle;
	private List<Evaluation> mApkGroup;
	int lastPage;//用这个变量判断当前页是否已经请求过，如果请求过，则不再请求

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();

		// The intent must carry extras, or getExtras() returns null and this line throws; the
		// title and tag are assigned before super.onCreate so they are already set while the base
		// class initializes.
		mTitle = intent.getExtras().getString("title");
		mTag = mTitle;
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobileStats.sendPathLog(TopicListActivity.this, mTitle, 0, "start","");
	}

	@Override
	protected void loadData() {
		super.loadData();
		if (NetUtils.isAvailable()) {
			// The loading view is shown only for the first page; later pages load beneath the
			// existing rows.
			if (mPage == 1) {
				showView(0);
			}
			// Repeated loadData calls for the same page are ignored. For example, while page 2 is
			// in flight, mPage and lastPage are both 2, so no second request starts.
			if(lastPage != mPage){
				mAsyn = new NetWorkAsyn(this);
				mAsyn.setmResult(this);
				Constants.NET_REQ_DOWNLOADING = true;
				mAsyn.setMethod("Review-getList");
				if(Utils.isChangeMethod()) {
					// lastPage is recorded before the request starts in both branches, so a second
					// call made before the response arrives is already blocked.
					lastPage = mPage;
					mAsyn.execute(mPage + "", mTotalSize + "");
				}else {
					lastPage = mPage;
					mAsyn.executeOnExecutor(ExecutorServiceUtil
							.getInstance(), mPage + "", mTotalSize + "");
				}
			}

		} else {
			// 无网络时显示加载失败的界面
			showView(2);
			// Resetting lastPage lets the next loadData call retry the same page once the network
			// is back.
			lastPage = 0;
			ToastUtil.show(getResources().getString(
					R.string.net_work_connect_fail_text));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Constants.NET_REQ_DOWNLOADING = false;
		mApkGroup = null;
	}

	@Override
	public void onRequest(String method, int code, String json) {
		LogManager.e("method:" + method + "\tjson:" + json);
		Constants.NET_REQ_DOWNLOADING = false;

		try {
			if (method.equals("Review-getList")) {
				if (code == 0) {
					showView(1);
					try {
						JSONObject object = new JSONObject(json)
								.optJSONObject("data");
						mPages = object.optInt("pages");

						if (mApkGroup == null) {
							mApkGroup = new ArrayList<Evaluation>();
						}
						// Loading page 1 again, as a pull-to-refresh does, replaces the old rows
						// instead of appending duplicates.
						if (mPage == 1) {
							mApkGroup.clear();
						}

						mApkGroup.addAll(Evaluation.parse2List(object
								.optJSONArray("rows").toString()));
						LogManager.d("mApkGroup:" + mApkGroup.size());
						onRefreshComplete();
						// After page 1 loads, mPage becomes 2 while lastPage stays 1, so the next
						// loadData passes the lastPage check and requests page 2.
						mPage++;
						if (mListView == null) {
							showView(1);
						}
						freshViewData();
					} catch (JSONException e) {
						e.printStackTrace();
						// Clearing lastPage after a parse error allows the same page to be
						// requested again.
						lastPage = 0;
						onRefreshComplete();
						ToastUtil.show(getResources().getString(
								R.string.net_work_connect_fail_text));
					}

				} else {
					// A non-zero code resets lastPage for a retry; the error view replaces the
					// list only on the first page, so rows already loaded stay visible.
					lastPage = 0;
					onRefreshComplete();
					if (mPage == 1) {
						showView(2);
					}
				}

			}

		} catch (Throwable e) {
			throw e;
		}

	}

	public void freshViewData() {
		if (mAdapter == null) {
			mAdapter = new TopicMain1Adapter(TopicListActivity.this, mApkGroup,
					imageLoader);

			mListView.setAdapter(mAdapter);

			mListView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The clicked position counts one row ahead of the data, so 1 is subtracted to
					// index mApkGroup; position 1 maps to item 0.
					int llistPosition = position - 1;

					Evaluation app = mApkGroup.get(llistPosition);

					Intent intent = new Intent(TopicListActivity.this,
							EvaluationActivity.class);
					intent.putExtra("info", app.getApp());
					intent.putExtra("url", app.getReview_url());
					intent.putExtra("from", "list");// 来自list的跳转
					intent.putExtra("title", app.getTitle());
					intent.putExtra("conver_url", app.getCover_url());
					intent.putExtra("content", app.getContent());
					startActivity(intent);

					MobileStats.sendPathLog(TopicListActivity.this, mTitle, 0, "start", mApkGroup.get(llistPosition).getTitle());
				}
			});
		}

		// The adapter is told how many header rows precede its items, so its positions line up
		// with the list's.
		int headerViews = mListView.getRefreshableView().getHeaderViewsCount();
		mAdapter.setPosStart(headerViews);
		mAdapter.notifyDataSetChanged();

		// mPage has already been advanced, so with mPages = 3, loading page 3 leaves mPage = 4 > 3
		// and paging stops; mPages = 0 means no count was received and never stops paging.
		if (mPage > mPages && mPages != 0) {
			setLastPage();
		}

	}

	@Override
	protected String setTitel() {
		return mTitle;
	}

}
