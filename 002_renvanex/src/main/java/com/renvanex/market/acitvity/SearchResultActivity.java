/*
 * Runs an "App-search" keyword search and shows the results in a pull-up-to-load-more list. When a
 * search matches nothing, recommended apps are shown in their place. The screen switches between
 * three lazily inflated ViewStub states: loading, info and empty. The info view holds the list, so
 * listView stays null until the first successful reply. search() sends one request per page,
 * guarded by requestedPage. onRequest parses the reply, collects the category recommendation for
 * the header on page 1, and appends apps to apkList before updateList redraws and page advances.
 * The search button resets paging for new input, retry re-searches the current text, and onDestroy
 * unregisters the adapter from DownloadManager.
 */
package com.renvanex.market.acitvity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.renvanex.market.R;
import com.renvanex.market.apkcontroll.ApkController;
import com.renvanex.market.comm.ApkInfoHelper;
import com.renvanex.market.comm.ApkUtils;
import com.renvanex.market.comm.DisplayUtils;
import com.renvanex.market.comm.NetworkUtils;
import com.renvanex.market.comm.StringUtil;
import com.renvanex.market.comm.ToastUtil;
import com.renvanex.market.comm.request.RequestCallback;
import com.renvanex.market.comm.request.RequestTask;
import com.renvanex.market.download.DownloadManager;
import com.renvanex.market.fragment.adapter.SearchResultAdapter;
import com.renvanex.market.model.ApkInfo;
import com.renvanex.market.model.ApkItem;
import com.renvanex.market.ui.listview.OnRefreshListener;
import com.renvanex.market.ui.listview.PullToRefreshBase;
import com.renvanex.market.ui.listview.PullToRefreshListView;
import com.renvanex.market.util.Logger;
import com.renvanex.market.util.ThreadPools;
import com.renvanex.market.view.SearchRecHeadView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关键词搜索结果页面，无搜索结果时显示推荐应用
 */
public class SearchResultActivity extends BaseActivity implements View.OnClickListener, RequestCallback{
	ApkController apkController;
	/**
	 * This holds the page number last sent. It is reset to 0 after a failure or a new search so
	 * the same page number can be sent again.
	 */
	private int requestedPage;
	private RequestTask searchTask;
	int pages;
	private int pageSize = 20;
	/**
	 * This is the total result count from the reply, passed to the header view.
	 */
	private int total;
	private ViewStub emptyStub;
	private ViewStub loadingStub;
	private ViewStub infoStub;
	private View infoView;
	private View emptyView;
	private View loadingView;
	private final int stateLoading = 0;
	private final int stateInfo = 1;
	private final int stateEmpty = 2;	
	private Button retryButton;
	private OnRefreshListener<ListView> refreshListener;
	PullToRefreshListView listView;
	EditText searchEdit;
	String keyword;
	private SearchResultAdapter adapter;
	InputMethodManager inputMethodManager;
	Drawable clearIcon;
	SearchRecHeadView searchHeadView;
	/**
	 * The flag is 1 when apkList holds recommended apps because the search found nothing,
	 * otherwise 0. The header receives it.
	 */
	private int recommendFlag;
	View footerView;
	String opCateId;
	String opSubId;
	String appCategory;
	String appSubCategory;
	private List<ApkInfo> apkList;
	private List<ApkInfo> categoryList;
	private List<ApkInfo> searchResults;
	/**
	 * This is the next page to load. It starts at 1 and is incremented only after a reply for that
	 * page is parsed.
	 */
	int page = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result);
		// The keyword comes from the "key" extra, and the first search starts at the end of
		// onCreate.
		keyword = getIntent().getStringExtra("key");
		inputMethodManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		apkList = new ArrayList<ApkInfo>();
		categoryList = new ArrayList<ApkInfo>();
		bindViews();
		search(keyword);
	}
	private void bindViews() {
		// 返回
		findViewById(R.id.search_back).setOnClickListener(this);
		// 搜索
		findViewById(R.id.searchbtn).setOnClickListener(this);
		searchEdit = (EditText) findViewById(R.id.actionedit);
		searchEdit.setText(keyword);
		//加载等待动画
		loadingStub = (ViewStub) this.findViewById(R.id.loading_view_layout);
		//加载出错提示页面
		emptyStub = (ViewStub) this.findViewById(R.id.empty_view);
		//加载搜索结果、推荐页面
		infoStub = (ViewStub) this.findViewById(R.id.info_view_layout);
		// Index 2 of getCompoundDrawables is the right-hand drawable, in left, top, right, bottom
		// order.
		clearIcon = (Drawable) searchEdit.getCompoundDrawables()[2];
		
		searchEdit.setOnEditorActionListener(new EditorActionListener(this));
		searchEdit.setOnTouchListener(new EditTouchListener(this));
	}
	

	
	private void search(String keyword) {	
		this.keyword = keyword;
		// A null or empty keyword is stored but sends nothing and changes no view state.
		if (keyword != null && !keyword.equals("")) {
			if (NetworkUtils.isNetworkAvailable()) {
				searchTask = new RequestTask(this);
				searchTask.setApiName("App-search");
				searchTask.setCallback(this);
				// The loading view replaces the screen only for page 1, so the list stays visible
				// while later pages load.
				if(page == 1){
					switchState(stateLoading);	
				}			
				if(requestedPage != page){

					if(ApkUtils.isLegacySdk()){			
						requestedPage = page;
						searchTask.execute(keyword, String.valueOf(page), String.valueOf(pageSize));		
					}else{					
						requestedPage = page;
						searchTask.executeOnExecutor(ThreadPools.getExecutor(), keyword, String.valueOf(page), String.valueOf(pageSize));
					}					
				}
			} else {
				// With no network, page 1 shows the empty state and later pages show a toast.
				// onRefreshComplete stops any running pull-up indicator.
				if(page == 1){
					switchState(stateEmpty);
				}else{
					ToastUtil.show("加载失败，上拉重新加载");		
				}
				if(listView != null)
					listView.onRefreshComplete();
			}

		}

	}
	
	public void switchState(int state){

		switch (state) {
		//加载等待动画
		case stateLoading:
			// Each stub is inflated at most once, because ViewStub can only be inflated once. The
			// inflated view is cached in its field.
			if(loadingView == null)
				loadingView = loadingStub.inflate();
			loadingView.setVisibility(View.VISIBLE);
			if(infoView != null){
				infoView.setVisibility(View.GONE);
			}
			if(emptyView != null){
				emptyView.setVisibility(View.GONE);
			}			
			break;
		//加载搜索结果、推荐页面
		case stateInfo:
			if(infoView == null){
				infoView = infoStub.inflate();				
				// InitInfoView runs only on first inflation, and this is where listView is
				// created.
				InitInfoView(infoView);
			}
			infoView.setVisibility(View.VISIBLE);
			if(loadingView != null){
				loadingView.setVisibility(View.GONE);
			}
			if(emptyView != null){
				emptyView.setVisibility(View.GONE);
			}						
			break;
		//加载出错提示页面
		case stateEmpty:
			if(emptyView == null){
				emptyView = emptyStub.inflate();
				
				initEmptyView(emptyView);
			}
			emptyView.setVisibility(View.VISIBLE);
			if(loadingView != null){
				loadingView.setVisibility(View.GONE);
			}
			if(infoView != null){
				infoView.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}
	
	
	//加载出错提示页面
	public void initEmptyView(View emptyView){
		retryButton = (Button) emptyView.findViewById(R.id.btn_empty_retry);
		retryButton.setOnClickListener(this);	
	}
	
	public void InitInfoView(View view) {
		listView = (PullToRefreshListView) view.findViewById(R.id.pulltorefreshlistview); 
		// Only pull-up is enabled, and it drives loading of the next page.
		listView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		refreshListener = new ListRefreshListener(this);	
		listView.setOnRefreshListener(refreshListener);
		

	}

	@Override
	public void onRequest(String apiName, int statusCode, String msg) {
		if(apiName.equals("App-search")){
			if(statusCode == 0){
				switchState(stateInfo);				
				// The edit box is reset to the searched keyword, replacing any text typed since.
				searchEdit.setText(keyword);
				try {
					JSONObject jobj = (JSONObject) new JSONObject(msg).optJSONObject("data");
					this.total = jobj.optInt("total");
					pages = jobj.optInt("pages");					
					int current_page = jobj.optInt("page");
					// A reply is applied only if its page matches the page being waited for. If
					// page is 2 and the reply says 1, it is ignored and page does not advance.
					if (current_page == page) {
						recommendFlag = 0;
						if (apkList == null) {
							apkList = new ArrayList<ApkInfo>();
						}	
						// Page 1 clears both lists and reads the "catecommend" category apps that
						// feed the header view.
						if(page == 1){
							apkList.clear();
							categoryList.clear();
							JSONObject obj = jobj.optJSONObject("catecommend");
							if(obj != null){
								opCateId = obj.optString("opcateid");
								opSubId = obj.optString("opsubid");
								appCategory = obj.optString("app_category");
								appSubCategory = obj.optString("app_sub_category");	
								searchResults = ApkItem.parseSearchClassList(msg);										
								for(int i = 0; i < searchResults.size(); i++){
									ApkInfo apkInfo = (ApkInfo)searchResults.get(i);
									apkInfo = ApkInfoHelper.getInstance(this).updateApkInfo(apkInfo);
									categoryList.add(apkInfo);
								}
							}	
						}
						// If the search list is empty, recommended apps are parsed instead and
						// recommendFlag becomes 1. For example, zero matches with 5
						// recommendations appends those 5 apps.
						searchResults = ApkItem.parseSearchApkInfoList(msg);
						if(searchResults.size() == 0){
							//搜索结果为0，显示推荐列表的flag
							recommendFlag = 1;
							//获取的是推荐应用
							searchResults = ApkItem.parseSearchRecommApkInfoList(msg);
						}	
						for(int i = 0; i < searchResults.size(); i++){
							ApkInfo apkInfo = (ApkInfo)searchResults.get(i);
							apkInfo = ApkInfoHelper.getInstance(this).updateApkInfo(apkInfo);
							apkList.add(apkInfo);
						}
						updateList();
						page++;
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
					// After a parse failure, requestedPage is 0 so the same page can be sent
					// again. Page 1 shows the empty state and later pages show a toast.
					requestedPage = 0;
					if(page == 1){
						switchState(stateEmpty);
					}else{
						ToastUtil.show("加载失败，上拉重新加载");
					}
					if(listView != null)
						listView.onRefreshComplete();
				}
			}else if(statusCode == -1 && page == 1) {
				requestedPage = 0;
				if(listView != null)
					listView.onRefreshComplete();
				switchState(stateEmpty);					
			}else{
				requestedPage = 0;
				if(listView != null)
					listView.onRefreshComplete();
				ToastUtil.show("加载失败，上拉重新加载");
			}
		}
	}
	
	public void updateList(){
		if(apkController == null){
			apkController = new ApkController(this);
		}
		// The header is refreshed only for page-1 replies, because category data is read only
		// then.
		if(page == 1){
			updateHeadView();
		}
		// The adapter is created and registered as a download observer once. Later calls pass it
		// the same apkList through setData.
		if (adapter == null) {
			adapter = new SearchResultAdapter(this,apkList, imageLoader, apkController);
			adapter.setTitleMaxWidth(DisplayUtils.screenWidth - DisplayUtils.dip2px(164.0F));
			adapter.setHighlightKeyword(true);
			adapter.setType(2);
			listView.setAdapter(adapter);
			adapter.setKeyword(keyword);
			DownloadManager.getInstance(this).addObserver(adapter);
		}
		adapter.setData(apkList);	
		adapter.setListView(listView);
		adapter.notifyDataSetChanged();
		Logger.d("freshview page:" + page);
		if(page == 1){
			((ListView)listView.getRefreshableView()).requestFocus();
			((ListView)listView.getRefreshableView()).post(new FocusRunnable(this));			
		}
		listView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		// page is not yet incremented here, so it is the page just loaded. When pages is 1 and
		// page is 1, scrollToTop is called.
		if(pages <= page){
			scrollToTop();
		}
		// This ends the pull-up refresh animation that triggered the load.
		listView.onRefreshComplete();
	}
	protected void scrollToTop() {
	    // The Handler posts to the current thread's looper, so ScrollRunnable runs after the
	    // current message finishes.
	    new Handler().post(new ScrollRunnable(this));
	}
	public void addFooterView2(Context context) {
		createFooterView(context);
		// The footer is added only while the list has at most one footer view. createFooterView
		// inflates it once and reuses it.
		if (listView != null && ((ListView)listView.getRefreshableView()).getFooterViewsCount() <= 1) {
			((ListView)listView.getRefreshableView()).addFooterView(footerView);
		}
	}

	private void createFooterView(Context context) {
		if (context != null && footerView == null) {
			footerView = LayoutInflater.from(context).inflate(R.layout.include_gift_footerview, null);
		}
	}

	@Override
	public void onClick(View v) {		
		int id = v.getId();
		String input = searchEdit.getText().toString();
		switch (id) {
		case R.id.search_back:
			// 直接返回
			SearchResultActivity.this.finish();
			break;
		case R.id.searchbtn:			
			submitSearch(input);
			break;
		case R.id.btn_empty_retry:		
			// Retry keeps the current page and requestedPage, so it re-sends the page that failed.
			// Empty input does nothing.
			if(!StringUtil.isEmpty((CharSequence)input)){
				search(input);
			}
			break;
		}
	}
	
	private void submitSearch(String input){
		input = StringUtil.trim(input);
		if(StringUtil.isEmpty((CharSequence)input)){
			ToastUtil.show(getResources().getString(R.string.input_keyword_null));
		}else{
			//设置了关键词长度最大值为20(字数)
		    try {
				// The limit is 40 GBK bytes. A Chinese character takes 2 bytes, so 21 Chinese
				// characters (42 bytes) are rejected, while ASCII input allows up to 40
				// characters. If encoding fails, the exception is only logged and the search goes
				// ahead.
				if (input != null && input.getBytes("GBK").length > 40) {
					ToastUtil.show(getResources().getString(R.string.input_keyword_out_of_length));
					return;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}  catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
			// Resetting both values starts the new keyword at page 1 and lets the requestedPage
			// guard pass even if page 1 was the last page sent.
			page = 1;
			requestedPage = 0;
			hideKeyboard();
			// The footer is removed whenever the list has any footer view.
			if(listView != null && ((ListView)listView.getRefreshableView()).getFooterViewsCount() > 0){
				((ListView)listView.getRefreshableView()).removeFooterView(footerView);
			}
			search(input);
		}
	}
	
	private void updateHeadView(){
		// With at most one header, a new SearchRecHeadView is built and added. Otherwise the
		// existing one is rebound with the new counts, flag and category list.
		if(getHeaderCount() <= 1){
			searchHeadView = new SearchRecHeadView(this, imageLoader, categoryList, apkController);
			searchHeadView.bindSearchInfo(total, searchEdit.getText().toString(), opCateId, opSubId, appCategory, appSubCategory, recommendFlag);
			addHeadView(searchHeadView);
		}else{
			if(searchHeadView != null){
				searchHeadView.bindSearchInfo(total, searchEdit.getText().toString(), opCateId, opSubId, appCategory, appSubCategory, recommendFlag);
				searchHeadView.updateApkList(categoryList);			
			}
		}		
	}
	public void addHeadView(View view) {
		if (listView != null && view != null) {
			Logger.d("freshHeadView: add");
			((ListView)listView.getRefreshableView()).addHeaderView(view);
		}
	}
	/**
	 * This returns 0 until the info view has been inflated and listView exists.
	 */
	public int getHeaderCount() {
		if(listView != null){
			return ((ListView)listView.getRefreshableView()).getHeaderViewsCount();
		}
		return 0;
	}
	
	private void hideKeyboard() {
		// Focus moves to the back button so the edit box loses it before the keyboard is hidden.
		findViewById(R.id.search_back).setFocusable(true);
		findViewById(R.id.search_back).requestFocus();  
		inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The result lists are cleared, the adapter is unregistered from download updates, and the
		// header view is released.
		if(searchResults != null)
			searchResults.clear();			
		if(apkList != null)
			apkList.clear();
		DownloadManager.getInstance(this).removeObserver(adapter);
		if(searchHeadView != null)
			searchHeadView.release();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
}
