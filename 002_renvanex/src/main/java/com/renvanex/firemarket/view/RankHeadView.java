/*
 * Shows the top entries of a ranking as a single-row grid on a background coloured by type.
 * Download actions run through a RankHeadAdapter backed by an ActionListener. setList reorders the
 * list and rebuilds the grid. The adapter is created and registered with DownloadManager on the
 * first fill, registered again on attach and unregistered on detach.
 */
package com.renvanex.firemarket.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.renvanex.firemarket.apkcontroll.ActionListener;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.fragment.adapter.RankHeadAdapter;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class RankHeadView extends LinearLayout {

	private Context mContext;
	private View mView;
	private LayoutInflater mInflater;
	private myGridView mGridView;
	private RankHeadAdapter mRankAdapter;
	private List<ApkInfo> mApkList;
	
	private ImageLoader mImageLoader;
	private int mType;
	private ItemActionListener mItemActionListener;
	private View mBackGroundView;
	
	public RankHeadView(Context context,ImageLoader imageLoader,int mtype) {
		super(context);
		mContext = context;
		mImageLoader = imageLoader;
		mType = mtype;
		iniView();
	}

	public void iniView(){
		mInflater = LayoutInflater.from(mContext);
		mView = mInflater.inflate(R.layout.fh_rank_main_view, null);
		mGridView = (myGridView)mView.findViewById(R.id.gridview);
		mGridView.setSelector(new ColorDrawable(0)); 
		// Cell taps are not acted on here.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
			}
		});	
		mBackGroundView = mView.findViewById(R.id.background);
		// Types 0, 1 and 2 pick a colour; any other type keeps the layout's own background.
		if(mType == 0){
			mBackGroundView.setBackgroundColor(mContext.getResources().getColor(R.color.fh_ff6152));
		}else if(mType == 1){
			mBackGroundView.setBackgroundColor(mContext.getResources().getColor(R.color.fh_48c0ec));
		}else if(mType == 2){
			mBackGroundView.setBackgroundColor(mContext.getResources().getColor(R.color.fh_5eddbe));
		}
		addView(mView, new LinearLayout.LayoutParams((LayoutParams.MATCH_PARENT),(LayoutParams.WRAP_CONTENT)));
	}
	
	public void setList(List<ApkInfo> mApkInfo){
		this.mApkList = mApkInfo;
		// With three or more apps, item 0 moves to index 1. For example [A,B,C] becomes [B,C]
		// after the remove and [B,A,C] after the add, so the first-ranked app sits in the middle
		// column. The caller's list is changed in place. Shorter lists keep their order.
		if(mApkList != null && mApkList.size()>=3){
			//第0个和第一个位置置换
			ApkInfo info = mApkInfo.get(0);
			mApkInfo.remove(0);
			mApkInfo.add(1,info);
		}
		freshListView();
	}
	
	public void freshListView(){
		// The action listener is built once and reused by the adapter.
		if(mItemActionListener == null){
			mItemActionListener = new ActionListener(mContext);
		}
		int size = 0;
		if(mApkList != null){
			 size = mApkList.size();
		}
		// One column per app, so all apps share one row; a null list gives zero columns.
		mGridView.setNumColumns(size);
		if(mRankAdapter == null){
			mRankAdapter = new RankHeadAdapter(mContext,mApkList, mImageLoader,mItemActionListener,mType);
			mGridView.setAdapter(mRankAdapter);
			mRankAdapter.setListView(mGridView);
			// Registered at creation because the view may already be attached when it is first
			// filled.
			DownloadManager.getInstance(mContext).registerObserver(mRankAdapter);
		}else{
			mRankAdapter.setmArray(mApkList);
		}
		mRankAdapter.notifyDataSetChanged();
	}
	
	

	/** The adapter hears of download changes only while this view is on screen. */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Before the first fill there is no adapter, so there is nothing to register.
		if (mRankAdapter != null) {
			DownloadManager.getInstance(mContext).registerObserver(mRankAdapter);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mRankAdapter != null) {
			DownloadManager.getInstance(mContext).unRegisterObserver(mRankAdapter);
		}
	}
}
