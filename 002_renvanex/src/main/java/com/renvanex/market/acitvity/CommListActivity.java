/*
 * Paged list of apps loaded from a server method chosen by the launching intent, which also
 * supplies the id, title, description, tag and header image. loadData sends the method with the
 * id, page number and page size on a background task. onRequest parses the reply, passes each app
 * through the shared status manager and appends it to one list. refreshList binds that list to an
 * adapter that is created once and stays registered as a download observer until destroy. On the
 * first page a header view is added when an image is known.
 */
package com.renvanex.market.acitvity;

import android.os.Bundle;
import android.widget.ListView;

import com.renvanex.market.apkcontroll.ActionDialog;
import com.renvanex.market.apkcontroll.ApkController;
import com.renvanex.market.comm.ApkInfoManager;
import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.comm.NetworkUtil;
import com.renvanex.market.comm.StringUtils2;
import com.renvanex.market.comm.request.RequestListener;
import com.renvanex.market.comm.request.RequestTask;
import com.renvanex.market.download.DownloadManager;
import com.renvanex.market.fragment.adapter.ApkListAdapter3;
import com.renvanex.market.model.ApkInfo;
import com.renvanex.market.model.ApkItem;
import com.renvanex.market.stats.MobileStats;
import com.renvanex.market.util.Logger;
import com.renvanex.market.util.ThreadPool;
import com.renvanex.market.view.TopicHeadView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommListActivity extends ListTitleBaseActivity implements
		RequestListener {

	private String method, title, id,desc;
    private ApkItem apkItem;
	private String image;
	private com.nostra13.universalimageloader.core.ImageLoader topicImageLoader;
	private RequestTask apiRequestTask;
	
	private List<ApkInfo> apkList;
	private List<ApkInfo> apkInfoList;
	private ApkListAdapter3 apkListAdapter;
	private TopicHeadView topicHeadView;
	private ApkController apkController;
	private boolean showDesc;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Bundle bundle = getIntent().getExtras();
		method = bundle.getString("method");
		title = bundle.getString("title");
		desc = bundle.getString("desc");
		id = bundle.getString("id");
		mTag = bundle.getString("tag");
		// A missing or empty tag falls back to the title, which then serves as the statistics tag.
		if (StringUtils2.isEmpty(mTag)) {
			mTag = title;
		}
		showDesc = bundle.getBoolean("show");
		Logger.d("mShowDes:"+showDesc);
		image = bundle.getString("image");
		topicImageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		// The extras are read and the loader thread is started before super.onCreate, so the
		// fields that loadData reads are already set.
		loadTopicData();
		super.onCreate(savedInstanceState);
	}

	private void loadTopicData() {
		try {
			new Thread(new InitLoadRunnable(this)).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobileStats.onEvent(this, mTag, 0, "start", title);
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
			apiRequestTask.setMethod(method);
			// Below Honeycomb the plain execute is used; otherwise the task runs on the shared
			// thread pool executor.
			if (AppUtils.isBelowHoneycomb()) {
				apiRequestTask.execute(id, pageIndex+"", pageSize+"");
			} else {
				apiRequestTask.executeOnExecutor(ThreadPool.getExecutor(),id, pageIndex+"", pageSize+"");
			}
		}else{
			showState(STATE_EMPTY);
		}
	}
	
	@Override
	public void onRequest(String method, int code, String result) {
		// A non-zero code is handled as a parse failure.
		if(code == 0){
			showState(STATE_INFO);
			try {
			JSONObject baseObj = new JSONObject(result);
			JSONObject  dataObj = baseObj.optJSONObject("data");
			totalPages = dataObj.optInt("pages");
            if(apkInfoList == null){
            	apkInfoList = new ArrayList<ApkInfo>();
            }
            if(pageIndex == 1){
            	apkInfoList.clear();
            }
			// A Tag-apps reply is parsed from the whole result. Any other method yields one item
			// from the data object, and that item's image replaces the intent's image for the
			// header.
			if(method.equals("Tag-apps")){
               apkList = ApkItem.parseSearchApkInfoList(result);
			}else{
			apkItem = ApkItem.parseApkItem(dataObj);
			image = apkItem.getImage();
			apkList = apkItem.parseExtra2List();
			}
			for(int i=0;i<apkList.size();i++){
				// Each parsed app goes through the status manager, and the list stores the object
				// that comes back.
				ApkInfo apkInfo =  ApkInfoManager.getInstance(this).updateStatus(apkList.get(i));
				 apkInfoList.add(apkInfo);
			}
			Logger.d("mApkGroup:"+apkInfoList.size());
			postLayoutUpdate();
			
			if (listView == null) {
				showState(STATE_INFO);
			}
			// refreshList runs before pageIndex is incremented, so its end check sees the page
			// just shown: with 3 total pages, page 3 gives 3 >= 3 and marks the end.
			refreshList();
            pageIndex++;
			} catch (JSONException e) {
				e.printStackTrace();
				// On a parse failure the first page shows the empty view, while later pages only
				// end the pull-up.
				if (pageIndex == 1) {
					showState(STATE_EMPTY);
				} else {
					listView.onRefreshComplete();
				}
			}
		} else if (pageIndex == 1) {
			showState(STATE_EMPTY);
		} else {
			listView.onRefreshComplete();
		}
	}
	
	private void updateHeader(){
		// A header count of 1 plus a non-empty image adds the header view. Once it is added the
		// count is above 1, so later refreshes do not add it again.
		if(getHeaderCount() == 1 && !StringUtils2.isEmpty(image)){
			topicHeadView = new TopicHeadView(CommListActivity.this, topicImageLoader, image, desc);
			addHeadView(topicHeadView);
		}
		if (apkListAdapter != null) {
			apkListAdapter.setHeaderCount(getHeaderCount());
			apkListAdapter.notifyDataSetChanged();
		}
	}
	

	public void refreshList() {
		if(pageIndex == 1){
			updateHeader();
		}
		if (apkListAdapter == null) {
			if (apkController == null) {
				apkController = new ActionDialog(this);
			}
			apkListAdapter = new ApkListAdapter3(this, apkInfoList, imageLoader, apkController);
			// The description is shown only when the show extra was true.
			apkListAdapter.setDescHidden(showDesc?false:true);
			apkListAdapter.setStatsTag(mTag, "");
			listView.setAdapter(apkListAdapter);
			// The adapter is registered once with the download manager and removed again in
			// onDestroy.
			DownloadManager.getInstance(this).addObserver(apkListAdapter);
		}
		int headerCount = ((ListView) listView.getRefreshableView()).getHeaderViewsCount();
		apkListAdapter.setHeaderCount(headerCount);
		apkListAdapter.setListView(listView);
		apkListAdapter.notifyDataSetChanged();
		if(pageIndex >= totalPages && totalPages != 0){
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
		if(apkListAdapter != null){
			DownloadManager.getInstance(this).removeObserver(apkListAdapter);
		}
	}
}
