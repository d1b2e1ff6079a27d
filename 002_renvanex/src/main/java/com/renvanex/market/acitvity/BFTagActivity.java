/*
 * Lists the apps carrying one tag, fetched page by page and appended to a pull-up list. onCreate
 * builds the adapter and calls loadData, which sends a "Tag-apps" request for tagId and pageIndex.
 * onRequest parses the reply, appends the apps and either re-enables pull-up or stops paging once
 * the server's page count is reached. showState swaps between lazily inflated loading, list and
 * error views. The same ApkListAdapter is registered with DownloadManager on resume and removed on
 * destroy.
 */
package com.renvanex.market.acitvity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ListView;

import com.renvanex.market.R;
import com.renvanex.market.apkcontroll.ApkActionHandler;
import com.renvanex.market.apkcontroll.ApkControlListener;
import com.renvanex.market.comm.ApkInfoLoader;
import com.renvanex.market.comm.request.RequestListener;
import com.renvanex.market.comm.request.RequestTask;
import com.renvanex.market.comm.NetworkUtil;
import com.renvanex.market.comm.SdkVersionUtil;
import com.renvanex.market.download.DownloadManager;
import com.renvanex.market.fragment.adapter.ApkListAdapter;
import com.renvanex.market.model.ApkInfo;
import com.renvanex.market.model.ApkItem;
import com.renvanex.market.ui.listview.PullToRefreshBase.Mode;
import com.renvanex.market.ui.listview.PullToRefreshListView;
import com.renvanex.market.util.ThreadPool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标签列表的activity
 */
public class BFTagActivity extends BaseTitleActivity implements
		View.OnClickListener, ApkControlListener, RequestListener {
	private String tagId;
	PullToRefreshListView listView;

	private Button retryButton;
	
	private RequestTask requestTask;
	private View footerView;

	private ApkListAdapter adapter;

	private List<ApkInfo> parsedApkInfos;

	private List<ApkInfo> apkInfos;
	private String tagName;
	private ViewStub loadingStub;

	/**
	 * State codes accepted by showState; any other value leaves every view as it is.
	 */
	private final int stateLoading = 0;
	private final int stateInfo = 1;
	private final int stateEmpty = 2;
	private View loadingView;
	private ViewStub emptyStub;
	private View emptyView;
	private ViewStub infoStub;
	private View infoView;
	private boolean retryPending = false;
	/**
	 * The next page to request, starting at 1 and advanced only after a page parses; pageCount is
	 * the total reported by the server.
	 */
	int pageIndex;
	int pageCount;

	@Override
	protected void initViews() {
		mTag = "标签";
		loadingStub = (ViewStub) findViewById(R.id.loading_view_stub);
		emptyStub = (ViewStub) findViewById(R.id.error_view_stub);
		infoStub = (ViewStub) findViewById(R.id.info_view_stub);
	}

	/** 界面状态控制 */
	public void showState(int state) {
		// Each stub is inflated only on first use and the view is cached, because a ViewStub can
		// be inflated only once. The chosen view is shown and any already inflated other views are
		// hidden.
		switch (state) {
		case stateLoading:
			if (loadingView == null) {
				loadingView = loadingStub.inflate();
			}
			loadingView.setVisibility(View.VISIBLE);
			if (infoView != null) {
				infoView.setVisibility(View.GONE);
			}
			if (emptyView != null) {
				emptyView.setVisibility(View.GONE);
			}
			break;
		case stateInfo:
			if (infoView == null) {
				infoView = infoStub.inflate();
				// Runs only once, on the first switch to the list state, which happens from
				// onRequest after onCreate has built the adapter.
				InitInfoView(infoView);//初始化主view的视图
			}
			infoView.setVisibility(View.VISIBLE);
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
			if (emptyView != null) {
				emptyView.setVisibility(View.GONE);
			}
			break;
		case stateEmpty:
			if (emptyView == null) {
				emptyView = emptyStub.inflate();
				initEmptyView(emptyView);
			}
			emptyView.setVisibility(View.VISIBLE);
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
			if (infoView != null) {
				infoView.setVisibility(View.GONE);
			}
			break;
		}
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.bf_activity_tag;
	}

	/** 初始化出错界面 */
	public void initEmptyView(View v) {
		retryButton = (Button) v.findViewById(R.id.retry_button);
		retryButton.setOnClickListener(this);
		if (retryPending) {
			retryPending = false;
			// Reloads at once if a retry was requested before the error view existed.
			loadData();
		}
	}
	 
	/** 初始化主view的视图 */
	public void InitInfoView(View v) {
		footerView = View.inflate(this, R.layout.bf_list_view_footer, null);
		listView = (PullToRefreshListView) v.findViewById(R.id.list);
		listView.setAdapter(adapter);
		// Starts with pull-up loading on; onRequest turns it off when the last page arrives.
		listView.setMode(Mode.PULL_UP_TO_REFRESH);	
		adapter.setListView(listView);
		listView.setOnRefreshListener(new RefreshListener(this));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Extras are read before super.onCreate, so tagId and tagName are already set when the
		// base creation step runs.
		Bundle intent = getIntent().getExtras();
		tagId = (String) intent.getString("id");
		tagName = (String) intent.getString("tag");
		super.onCreate(savedInstanceState);
		apkInfos = new ArrayList<ApkInfo>();
		ApkActionHandler handler = new ApkActionHandler(this);
		adapter = new ApkListAdapter(this, apkInfos, imageLoader, handler);//创建一个adapter
		DownloadManager.getInstance(this).addListener(this);
		// Paging starts at page 1, which is also the only page that shows the full-screen loading
		// and error views.
		pageIndex = 1;
		adapter.setPagingEnabled(true);
		adapter.setListType(1);	
		loadData();

	}
		
	/** 请求数据 */
	public void loadData() {
		if (NetworkUtil.isConnected()) {
			// Later pages keep the list visible while loading instead of switching to the loading
			// view.
			if (pageIndex == 1) {
				showState(stateLoading);
			}
			requestTask = new RequestTask(this);
			requestTask.setRequestListener(this);
			requestTask.setRequestTag("Tag-apps");		
			if (SdkVersionUtil.isPreHoneycomb()) {
				// Older SDK levels use plain execute; newer ones run the request on the shared
				// ThreadPool executor. Both pass the tag id and page number as strings.
				requestTask.execute(tagId,pageIndex+"");
			} else {
				requestTask.executeOnExecutor(ThreadPool.getExecutor(), tagId,pageIndex+"");
			}
		} else {
			showState(stateEmpty);
		}
		
	}

	@Override
	public void onRequest(String tag, int resultCode, String response) {
		if (tag.equals("Tag-apps")) {
			if (resultCode == 0) {
				// Switching to the list state first makes sure listView exists before it is used
				// below.
				showState(stateInfo);
				try {
					JSONObject obj = new JSONObject(response);
					JSONObject dataValue = obj.optJSONObject("data");				
					// optJSONObject returns null when "data" is absent; that is handled as malformed.
					if (dataValue == null) {
						throw new JSONException("missing data");
					}
					pageCount= dataValue.optInt("pages");

					if (apkInfos == null) {
						apkInfos = new ArrayList<ApkInfo>();
					}
					// Clears the list only for a page index of 0; from page 1 onward results are
					// appended.
					if (pageIndex == 0) {
						apkInfos.clear();
					}
					parsedApkInfos = ApkItem.parseSearchApkInfoList(response);
					if (parsedApkInfos != null) {
						for (int i = 0; i < parsedApkInfos.size(); ++i) {
							ApkInfo apkInfo = ApkInfoLoader.getInstance(this)
									.load(parsedApkInfos.get(i));
							apkInfos.add(apkInfo);
						}
					}
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();	
					//加载数据后，根据显示的数据count以及可以显示的数据
					
					if (pageCount<=pageIndex) {
						listView.setMode(Mode.DISABLED);
						if (pageIndex>1) {
							((ListView) listView.getRefreshableView()).addFooterView(footerView);
							
						}
					}else{
						listView.setMode(Mode.PULL_UP_TO_REFRESH);
					
					}
					pageIndex++;
				} catch (JSONException e) {
					e.printStackTrace();
					listView.onRefreshComplete();
					// A bad first page shows the error view; a bad later page keeps the apps
					// already loaded.
					if (pageIndex == 1) {
						showState(stateEmpty);
					}
				}

			} else {
				// Any non-zero result code shows the error view, even when earlier pages are on
				// screen.
				showState(stateEmpty);
			}
		} 		
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.retry_button) {
			loadData();
		}	
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adapter != null) {
			// The adapter is registered again on each resume and notified so item states are
			// refreshed.
			DownloadManager.getInstance(this).addListener(adapter);
			adapter.notifyDataSetChanged();
		} 

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DownloadManager.getInstance(this).removeListener(this);
		if (adapter != null) {
			DownloadManager.getInstance(this).removeListener(adapter);
		}
		if (parsedApkInfos != null) {
			parsedApkInfos.clear();
			parsedApkInfos = null;
		}
		if (apkInfos != null) {
			apkInfos.clear();
			apkInfos = null;
		}
	}

	@Override
	protected String getTitleText() {
		return tagName;
	}
	
}
