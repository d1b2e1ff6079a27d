/*
 * Shows recommended pictures in a two-column grid built in code, with 1-pixel spacing and a 7dp
 * margin around it. The list passed to the constructor fills the adapter at once. initRecInfo
 * swaps in a new list and refreshes the grid.
 */
package com.renvanex.firemarket.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.LinearLayout;

import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.fragment.adapter.RecAdapter;
import com.renvanex.firemarket.model.Picture;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class RecHeadView extends LinearLayout{

	private Context mContext;
	private myGridView mGridView;
	private List<Picture> mRecList;
	private RecAdapter mRecAdapter;
	private ImageLoader mImageLoader;
	
	public RecHeadView(Context context,ImageLoader imageLoader,List<Picture> recList) {
		super(context);
		mContext = context;
		mImageLoader = imageLoader;
		mRecList = recList;
		initView();
	}

	
	public void initView(){
		mGridView = new myGridView(mContext);
		mGridView.setNumColumns(2);
		mRecAdapter = new RecAdapter(mContext,mRecList,mImageLoader);
		mGridView.setAdapter(mRecAdapter);
		mGridView.setSelector(new ColorDrawable(0)); 
		LinearLayout.LayoutParams  lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		// Converts 7dp to pixels for the margin on every side.
		int padding = DisplayUtil.dip2px(7); 
		// The spacing is 1 raw pixel, not dp.
		mGridView.setHorizontalSpacing(1);
		mGridView.setVerticalSpacing(1);
		lp.setMargins(padding, padding, padding, padding);
		addView(mGridView, lp);
	}
	
	@SuppressLint("ResourceAsColor")
	public void initRecInfo(List<Picture> mList){
		this.mRecList = mList;
		// initView always creates the adapter, so after construction this check passes.
		if(mRecAdapter != null){
			mRecAdapter.setList(mRecList);
			mRecAdapter.notifyDataSetChanged();
		}
	}
	
	
}
