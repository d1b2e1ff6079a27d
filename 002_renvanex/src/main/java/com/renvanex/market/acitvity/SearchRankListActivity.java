/*
 * Shows a paged list of hot search keywords, each paired with an app. loadData sends a
 * "Search-getHotSK" request for the current page, and onRequest parses the reply into hotKeys
 * before updateList redraws the list. requestedPage stops the same page from being requested
 * twice, and it is set to -1 after a failure so that page can be retried.
 * DownloadConfig.requesting is true while a request is pending. The adapter is registered with
 * DownloadManager when it is first created and removed in onDestroy.
 */
package com.renvanex.market.acitvity;

import android.content.Context;
import android.os.Bundle;

import com.renvanex.market.apkcontroll.ApkController;
import com.renvanex.market.apkcontroll.ApkController2;
import com.renvanex.market.comm.ApkInfoHelper;
import com.renvanex.market.comm.ApkUtils;
import com.renvanex.market.comm.NetworkUtils;
import com.renvanex.market.comm.ToastUtil;
import com.renvanex.market.comm.request.RequestCallback;
import com.renvanex.market.comm.request.RequestTask;
import com.renvanex.market.download.DownloadConfig;
import com.renvanex.market.download.DownloadManager;
import com.renvanex.market.fragment.adapter.HotKeyAdapter2;
import com.renvanex.market.model.ApkInfo;
import com.renvanex.market.model.HotKey;
import com.renvanex.market.stats.MobileStats;
import com.renvanex.market.util.Logger;
import com.renvanex.market.util.ThreadPools;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 热搜排行榜列表
 */
public class SearchRankListActivity extends ListTitleBaseActivity implements RequestCallback{
	private ApkController2 apkController;
	private List<HotKey> hotKeys;
	private List<HotKey> currentHotKeys;
	private ImageLoader imageLoader;
	HotKeyAdapter2 adapter;
	private RequestTask hotKeyTask;
	int requestedPage;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		imageLoader = ImageLoader.getInstance();
		mTag = "热搜排行榜";
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onResume() {
		super.onResume();
		MobileStats.onEvent(this, mTag, 0L, "start", "热搜榜");
	}
	
	@Override
	protected void loadData() {
		super.loadData();
		if (NetworkUtils.isNetworkAvailable()) {
			if(page == 1){
				setViewState(0);
			}
			// A second call for a page already sent does nothing. For example, once page 2 is
			// sent, requestedPage is 2 and repeated calls are skipped until a successful reply
			// moves page to 3.
			if(requestedPage != page){
				hotKeyTask = new RequestTask(this);
				hotKeyTask.setCallback(this);
				hotKeyTask.setApiName("Search-getHotSK");
				DownloadConfig.requesting = true;	
				// Both branches record requestedPage before starting the task. Legacy SDKs use
				// plain execute, and others run on the shared ThreadPools executor.
				if(ApkUtils.isLegacySdk()){
					requestedPage = page;
					hotKeyTask.execute(page+"",pageSize+"");	
				}else{					
					requestedPage = page;
					hotKeyTask.executeOnExecutor(ThreadPools.getExecutor(),page+"",pageSize+"");
				}
			}
		}else{
			setViewState(2);
		}
	}

	@Override
	public void onRequest(String apiName, int statusCode, String msg) {
		// The flag is cleared before the status is checked, so any reply, good or failed, ends the
		// pending state.
		DownloadConfig.requesting = false;
		Logger.d("result:" + msg);
		if (statusCode == 0) {
			setViewState(1);
			try {
				JSONObject jobj = (JSONObject) new JSONObject(msg).optJSONObject("data");
				pageCount = jobj.optInt("pages");
				if (hotKeys == null) {
					hotKeys = new ArrayList<HotKey>();
				}
				// A first-page reply replaces the list instead of appending to it, so a reload
				// does not duplicate entries.
				if (page == 1) {
					hotKeys.clear();
				}
				 
				currentHotKeys = HotKey.parseList(jobj);
				int size = currentHotKeys.size();
				for(int i = 0 ; i < size ; i++){
					HotKey hotKey = currentHotKeys.get(i);
					ApkInfo apkInfo = hotKey.getApp();
					// Keywords without an app are dropped, so a page can add fewer than pageSize
					// rows.
					if(apkInfo != null){
						hotKey.setApp(ApkInfoHelper.getInstance(this).updateApkInfo(apkInfo));
						hotKeys.add(hotKey);
					}
				}
				updateList();
				// page advances only after a successful parse, so the next loadData passes the
				// requestedPage guard.
				page++;
			} catch (JSONException ex) {
				ex.printStackTrace();
				setViewState(2);
			}
		} else if (statusCode == -1 && page == 1){
			if(listView != null){
				listView.onRefreshComplete();
			}			
			setViewState(2);	
			requestedPage = -1;
			
		}else if (statusCode == -2 && page == 1){
			if(listView != null){
				listView.onRefreshComplete();
			}	
			setViewState(2);
			requestedPage = -1;
		}else {
			if(listView != null){
				listView.onRefreshComplete();
			}		
			ToastUtil.show("加载失败，上拉重新加载");
			requestedPage = -1;
		}
	}
	public void updateList() {
		setViewState(1);
		if (apkController == null) {
			apkController = new ApkController(this);
		}	
		if (adapter == null) {
			adapter = new HotKeyAdapter2(this, apkController, hotKeys, imageLoader);
			adapter.setStatsInfo("热搜排行榜", "");
			adapter.setListView(listView);
			listView.setAdapter(adapter);
			DownloadManager.getInstance((Context) this).addObserver(adapter);
		}
		onDataLoaded();
		adapter.notifyDataSetChanged();
		// updateList runs before page++, so page is still the page just loaded. For example, if
		// pages is 3 and page 3 just arrived, then 3 <= 3 and onLastPage is called.
		if (pageCount <= page) {
			onLastPage();
		}
	}
	@Override
	protected String setTitel() {
		return "热搜榜";
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the flag here ends the pending state even if a reply never arrives.
		DownloadConfig.requesting = false;
		if(adapter != null)
		DownloadManager.getInstance((Context) this).removeObserver(adapter);
	}
}
