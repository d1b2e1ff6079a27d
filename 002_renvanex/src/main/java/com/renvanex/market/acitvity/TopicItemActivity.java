/*
 * Shows one topic: a header with its image and HTML intro, then its apps in a non-paging list.
 * onCreate reads the topic id and title, sets image options and an adapter, then calls loadData.
 * The "Topic-getTopic" reply fills the title, description, image URL and app list, and
 * applyTopicViews attaches header, adapter and footer. showState swaps lazily inflated loading,
 * list and error views. Leaving the app schedules a TimeoutRunnable 30 minutes later; the error
 * view and onDestroy stop that scheduler, and onDestroy also recycles cached bitmaps.
 */
package com.renvanex.market.acitvity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.market.R;
import com.renvanex.market.data.LocalStore;
import com.renvanex.market.apkcontroll.ApkActionHandler;
import com.renvanex.market.comm.ApkInfoLoader;
import com.renvanex.market.comm.NetworkUtil;
import com.renvanex.market.comm.ScreenUtil;
import com.renvanex.market.comm.SdkVersionUtil;
import com.renvanex.market.comm.request.RequestListener;
import com.renvanex.market.comm.request.RequestTask;
import com.renvanex.market.download.DownloadManager;
import com.renvanex.market.fragment.adapter.ApkListAdapter;
import com.renvanex.market.model.ApkInfo;
import com.renvanex.market.model.ApkItem;
import com.renvanex.market.ui.listview.PullToRefreshBase.Mode;
import com.renvanex.market.ui.listview.PullToRefreshListView;
import com.renvanex.market.util.Logger;
import com.renvanex.market.util.ThreadPool;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专题详情界面
 */
public class TopicItemActivity extends BaseTitleActivity implements
		View.OnClickListener, RequestListener {

	private ViewStub loadingStub;
	private ViewStub emptyStub;
	private ViewStub infoStub;

	private final int stateLoading = 0;
	private final int stateInfo = 1;
	private final int stateEmpty = 2;

	private View loadingView;
	private View emptyView;
	private View infoView;
	// 添加了专题的header
	private View headerView;
	// 列表底部的footerView
	private View footerView;

	private List<ApkInfo> apkInfos;
	private List<ApkInfo> topicApkInfos;
	private ApkListAdapter adapter;
	private RequestTask requestTask;

	private PullToRefreshListView listView;
	// 专题的详情
	private String description;
	// 专题的图片url
	private String imageUrl;
	private String title;
	// 专题的id
	private int topicId;
	// 专题图片展示
	private ImageView topicImage;
	//描述信息
	private TextView introText;
	private LocalStore localStore;
	private Button retryButton;
	boolean retryPending = false;
	/**
	 * Memory cache key of the topic image, kept so onDestroy can recycle that bitmap.
	 */
	private String imageCacheKey;

	

	/**
	 * Same three-state switch as in the tag list: each stub is inflated once and cached, the
	 * chosen view is shown and any other inflated views are hidden.
	 */
	public void showState(int state) {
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
				InitInfoView(infoView);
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

	public void initEmptyView(View v) {
		retryButton = (Button) v.findViewById(R.id.retry_button);
		retryButton.setOnClickListener(this);
		// Showing the error view cancels the pending timeout task and stops its scheduler.
		if (refreshFuture != null) {
			refreshFuture.cancel(true);
			if (scheduler != null) {
				scheduler.shutdownNow();
			}

		}
		if (retryPending) {
			retryPending = false;
			loadData();
		}
	}

	public void InitInfoView(View v) {
		footerView = View.inflate(this, R.layout.bf_list_view_footer, null);
		listView = (PullToRefreshListView) v.findViewById(R.id.list);
		// The list has no pull-to-refresh, because a topic is loaded whole in one request.
		listView.setMode(Mode.DISABLED);
		adapter.setListView(listView);
		headerView = View.inflate(this, R.layout.bf_pull_to_refresh_item, null);
		topicImage = (ImageView) headerView.findViewById(R.id.image);
		introText = (TextView) headerView.findViewById(R.id.info);
	
		// On first inflation the adapter is usually still empty, so the header is normally
		// attached later by applyTopicViews.
		if (adapter.getCount() > 0) {
			((ListView) listView.getRefreshableView()).addHeaderView(headerView);
		}
		

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts a PreloadRunnable on its own thread before the extras are read; a failure to
		// start it is only logged.
		startPreload();
		try {
			if (getIntent() != null) {
				// Topic id defaults to 0 when the "aid" extra is missing.
				topicId = (int) getIntent().getIntExtra("aid", 0);
				title = getIntent().getStringExtra("atitle");
			} else {
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		apkInfos = new ArrayList<ApkInfo>();
		localStore = new LocalStore(getApplicationContext());
		// Large screens scale the topic image fully; others use power-of-two subsampling. RGB_565
		// uses 2 bytes per pixel instead of ARGB_8888's 4, halving bitmap memory.
		ImageScaleType scaleType = ImageScaleType.IN_SAMPLE_POWER_OF_2;
		// 专题图片是否放大
		if (ScreenUtil.isLargeScreen(getApplicationContext())) {
			scaleType = ImageScaleType.SCALE_ALL_IMAGE;
		}
		displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.bf_default_original_cutting_banner)
				.showImageForEmptyUri(R.drawable.load_origin_picfail_icon)
				.showImageOnFail(R.drawable.bf_default_original_cutting_banner)
				.imageScaleType(scaleType).cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		ApkActionHandler actionHandler = new ApkActionHandler(this);
		adapter = new ApkListAdapter(this, apkInfos, imageLoader, actionHandler);//生成一个adapter
		adapter.setStatInfo(mTag, "");
		loadData();
	}

	private void startPreload() {
		try {
			Thread thread = new Thread(new PreloadRunnable(this));
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Reusing this instance for another topic replaces the id and title and reloads; the reply
		// clears the old app list before adding the new one.
		this.topicId = intent.getIntExtra("aid", 0);
		this.title = intent.getStringExtra("atitle");
		loadData();
		Logger.d(">>>>>" + topicId + title);
	};

	/** 请求到数据填充视图 */
	private void applyTopicViews() {
		try {
			// Header and footer are removed first so repeated loads (for example after
			// onNewIntent) do not stack duplicate views.
			if (listView.getRefreshableView() != null) {
				((ListView) listView.getRefreshableView())
						.removeHeaderView(headerView);
				((ListView) listView.getRefreshableView())
						.removeFooterView(footerView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		((ListView) listView.getRefreshableView()).addHeaderView(headerView);
		// The header is added before setAdapter because older ListView versions accept header
		// views only before an adapter is set.
		listView.setAdapter(adapter);//填充数据显示
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		// Blank intro text leaves the previous text in place.
		if (!StringUtils.isEmpty(description)) {
			introText.setText(Html.fromHtml(description));
		}
		imageLoader.displayImage(imageUrl, topicImage, displayOptions);
		// Records the URI the loader uses for topicImage, which onDestroy later uses as the memory
		// cache key.
		imageCacheKey=imageLoader.getLoadingUriForView(topicImage);
		// The footer appears only for longer lists: 6 apps add it, 5 do not.
		if (apkInfos != null && apkInfos.size() > 5) {
			((ListView) listView.getRefreshableView()).addFooterView(footerView);
		}

	}

	/** 请求专题详情数据 */
	public void loadData() {
		if (NetworkUtil.isConnected()) {
			// Unlike the tag list, every load shows the full loading view, since the whole topic
			// is replaced.
			showState(stateLoading);
			requestTask = new RequestTask(this);
			requestTask.setRequestListener(this);
			requestTask.setRequestTag("Topic-getTopic");
			if (SdkVersionUtil.isPreHoneycomb()) {
				requestTask.execute(topicId + "");
			} else {
				requestTask.executeOnExecutor(ThreadPool.getExecutor(), topicId + "");
			}

		} else {
			showState(stateEmpty);
		}

	}

	@Override
	public void onRequest(String tag, int resultCode, String response) {
		if (tag.equals("Topic-getTopic")) {
			if (resultCode == 0) {
				showState(stateInfo);
				if (apkInfos != null) {
					// Clearing first makes each reply replace the list instead of adding to it.
					apkInfos.clear();
					try {
						JSONObject object = new JSONObject(response);
						JSONObject dataValue = object.optJSONObject("data");
						title = dataValue.optString("title");
						description = dataValue.optString("intro");
						// 这里仅仅是放了一个图片信息
						JSONArray imageJsonArray = dataValue
								.optJSONArray("image");
						if (imageJsonArray != null
								&& imageJsonArray.length() > 0) {
							// Only the first image entry's "url" is used; without an image array
							// imageUrl keeps its previous value.
							imageUrl = dataValue.optJSONArray("image")
									.getJSONObject(0).optString("url");
						}
						// A blank title from the server keeps the title already on screen.
						if (!StringUtils.isBlank(title)) {
							titleView.setText(title);
						}
						topicApkInfos = ApkItem
								.parseTopicApkInfoList(response);
						for (int i = 0; i < topicApkInfos.size(); ++i) {
							ApkInfo apkInfo = ApkInfoLoader.getInstance(this).load(topicApkInfos.get(i));
							apkInfos.add(apkInfo);
						}
						applyTopicViews();
					} catch (JSONException e) {
						// A parse error is only logged, so the list view stays shown with whatever
						// was parsed before the failure.
						e.printStackTrace();
					}

				}

			} else {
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
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Any earlier scheduler is stopped so only one timeout is pending at a time; each
		// departure from the app restarts the 1800-second countdown.
		if (scheduler != null) {
			scheduler.shutdownNow();
		}
		scheduler = Executors.newScheduledThreadPool(1);
		refreshFuture = scheduler.schedule(new TimeoutRunnable(this), 1800,
				TimeUnit.SECONDS);// 30分钟之后执行
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adapter != null) {
			DownloadManager.getInstance(this).addListener(adapter);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (scheduler != null) {
			scheduler.shutdownNow();
		}
		if (adapter != null) {
			DownloadManager.getInstance(this).removeListener(adapter);
		}
		if (topicApkInfos != null) {
			topicApkInfos.clear();
			topicApkInfos = null;
		}
		if (apkInfos != null) {
			apkInfos.clear();
		}
		if (adapter != null) {
			// Each cached item image is recycled if still alive and always removed from the memory
			// cache, so the loader will not hand out a recycled bitmap.
			List<String> cacheKeys = adapter.getImageCacheKeys();
			if (cacheKeys != null) {
				int size = cacheKeys.size();
				for (int i = 0; i < size; ++i) {
					Bitmap bitmap = imageLoader.getMemoryCache().get(
							cacheKeys.get(i));
					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
					}
					imageLoader.getMemoryCache().remove(cacheKeys.get(i));
				}
				cacheKeys.clear();
			}

		}

		try {
			if (imageLoader != null) {
				// The topic image is recycled and removed from the cache only if it is still
				// alive; failures here are only logged.
				if (imageCacheKey != null) {
					Bitmap bitmap = imageLoader.getMemoryCache().get(imageCacheKey);
					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
						imageLoader.getMemoryCache().remove(imageCacheKey);
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	Future<?> refreshFuture;
	private ScheduledExecutorService scheduler;
	DisplayImageOptions displayOptions;

	@Override
	protected void initViews() {
		mTag = "专题详情";
		// The back button goes through onBackPressed so the root-task check below also applies to
		// it.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TopicItemActivity.this.onBackPressed();
			}
		});

		loadingStub = (ViewStub) findViewById(R.id.loading_view_stub);
		emptyStub = (ViewStub) findViewById(R.id.error_view_stub);
		infoStub = (ViewStub) findViewById(R.id.info_view_stub);
	}

	@Override
	protected String getTitleText() {
		return "专题详情";
	}

	@Override
	protected int getLayoutId() {
		return R.layout.bf_activity_original;
	}

	@Override
	public void onBackPressed() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		// When this is the only activity in its task, the main market activity is started with
		// CLEAR_TOP before finishing, so leaving the topic returns to the market instead of
		// closing the task.
		if (tasks != null && tasks.get(0).numActivities == 1) {
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(this, BfMarketMainActivity.class);
			startActivity(intent);
		}
		finish();
	}
}
