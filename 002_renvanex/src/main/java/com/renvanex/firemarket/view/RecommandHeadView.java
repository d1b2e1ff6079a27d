/*
 * Builds the recommendation page header: each constructor inflates a layout that holds a framed
 * ViewFlow banner, and initFlow later fills that flow with a GameFlowAdapter over a list of
 * Picture items. The picture count decides visibility and auto-advance. No pictures hides the
 * frame, one picture stops the timer, and two or more start an 8-second cycle. setLayout hands the
 * ViewFlow to a LayersLayout and getViewFlow returns it, so both depend on initLayout having found
 * the flow, which every constructor does first.
 */
package com.renvanex.firemarket.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.renvanex.firemarket.fragment.adapter.GameFlowAdapter;
import com.renvanex.firemarket.model.Picture;
import com.renvanex.firemarket.ui.LayersLayout;
import com.renvanex.firemarket.ui.slide.ViewFlow;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 推荐页面头View flowview
 * 
 */
public class RecommandHeadView extends LinearLayout {
	private Context mContext;

	private LayoutInflater mLayoutInflater;

	private View mHeadView;

	private ViewFlow mFlow;

	private ImageLoader mImageLoader;

	private LayersLayout myLayout;

	private FrameLayout mFlowLayout;

	/**
	 * Holds the list from the last non-null initFlow call; a null list leaves the previous list
	 * and the view state untouched.
	 */
	private List<Picture> mFocusList;

	private int mFlowTotal;

	public RecommandHeadView(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		initLayout(context);
	}

	public RecommandHeadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLayout(context);
	}

	public RecommandHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout(context);
	}

	public RecommandHeadView(Context context) {
		super(context);
		initLayout(context);
	}

	public void setLayout(LayersLayout mLayout) {
		myLayout = mLayout;
		if (myLayout != null) {
			myLayout.setView(mFlow);
		}
	}

	/**
	 * Built in initLayout with banner_bg for empty or failed URIs, memory and disk caching and
	 * RGB_565 bitmaps; initFlow does not pass these options to the GameFlowAdapter.
	 */
	DisplayImageOptions options;

	public void initLayout(Context context) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(mContext);
		mHeadView = mLayoutInflater.inflate(
				R.layout.fh_focus_header_layout, null);
		// Finds mFlow and mFlowLayout right after inflating, so they are set before setLayout or
		// initFlow can use them.
		initView(mHeadView);
		addView(mHeadView, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.banner_bg)
				.showImageOnFail(R.drawable.banner_bg).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.build();
	}

	public void initView(View mView) {
		mFlowLayout = (FrameLayout) mView.findViewById(R.id.flow_framelayout);
		mFlow = (ViewFlow) mView.findViewById(R.id.game_flow);
	}

	/**
	 * 初始化flowView
	 * 
	 * @param list
	 */
	public void initFlow(List<Picture> list, ImageLoader imageLoader) {
		mImageLoader = imageLoader;
		if (list != null) {
			mFocusList = list;
			mFlowTotal = mFocusList.size();
			if (mFlowTotal == 0) {
				mFlowLayout.setVisibility(View.GONE);
			} else {
				mFlowLayout.setVisibility(View.VISIBLE);
				// With two or more pictures the side buffer equals the picture count and the flow
				// advances every 8000 ms; a single picture gets buffer 0 and its timer is stopped.
				if (mFlowTotal > 1) {
					mFlow.setmSideBuffer(mFlowTotal);
					mFlow.setTimeSpan(8000);
					mFlow.startAutoFlowTimer();
				} else {
					mFlow.setmSideBuffer(0);
					mFlow.stopAutoFlowTimer();
				}
				if (mFlow != null) {
					mFlow.setVisibility(View.VISIBLE);
					mFlow.setAdapter(new GameFlowAdapter(mContext, mFocusList,
							mImageLoader));
					// Starts at a multiple of the picture count rather than at 0: for example, 3
					// pictures select position 3000.
					mFlow.setSelection(mFlowTotal * 1000);
				}
			}
		}

	}	

	public ViewFlow getViewFlow() {
		return mFlow;
	}
}
