/*
 * Paged grid of app items for one topic, identified by the tid extra. loadData requests
 * Topic20-getList with the topic id, page number, page size and a fixed "1" on a background task.
 * onRequest parses the reply's rows into one growing list, and refreshList binds that list to a
 * grid adapter that is created once. Paging state, view states and end-of-list marking come from
 * the list base class.
 */
package com.renvanex.market.acitvity;

import android.os.Bundle;

import com.renvanex.market.apkcontroll.ActionDialog;
import com.renvanex.market.apkcontroll.ApkController;
import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.comm.NetworkUtil;
import com.renvanex.market.comm.request.RequestListener;
import com.renvanex.market.comm.request.RequestTask;
import com.renvanex.market.fragment.adapter.ApkGridAdapter;
import com.renvanex.market.model.ApkItem;
import com.renvanex.market.util.Logger;
import com.renvanex.market.util.ThreadPool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GridListActivity extends ListTitleBaseActivity implements
		RequestListener {

	private String  title, tid;
	private RequestTask apiRequestTask;
	
	private List<ApkItem> apkList;
	private ApkGridAdapter apkGridAdapter;
	private ApkController apkController;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Bundle bundle = getIntent().getExtras();
		tid = bundle.getString("tid");
		title = bundle.getString("title");
		mTag = title;
		super.onCreate(savedInstanceState);
	}


	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void loadData() {
		super.loadData();
		if(NetworkUtil.isNetworkAvailable()){
			if(pageIndex == 1){
				showState(STATE_LOADING);
			}
			apiRequestTask  = new RequestTask(this);
			apiRequestTask.setListener(this);
			apiRequestTask.setMethod("Topic20-getList");
			// Below Honeycomb the plain execute is used; from Honeycomb on, the task runs on the
			// shared thread pool executor.
			if (AppUtils.isBelowHoneycomb()) {
				apiRequestTask.execute(tid, pageIndex+"", pageSize+"","1");
			} else {
				apiRequestTask.executeOnExecutor(ThreadPool.getExecutor(),tid, pageIndex+"", pageSize+"","1");
			}
		}else{
			showState(STATE_EMPTY);
		}
	}
	
	@Override
	public void onRequest(String method, int code, String result) {
		// Replies for other methods are ignored; a non-zero code is handled as a parse failure.
		if(method.equals("Topic20-getList") && code == 0){
			showState(STATE_INFO);
			try {
			JSONObject baseObj = new JSONObject(result);
			JSONObject  dataObj = baseObj.optJSONObject("data");
			// A missing pages field gives 0, which refreshList treats as no known end.
			totalPages = dataObj.optInt("pages");
            if(apkList == null){
            	apkList = new ArrayList<ApkItem>();
            }
            // Page 1 replaces the list, as a refresh does, and later pages append to it.
            if(pageIndex == 1){
            	apkList.clear();
            }
            // The rows array is turned back into a string and then parsed into items.
            apkList.addAll(ApkItem.parse2List(dataObj.optJSONArray("rows").toString()));
			postLayoutUpdate();
            // Incremented before refreshList, so its end check compares totalPages with the next
            // page number, which is one past the page just shown.
            pageIndex++;
            if (listView == null) {
				showState(STATE_INFO);
			}
			Logger.d("mApkGroup:"+apkList.size());
			refreshList();
			} catch (JSONException e) {
				e.printStackTrace();
				// A parse failure on the first page shows the empty view with its retry button,
				// while on later pages it only ends the pull-up.
				if (pageIndex == 1) {
					showState(STATE_EMPTY);
				} else {
					listView.onRefreshComplete();
				}
			}
		} else if (method.equals("Topic20-getList")) {
			if (pageIndex == 1) {
				showState(STATE_EMPTY);
			} else {
				listView.onRefreshComplete();
			}
		}
	}
	

	public void refreshList() {
		if (apkGridAdapter == null) {
			if (apkController == null) {
				apkController = new ActionDialog(this);
			}
			apkGridAdapter = new ApkGridAdapter(this, apkList, imageLoader, apkController);
			apkGridAdapter.setStatsTag(mTag,"");
			listView.setAdapter(apkGridAdapter);
		}
		apkGridAdapter.notifyDataSetChanged();
		// For example, with 3 total pages, pageIndex is already 4 after page 3 is added, so 4 > 3
		// marks the end.
		if(pageIndex > totalPages && totalPages != 0){
			markEnd();
		}
	}

	@Override
	protected String setTitel() {
		return title;
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The adapter is released only if it was created, which needs a successful first reply.
		if(apkGridAdapter != null){
			apkGridAdapter.release();
		}
	}
}
