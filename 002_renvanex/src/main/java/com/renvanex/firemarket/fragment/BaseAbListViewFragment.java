/*
 * Base list fragment that switches its area among three stub-backed states (loading, list and
 * empty), pages data through a pull-up list and shows a bottom ad banner. onCreateView inflates
 * the layout, shows the loading state and calls loadingData; loadingData and loadData are empty
 * hooks here, and showView moves the fragment to SHOW_INFO or SHOW_EMPTY. The first inflation of
 * the list stub runs initInfoView, which ties pull-up paging to loadData and wires the banner's
 * close and open actions. freshData restarts paging at page 1 and setLastPage ends it; ad pop,
 * click and close events go to sendLog on a background thread.
 */
package com.renvanex.firemarket.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.dao.IntersitialDao;
import com.renvanex.firemarket.lucky.BFLuckyActivity;
import com.renvanex.firemarket.model.IntersitialVO;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.ui.LayersLayout;
import com.renvanex.firemarket.ui.listview.PullToRefreshBase;
import com.renvanex.firemarket.ui.listview.PullToRefreshListView;
import com.renvanex.firemarket.util.LoadDataMessage;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class BaseAbListViewFragment extends BaseFragment implements LoadDataMessage{
    
	/**
	 * State codes for showView; any other value reaches the default branch and changes nothing.
	 */
	protected final int SHOW_LOADING = 0;
	protected final int SHOW_INFO = 1;
	protected final int SHOW_EMPTY = 2;
	
	protected ViewStub mInfoStub;
	protected ViewStub mEmptyStub;
	protected ViewStub mLoadingStub;

	protected PullToRefreshListView mListView;
	protected LayersLayout myLayout;
	
	private View mEmptyView;
	private View mLoadingView;
	private View mInfoView;
	private Button mRefreshBtn;
	private TextView mEmptyTextView;
	
	protected String mCateid;
	protected String mEmptyString;
	
	protected int mTotalSize  = 40;
	/**
	 * Page counter; freshData sets it back to 1, and pull-up compares it with mPages.
	 */
	protected int mPage = 1;
	/**
	 * Total page count; 0 is treated as not yet known, so paging goes on.
	 */
	protected int mPages;
	
	private ImageView mEmptyImageView;
	
	//广告推广
	private RelativeLayout mInterstitialBottomLayout;
	protected ImageView mInterstitialBottomImageView;
	private Button mInterstitialBottomButton;
	private IntersitialVO mBottomIntersitialVO;
	//广告的状态
	protected boolean mAdState;
	//底部footview
	private View mFootView;
	//类型
	protected String mClassify;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.game_fragment_layout, container, false);
		
		mLoadingStub = (ViewStub) view.findViewById(R.id.viewstub_loading_layout);
		mEmptyStub = (ViewStub) view.findViewById(R.id.viewstub_empty_layout);
		mInfoStub = (ViewStub) view.findViewById(R.id.viewstub_pulllist);

		// Must follow the stub lookups, because showView does nothing for a null stub.
		showView(SHOW_LOADING);
		
		loadingData();
		
		return view;
	}

	public void loadingData() {
		
	}

	public void showView(int type) {
		
		LogManager.d("showView type:" + type);
		switch (type) {
		case SHOW_LOADING:
			if(mLoadingStub!=null){
				// A ViewStub inflates only once and then leaves the tree, so a non-null parent
				// means it has not been inflated yet; otherwise the stored view is reused.
				if(mLoadingView==null||mLoadingStub.getParent()!=null){
					mLoadingView  = mLoadingStub.inflate();
				}
				mLoadingView.setVisibility(View.VISIBLE);
				if(mInfoView!=null)
					mInfoView.setVisibility(View.GONE);
				if(mEmptyView!=null)
					mEmptyView.setVisibility(View.GONE);
			}
			break;
		case SHOW_INFO:
			if(mInfoStub!=null){
				// initInfoView runs only on the first inflation of the list stub, so listeners are
				// attached once.
				if(mInfoView==null||mInfoStub.getParent()!=null){
					mInfoView  = mInfoStub.inflate();
					initInfoView(mInfoView);
				}
				mInfoView.setVisibility(View.VISIBLE);
				if(mLoadingView!=null)
					mLoadingView.setVisibility(View.GONE);
				if(mEmptyView!=null)
					mEmptyView.setVisibility(View.GONE);
			}
			break;
		case SHOW_EMPTY:
			if(mEmptyStub!=null){
				
				if(mEmptyView==null||mEmptyStub.getParent()!=null){
					mEmptyView  = mEmptyStub.inflate();
				}
				mEmptyView.setVisibility(View.VISIBLE);
				if(mLoadingView!=null)
					mLoadingView.setVisibility(View.GONE);
				if(mInfoView!=null)
					mInfoView.setVisibility(View.GONE);
				// Unlike the list, the empty view is set up again on every SHOW_EMPTY, which
				// resets its refresh listener and text.
				initEmptyView(mEmptyView);
			}else{
				LogManager.d("rank loaddata  mEmptyStub null" );
			}
			break;

		default:
			break;
		}
	}

	public void initInfoView(View view) {
		
		mListView = (PullToRefreshListView) view.findViewById(R.id.game_list_view);
		myLayout = (LayersLayout) view.findViewById(R.id.touch_layout);
		// Only pull-up paging is enabled; the pull-down callback below is empty.
		mListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		mInterstitialBottomLayout=(RelativeLayout) view.findViewById(R.id.interstitial_bottom_layout);
		mInterstitialBottomImageView=(ImageView) view.findViewById(R.id.interstitial_bottom_imageview);
		mInterstitialBottomButton=(Button) view.findViewById(R.id.interstitial_bottom_button);
		
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 下拉刷新
			}

			// 上拉加载更多
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Example: with mPages 3 and mPage 4 the spinner just stops; with mPages 0, or
				// mPage 2 of 3, loadData requests the next page.
				if(mPages<mPage&&mPages!=0){
					onRefreshComplete();
				}else{
					loadData();
				}
			}
		});
		
		//关闭广告
		if(mInterstitialBottomButton!=null){
			mInterstitialBottomButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					mInterstitialBottomLayout.setVisibility(View.GONE);
					if(mBottomIntersitialVO!=null){
						sendLog(getActivity(),mBottomIntersitialVO.getId(), "close","client_win_right");
					}
				}
			});
		
			//打开广告
			mInterstitialBottomImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					mInterstitialBottomLayout.setVisibility(View.GONE);
					if(mBottomIntersitialVO!=null){
						//存储点击状态
						IntersitialDao mIntersitialDao = new IntersitialDao(getActivity());
						// Records the clicked ad through IntersitialDao before it is opened.
						mIntersitialDao.insertintersitialInfo(mBottomIntersitialVO);
						interstitialClick(mBottomIntersitialVO,"client_win_right");
					}
				}
			});
		}
	}
    
	protected void onRefreshComplete(){
		// Finishes the refresh on a later pass of the current thread's message loop instead of
		// inside the pull callback that may have started it.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (mListView != null) {
					mListView.onRefreshComplete();
				}
			}
		});
	}
	
	/**
	 * 点击弹出广告
	 * @param intersitialVO
	 */
	protected void interstitialClick(IntersitialVO intersitialVO,String pos){
		if(intersitialVO!=null){//如果是apkid 点击直接跳转应用详情
			// Upper-casing lets the HTTP prefix match in any letter case; BFLuckyActivity still
			// gets the unchanged URL.
			String mlink=intersitialVO.getUrl().toUpperCase();
			Intent intent = new Intent();
			// Any other value is read as an app id: "1024" opens ApkDetailsActivity with apkid
			// 1024. A non-numeric value makes parseInt throw, nothing opens, and the click is
			// still logged below.
			if(mlink.startsWith("HTTP")){
				intent.setClass(mActivity, BFLuckyActivity.class);
				intent.putExtra("link", intersitialVO.getUrl());
				intent.putExtra("adesc", intersitialVO.getTitle());
				mActivity.startActivity(intent);
			}else{
				try{
					intent.setClass(mActivity, ApkDetailsActivity.class);
					intent.putExtra("apkid", Integer.parseInt(mlink));
					mActivity.startActivity(intent);
				}catch(Exception e){
					
				}
			}
			sendLog(getActivity(),intersitialVO.getId(), "click",pos);
		}
	}
	
	//已到最后一页：结束刷新，添加尾部视图并关闭上拉加载
	protected void setLastPage(){
		// Posted like onRefreshComplete; mListView must already be set by initInfoView, because it
		// is used here without a null check.
		new Handler().post(new Runnable()
    	{  
    		public void run()
			{
    			mListView.onRefreshComplete();
    			addFootView(mActivity);
    			// DISABLED blocks further pull-up loads until freshData sets the mode back.
    			mListView.setMode(PullToRefreshBase.Mode.DISABLED);
    		}
		});
	}
	
	//添加尾部视图
	public void addFootView(Context context) {	
		initFootView(context);
		// The footer is added only while the list has at most one footer, so repeated last-page
		// calls do not stack it.
		if(mListView!=null&&mListView.getRefreshableView().getFooterViewsCount() <= 1){
			mListView.getRefreshableView().addFooterView(mFootView);
		}
	}

	//删除尾部视图
	public void removeFootView(){
		// Removes the footer only if it was created and the list has footers.
		if(mListView!=null&&mFootView!=null&&mListView.getRefreshableView().getFooterViewsCount() > 0){
			mListView.getRefreshableView().removeFooterView(mFootView);
		}
	}

	public void initEmptyView(View view){
		
		LogManager.d("rank loaddata  init empty view");
		mRefreshBtn = (Button) view.findViewById(R.id.refresh_btn);
		mRefreshBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				freshData();
			}
		});
		
		mEmptyImageView = (ImageView) view.findViewById(R.id.no_data_image);
		mEmptyTextView = (TextView) view.findViewById(R.id.tvContent);
		
		// With no custom message, the layout's own text stays.
		if(mEmptyString!=null&&mEmptyString.length()>0){
			mEmptyTextView.setText(mEmptyString);
		}
	}
	
	private void initFootView(Context context){
		
		// Inflated once with no parent, and the same instance is reused afterwards.
		if(context!=null&&mFootView==null){
			mFootView = LayoutInflater.from(context).inflate(R.layout.foot_view, null);
		}
	}
	
	public void addHeadView(View mHeadView) {

		LogManager.d("freshHeadView:"+mListView);
		// A header passed before initInfoView sets mListView is ignored.
		if (mListView != null&&mHeadView!=null) {
			LogManager.d("freshHeadView: add");
			mListView.getRefreshableView().addHeaderView(mHeadView);
		}
	}
	
	public int getHeadViewCount(){
		if (mListView != null) {
			return mListView.getRefreshableView().getHeaderViewsCount();
		}
		return 0;
	}
	
	/**
	 * Leaves only the text, at 18sp; each widget is touched only if the empty view was already set
	 * up.
	 */
	public void showOnlyEmptyTextview(){
		
		if(mEmptyImageView!=null)
			mEmptyImageView.setVisibility(View.GONE);
		if(mRefreshBtn!=null)
			mRefreshBtn.setVisibility(View.GONE);
		if(mEmptyTextView!=null)
			mEmptyTextView.setTextSize(18f);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void freshData() {

		if (mListView != null) {
			
			// Turns pull-up back on after setLastPage disabled it, so a refresh can page again.
			mListView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		}
		mPage = 1;
		loadData();
	}

	protected void loadData() {
		
	}
	
	/**
	 * 显示底部广告，只显示一次
	 */
	protected void showInterstitialBottomLayout(IntersitialVO intersitialVO){
		// Nothing happens until initInfoView has found the banner image view.
		if (intersitialVO != null && mInterstitialBottomImageView != null) {
			// mAdState lets the banner show once per fragment instance; later calls are ignored
			// even when the ad differs.
			if (!mAdState) {
				mAdState = true;
				mBottomIntersitialVO = intersitialVO;
				DisplayImageOptions homebannerOption = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.banner_bg).showImageOnFail(R.drawable.banner_bg).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build();
				// The layout becomes visible only in onLoadingComplete, so a failed or cancelled
				// load keeps it hidden, while "pop" is logged right after the request regardless.
				mImageLoader.displayImage(intersitialVO.getPic(), mInterstitialBottomImageView, homebannerOption, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String arg0, View arg1) {
						LogManager.e("==========================插屏：onLoadingStarted");

					}

					@Override
					public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
						LogManager.e("==========================插屏：onLoadingFailed");
					}

					@Override
					public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
						LogManager.e("==========================插屏：onLoadingComplete");
						mInterstitialBottomLayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingCancelled(String arg0, View arg1) {
						LogManager.e("==========================插屏：onLoadingCancelled");
					}
				});
				sendLog(getActivity(),intersitialVO.getId(),"pop","client_win_right");
			}
		}
	}
	
	protected void sendLog(final Context mContext, final String id, final String flag,final String pos) {
		try {
			// Each event goes to MobileStats on its own new thread so the caller does not wait;
			// the try covers only starting the thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					MobileStats.onAdNotice(mContext, id, flag,pos);
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
   
}
