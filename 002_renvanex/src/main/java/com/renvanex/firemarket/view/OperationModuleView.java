/*
 * Shows a row of operation pictures in a grid with one column per picture. Tapping a cell hands
 * that cell's Picture to a TopicOnClickListener. setList only stores the list, so freshListView
 * must follow for the grid to change.
 */
package com.renvanex.firemarket.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.renvanex.firemarket.apkcontroll.TopicOnClickListener;
import com.renvanex.firemarket.fragment.adapter.OperationAdapter;
import com.renvanex.firemarket.model.Picture;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class OperationModuleView extends LinearLayout{

	private Context mContext;
	private View mView;
	private LayoutInflater mInflater;
	private myGridView mGridView;
	private List<Picture> mRecList;
	private OperationAdapter mRecAdapter;
	
	private ImageLoader mImageLoader;
	DisplayImageOptions options;   
	
	public OperationModuleView(Context context,ImageLoader imageLoader) {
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
		mView = mInflater.inflate(R.layout.fh_operation_view, this);
		mGridView = (myGridView)mView.findViewById(R.id.gridview);
		// A transparent selector hides the default press highlight on cells.
		mGridView.setSelector(new ColorDrawable(0)); 
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(mRecList != null){
					// Position indexes mRecList, the same list last given to the adapter in
					// freshListView.
					Picture mPicture = mRecList.get(position);
					new TopicOnClickListener(mContext, mPicture).onClick(view);
				}
				
			}
		});	
		
	}
	
	/**
	 * Keeps only the reference; nothing on screen changes until freshListView runs.
	 */
	public void setList(List<Picture> recList){
		this.mRecList = recList;
	}
	
	public void freshListView(){
		int size = 0;
		if(mRecList != null){
			 size = mRecList.size();
		}
		// Columns equal the item count, so all pictures sit in one row; a null list gives zero
		// columns.
		mGridView.setNumColumns(size);
		// The adapter is created once with the current list; later calls swap the list into it.
		if(mRecAdapter == null){
			mRecAdapter = new OperationAdapter(mContext, mRecList, mImageLoader);
			mGridView.setAdapter(mRecAdapter);
		}else{
			mRecAdapter.setList(mRecList);
		}
		mRecAdapter.notifyDataSetChanged();
	}
}
