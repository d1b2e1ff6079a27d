/*
 * Shows a ranking module: a header set up by BaseModuleView above a single-row grid of apps. The
 * grid is served by a RankModuleAdapter that handles download actions through an ActionListener.
 * setList stores the VO, reorders its list and sets the header click, but it does not fill the
 * grid, so freshListView must be called after it. The adapter's DownloadManager registration
 * follows attach and detach.
 */
package com.renvanex.firemarket.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.renvanex.firemarket.apkcontroll.ActionListener;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.fragment.adapter.RankModuleAdapter;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.ReCommandVO;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class RankModuleView extends BaseModuleView{

	private View mView;
	private LayoutInflater mInflater;
	private myGridView mGridView;
	private RankModuleAdapter mRankAdapter;
	private List<ApkInfo> mApkList;
	
	private ImageLoader mImageLoader;
	DisplayImageOptions options;   	
	private ItemActionListener mItemActionListener;
	
	public RankModuleView(Context context,ImageLoader imageLoader) {
		super(context);
		mContext = context;
		mImageLoader = imageLoader;
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.banner_bg)
		.showImageOnFail(R.drawable.banner_bg)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.build();
		iniView();
	}

	public void iniView(){
		mInflater = LayoutInflater.from(mContext);
		// Inflated without a root; the header is set up on it before it is added with full width
		// and wrapped height.
		mView = mInflater.inflate(R.layout.fh_rank_view, null);
		mGridView = (myGridView)mView.findViewById(R.id.gridview);
		mGridView.setSelector(new ColorDrawable(0)); 
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			}
		});	
		initModuleTopView(mView);
		addView(mView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * commandVO must not be null, since it is read at once.
	 */
	public void setList(ReCommandVO commandVO){
		this.mCommandVO = commandVO;
		this.mApkList = commandVO.getApkInfoList();
		// With three or more apps, [A,B,C] becomes [B,A,C], placing the top app in the middle
		// column. The VO's own list is reordered in place.
		if(mApkList != null && mApkList.size()>=3){
			//将第0 和第1个交换位置
			ApkInfo info = mApkList.get(0);
			mApkList.remove(0);
			mApkList.add(1,info);
		}
		
		fresModuleView(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 // The header click only sends the com.fh.game.rank.action broadcast; receivers
				 // handle any navigation.
				 mContext.sendBroadcast(new Intent("com.fh.game.rank.action"));
			}
		});
	}
	
	
	/**
	 * Columns equal the list size. The adapter is created and registered on the first call; later
	 * calls swap in the current list.
	 */
	public void freshListView(){
		if(mItemActionListener == null){
			mItemActionListener = new ActionListener(mContext);
		}
		int size = 0;
		if(mApkList != null){
			 size = mApkList.size();
		}
		mGridView.setNumColumns(size);
		if(mRankAdapter == null){
			mRankAdapter = new RankModuleAdapter(mContext,mApkList, mImageLoader,mItemActionListener);
			mGridView.setAdapter(mRankAdapter);
			mRankAdapter.setListView(mGridView);
			// Registered right away because the view may already be on screen.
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
		// No adapter exists before the first freshListView, so there is nothing to register.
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
