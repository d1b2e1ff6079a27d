/*
 * Shows a paged list of apps in a pull-up-to-load list. onCreateView finds three ViewStubs and
 * builds the item list and adapter, then inflates the loading stub at once, because the list view
 * lives inside it. loadTopicData requests the page at currentPage, and onLoadResult appends the
 * converted items, advances the page counter, and switches the visible state. When the first page
 * fails, the error view appears with a more button that retries. The adapter is registered with
 * the download manager while the fragment is resumed and unregistered on destroy.
 */
package com.renvanex.market.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ListView;

import com.renvanex.market.R;
import com.renvanex.market.apkcontroll.ApkController;
import com.renvanex.market.data.LocalDataStore;
import com.renvanex.market.comm.ApkInfoConverter;
import com.renvanex.market.comm.CommonUtil;
import com.renvanex.market.comm.DebugLog;
import com.renvanex.market.comm.NetworkUtil;
import com.renvanex.market.comm.ToastUtil;
import com.renvanex.market.comm.task.TopicLoadCallback;
import com.renvanex.market.comm.task.TopicLoadTask;
import com.renvanex.market.download.DownloadManager;
import com.renvanex.market.fragment.adapter.ApkListAdapter;
import com.renvanex.market.model.ApkInfo;
import com.renvanex.market.model.ApkItem;
import com.renvanex.market.ui.listview.PullToRefreshBase;
import com.renvanex.market.ui.listview.PullToRefreshListView;
import com.renvanex.market.util.ApkListLoadTask;
import com.renvanex.market.util.ThreadPoolUtil;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NecessFragment extends BaseListFragment implements View.OnClickListener,TopicLoadCallback{
	private LocalDataStore localDataStore;
    private Button moreButton;
    View footerView;
    TopicLoadTask topicLoadTask;
    private List<ApkInfo> apkList;
    private ApkListAdapter adapter;
    private ViewStub  loadingStub;
    private   ViewStub errorStub;
    private ViewStub emptyStub;

    private View loadingView;
    private  View errorView;
    private  View emptyView;
    
    /**
     * These state codes drive showState. STATE_CONTENT reveals loadingView, because that inflated
     * layout holds the list.
     */
    private final int STATE_EMPTY=0;
    private final int STATE_CONTENT=1;
    private final int STATE_ERROR=2;
    /**
     * When this is true, the error paths skip showing the error view. The finally block in
     * onLoadResult resets it to false after every Topic-getInstall result.
     */
    private boolean hasLoadError;
    
    public NecessFragment(){
    	tag="NecessFragment";
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localDataStore= new LocalDataStore(getActivity());

	}
	/**
	 * Each stub is inflated only the first time and the resulting view is kept, since a ViewStub
	 * can inflate only once. Each case shows one view and hides whichever of the others exist.
	 * Nothing happens while the stubs are still null, that is, before onCreateView has run.
	 */
	public void showState(int state) {
		
		switch (state) {
		case STATE_EMPTY:
			if(emptyStub!=null){
			if(emptyView==null)   emptyView=emptyStub.inflate();
			emptyView.setVisibility(View.VISIBLE);
			if(loadingView!=null) loadingView.setVisibility(View.GONE);
			if(errorView!=null)   errorView.setVisibility(View.GONE);
			}
			break;
		case STATE_ERROR:
			if(errorStub!=null){
			// The more button exists only inside the error layout, so its listener is attached
			// once, right after the first inflation.
			if(errorView==null){
				errorView=errorStub.inflate();
			    initMoreButton(errorView);
			}
			errorView.setVisibility(View.VISIBLE);
			if(emptyView!=null)   emptyView.setVisibility(View.GONE);
			if(loadingView!=null) loadingView.setVisibility(View.GONE);
			}
			break;
		case STATE_CONTENT:
			if(emptyStub!=null){
			// loadingView is non-null here, because onCreateView inflates the loading stub in the
			// same call that sets emptyStub.
			loadingView.setVisibility(View.VISIBLE);
			if(emptyView!=null)  emptyView.setVisibility(View.GONE);
			if(errorView!=null)  errorView.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
		
	}

	
	
	public void initMoreButton(View view){
		 moreButton = (Button) view.findViewById(R.id.more_button);
		 moreButton.setOnClickListener(this);
	}
	
	 public void initListView(View view){
	    
		 listView = (PullToRefreshListView) view.findViewById(R.id.apk_list_view);
		 listView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH); // 设置上拉模式
		 listView.setOnRefreshListener(new NecessRefreshListener(this));
	    	
        // With these flags, images keep loading during an ordinary scroll but pause during a
        // fling.
        OnScrollListener onScrollListener=new PauseOnScrollListener(imageLoader, false, true);
        listView.setOnScrollListener(onScrollListener);
        	
          
        // The footer is built now but added to the list only after the last page arrives.
        footerView = View.inflate(context, R.layout.progress_bar_item, null);
        bindAdapter();
	 }
		 @Override
		    public View onCreateView(LayoutInflater inflater, ViewGroup container,
		            Bundle savedInstanceState) {
			 DebugLog.log("fragment oncreatview nece");
		        View view = inflater.inflate(R.layout.apk_page_fragment_layout, container, false);
		        
		        emptyStub = (ViewStub) view.findViewById(R.id.game_list_empty);
		        errorStub = (ViewStub) view.findViewById(R.id.game_list_error);
		        loadingStub = (ViewStub) view.findViewById(R.id.game_list_loading);

		        apkList=new ArrayList<ApkInfo>();
		        ApkController apkController=new ApkController(context);
		        adapter = new ApkListAdapter(context, apkList,imageLoader,apkController);
		       
		      
		        // The adapter must already exist at this point, because initListView calls
		        // bindAdapter.
		        loadingView = loadingStub.inflate();
		        initListView(loadingView);
		        return view;
		    
		    }
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	public void refreshAdapter(){
		if(adapter!=null)
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Without a context, this only clears isLoading. Otherwise it passes currentPage and pageSize
	 * (40) as strings. On Wi-Fi it uses the task's plain execute, and on other networks it uses
	 * the shared ThreadPoolUtil executor. The result returns to onLoadResult under the tag
	 * Topic-getInstall. With no network, the error view shows unless hasLoadError is set.
	 */
	public void loadTopicData(){
		if(context==null){
			 isLoading=false;
		   return;
		}
		if (NetworkUtil.isNetworkAvailable()) {
				topicLoadTask = new TopicLoadTask(context);
			 	topicLoadTask.setCallback(this);
			 	topicLoadTask.setTag("Topic-getInstall");
			 	if (CommonUtil.isWifiConnected()) {
			 		topicLoadTask.execute(""+currentPage,""+pageSize);
				} else {
					topicLoadTask.executeOnExecutor(ThreadPoolUtil.getExecutor(),""+currentPage,""+pageSize);
				}
		} else {
			isLoading=false;
			if(!hasLoadError) showState(STATE_ERROR);
		}
		
	}
	private void bindAdapter() {
		adapter.setListView(listView);
		adapter.setListType(1);
		listView.setAdapter(adapter);		
	}
	    private ApkListLoadTask apkListTask;

	/**
	 * Only the items of the newly received page are checked, and onLoadResult calls this for page
	 * 1 only.
	 */
	public void checkApkStatus(List<ApkInfo> latestApkInfo) {
		apkListTask=new ApkListLoadTask(getActivity(),3,new ApkListTaskCallback(this));
		if (CommonUtil.isWifiConnected()) {
			apkListTask.execute(latestApkInfo);
		} else {
			apkListTask.executeOnExecutor(ThreadPoolUtil.getExecutor(), latestApkInfo);
		}
	}

    
    List<ApkInfo> latestApks;
	int currentPage=1;
	private int pageSize=40;
	int totalPages ;
	boolean isLoading;
    @Override
    public void onLoadResult(String tag,int resultCode, String result) {
    	super.onLoadResult(tag, resultCode, result);
    	 // Results with any other tag are ignored here after the base class has handled them.
    	 if(tag.equals("Topic-getInstall")){
         	try {
         		if(resultCode==0){
         		JSONObject mainObj=new JSONObject(result);
	    		JSONObject dataObj=mainObj.optJSONObject("data");
	    		// If data is missing, optJSONObject returns null and this line throws. The catch
	    		// then shows the error view when on page 1.
	    		totalPages=dataObj.optInt("pages");
  				if (apkList == null) {
  					apkList = new ArrayList<ApkInfo>();
  				}
  				// Clearing the list on page 1 makes a first-page reload replace the old rows
  				// instead of appending to them.
  				if(currentPage==1){
  					apkList.clear();
  				}
  				latestApks = ApkItem.parseTopicApkInfoList(result);
  				
  				for (int i = 0; i < latestApks.size(); i++) {
  	    			ApkInfo apkInfo = latestApks.get(i);	
  	    			apkInfo = ApkInfoConverter.getInstance(context).convert(apkInfo);
  	    			
  	    			apkList.add(apkInfo);
  	    		}
  				showState(STATE_CONTENT);
				refreshAdapter();
  				if(currentPage==1)
  					checkApkStatus(latestApks);
				// A worked case: with pages=3, loading page 1 leaves currentPage at 2. When page 3
				// arrives, the else branch adds the footer and disables pull-up, so no further
				// request is made. With pages 0 or 1, that branch runs on the first page.
				if (totalPages > currentPage) {
					currentPage++;
  				}
  	    	else {
  				listView.onRefreshComplete();
  				((ListView) listView.getRefreshableView()).addFooterView(footerView);
				listView.setMode(PullToRefreshBase.Mode.DISABLED);
			}
         		}else if(resultCode==-1 && currentPage<=1){
         			if(!hasLoadError) showState(STATE_ERROR);
         		}else if(resultCode==-1){
         			listView.onRefreshComplete();
         			ToastUtil.show("加载失败，上拉重新加载");
         		}
				}catch (Exception e) {
					// A parse failure on a later page shows nothing beyond the refresh ending in
					// the finally block.
					if(currentPage==1) if(!hasLoadError) showState(STATE_ERROR);
				}finally {
					// The finally block runs after success, failure and exceptions alike, so
					// loading can always start again.
					hasLoadError=false;
					isLoading=false;
					listView.onRefreshComplete();
				}
         }

    }

	@Override
	public void onClick(View v) {
		 // This is the retry from the error view. It switches to the empty view and reloads the
		 // same currentPage.
		 if(v.getId()==R.id.more_button){
			showState(STATE_EMPTY);
	    	loadTopicData();
    	}
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    	if(adapter!=null){
    		// The adapter is registered with the download manager singleton, and rows are redrawn
    		// so that download states changed while the fragment was away show up. onDestroy
    		// unregisters it.
    		DownloadManager.getInstance(context).register(adapter);
    		adapter.notifyDataSetChanged();
    	}
    }
    
   
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if(adapter!=null){
    		DownloadManager.getInstance(context).unregister(adapter);
    	}
    	// This clears the accumulated items when the fragment is destroyed.
    	if(apkList!=null) apkList.clear();
    }

}
