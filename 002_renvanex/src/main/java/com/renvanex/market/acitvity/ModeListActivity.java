/*
 * Shows one topic's apps as a paged list. onCreate reads the topic id and title from the intent
 * extras, loadData sends a tagged RequestTask for the current page, and onRequest parses the reply
 * into apkItems and refreshes the list. pageIndex, pageSize, totalPages, listView and showState
 * come from the base class. Tapping a row opens DetailActivityNew2 for that app.
 */
package com.renvanex.market.acitvity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.comm.NetworkUtil;
import com.renvanex.market.comm.request.RequestListener;
import com.renvanex.market.comm.request.RequestTask;
import com.renvanex.market.fragment.adapter.ApkListAdapter;
import com.renvanex.market.model.ApkItem;
import com.renvanex.market.util.Logger;
import com.renvanex.market.util.ThreadPool;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ModeListActivity extends ListTitleBaseActivity implements RequestListener{

	private ApkListAdapter adapter;
	private RequestTask  topicListTask;
	private List<ApkItem> apkItems;
	private String topicId;
	private String title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both extras have to be in the starting intent. getExtras returns null when none were
		// put, and the next line would then throw. title is kept here because setTitel returns it.
		Bundle bundle=getIntent().getExtras();
		topicId=bundle.getString("tid");
		title=bundle.getString("title");
		LogUtils.a("title:"+title);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void loadData() {
		super.loadData();
		
		if(NetworkUtil.isNetworkAvailable()){
			// The full loading state is shown only for the first page. Later pages load while the
			// list stays visible.
			if(pageIndex==1){
				showState(0);
			}
			topicListTask=new RequestTask(this);
			topicListTask.setRequestListener(this);
			topicListTask.setRequestTag("Topic20-getList");
			// From Honeycomb on, a plain execute runs tasks one after another, so the shared pool
			// executor is passed instead.
			if(AppUtils.isPreHoneycomb()){
				// The parameters are topic id, page number and page size as strings, plus an empty
				// fourth entry. For example, page 2 with size 20 sends {tid, "2", "20", ""}.
				topicListTask.execute(new String[]{topicId,pageIndex+"",pageSize+"",""});
			}else{
				topicListTask.executeOnExecutor(ThreadPool.getExecutor(),new String[]{topicId,pageIndex+"",pageSize+"",""});
			}
		}else{
			showState(2);
		}
	}

	@Override
	public void onRequest(String jsonTag, int errorCode, String rs) {
		// Only responses carrying the tag set in loadData are handled. A non-zero errorCode leaves
		// the list and the page index unchanged, and ends the loading state.
		if(jsonTag.equals("Topic20-getList")){
			if(errorCode==0){
				try {
					showState(1);
					JSONObject obj = new JSONObject(rs);
					JSONObject jobj = obj.optJSONObject("data");
					totalPages = jobj.optInt("pages");
					if (apkItems == null) {
						apkItems = new ArrayList<ApkItem>();
					}
					// A reply for page 1 replaces the whole list, while later pages are appended.
					if (pageIndex == 1)
						apkItems.clear();
					
					apkItems.addAll(ApkItem.parse2List(jobj.optJSONArray(
							"rows").toString()));
					
					postLayoutUpdate();
					// pageIndex advances only after a page has been added. A reply that fails to
					// parse throws before this line, so the same page is requested again next
					// time.
					pageIndex++;
					if(listView==null){
						showState(1);
					}
					Logger.d("mApkGroup:"+apkItems.size());
					refreshAdapter();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (pageIndex == 1) {
				showState(2);
			} else {
				listView.onRefreshComplete();
			}
		}
	}

	/**
	 * The adapter and click listener are created once, over the apkItems list itself. Later pages
	 * only need notifyDataSetChanged because the list is filled in place.
	 */
	public void refreshAdapter(){
		if (adapter == null) {
			adapter = new ApkListAdapter(this, apkItems, imageLoader);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View arg1,
										int arg2, long id) {
					Intent intent = new Intent(ModeListActivity.this,
							DetailActivityNew2.class);
					// The chosen app is handed over twice: through the static AppUtils.STARTASTS
					// and as the STARTASTS intent extra.
					AppUtils.STARTASTS = ApkItem.from(apkItems.get((int) id).id);
					intent.putExtra("STARTASTS",
							ApkItem.from(apkItems.get((int) id).id));
					startActivity(intent);
				}
			});
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected String setTitel() {
		return title;
	}
}
