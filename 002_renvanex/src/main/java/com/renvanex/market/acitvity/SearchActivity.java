/*
 * Drives an app search screen with three server requests: hot keywords when the screen opens,
 * suggestion tips while typing, and result pages when a keyword is submitted. Every request is a
 * RequestTask that reports back to onRequest, which dispatches on the action key and switches the
 * screen among four panels through showState. Each panel is inflated lazily from a ViewStub. The
 * page counter, adapterData and resultAdapter are shared across doSearch, search and onRequest:
 * doSearch resets page to 1, search requests the current page, and onRequest appends the rows and
 * advances page. onCreate must build resultAdapter before the info panel is inflated, because
 * InitInfoView attaches it.
 */
package com.renvanex.market.acitvity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.market.R;
import com.renvanex.market.apkcontroll.ActionDialog;
import com.renvanex.market.comm.ApkInfoManager;
import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.comm.DataCache;
import com.renvanex.market.comm.DisplayUtil;
import com.renvanex.market.comm.NetworkUtil;
import com.renvanex.market.comm.PageStats;
import com.renvanex.market.comm.StringUtils2;
import com.renvanex.market.comm.ToastUtil;
import com.renvanex.market.comm.request.RequestListener;
import com.renvanex.market.comm.request.RequestTask;
import com.renvanex.market.download.DownloadManager;
import com.renvanex.market.fragment.adapter.HotKeywordAdapter;
import com.renvanex.market.fragment.adapter.SearchResultAdapter;
import com.renvanex.market.fragment.adapter.SearchTipAdapter;
import com.renvanex.market.model.ApkInfo;
import com.renvanex.market.model.ApkItem;
import com.renvanex.market.ui.listview.PullRefreshListener;
import com.renvanex.market.ui.listview.PullToRefreshBase;
import com.renvanex.market.ui.listview.PullToRefreshListView;
import com.renvanex.market.util.ThreadPool;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity implements
		RequestListener {

	EditText searchInput;
	private LinearLayout recommendLayout;
	InputMethodManager inputMethodManager;
	private Context context;
	ListView tipList;
	PullToRefreshListView resultList;
	private PullRefreshListener<ListView> refreshListener;
	View footerView;
	ArrayList<String> hotKeywords;
	private TextView resultCountText;

	private SearchTipAdapter tipAdapter;
	private SearchResultAdapter resultAdapter;
	ActionDialog apkControl;
	private List<ApkInfo> searchResults;

	/**
	 * Suggestion strings for the tip list; showTips clears and refills this list in place on every
	 * response.
	 */
	ArrayList<String> tipData = new ArrayList<String>();
	/**
	 * Input text that the latest tip request was sent for; onRequest compares it with the current
	 * input so tips for outdated text are not shown.
	 */
	private String tipKeyword;
	String keyword = "";
	/**
	 * 1-based number of the next page to request; doSearch sets it to 1, and onRequest increments
	 * it only after the matching page arrives.
	 */
	int page = 1;
	private int pageSize = 20;
	private int total = 0;
	/**
	 * Page count reported by the server; once it is not greater than page, pulling up is disabled.
	 */
	int pages = 0;
	/**
	 * 1 when a response had no direct results and the recommendation list was shown instead;
	 * finishLoad uses it to show recommendLayout.
	 */
	private int recommendMode;
	/**
	 * Comes from the "key" intent extra; it is shown as the input hint and searched when the user
	 * submits empty input.
	 */
	private String hintKeyword;
	private GridView hotKeywordGrid;
	Drawable clearIcon;
	/**
	 * List behind resultAdapter; it is cleared and refilled in place so the adapter always sees
	 * the same instance.
	 */
	private List<ApkInfo> adapterData;

	/**
	 * Values for showState; each one shows a single panel and hides the others.
	 */
	private final int STATE_LOADING = 0;
	private final int STATE_INFO = 1;
	private final int STATE_EMPTY = 2;
	private final int STATE_HOT_KEYWORD = 3;

	private View loadingView;
	private View infoView;
	private View emptyView;
	private View hotKeywordView;

	private Button retryButton;

	private ViewStub loadingStub;
	private ViewStub emptyStub;
	private ViewStub infoStub;
	private ViewStub hotKeywordStub;
	private DataCache cache;
	/**
	 * Shared by the hot-keyword request and the search request, so doSearch cancels whichever of
	 * the two is in flight.
	 */
	private RequestTask searchTask;
	/**
	 * Cancelled before every new tip request, so at most one tip request is pending at a time.
	 */
	private RequestTask tipTask;

	/**
	 * ViewStub.inflate can succeed only once, so each inflated panel is kept in its field and
	 * later calls only toggle visibility. Panels that were never inflated are null and are skipped
	 * when hiding. An unknown state changes nothing.
	 */
	public void showState(int state) {
		switch (state) {
		case STATE_LOADING:
			if (loadingView == null) {
				loadingView = loadingStub.inflate();
			}
			loadingView.setVisibility(View.VISIBLE);
			if (infoView != null)
				infoView.setVisibility(View.GONE);
			if (emptyView != null)
				emptyView.setVisibility(View.GONE);
			if (hotKeywordView != null)
				hotKeywordView.setVisibility(View.GONE);

			break;

		case STATE_INFO:
			if (infoView == null) {
				infoView = infoStub.inflate();
				// Setup runs only on the first inflate, so listeners and the adapter are attached
				// once.
				InitInfoView(infoView);
			}

			infoView.setVisibility(View.VISIBLE);

			if (loadingView != null)
				loadingView.setVisibility(View.GONE);
			if (emptyView != null)
				emptyView.setVisibility(View.GONE);
			if (hotKeywordView != null)
				hotKeywordView.setVisibility(View.GONE);
			break;

		case STATE_EMPTY:
			if (emptyView == null) {
				emptyView = emptyStub.inflate();
				initEmptyView(emptyView);
			}
			emptyView.setVisibility(View.VISIBLE);

			if (loadingView != null)
				loadingView.setVisibility(View.GONE);
			if (infoView != null)
				infoView.setVisibility(View.GONE);
			if (hotKeywordView != null)
				hotKeywordView.setVisibility(View.GONE);
			break;

		case STATE_HOT_KEYWORD:
			if (hotKeywordView == null) {
				hotKeywordView = hotKeywordStub.inflate();
				initHotKeywordView(hotKeywordView);
			}
			hotKeywordView.setVisibility(View.VISIBLE);

			if (loadingView != null)
				loadingView.setVisibility(View.GONE);
			if (infoView != null)
				infoView.setVisibility(View.GONE);
			if (emptyView != null)
				emptyView.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * footerView is shared with InitInfoView; whichever panel is inflated first creates it.
	 */
	private void initHotKeywordView(View view) {
		if (footerView == null)
			footerView = LayoutInflater.from(this).inflate(
					R.layout.layout_message_main_footer, null);
		hotKeywordGrid = (GridView) view.findViewById(R.id.hotkeyword_grid);
		view.findViewById(R.id.searchbox_hotkey_refresh).setOnClickListener(
				clickListener);
		hotKeywordGrid.setOnItemClickListener(new HotKeywordClickListener(this));
	}

	public void initEmptyView(View view) {
		retryButton = (Button) view.findViewById(R.id.common_empty_retry_btn);
		retryButton.setOnClickListener(clickListener);
	}

	/**
	 * Requires resultAdapter, which onCreate creates. Pull-up mode lets SearchRefreshListener load
	 * further pages.
	 */
	public void InitInfoView(View view) {
		if (footerView == null)
			footerView = LayoutInflater.from(this).inflate(
					R.layout.layout_message_main_footer, null);
		resultCountText = (TextView) view.findViewById(R.id.searchbox_showing);
		resultList = (PullToRefreshListView) view
				.findViewById(R.id.searchbox_current_results);
		recommendLayout = (LinearLayout) view
				.findViewById(R.id.searchbox_miss_tip);
		resultList.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		resultAdapter.setListView(resultList);
		resultList.setAdapter(resultAdapter);
		refreshListener = new SearchRefreshListener(
				this);
		resultList.setOnRefreshListener(refreshListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each cached bitmap is removed from the shared memory cache but not recycled, because
		// other screens may still be drawing the same bitmap.
		if (resultAdapter != null) {
			DownloadManager.getInstance(this)
					.removeObserver(resultAdapter);
			List<String> list = resultAdapter
					.getImageUrls();
			if (list != null) {
				int size = list.size();
				for (int i = 0; i < size; i++) {
					imageLoader.getMemoryCache().remove(list.get(i));
				}
				list.clear();
			}
		}
		if (searchResults != null) {
			searchResults.clear();
		}
		if (adapterData != null) {
			adapterData.clear();
		}

		if (tipData != null) {
			tipData.clear();
		}

		if (hotKeywords != null) {
			hotKeywords.clear();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering and then refreshing makes rows reflect download state changes that happened
		// while the screen was away.
		if (resultAdapter != null) {
			DownloadManager.getInstance(this)
					.addObserver(resultAdapter);
			resultAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		hintKeyword = getIntent().getStringExtra("key");
		setContentView(R.layout.activity_search);
		mTag = "搜索";

		adapterData = new ArrayList<ApkInfo>();
		hotKeywords = new ArrayList<String>();
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		apkControl = new ActionDialog(this);
		// The adapter must exist before initViews and before any showState(STATE_INFO), because
		// the info panel binds it.
		resultAdapter = new SearchResultAdapter(
				this, adapterData, imageLoader, apkControl);
		// Title width is the screen width minus dip2px(164).
		resultAdapter.setTitleWidth(DisplayUtil.screenWidth - DisplayUtil.dip2px(164.0F));
		resultAdapter.setHighlightEnabled(true);
		resultAdapter.setSource(1);
		cache = DataCache.get(this);
		initViews();
		loadHotKeywords();
	}

	/**
	 * Uses the searchTask field, so a later doSearch cancels this request too. Without a network
	 * the empty panel appears, and its retry button calls this method again when the input is
	 * empty.
	 */
	final void loadHotKeywords() {
		if (NetworkUtil.isConnected()) {
			searchTask = new RequestTask(this);
			searchTask.setListener(this);
			searchTask.setAction("App-hotKeyword");
			// Before Honeycomb, execute is called; otherwise the task runs on the shared
			// ThreadPool executor.
			if (AppUtils.isBelowHoneycomb()) {
				searchTask.execute("9");
			} else {
			searchTask.executeOnExecutor(
					ThreadPool.getExecutor(), "9");
			}
			
		} else {
			showState(STATE_EMPTY);
		}
	}

	/**
	 * Moving focus to the back button takes it away from the input before the tip list and
	 * keyboard are hidden.
	 */
	private void hideTips() {
		findViewById(R.id.left_top_back_btn).setFocusable(true);
		findViewById(R.id.left_top_back_btn).requestFocus();
		tipList.setVisibility(View.GONE);
		inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(),
				0);
	}

	private void initViews() {
		findViewById(R.id.left_top_back_btn).setOnClickListener(clickListener);
		findViewById(R.id.common_top_search_btn).setOnClickListener(
				clickListener);
		searchInput = (EditText) findViewById(R.id.searchbox_input);
		if (!StringUtils2.isEmpty(hintKeyword)) {
			searchInput.setHint(hintKeyword);
		}
		searchInput.setFocusable(true);
		searchInput.requestFocus();
		showKeyboardDelayed(true);

		tipList = (ListView) findViewById(R.id.searchbox_tips);

		tipList.setOnItemClickListener(new TipItemClickListener(this));
		searchInput.addTextChangedListener(new SearchTextWatcher(
				this));
		searchInput.setOnEditorActionListener(new SearchEditorActionListener(this));
		// Index 2 of getCompoundDrawables is the right-hand drawable, which ClearTouchListener
		// uses as the clear icon.
		clearIcon = searchInput.getCompoundDrawables()[2];
		searchInput.setOnTouchListener(new ClearTouchListener(this));

		loadingStub = (ViewStub) findViewById(R.id.loading_view_stub);
		emptyStub = (ViewStub) findViewById(R.id.search_empty_view_stub);
		infoStub = (ViewStub) findViewById(R.id.searchbox_info_view_stub);
		hotKeywordStub = (ViewStub) findViewById(R.id.search_hotkeyword_view_stub);
	}

	/**
	 * The list is hidden at once if the requested text no longer matches the input. A request is
	 * sent only on a connected, fast network; otherwise the list simply stays hidden.
	 */
	protected void loadTips(String path) {

		if (!path.equals(searchInput.getText().toString())) {
			this.tipList.setVisibility(View.GONE);
		}

		if (NetworkUtil.isConnected()
				&& NetworkUtil.isFastNetwork()) {
			if (tipTask != null) {
				tipTask.cancel(true);
			}
			tipTask = new RequestTask(this);
			tipTask.setListener(this);
			tipKeyword = path;
			tipTask.setAction("Search-appTips");
			if (AppUtils.isBelowHoneycomb()) {
				tipTask.execute(path);
			} else {
				tipTask.executeOnExecutor(
						ThreadPool.getExecutor(), path);
			}
		} else {
			this.tipList.setVisibility(View.GONE);
		}

	}

	private void showKeyboardDelayed(final boolean show) {
		// The Handler is created on the calling thread, and ShowKeyboardRunnable runs on it after
		// 500 ms.
		new Handler().postDelayed(new ShowKeyboardRunnable(this, show), 500);
	}

	/**
	 * Cancels both pending requests first. Empty trimmed input falls back to hintKeyword: it is
	 * written into the input and searched through one recursive call. With no hint, a toast is
	 * shown instead.
	 */
	private void doSearch(String keyword) {
		if (tipTask != null) {
			tipTask.cancel(true);
		}
		if (searchTask != null) {
			searchTask.cancel(true);
		}
		hideTips();
		String keywordText = StringUtils2.trim(keyword);
		if (StringUtils2.isEmpty(keywordText)) {
			if (StringUtils2.isEmpty(hintKeyword)) {
				searchInput.setText("");
			ToastUtil.show(
						context.getResources().getString(R.string.emptyword));
			} else {
				searchInput.setText(hintKeyword);
				searchInput.setHint("");
				doSearch(hintKeyword);
			}
		} else {
			
			// keyword is limited to 40 bytes in GBK
			try {
				// GBK encodes ASCII characters as one byte and Chinese characters as two. The
				// limit therefore allows 40 Latin letters or 20 Chinese characters, and longer
				// input only shows a toast.
				if (keywordText!=null&&keywordText.getBytes("GBK").length>40) {
					ToastUtil.show(
							context.getResources().getString(R.string.linit_move));
				return;
			}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// Rebinds the adapter and removes the end-of-results footer that an earlier search's
			// last page may have added, so the new search starts with pull-up enabled again.
			if (infoView != null) {
				resultList = (PullToRefreshListView) infoView
						.findViewById(R.id.searchbox_current_results);
				resultList.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
				resultAdapter.setListView(resultList);
				resultAdapter.setKeyword(keywordText);
				resultList.setAdapter(resultAdapter);
				if (resultList != null
						&& ((ListView) resultList.getRefreshableView())
								.getFooterViewsCount() > 0)
					((ListView) resultList.getRefreshableView())
							.removeFooterView(footerView);
			}

			PageStats.recordSearch(this, mTag, keywordText);
			resultAdapter.setKeyword(keywordText);
			if (adapterData != null)
				adapterData.clear();
			// Resetting to 1 makes search show the loading panel and makes onRequest clear
			// adapterData before adding rows.
			page = 1;
			search(keywordText);
		}
	}

	/**
	 * Runs after showState(STATE_INFO), so resultList exists. On the first page the list is
	 * scrolled to the top after layout by posting to the list. The recommendation banner is shown
	 * only when recommendMode is 1 and rows exist.
	 */
	private void finishLoad() {
		if (page == 1) {
			((ListView) resultList.getRefreshableView()).post(new ScrollToTopRunnable(
					this));
		}
		if (resultAdapter != null)
			resultAdapter.notifyDataSetChanged();
		tipList.setVisibility(View.GONE);
		if (resultList != null)
			resultList.onRefreshComplete();
		if (recommendMode == 1 && resultAdapter.getCount() > 0) {
			recommendLayout.setVisibility(View.VISIBLE);
		} else
			recommendLayout.setVisibility(View.GONE);
	}

	/**
	 * A null or empty keyword is ignored. The task receives keyword, page and pageSize as strings,
	 * for example "abc", "2", "20". Only the first page shows the loading panel, so the list stays
	 * visible while later pages load.
	 */
	final void search(String keyword) {
		if (keyword != null && !keyword.equals("")) {
			if (NetworkUtil.isConnected()) {
				isSearching = true;
				searchTask = new RequestTask(context);
				searchTask.setAction("App-search");
				searchTask.setListener(this);
				if (page == 1) {
					showState(STATE_LOADING);
				}
				if (AppUtils.isBelowHoneycomb()) {
					searchTask.execute(keyword, String.valueOf(page),
							String.valueOf(pageSize));
				} else {
					searchTask.executeOnExecutor(
							ThreadPool.getExecutor(), keyword,
							String.valueOf(page), String.valueOf(pageSize));
				}
			} else {// 无网络
				// Offline: the first page shows the empty panel and later pages show a toast. The
				// refresh is completed so the pull indicator stops.
				isSearching = false;
				if (page == 1) {// 第一页。显示空白页
					showState(STATE_EMPTY);
				} else {
					// 否则显示toast
					ToastUtil.show("加载失败，上拉重新加载");
				}
				if (resultList != null) {
					resultList.onRefreshComplete();
				}
			}
		}
	}

	/**
	 * Set to true when a search request starts and to false when it returns or cannot start.
	 */
	boolean isSearching = false;

	/**
	 * Shared by the back, search, retry and hot-keyword refresh buttons; the input text is read at
	 * click time. Retry with non-empty input repeats the current page without resetting page.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			final String keyword = searchInput.getText().toString();
			switch (id) {
			case R.id.left_top_back_btn:
				finish();
				break;

			case R.id.common_top_search_btn:
				doSearch(keyword);
				break;

			case R.id.common_empty_retry_btn:
				if (!StringUtils2.isEmpty(keyword)) {
					search(keyword);
				} else {
					loadHotKeywords();
				}
				break;

			case R.id.searchbox_hotkey_refresh:
				loadHotKeywords();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onRequest(String key, int code, String response) {
		if (key.equals("App-search")) {
			isSearching = false;
			if (code == 0) {
				showState(STATE_INFO);
				try {
					JSONObject obj = new JSONObject(response).optJSONObject(
							"data");
					total = obj.optInt("total");
					pages = obj.optInt("pages");
					// A response for a different page than expected is dropped. For example, a
					// late page 2 arriving after a new search reset page to 1 is ignored.
					if (obj.optInt("page") == page) {
						recommendMode = 0;
						if (adapterData == null)
							adapterData = new ArrayList<ApkInfo>();

						if (page == 1)
							adapterData.clear();
						searchResults = ApkItem.parseSearchApkInfoList(response);
						// An empty result list switches to the recommendation list from the same
						// response.
						if (searchResults.size() == 0) {
							recommendMode = 1;
							searchResults = ApkItem
									.parseSearchRecommApkInfoList(response);
						}
						for (int i = 0; i < searchResults.size(); i++) {
							// ApkInfoManager.checkState is applied to each row before it is added.
							ApkInfo info = ApkInfoManager.getInstance(this)
									.checkState(searchResults.get(i));
							adapterData.add(info);
						}
						finishLoad();
						resultList.onRefreshComplete();

						// For example, with pages=3 and page=3 the footer is added (only when
						// there is more than one page), pulling is disabled, and page becomes 4.
						if (pages <= page) {
							if (page > 1)
								((ListView) resultList.getRefreshableView())
										.addFooterView(footerView);
							resultList.setMode(PullToRefreshBase.Mode.DISABLED);
						}
						updateResultCount(total);
						page++;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (code == -1
					&& page == 1) {
				if (resultList != null) {
					resultList.onRefreshComplete();
				}
				showState(STATE_EMPTY);
			} else {
				if (resultList != null) {
					resultList.onRefreshComplete();
				}
				ToastUtil.show("加载失败，上拉重新加载");
			}
		} else if (key.equals("App-hotKeyword")) {
			if (code == 0) {
				showState(STATE_HOT_KEYWORD);
				hotKeywords.clear();
				try {
					JSONObject obj = new JSONObject(response);
					JSONArray hotkeys = obj.optJSONArray("data");
					for (int i = 0; i < hotkeys.length(); i++) {
						// Each array element is added as its string form, and the grid receives a
						// new adapter for the refreshed list.
						hotKeywords.add(hotkeys.get(i).toString());
					}
					hotKeywordGrid.setAdapter(new HotKeywordAdapter(this,
							hotKeywords));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				showState(STATE_EMPTY);
			}
		} else if (key.equals("Search-appTips")) {
			if (code == 0) {
				// Tips are shown only if the input still equals the text they were requested for;
				// failed tip requests are ignored.
				if (!tipKeyword.equals(searchInput.getText().toString())) {
					this.tipList.setVisibility(View.GONE);
				} else
					showTips(response);
			}
		}
	}

	/**
	 * A zero count uses the empty format with the keyword wrapped in a coloured font tag.
	 * Otherwise the count and keyword fill the normal format. Either result is rendered as HTML.
	 */
	private void updateResultCount(int count) {
		resultCountText.setVisibility(View.VISIBLE);
		String keyword = searchInput.getText().toString();
		String countFormat;
		if (count == 0) {
			countFormat = String.format(
					getString(R.string.searchbox_result_count_format_empty),
					"“<font color='#58c038'>" + keyword + "</font>”");
		} else {
			countFormat = String.format(
					getString(R.string.searchbox_result_count_format), count,
					keyword);
		}
		resultCountText.setText(Html.fromHtml(countFormat));
	}

	@Override
	public void onBackPressed() {
		if (tipList.getVisibility() == View.VISIBLE) {
			tipList.setVisibility(View.GONE);
		}
		super.onBackPressed();
	}

	/**
	 * Returns the raw tip response that cacheTips stored under this input text.
	 */
	final String getCachedTips(String path) {
		return cache.getAsString(path);
	}

	private void cacheTips(final String path, final String tips) {
		cache.put(path, tips, 7200);
	}

	/**
	 * Caches the raw response under the current input, then fills tipData. On any exception the
	 * method stops and leaves the list's visibility unchanged.
	 */
	final void showTips(final String response) {
		try {
			cacheTips(searchInput.getText().toString(), response);
			JSONObject tipObj = new JSONObject(response);
			JSONArray tipArray = tipObj.optJSONArray("data");
			tipData.clear();
			for (int i = 0; i < tipArray.length(); i++) {
				tipData.add(tipArray.get(i).toString());
			}
			if (tipData.size() > 0) {
				tipAdapter = new SearchTipAdapter(context, tipData);
				tipList.setAdapter(tipAdapter);

				int width = searchInput.getWidth();
				// Each tip adds dip2px(32) to a base of dip2px(6). For example, 3 tips give
				// dip2px(32)*3 + dip2px(6), while 7 tips would exceed dip2px(200) and are capped.
				int height = DisplayUtil.dip2px(32.0F) * tipData.size()
						+ DisplayUtil.dip2px(6.0F);
				int x = searchInput.getLeft();
				if (height > DisplayUtil.dip2px(200.0F))
					height = DisplayUtil.dip2px(200.0F);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tipList
						.getLayoutParams();
				// Widening by dip2px(6) and shifting left by dip2px(3) makes the list overhang the
				// input by dip2px(3) on each side.
				params.width = width + DisplayUtil.dip2px(6.0F);
				params.height = height;
				params.leftMargin = x - DisplayUtil.dip2px(3.0F);
				tipList.setLayoutParams(params);
				tipList.bringToFront();
				tipList.setVisibility(View.VISIBLE);
			} else {
				this.tipList.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		super.onPanelClosed(featureId, menu);

	}
}
