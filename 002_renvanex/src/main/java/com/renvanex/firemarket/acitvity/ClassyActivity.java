/*
 * Shows a paged app list for a category or topic chosen by the launching intent, with a grid
 * header of sub-categories or sub-topics above it. The "from" extra selects the list request: 0
 * Category-getSubApp, 1 App-get, 2 Topic20-getTopic. loadData fetches the header until it has been
 * built, then requests the current page. Every reply lands in onRequest, which fills mApkGroup,
 * advances mPage and refreshes either the list adapter or the header grid. Picking a header cell
 * switches the id and request method, resets to page 1 and reloads. Constants.NET_REQ_DOWNLOADING
 * is raised while a list request is out and cleared on its reply and in onDestroy.
 */
package com.renvanex.firemarket.acitvity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;

import com.renvanex.firemarket.apkcontroll.ActionListener;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.comm.ApkUtils;
import com.renvanex.firemarket.comm.JSONUtil;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.fragment.adapter.CommListAdapter;
import com.renvanex.firemarket.fragment.adapter.SubRecAdapter;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.ApkItem;
import com.renvanex.firemarket.model.Picture;
import com.renvanex.firemarket.model.SecondeCategory;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.view.myGridView;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassyActivity extends ListTitleBaseActivity implements
		OnRequestResult {
	private List<ApkInfo> mApkGroup;
	private CommListAdapter mAdapter;
	private List<ApkInfo> mTempList;
	private myGridView mGridView;
	private List<SecondeCategory> mSubList;
	private List<Picture> mSubTopicList;
	private String mHeader;
	private View mLoadingView;
	private View mErrorView;
	private Button mFreshButton;
	SubRecAdapter mHeaderAdapter;
	private String mTitle, mKey;
	private String ctitle;
	private String Tid, Cid;
	private int mFrom;
	private int mCurrent;
	private NetWorkAsyn mAsyn, mAsyn1;
	private String mMethodName;
	private ImageLoader mImageLoader;
	private ItemActionListener mItemActionListener;
	/**
	 * Page last sent for App-get; loadData resets it to -1 so the next loadList always sends.
	 */
	int lastPage;
    /**
     * Turned off after a header click, so only the first load shows the full loading view.
     */
    private boolean showLoading;
    
	protected void onCreate(android.os.Bundle savedInstanceState) {
		// Every field read by setTitel, and by initMainView (which calls loadData), must be set
		// before super.onCreate, since the base onCreate calls both. A "from" value other than 0,
		// 1 or 2 leaves mMethodName null.
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		mImageLoader = ImageLoader.getInstance();
		mTag = "分类列表";
		mTitle = b.getString("title");
		Tid = b.getString("id");
		Cid = b.getString("sid");
		ctitle = b.getString("ctitle");
		mFrom = b.getInt("from");
		// Replaces the fixed tag set above; freshViewData passes mTag to the adapter together with
		// mKey.
		mTag = mTitle;
		showLoading = true;
		mHeader = b.getString("header");
		if (mFrom == 0) {
			mMethodName = "Category-getSubApp";
		} else if (mFrom == 1) {
			mMethodName = "App-get";
		} else if (mFrom == 2) {
			mMethodName = "Topic20-getTopic";
		}
		super.onCreate(savedInstanceState);

	};

	@Override
	protected void initMainView() {
		mLoadingStub = (ViewStub) findViewById(R.id.viewstub_loading_layout);
		mEmptyStub = (ViewStub) findViewById(R.id.viewstub_empty_layout);
		mInfoStub = (ViewStub) findViewById(R.id.viewstub_pulllist);
		// The inherited info stub is pointed at this screen's layout before loadData runs.
		mInfoStub.setLayoutResource(R.layout.stub_classy_layout);
		loadData();
	}

	@Override
	public void InitInfoView(View view) {
		super.InitInfoView(view);
		mGridView = (myGridView) view.findViewById(R.id.my_class_grid);
		mLoadingView = view.findViewById(R.id.list_loading);
		mErrorView = view.findViewById(R.id.list_loading_error);
		mFreshButton = (Button) mErrorView.findViewById(R.id.refresh_btn);
		mFreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Retry runs the same loadData path, so the header is requested again only if it
				// was never built.
				loadData();
			}
		});
		LogManager.d("mGridView:" + mGridView);
	}

	public void loadHeaderInfo() {
		// Non-topic pages fetch their sub-category header from the server. Topic pages parse it
		// from the header extra, and nothing is loaded here when that extra is blank. The list
		// itself is requested by loadData right after this.
		if (mFrom != 2) {
			mAsyn1 = new NetWorkAsyn(this);
			mAsyn1.setmResult(this);
			mAsyn1.setMethod("Category-getSubCate");
			// Utils.isChangeMethod chooses between plain execute and the shared
			// ExecutorServiceUtil executor; loadList makes the same choice.
			if (Utils.isChangeMethod()) {
				mAsyn1.execute(Cid);
			} else {
				mAsyn1.executeOnExecutor(ExecutorServiceUtil.getInstance(),
						Cid);
			}
		} else {
			if (!StringUtils.isBlank(mHeader)) {
				try {
					JSONArray array = new JSONArray(mHeader);
					mSubTopicList = JSONUtil.parseJSONArray(array,
							Picture.class);
					if (mSubTopicList!=null&&mSubTopicList.size() > 0) {

						// The first sub-topic becomes the list id: its link minus the first
						// character.
						Tid = mSubTopicList.get(0).getLink().substring(1);
						LogManager.d("loadHeaderInfo Tid:" + Tid);
					}
					// The topic header needs no request, so it is shown at once.
					showView(1);
					freshHeadView();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}

	}

	public void loadList() {

		if (NetUtils.isAvailable()) {
			if (mPage ==1&&showLoading) {
				showView(0);
			}
			// Only the App-get branch records lastPage, so this check blocks a repeat page request
			// for that method alone.
			if (lastPage!=mPage){
				if (mFrom == 1) {
					mAsyn = new NetWorkAsyn(this);
					mAsyn.setmResult(this);
					mAsyn.setMethod(mMethodName);
					Constants.NET_REQ_DOWNLOADING = true;
					if (Utils.isChangeMethod()) {
						lastPage = mPage;
						// App-get takes five arguments: "1", the id, the page, mTotalSize and
						// "down". The other methods take the id, the page and mTotalSize.
						mAsyn.execute("1", Tid, "" + mPage, mTotalSize + "",
								"down");
					} else {
						lastPage = mPage;
						mAsyn.executeOnExecutor(
								ExecutorServiceUtil.getInstance(), "1", Tid, ""
										+ mPage, mTotalSize + "", "down");
					}
	
				} else {
					Constants.NET_REQ_DOWNLOADING = true;
					mAsyn = new NetWorkAsyn(this);
					mAsyn.setmResult(this);
					mAsyn.setMethod(mMethodName);
					if (Utils.isChangeMethod()) {
						mAsyn.execute(Tid, mPage + "", mTotalSize + "");
					} else {
						mAsyn.executeOnExecutor(
								ExecutorServiceUtil.getInstance(), Tid, mPage + "",
								mTotalSize + "");
					}
				}
			}

		} else {
			// Without a network, showView(2) is shown and no request is sent.
			showView(2);
		}

	}

	@Override
	protected void loadData() {
		super.loadData();
		// mHeaderAdapter is set only by freshHeadView, so the header is fetched until it is built
		// and never again afterward.
		if (mHeaderAdapter == null) {
			loadHeaderInfo();
		}
		lastPage= -1;
		loadList();
	}
	

	@Override
	public void onRequest(String method, int code, String json) {
		if (code == 0) {
			showView(1);
			try {
				if (method.equals("Category-getSubApp")
						|| method.equals("App-get")) {
					mLoadingView.setVisibility(View.GONE);
					Constants.NET_REQ_DOWNLOADING = false;
					JSONObject dataObject = new JSONObject(json).optJSONObject("data");
					// The total page count, which freshViewData compares with mPage.
					mPages = dataObject.optInt("pages");
					mTempList = ApkItem.parseSearchApkInfoList(json);
					onRefreshComplete();
					if (mTempList != null) {
						if (mApkGroup == null) {
							mApkGroup = new ArrayList<ApkInfo>();
						}
						// Page 1 replaces the list and resets the pull state; later pages append.
						if (mPage == 1) {
							mApkGroup.clear();
							initPullState();
						}
						int size = mTempList.size();
						for (int i = 0; i < size; i++) {
							// Each parsed item is passed through ApkUtils.Compare, and its result
							// is stored in place of the item.
							ApkInfo info = ApkUtils.getInstance(this).Compare(
									mTempList.get(i));
							mApkGroup.add(info);
						}
						freshViewData();
					} else {
						// A reply with no parsable list marks the last page; mPage still advances
						// below.
						setLastPage();
					}
					mPage++;

				} else if (method.equals("Topic20-getTopic")) {
					Constants.NET_REQ_DOWNLOADING = false;
					JSONObject dataObject = new JSONObject(json).optJSONObject("data");
					mPages = dataObject.optInt("pages");
					mLoadingView.setVisibility(View.GONE);
					if (mApkGroup == null) {
						mApkGroup = new ArrayList<ApkInfo>();
					}
					if (mPage == 1) {
						mApkGroup.clear();
					}
					onRefreshComplete();
					// Topic replies are parsed from the data object, not the raw json. Page 1
					// clears the list here without resetting the pull state.
					mTempList = ApkItem.parseApkItem(dataObject)
							.parseExtra2List();
					for (int i = 0; i < mTempList.size(); i++) {
						ApkInfo info = ApkUtils.getInstance(this).Compare(
								mTempList.get(i));
						mApkGroup.add(info);
					}
					LogManager.d("mApkGroup:" + mApkGroup.size());
					if (mListView == null) {
						showView(1);
					}
					freshViewData();
					mPage++;
				} else if (method.equals("Category-getSubCate")) {
					mSubList = SecondeCategory.parseSecondeCategoryList(json);
					// A synthetic first entry "全部" carries Cid as its sid, so choosing it lists
					// the whole parent category.
					SecondeCategory cate = new SecondeCategory();
					cate.setCategory_name("全部");
					cate.setSid(Cid);
					mSubList.add(0, cate);
					// mCurrent ends at the last entry whose name equals ctitle and is left
					// unchanged when none matches. For example, [全部, A, B] with ctitle "B" gives
					// 2.
					for (int i = 0; i < mSubList.size(); i++) {
						if (mSubList.get(i).getCategory_name().equals(ctitle)) {

							mCurrent = i;

						}
					}

					freshHeadView();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// A failure of any method clears the flag; only the list methods also show the error
			// view, whose refresh button retries.
			Constants.NET_REQ_DOWNLOADING = false;
			if (method.equals("Category-getSubApp")
					|| method.equals("App-get")) {
				if (mLoadingView != null && mErrorView != null) {
					mLoadingView.setVisibility(View.GONE);
					mErrorView.setVisibility(View.VISIBLE);
				}
			} else if (method.equals("Topic20-getTopic")) {
				if (mLoadingView != null && mErrorView != null) {
					mLoadingView.setVisibility(View.GONE);
					mErrorView.setVisibility(View.VISIBLE);
				}

			}
			onRefreshComplete();
		}
	}

	private void freshHeadView() {
		showView(1);
		if (mFrom == 2) {
			if (mSubTopicList != null) {

				mHeaderAdapter = new SubRecAdapter(this, mSubTopicList, mFrom);
				mGridView.setAdapter(mHeaderAdapter);
				// Keeps mCurrent inside the list; with three entries, mCurrent may be at most 2.
				if (mSubTopicList.size() >= mCurrent + 1) {
					mKey = mSubTopicList.get(mCurrent).getIntro();
					MobileStats
							.sendPathLog(this, mTitle, 0, "click",mKey);
				}
			}
		} else {
			if (mSubList != null) {
				mHeaderAdapter = new SubRecAdapter(this, mSubList);
				mGridView.setAdapter(mHeaderAdapter);
				if (mSubList.size() >= mCurrent + 1) {
					mKey = mSubList.get(mCurrent).getCategory_name();
					// "全部" is logged with an empty key, so the whole-category path carries no
					// sub-category name.
					if (mKey.equals("全部")) {
						mKey = "";
						MobileStats.sendPathLog(this, mTitle, 0, "start",
								mKey);
					} else {
						MobileStats.sendPathLog(this, mTitle, 0, "start",
								mKey);
					}
				}
			}
		}
		mHeaderAdapter.setCurrent(mCurrent);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mHeaderAdapter.setCurrent(position);
				if (mFrom == 2) {
					Tid = mSubTopicList.get(position).getLink().substring(1);
					mKey = mSubTopicList.get(position).getIntro();
				} else {
					// Position 0 is the "全部" entry whose sid is Cid, so it switches to App-get
					// (mFrom 1); every other cell uses Category-getSubApp (mFrom 0).
					Tid = mSubList.get(position).getSid();
					mKey = mSubList.get(position).getCategory_name();
					if (position != 0) {
						mFrom = 0;
						mMethodName = "Category-getSubApp";
					}else {
						mFrom = 1;
						mMethodName = "App-get";
					}
				}
				// Restarting at page 1 makes the reply replace mApkGroup instead of appending to
				// it. loadData skips the header because mHeaderAdapter now exists.
				mPage = 1;
				showLoading = false;
				MobileStats.sendPathLog(ClassyActivity.this, mTitle, 0, "click",mKey);
				loadData();
			}
		});
	}

	@Override
	protected String setTitel() {
		return mTitle;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mAdapter != null) {
			// Undoes the registration made in freshViewData.
			DownloadManager.getInstance(this).unRegisterObserver(mAdapter);
		}

    Constants.NET_REQ_DOWNLOADING = false;
	}

	public void freshViewData() {
		if (mItemActionListener == null) {
			mItemActionListener = new ActionListener(this);
		}
		// The adapter is built once around mApkGroup; later replies only change that list, so
		// notifyDataSetChanged is enough to refresh it.
		if (mAdapter == null) {
			mAdapter = new CommListAdapter(this, mApkGroup, mImageLoader,
					mItemActionListener);
			mAdapter.setTagKey(mTag, mKey);
			mAdapter.setDesHidden(true);

			// Gives the adapter the pull list's header view count as its start position.
			mAdapter.setPosStart(mListView.getRefreshableView()
					.getHeaderViewsCount());
			mAdapter.setPullListView(mListView);
			mListView.setAdapter(mAdapter);
			DownloadManager.getInstance(this).registerObserver(mAdapter);
		}
		mAdapter.notifyDataSetChanged();
		LogManager.d("mPages:" + mPages + ",mPage:" + mPage);
		// Runs before onRequest increments mPage, so with 3 pages the last page is flagged while
		// page 3 is being shown.
		if (mPages <= mPage) {
			setLastPage();
		}
	}


}
