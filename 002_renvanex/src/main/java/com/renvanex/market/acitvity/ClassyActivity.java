/*
 * Lists apps for a category (from 0), an app group (from 1) or a topic (from 2), with a grid of
 * sub-categories or header pictures above a paged list. onCreate reads the intent extras before
 * calling super, because the base onCreate calls initMainView, and through it loadData, which
 * needs them. loadData fills the grid first: by a sub-category request when from is not 2, or from
 * the header JSON when from is 2. It then requests the first page. onRequest dispatches on the
 * request tag, converts and appends the apps to mApkGroup, advances pageIndex, and updateApkList
 * marks the end once the server's page count is reached.
 */
package com.renvanex.market.acitvity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.ListView;

import com.renvanex.market.R;
import com.renvanex.market.apkcontroll.ActionDialog;
import com.renvanex.market.apkcontroll.ApkController;
import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.comm.ApkInfoManager;
import com.renvanex.market.comm.JsonParser;
import com.renvanex.market.comm.NetworkUtil;
import com.renvanex.market.comm.StringUtils2;
import com.renvanex.market.comm.request.RequestListener;
import com.renvanex.market.comm.request.RequestTask;
import com.renvanex.market.download.DownloadManager;
import com.renvanex.market.fragment.adapter.ApkListAdapter3;
import com.renvanex.market.fragment.adapter.CategoryAdapter;
import com.renvanex.market.model.ApkInfo;
import com.renvanex.market.model.ApkItem;
import com.renvanex.market.model.Picture;
import com.renvanex.market.model.SecondeCategory;
import com.renvanex.market.stats.MobileStats;
import com.renvanex.market.util.Logger;
import com.renvanex.market.util.ThreadPool;
import com.renvanex.market.view.myGridView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassyActivity extends ListTitleBaseActivity implements RequestListener {

	String title;
	private ApkController apkOperator;
	private myGridView mGridView;
	private String sid;
	private int position;
	String topicId;
	private String header;
	String requestTag;

	private RequestTask listTask;
	private RequestTask categoryTask;

	private List<ApkInfo> mApkInfo;
	private List<ApkInfo> mApkGroup;

	List<SecondeCategory> mCategory;
	CategoryAdapter mAdapter;
	private ApkListAdapter3 apkAdapter; // apkInfo
	private ImageLoader imageLoader;
	List<Picture> headerPictures;
	int from;
	String categoryName;
	boolean firstLoad;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The intent must carry extras, since the bundle is read without a null check.
		Bundle bundle = getIntent().getExtras();
		imageLoader = ImageLoader.getInstance();
		mTag = "分类列表";
		title = bundle.getString("title");
		topicId = bundle.getString("id");
		sid = bundle.getString("sid");
		from = bundle.getInt("from");
		mTag = title;
		firstLoad=true;
		position = bundle.getInt("position");
		header = bundle.getString("header");
		// The request tag chosen here also picks the parsing branch in onRequest.
		if (from == 0) {
			requestTag = "Category-getSubApp";
		} else if (from == 1){
			requestTag="App-get";
		}else if (from == 2) {
			requestTag = "Topic20-getTopic";
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initMainView() {
		// The info stub inflates layout_category_main, and InitInfoView takes the gridView from
		// it. This must be set before loadData, because setupAdapter uses mGridView.
		loadingStub=(ViewStub)findViewById(R.id.loading_view_stub);
		emptyStub=(ViewStub) findViewById(R.id.empty_view_stub);
		infoStub=(ViewStub) findViewById(R.id.info_view_stub);
		infoStub.setLayoutResource(R.layout.layout_category_main);
		loadData();
	}

	@Override
	public void InitInfoView(View view) {
		super.InitInfoView(view);
		mGridView = (myGridView) view.findViewById(R.id.gridView);
		Logger.debug("mGridView:"+mGridView);
	}



	/**
	 * When from is not 2, the sub-category request for sid is started: with execute on legacy OS
	 * versions, otherwise on the shared thread pool. When from is 2, the header JSON is parsed
	 * into pictures, the grid is built and the first page is requested right away. An empty header
	 * does nothing.
	 */
	public void loadData2() {
		if (from != 2) {
			categoryTask = new RequestTask(ClassyActivity.this);
			categoryTask.setRequestListener(this);
			categoryTask.setRequestTag("Category-getSubCate");
			if (AppUtils.isLegacyOs()) {
				categoryTask.execute(sid);
			} else {
				categoryTask.executeOnExecutor(ThreadPool.getExecutor(), sid);
			}
		} else if (!StringUtils2.isEmpty(header)) {
			try {
				headerPictures = JsonParser.parseList(new JSONArray(header), Picture.class);
				if (headerPictures != null && headerPictures.size() > 0) {
					// The topic id is the first picture's link without its first character, so a
					// link of /57 gives 57.
					topicId = headerPictures.get(0).getLink().substring(1);
					Logger.debug("loadHeaderInfo Tid:" + topicId);
				}
                showState(1);
				setupAdapter();
				requestApkPage();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void requestApkPage() {
		if (NetworkUtil.isNetworkAvailable()) {
			// The loading state is shown only for the first page of the first load, so later pages
			// do not blank the list.
			if(pageIndex==1&&firstLoad){
				showState(0);
			}
			// The app-group request takes five arguments: "1", the id, the page, the page size and
			// "down". The other modes send only the id, the page and the page size.
			if (from == 1) {
				listTask = new RequestTask(ClassyActivity.this);
				listTask.setRequestListener(this);
				listTask.setRequestTag(requestTag);
				if (AppUtils.isLegacyOs()) {
					listTask.execute("1", topicId, "" + pageIndex, pageSize+"","down");
				} else {
					listTask.executeOnExecutor(ThreadPool.getExecutor(), "1", topicId, "" + pageIndex, pageSize+"","down");
				}
			} else {
				listTask = new RequestTask(ClassyActivity.this);
				listTask.setRequestListener(this);
				listTask.setRequestTag(requestTag);
				if (AppUtils.isLegacyOs()) {
					listTask.execute(topicId, pageIndex + "", pageSize+"");
				} else {
					listTask.executeOnExecutor(ThreadPool.getExecutor(), topicId, pageIndex + "", pageSize+"");
				}
			}
		} else {
			// With no network, the same state used for request errors is shown.
			showState(2);
		}
	}

	@Override
	protected void loadData() {
		super.loadData();
		if (mAdapter == null) {
			loadData2();
			// In topic mode a header already requests the first page.
			if (from == 2 && mAdapter != null) {
				return;
			}
		}
		requestApkPage();
	}


	@Override
	public void onRequest(String tag, int errorNo, String err) {
		// Non-zero error numbers show the error state while no apps are listed. On success, err holds the response body.
		if (errorNo != 0) {
			showErrorIfEmpty();
		} else {
			showState(1);
			try {
				// data.pages sets totalPages. Page 1 clears the list and scrolls to the top. Each
				// parsed item is converted through ApkInfoManager before it is appended, and a
				// null parse marks the list as ended.
				if(tag.equals("Category-getSubApp") ||tag.equals("App-get")){// request apk application
					JSONObject obj = new JSONObject(err);
					JSONObject data = obj.optJSONObject("data");
					totalPages = data.optInt("pages");
					mApkInfo = ApkItem.parseSearchApkInfoList(err);
					if (mApkInfo != null) {
						if (mApkGroup == null) {
							mApkGroup = new ArrayList<ApkInfo>();
						}
						if (pageIndex == 1) {
							mApkGroup.clear();
							scrollToTop();
						}
						int size = mApkInfo.size();
						for (int i = 0; i < size; i++) {
							ApkInfo apk = ApkInfoManager.getInstance(this).toApkInfo(mApkInfo.get(i));
							mApkGroup.add(apk);
						}
						updateApkList();
					} else {
						markEnd();
					}
					// Advanced after every reply, so after page 1 arrives the next request asks
					// for page 2.
					pageIndex++;
				} else if (tag.equals("Topic20-getTopic")) {
					JSONObject obj = new JSONObject(err);
					JSONObject data = obj.optJSONObject("data");

					totalPages = data.optInt("pages");
					if (mApkGroup == null) {
						mApkGroup = new ArrayList<ApkInfo>();
					}
					if(pageIndex==1){
					 mApkGroup.clear();
				     } 
				 // Topic items come from the extra list inside the data object, not from the whole
				 // response.
				 mApkInfo=ApkItem.parseApkItem(data).parseExtra2List();
				 for (int i = 0; i < mApkInfo.size(); i++) {
				   ApkInfo apk = ApkInfoManager.getInstance(this).toApkInfo(mApkInfo.get(i));
				    mApkGroup.add(apk);
				   }
					Logger.debug("mApkGroup:" + mApkGroup.size());
					if(listView==null){
						showState(1);
					}
                    updateApkList();
					pageIndex++;
				} else if (tag.equals("Category-getSubCate")) {
					// A synthetic "全部" entry with the parent sid is inserted at index 0. Grid
					// positions, including the position extra, count this entry.
					mCategory = SecondeCategory.parseSecondeCategoryList(err);
					SecondeCategory s = new SecondeCategory();
					s.setCategory_name("全部");
					s.setSid(sid);
					mCategory.add(0, s);
					setupAdapter();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showErrorIfEmpty();
			}
		}
	}

	private void showErrorIfEmpty() {
		if (mApkGroup == null || mApkGroup.isEmpty()) {
			showState(2);
		}
	}

	@SuppressWarnings("deprecation")
	private void setupAdapter() {
        showState(1);
		if (from == 2) {
			if (headerPictures != null) {
				mAdapter = new CategoryAdapter(this, headerPictures, from);
				mGridView.setAdapter(mAdapter);
				// Bounds check: position 3 needs at least 4 entries.
				if (headerPictures.size() >= position + 1) {
					categoryName=headerPictures.get(position).getIntro();
					MobileStats.sendActivityPath(ClassyActivity.this, title, 0L, "click",categoryName);

				}
			}
		} else {
			if (mCategory != null) {
				mAdapter = new CategoryAdapter(this, mCategory);
				mGridView.setAdapter(mAdapter);
				if (mCategory.size() >= position + 1) {
					categoryName=mCategory.get(position).getCategory_name();
					if(categoryName.equals("全部")){
						categoryName="";
						MobileStats.sendActivityPath(ClassyActivity.this, title, 0L, "start",categoryName);
					}else{
						MobileStats.sendActivityPath(ClassyActivity.this, title, 0L, "start",categoryName);
					}
				}
			}
		}
		// Highlights the entry named by the position extra and routes grid clicks to
		// ApkItemClickListener2.
		mAdapter.setSelectedPosition(position);
		mGridView.setOnItemClickListener(new ApkItemClickListener2(this));
	}
	@Override
	protected String setTitel() {
		return title;
	}

	/**
	 * The adapter is created once, around the mApkGroup list that onRequest keeps changing, so
	 * later pages only need notifyDataSetChanged. With 3 pages, the check runs with pageIndex 3
	 * after page 3 arrives and marks the end.
	 */
	public void updateApkList() {
		if (apkOperator == null) {
			apkOperator = new ActionDialog(this);
		}
		if (apkAdapter == null) {
			apkAdapter = new ApkListAdapter3(this, mApkGroup, imageLoader, apkOperator);
			apkAdapter.setCategoryInfo(mTag,categoryName);
			apkAdapter.setShowHeader(true);
			apkAdapter.setHeaderCount(((ListView)listView.getRefreshableView()).getHeaderViewsCount());
			apkAdapter.setListView(listView);
			listView.setAdapter(apkAdapter);
			// Lets the adapter follow download progress. It is removed again in onDestroy.
			DownloadManager.getInstance(this).addListener(apkAdapter);
		}
		apkAdapter.notifyDataSetChanged();
		Logger.debug("mPages:" + totalPages + ",mPage:" + pageIndex);
		if (totalPages <= pageIndex) {
			markEnd();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (apkAdapter != null) {
			DownloadManager.getInstance(this).removeListener(apkAdapter);
		}
	}

}
