/*
 * Vertical list of recommended apps. Its ListView is stretched to fit every row, and the resulting
 * height is reported to a LoadMoreData listener. setList stores the data and image loader, and
 * freshListView then creates or updates the adapter and resizes the list. destoryView unregisters
 * the adapter from DownloadManager and clears the data, so setList must run again before the next
 * refresh.
 */
package com.renvanex.firemarket.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.renvanex.firemarket.apkcontroll.ActionListener;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.fragment.adapter.GuessLikeListAdapter;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class GuessLikeView extends LinearLayout{

	private Context mContext;
	
	private ListView mListView;
	private View mGuessView;
	private LayoutInflater mLayoutInflater;
	private List<ApkInfo> mList;
	/**
	 * 列表高度确定后，通知外部的接口
	 */
	private ChoiceModuleView.LoadMoreData mLoadMoreData;
	
	private ItemActionListener mItemActionListener;

	private ImageLoader mImageLoader;
	
	private GuessLikeListAdapter mAdapter;
	
	public GuessLikeView(Context context) {
		super(context);
		mContext = context;
		initLayout();
	}

	public GuessLikeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initLayout();
	}

	public GuessLikeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initLayout();
	}
	
	public GuessLikeView(Context context, ImageLoader imageLoader,ChoiceModuleView.LoadMoreData listener){
		super(context);
		mContext = context;
		mImageLoader = imageLoader;
		mLoadMoreData = listener;
		initLayout();
	}
	
	/**
	 * 初始化
	 */
	public void initLayout(){
		setOrientation(LinearLayout.VERTICAL);
		// attachToRoot is true, so the returned view is this layout itself.
		mGuessView = LayoutInflater.from(mContext).inflate(R.layout.guesslike_list_item, this, true);
		initView(mGuessView);
	}
	
	public void initView(View view){
		mListView = (ListView)view.findViewById(R.id.guess_list_view);
	}
	
	/**
	 * 设置列表高度确定后的监听
	 * @param listen
	 */
	public void setLoadMoreDataListen(ChoiceModuleView.LoadMoreData listen){
		mLoadMoreData = listen;
	}
	
	/**
	 * 设置列表数据
	 * @param list
	 * @param imageLoader
	 */
	public void setList(List<ApkInfo> list, ImageLoader imageLoader){
		mList = list;
		mImageLoader = imageLoader;
	}
	
	/**
	 * 数据更新，刷新列表
	 */
	public void freshListView(){
		if(mItemActionListener == null){
			// Created lazily on the first refresh and reused afterwards.
			mItemActionListener = new ActionListener(mContext);
		}
		if(mAdapter == null){
			mAdapter = new GuessLikeListAdapter(mContext, mList, mImageLoader, mItemActionListener);
			mListView.setAdapter(mAdapter);
			mAdapter.setListView(mListView);
			// Registered only when the adapter is first created; destoryView unregisters it.
			DownloadManager.getInstance(mContext).registerObserver(mAdapter);
		}else{
			// Later refreshes reuse the adapter and only swap its data.
			mAdapter.setmArray(mList);
		}
		mAdapter.notifyDataSetChanged();
		ViewGroup.LayoutParams params = mListView.getLayoutParams();
		int itemHeight = mContext.getResources().getDimensionPixelSize(R.dimen.fh_guesslike_item_height);
		int topHeight = mContext.getResources().getDimensionPixelSize(R.dimen.fh_guesslike_top_height);
		// Height is the row count times the item height, e.g. 5 rows of 200 px give 1000 px, so
		// every row fits without the ListView scrolling.
		params.height = mList.size()*itemHeight;
		mListView.setLayoutParams(params);
		if(mLoadMoreData != null){
			// Reports the list height plus the top header height, e.g. 1000 + 80 = 1080 px.
			mLoadMoreData.showMoerData(params.height+topHeight);
		}
	}
	
	public void destoryView(){
		if(mAdapter != null)
		DownloadManager.getInstance(mContext).unRegisterObserver(mAdapter);
		// After this, freshListView builds and registers a new adapter, using whatever list
		// setList supplied last.
		mList = null;
		mAdapter = null;
		mListView.setAdapter(null);
	}
}
