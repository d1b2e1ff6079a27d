/*
 * Shows paged search results for the key passed in the launching intent, switching between
 * loading, result and empty screens that are inflated lazily from view stubs. getData starts an
 * "App-search" request, onRequest parses the JSON reply into the result list (plus, on the first
 * page, a category recommendation for a list header), and freshViewData binds the adapter and
 * decides whether pull-up paging stays on. The fields page, lastPage and pages are shared across
 * these calls: page is the next page to fetch, lastPage stops the same page being requested twice,
 * and pages is the server's page count. A new search from the edit box resets paging before
 * fetching again.
 */
package com.renvanex.firemarket.acitvity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.firemarket.apkcontroll.ActionListener;
import com.renvanex.firemarket.comm.ApkUtils;
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.fragment.adapter.SearchResultListAdapter;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.ApkItem;
import com.renvanex.firemarket.ui.listview.PullToRefreshBase;
import com.renvanex.firemarket.ui.listview.PullToRefreshBase.Mode;
import com.renvanex.firemarket.ui.listview.PullToRefreshBase.OnRefreshListener2;
import com.renvanex.firemarket.ui.listview.PullToRefreshListView;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.view.SearchRecHeadView;
import com.renvanex.market.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultActivity extends BaseActivity implements
		OnRequestResult, OnClickListener {

	private ViewStub LoadingStub;
	private ViewStub EmptyStub;
	private ViewStub InfoStub;
	private View EmptyView;
	private View LoadingView;
	private View InfoView;
	private final int SHOW_LOADING = 0;
	private final int SHOW_INFO = 1;
	private final int SHOW_EMPTY = 2;
	private NetWorkAsyn mAsyn;

	private SearchResultListAdapter mAdapter;

	/**
	 * Results accumulate here across pages; mClassApkGroup holds only the first page's category
	 * recommendations, which feed the header.
	 */
	private List<ApkInfo> mApkGroup;
	private List<ApkInfo> mClassApkGroup;
	private List<ApkInfo> mTempList;
	private int page = 1;
	/**
	 * Starts at 0, so the first request always passes the page != lastPage check in getData.
	 */
	private int lastPage;
	private int pagesize = 20;
	/**
	 * Page count from the latest reply; 0 until a reply arrives.
	 */
	private int pages = 0;
	private EditText mSearchEdit;
	private Drawable mClearDrawable;
	InputMethodManager inputMethodManager;
	String searchkey;
	String opcateid;
	String opsubid;
	private View mFootView;
	private PullToRefreshListView mListView;
	private OnRefreshListener2<ListView> mRefreshListener2;
	ActionListener itemActionListener;
	SearchRecHeadView mHeaderView;
	private int total = 0;
	String app_category;
	String app_sub_category;
	private Button refreshBtn;
	private int type; // 0 为包含 1为正常分类推荐，
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search_result_layout);
		searchkey = getIntent().getStringExtra("key");
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mApkGroup = new ArrayList<ApkInfo>();
		mClassApkGroup = new ArrayList<ApkInfo>();
		// initView must run before getData, because getData's showView needs the stubs it looks
		// up.
		initView();
		getData(searchkey);
	}

	private void initView() {
		findViewById(R.id.apk_icon_layout).setOnClickListener(this);
		findViewById(R.id.search_layout).setOnClickListener(this);
		mSearchEdit = (EditText) findViewById(R.id.search_edit_text);
		mSearchEdit.setText(searchkey);
		LoadingStub = (ViewStub) findViewById(R.id.viewstub_loading_layout);
		EmptyStub = (ViewStub) findViewById(R.id.viewstub_empty_layout);
		InfoStub = (ViewStub) findViewById(R.id.viewstub_search);
		// Index 2 is the right-hand drawable (order is left, top, right, bottom); it may be null,
		// which disables tap-to-clear.
		mClearDrawable = mSearchEdit.getCompoundDrawables()[2];

		mSearchEdit
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {

						if (actionId == EditorInfo.IME_ACTION_SEARCH) {

							doSearch(mSearchEdit.getText().toString());
						}
						return false;
					}
				});

		mSearchEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(mClearDrawable!=null){
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// A tap clears the box when it lands within the icon's width left of the right
					// padding, e.g. width 600, padding 20, icon 40 clears for x > 540.
					if (event.getX() > mSearchEdit.getWidth()
							- mSearchEdit.getPaddingRight()
							- mClearDrawable.getIntrinsicWidth()) {
						mSearchEdit.setText("");
					}
				}
				}
				// Returning false keeps the normal focus and cursor handling.
				return false;
			}
		});
	}

	/**
	 * 请求搜索
	 * 
	 * @param content
	 */
	private void getData(String content) {
		this.searchkey = content;
		// A null or empty key does nothing at all: no loading view and no callback.
		if (content != null && !content.equals("")) {
			if (NetUtils.isAvailable()) {
				mAsyn = new NetWorkAsyn(this);
				mAsyn.setMethod("App-search");
				mAsyn.setmResult(this);
				// Only the first page takes over the screen; later pages use the list's pull-up
				// indicator.
				if (page == 1) {
					showView(SHOW_LOADING);
				}
				// If lastPage already equals page, that page was requested and has not failed, so
				// it is skipped; lastPage is set before execution so a repeat pull-up is ignored
				// until the reply comes back.
				if (lastPage != page) {
					// Both branches send key, page number and page size as strings; they differ
					// only in using the default execute or the shared executor from
					// ExecutorServiceUtil.
					if (Utils.isChangeMethod()) {
						lastPage = page;
						mAsyn.execute(content, String.valueOf(page),
								String.valueOf(pagesize));
					} else {
						lastPage = page;
						mAsyn.executeOnExecutor(
								ExecutorServiceUtil.getInstance(), content,
								String.valueOf(page), String.valueOf(pagesize));
					}
				}

			} else {
				// When offline, the first page shows the empty screen and later pages toast;
				// completing the refresh stops the pull-up spinner.
				if (page == 1)
					showView(SHOW_EMPTY);
				else {
					ToastUtil.show("加载失败，上拉重新加载");
				}
				if (mListView != null)
					mListView.onRefreshComplete();
			}
		}
	}

	/**
	 * Each stub is inflated once and the view kept in its field, since a ViewStub can only be
	 * inflated once; the other screens that already exist are hidden.
	 */
	public void showView(int type) {
		switch (type) {
		case SHOW_LOADING:
			if (LoadingView == null) {
				LoadingView = LoadingStub.inflate();
			}
			LoadingView.setVisibility(View.VISIBLE);
			if (InfoView != null)
				InfoView.setVisibility(View.GONE);
			if (EmptyView != null)
				EmptyView.setVisibility(View.GONE);
			break;
		case SHOW_INFO:
			if (InfoView == null) {
				InfoView = InfoStub.inflate();
				// Runs once, on first successful reply, so mListView stays null before then, hence
				// the null checks elsewhere.
				InitInfoView(InfoView);
			}
			InfoView.setVisibility(View.VISIBLE);
			if (LoadingView != null)
				LoadingView.setVisibility(View.GONE);
			if (EmptyView != null)
				EmptyView.setVisibility(View.GONE);
			break;
		case SHOW_EMPTY:
			if (EmptyView == null) {
				EmptyView = EmptyStub.inflate();
				initEmptyView(EmptyView);
			}
			EmptyView.setVisibility(View.VISIBLE);
			if (LoadingView != null)
				LoadingView.setVisibility(View.GONE);
			if (InfoView != null)
				InfoView.setVisibility(View.GONE);
			break;

		}
	}

	public void initEmptyView(View view) {
		refreshBtn = (Button) view.findViewById(R.id.refresh_btn);
		refreshBtn.setOnClickListener(this);
	}

	public void InitInfoView(View view) {
		mListView = (PullToRefreshListView) view
				.findViewById(R.id.search_list_view);
		mListView.setMode(Mode.PULL_UP_TO_REFRESH);
		mRefreshListener2 = new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// page already points at the next page, so fetching goes on while pages >= page;
				// e.g. pages 3, page 4 adds the footer and turns paging off.
				if (pages >= page) {
					getData(searchkey);
				} else {
					mListView.getRefreshableView().addFooterView(mFootView);
					mListView.setMode(Mode.DISABLED);
					mListView.onRefreshComplete();
				}
			}
		};
		mListView.setOnRefreshListener(mRefreshListener2);

	}


	/**
	 * 网络返回
	 */
	@Override
	public void onRequest(String name, int result, String info) {
		// result 0 is success; -1 and any other code both reset lastPage so the page can be
		// retried, differing only in whether the first page falls back to the empty screen.
		if (name.equals("App-search")) {
			if (result == 0) {
				showView(SHOW_INFO);
				// Puts back the key that was actually sent, which doSearch may have stripped of
				// blanks.
				mSearchEdit.setText(searchkey);
				try {
					JSONObject jsonObject = new JSONObject(info);
					JSONObject jsonObject1 = jsonObject.optJSONObject("data");
					total = jsonObject1.optInt("total");
					pages = jsonObject1.optInt("pages");
					int curPage = jsonObject1.optInt("page");
					// A reply for a page other than the current one is ignored, so it neither
					// appends nor advances page.
					if (curPage == page) {
						type=0;
						if (mApkGroup == null) {
							mApkGroup = new ArrayList<ApkInfo>();
						}
						// First page clears both lists so a new search replaces rather than
						// extends the results.
						if (page == 1) {
							mApkGroup.clear();
							mClassApkGroup.clear();
							// 拿分类推荐
							JSONObject recommend = jsonObject1
									.optJSONObject("catecommend");
							// 有推荐就放推荐进去
							if (recommend != null) {

								opcateid = recommend.optString("opcateid");
								opsubid = recommend.optString("opsubid");
								app_category = recommend
										.optString("app_category");
								app_sub_category = recommend
										.optString("app_sub_category");
								mTempList = ApkItem
										.parseSearchClassList(info);
								for (int i = 0; i < mTempList.size(); i++) {
									// Each parsed item goes through ApkUtils Compare and the
									// returned object is what gets stored and shown.
									ApkInfo tmpInfo = ApkUtils
											.getInstance(this).Compare(
													mTempList.get(i));
									mClassApkGroup.add(tmpInfo);
								}
							}
						}

						mTempList = ApkItem.parseSearchApkInfoList(info);
						// With no direct hits, the reply's recommended list is shown instead and
						// type becomes 1 for the header.
						if (mTempList.size() == 0) {
							//搜索结果为空，改用推荐列表
							type=1;
							mTempList =  ApkItem.parseSearchRecommApkInfoList(info);
						}
						for (int i = 0; i < mTempList.size(); i++) {
							ApkInfo tmpInfo = ApkUtils.getInstance(this)
									.Compare(mTempList.get(i));
							mApkGroup.add(tmpInfo);
						}
						// freshViewData reads page, so it must run before the increment; page 1
						// there triggers the header and scroll-to-top.
						freshViewData();
						page++;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Clearing lastPage lets the same page be requested again on the next pull-up
					// or refresh.
					lastPage = 0;
					if (mListView != null)
						mListView.onRefreshComplete();
					if (page == 1)
						showView(SHOW_EMPTY);
					else
						ToastUtil.show("加载失败，上拉重新加载");
				}
			} else if (result == -1) {
				lastPage = 0;
				if (page == 1) {
					if (mListView != null)
						mListView.onRefreshComplete();
					showView(SHOW_EMPTY);
				} else {
					if (mListView != null)
						mListView.onRefreshComplete();
					ToastUtil.show("加载失败，上拉重新加载");
				}
			} else {
				lastPage = 0;
				if (mListView != null)
					mListView.onRefreshComplete();
				ToastUtil.show("加载失败，上拉重新加载");
			}
		}
	}

	/**
	 * 刷新数据
	 */
	public void freshViewData() {
		// Created before freshHeadView, which hands it to the header.
		if (itemActionListener == null)
			itemActionListener = new ActionListener(this);
		if (page == 1) {
			freshHeadView();
		}
		// The adapter is built and registered as a download observer only once; onDestroy
		// unregisters it.
		if (mAdapter == null) {
			mAdapter = new SearchResultListAdapter(this, mApkGroup, imageLoader,
					itemActionListener);
			// Item width is screen width minus 164dp.
			mAdapter.setWidth(DisplayUtil.Winwidth - DisplayUtil.dip2px(164));
			mAdapter.setDesHidden(true);
			mAdapter.setPosStart(2);
			mListView.setAdapter(mAdapter);

			// 注册下载观察者，监听下载进度
			DownloadManager.getInstance(this).registerObserver(mAdapter);
		}
		mAdapter.setKey(searchkey);
		mAdapter.setData(mApkGroup);
		mAdapter.setPullListView(mListView);
		mAdapter.notifyDataSetChanged();
		LogManager.d("freshview" + " page:" + page);
		if (page == 1) {
			mListView.getRefreshableView().requestFocus();
			// Posted so the selection applies after the list has laid out the new data.
			mListView.getRefreshableView().post(new Runnable() {
				@Override
				public void run() {
					mListView.getRefreshableView().setSelection(0);
					mListView.getRefreshableView().smoothScrollToPosition(0);
				}
			});
		}
		// Paging is re-enabled on every refresh; the last-page check below may turn it off again.
		mListView.setMode(Mode.PULL_UP_TO_REFRESH);
		// 如果是最后一页，则取消刷新状态并添加底部footview
		if (pages <= page) {
			setLastPage();
		}
		mListView.onRefreshComplete();
	}

	protected void setLastPage() {
		// Posted rather than run at once, so it happens after freshViewData finishes, including
		// its own onRefreshComplete.
		new Handler().post(new Runnable() {

			public void run()

			{

				mListView.onRefreshComplete();
				addFootView(getApplication());
				mListView.setMode(PullToRefreshBase.Mode.DISABLED);
			}

		});

	}

	/**
	 * 添加底部footview
	 * 
	 * @param context
	 */
	public void addFootView(Context context) {
		initFootView(context);
		// Adds the footer only while at most one footer is present, so repeated last-page handling
		// does not stack copies.
		if (mListView != null
				&& mListView.getRefreshableView().getFooterViewsCount() <= 1) {
			mListView.getRefreshableView().addFooterView(mFootView);
		}
	}

	private void initFootView(Context context) {
		// The footer is inflated once and reused for every later add and remove.
		if (context != null && mFootView == null) {
			mFootView = LayoutInflater.from(context).inflate(
					R.layout.foot_view, null);
		}
	}

	@Override
	public void onClick(View v) {
		int btnId = v.getId();
		String key = mSearchEdit.getText().toString();
		switch (btnId) {
		case R.id.apk_icon_layout:
			finish();
			break;
		case R.id.search_layout:
			doSearch(key);
			break;
		case R.id.refresh_btn:
			// Retries with the box text without resetting page, so the failed page is fetched
			// again.
			if (!StringUtils.isBlank(key)) {
				getData(key);
			}
			break;
		}
	}

	private void doSearch(String key) {
		key = StringUtils.replaceBlank(key);
		if (StringUtils.isBlank(key)) {
			ToastUtil
					.show(getResources().getString(R.string.search_text_is_empty));
		} else {
			try {
				// Limit is 40 bytes in GBK, where a Chinese character takes 2 bytes: 20 such
				// characters pass, 21 are rejected.
				if (key != null && key.getBytes("GBK").length > 40) {
					ToastUtil.show(getResources().getString(
							R.string.search_text_is_long));
					return;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}

			// Resetting both makes getData request page 1, which onRequest treats as a fresh
			// search and clears the lists.
			page = 1;
			lastPage = 0;
			closeKeyboard();   
			// Removes the end-of-results footer from the previous search so paging can show again.
			if (mListView != null
					&& mListView.getRefreshableView().getFooterViewsCount() > 0) {
				mListView.getRefreshableView().removeFooterView(mFootView);

			}
			getData(key);
		}
	}

	private void freshHeadView() {
		// With at most one header the recommendation header is created and added; otherwise the
		// existing one is refilled with the new counts and recommendations.
		if (getHeadViewCount() <= 1) {
			mHeaderView = new SearchRecHeadView(this, imageLoader,
					mClassApkGroup, itemActionListener);
			mHeaderView.initData(total, mSearchEdit.getText().toString(),
					opcateid, opsubid, app_category, app_sub_category,type);
			addHeadView(mHeaderView);
		} else {
			if (mHeaderView != null) {
				mHeaderView.initData(total, mSearchEdit.getText().toString(),
						opcateid, opsubid, app_category, app_sub_category,type);
				mHeaderView.initRecInfo(mClassApkGroup);
			}
		}
	}

	/**
	 * 添加顶部headview
	 * 
	 * @param mHeadView
	 */
	public void addHeadView(View mHeadView) {
		if (mListView != null && mHeadView != null) {
			LogManager.d("freshHeadView: add");
			mListView.getRefreshableView().addHeaderView(mHeadView);
		}
	}

	/**
	 * 移除顶部headview
	 */
	public void removHeadView() {
		if (mListView != null && mHeaderView != null) {
			if (mListView.getRefreshableView().getHeaderViewsCount() > 1)
				mListView.getRefreshableView().removeHeaderView(mHeaderView);
		}
	}

	/**
	 * Reports 0 before the result list has been inflated.
	 */
	public int getHeadViewCount() {
		if (mListView != null) {
			return mListView.getRefreshableView().getHeaderViewsCount();

		}
		return 0;
	}

	private void closeKeyboard() {
		// Moving focus to the back button takes it off the edit box before the keyboard is hidden.
		findViewById(R.id.apk_icon_layout).setFocusable(true);
		findViewById(R.id.apk_icon_layout).requestFocus();
		inputMethodManager.hideSoftInputFromWindow(
				mSearchEdit.getWindowToken(), 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mTempList != null) {
			mTempList.clear();
		}
		if (mApkGroup != null)
			mApkGroup.clear();
		DownloadManager.getInstance(this).unRegisterObserver(mAdapter);
		// The header also unregisters on destroy, alongside the adapter's download observer.
		if (mHeaderView != null) {
			mHeaderView.unRegister();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
