/*
 * Builds a banner header that holds a ViewFlow carousel inside a frame and fills it from a list of
 * ApkInfo. The constructor inflates the layout and looks up the frame and the flow. initFlow then
 * sets the frame's visibility and the flow's side buffer and auto-flow timer, and attaches a
 * GiftHorizontalScrollAdapter. setLayout hands the flow to a LayersLayout, so it relies on the
 * lookup the constructor has already done.
 */
package com.renvanex.firemarket.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.renvanex.firemarket.fragment.adapter.GiftHorizontalScrollAdapter;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.ui.LayersLayout;
import com.renvanex.firemarket.ui.slide.ViewFlow;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class GiftHorizontalScrollView extends LinearLayout{

	private Activity mContext;
	private LayoutInflater mLayoutInflater;
	private View mHeadView;
	
	private ImageLoader mImageLoader;
	/**
	 * 管理头部复用的类，不可删除
	 */
	private LayersLayout myLayout;
	
	private ViewFlow mFlow;
	private FrameLayout mFlowLayout;
	
	private int mFlowTotal;
	
	private List<ApkInfo> mFocusList;
	
	DisplayImageOptions options;
	
	public GiftHorizontalScrollView(Activity context, ImageLoader imageLoader) {
		super(context);
		mContext = context;
		mImageLoader = imageLoader;
		initLayout(mContext);
		// Shows banner_bg when the URI is empty or loading fails, caches images in memory and on
		// disk, and decodes them as RGB_565.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.banner_bg)   //设置图片URI为空的默认图
		.showImageOnFail(R.drawable.banner_bg)        //设置加载失败的图片
		.cacheInMemory(true)                                         //下载后的图片是否需要缓存到内存
		.cacheOnDisk(true)                                           //是否需要把图片缓存到SD卡
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)                         //图片解码配置
		.considerExifParams(true)
		.build();
	}
	
	public void setLayout(LayersLayout layout){
		myLayout = layout;
		if(myLayout != null){
			// mFlow is set only by initView, so this hands over the flow found in the inflated
			// header.
			myLayout.setView(mFlow);
		} 
	}
	
	public void initLayout(Activity context){
		mContext = context;
		mLayoutInflater = LayoutInflater.from(mContext);
		// Inflated with no parent, so any layout params on the root XML are dropped; the params
		// passed to addView below make it full width and wrap its height.
		mHeadView = mLayoutInflater.inflate(R.layout.fh_gift_horizontalscroll_layout, null);
		initView(mHeadView);
		addView(mHeadView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.banner_bg)   //设置图片URI为空的默认图
		.showImageOnFail(R.drawable.banner_bg)        //设置加载失败的图片
		.cacheInMemory(true)                                         //下载后的图片是否需要缓存到内存
		.cacheOnDisk(true)                                           //是否需要把图片缓存到SD卡
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)                         //图片解码配置
		.considerExifParams(true)
		.build();
	}
	
	public void initView(View view){
		mFlowLayout = (FrameLayout)view.findViewById(R.id.flow_framelayout);
		mFlow = (ViewFlow)view.findViewById(R.id.game_flow);
	}
	
	/**
	 * A null list is ignored and the previous state is kept. An empty list hides the whole frame.
	 * A single item gets no side buffer, and an auto-flow timer left from earlier items stops.
	 * Two or more get a side buffer equal to the count and a time span of 8000.
	 */
	public void initFlow(List<ApkInfo> focusList){
		if(focusList != null){
			mFocusList = focusList;
			mFlowTotal = mFocusList.size();
			// An empty list hides the whole frame, flow included, and leaves the adapter as it
			// was.
			if(mFlowTotal == 0){
				mFlowLayout.setVisibility(View.GONE);
			}else{
				mFlowLayout.setVisibility(View.VISIBLE);
				if(mFlowTotal > 1){
					// The side buffer equals the item count, e.g. 4 items give a buffer of 4.
					mFlow.setmSideBuffer(mFlowTotal);
					mFlow.setTimeSpan(8000);
					mFlow.startAutoFlowTimer();
				}else{
					// Stops a timer that a previous call with several items may have started.
					mFlow.setmSideBuffer(0);
					mFlow.stopAutoFlowTimer();
				}
				if(mFlow != null){
					mFlow.setVisibility(View.VISIBLE);
					mFlow.setAdapter(new GiftHorizontalScrollAdapter(mContext, mFocusList, mImageLoader));
					// Starts far from position zero so the user can also scroll backward. With 3
					// items it selects 3000, a multiple of the count.
					mFlow.setSelection(mFlowTotal * 1000); 
				}
			}
		}
	}
	
	/**
	 * Exposes the flow so callers can drive its timer or selection directly.
	 */
	public ViewFlow getViewFlow(){
		return mFlow;
	}
}
