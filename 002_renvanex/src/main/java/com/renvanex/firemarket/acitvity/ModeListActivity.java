/*
 * Shows a paged list of ApkItem entries for one topic, using the tid and title passed in the
 * launching intent's extras. loadData requests page mPage through the "Topic20-getList" method.
 * onRequest parses the reply's data object, stores the page count, appends the rows (replacing
 * them on page 1), advances mPage and refreshes the adapter. lastPage blocks a second request for
 * the same page until a failure resets it to 0.
 */
package com.renvanex.firemarket.acitvity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.fragment.adapter.TopicMain2Adapter;
import com.renvanex.firemarket.model.ApkItem;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ModeListActivity extends ListTitleBaseActivity implements
		OnRequestResult {

	private NetWorkAsyn mAsyn;
	private TopicMain2Adapter mAdapter;
	private String mTid;
	private String mTitle;
	private List<ApkItem> mApkGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		// Extras are read before super.onCreate, so mTid and mTitle are set before the base setup
		// runs.
		mTid = b.getString("tid");
		mTitle = b.getString("title");
		LogUtils.d("title:" + mTitle);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected String setTitel() {
		return mTitle;
	}
	
	@Override
	protected void loadData() {
		super.loadData();
		if (NetUtils.isAvailable()) {
			// The loading view covers only the first page; later pages keep the list on screen.
			if (mPage == 1) {
				showView(SHOW_LOADING);
			}
			// Example: requesting page 2 sets lastPage to 2. Another pull before the reply arrives
			// sees 2 == 2 and sends nothing.
			if (lastPage != mPage) {// 单页验证机制
				mAsyn = new NetWorkAsyn(this);
				mAsyn.setmResult(this);
				mAsyn.setMethod("Topic20-getList");
				// Both branches send the same arguments (tid, page, page size and an empty string)
				// and differ only in the executor used.
				if (Utils.isChangeMethod()) {
					lastPage = mPage;
					mAsyn.execute(mTid, mPage + "", mTotalSize +"", "");
				} else {
					lastPage = mPage;
					mAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(),
							mTid, mPage + "", mTotalSize+"", "");
				}
			}
		} else {
			showView(SHOW_EMPTY);
			// When offline, the empty view is shown and lastPage is reset, so the retry button can
			// request the same page again.
			lastPage = 0;
		}
	}

	int lastPage;

	@Override
	public void onRequest(String method, int code, String json) {
		if (method.equals("Topic20-getList")) {
			if (code == 0) {
				showView(SHOW_INFO);
				try {
					JSONObject dataObject = new JSONObject(json)
							.optJSONObject("data");
					mPages = dataObject.optInt("pages");
					if (mApkGroup == null) {
						mApkGroup = new ArrayList<ApkItem>();
					}
					// Page 1 replaces the rows, which includes a restart from freshData.
					if (mPage == 1)
						mApkGroup.clear();
					mApkGroup
							.addAll(ApkItem.parse2List(dataObject.optJSONArray(
									"rows").toString()));
					onRefreshComplete();

					// mPage advances only after a successful parse, so a failed page is requested
					// again next time.
					mPage++;
					if (mListView == null) {
						showView(SHOW_INFO);
					}
					LogManager.d("mApkGroup:" + mApkGroup.size());
					freshViewData();
				} catch (JSONException e) {
					e.printStackTrace();
					onLoadFailed();
				}
			} else {
				onLoadFailed();
			}
		}
	}

	/**
	 * A failure on a later page keeps the current rows; the empty view appears only when page 1
	 * fails.
	 */
	private void onLoadFailed() {
		lastPage = 0;
		onRefreshComplete();
		if (mPage == 1) {
			showView(SHOW_EMPTY);
		}
	}

	/**
	 * The adapter is created once over the shared mApkGroup list, so later addAll calls appear
	 * after notifyDataSetChanged.
	 */
	public void freshViewData() {
		if (mAdapter == null) {
			mAdapter = new TopicMain2Adapter(this, this.mApkGroup, imageLoader);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
				}
			});
		}
		mAdapter.notifyDataSetChanged();
	}
}
