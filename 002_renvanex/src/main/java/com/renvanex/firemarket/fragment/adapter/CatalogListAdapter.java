/*
 * Binds each category to a list row: an icon through the shared ImageLoader, a colored name, and
 * up to six subcategory labels. Each label opens ClassyActivity for its subcategory, and the row's
 * header layout opens it for the whole category. Rows are recycled through a ViewHolder stored in
 * the view tag, so getView clears stale listeners and unused labels before binding. setmArray only
 * swaps the list reference and does not notify the list.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.ClassyActivity;
import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.model.ApkCategoryInfo;
import com.renvanex.firemarket.model.SecondeCategory;
import com.renvanex.firemarket.ui.listview.PullToRefreshListView;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CatalogListAdapter extends BaseAdapter {
	private Context mContext;
	private List<ApkCategoryInfo> mArray;
	private LayoutInflater mLayoutInflater;
	private ImageLoader imageLoader;
	DisplayImageOptions options;
	private PullToRefreshListView pullListView;
	
	int mCurrent = 0;
	public CatalogListAdapter(Context context,
			List<ApkCategoryInfo> array, ImageLoader imageLoader) {
		mContext = context;
		mArray = array;
		this.imageLoader = imageLoader;
		// The same placeholder shows while loading, for an empty URI and on failure. Images are
		// cached in memory and on disk, and RGB_565 uses half the per-pixel memory of ARGB_8888.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.logo_bg)
		.showImageForEmptyUri(R.drawable.logo_bg)
		.showImageOnFail(R.drawable.logo_bg)				
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		mLayoutInflater = LayoutInflater.from(context);
	}
	
	public void setPullListView(PullToRefreshListView pullListView){
		this.pullListView = pullListView;
	}

	public int getCount() {
		return mArray.size();
	}

	/**
	 * Returns the position itself, not the ApkCategoryInfo, so callers that need the category must
	 * index the list.
	 */
	public Object getItem(int index) {
		return index;
	}

	public long getItemId(int index) {
		return index;
	}

	public View getView(int index, View view, ViewGroup arg2) {
		ViewHolder mHolder;

		if (null == view) {
			mHolder = new ViewHolder();
			view = mLayoutInflater.inflate(R.layout.classify_item, null);
			mHolder.mLayout = (RelativeLayout)view.findViewById(R.id.first_layout);
			mHolder.mIconImage = (ImageView) view
					.findViewById(R.id.class_icon);
			mHolder.mNameText = (TextView) view
					.findViewById(R.id.class_name);
			// Six fixed slots, matching the secondclass_0 to secondclass_5 views in the
			// classify_item layout.
			mHolder.secondClassText = new TextView[6];
			mHolder.secondClassText[0] = (TextView) view.findViewById(R.id.secondclass_0);
			mHolder.secondClassText[1] = (TextView) view.findViewById(R.id.secondclass_1);
			mHolder.secondClassText[2] = (TextView) view.findViewById(R.id.secondclass_2);
			mHolder.secondClassText[3] = (TextView) view.findViewById(R.id.secondclass_3);
			mHolder.secondClassText[4] = (TextView) view.findViewById(R.id.secondclass_4);
			mHolder.secondClassText[5] = (TextView) view.findViewById(R.id.secondclass_5);
			view.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) view.getTag();
		}
		final ApkCategoryInfo info = mArray.get(index);
		imageLoader.displayImage(info.getIcon_url(),mHolder.mIconImage,options);
		mHolder.mNameText.setText(info.getCategory_name());
		Color color = new Color();
		// A blank name color falls back to the light grey #e5e5e5; otherwise the stored string
		// goes through Color.parseColor.
		if(StringUtils.isBlank(info.getName_color())){
			mHolder.mNameText.setTextColor(Color.parseColor("#e5e5e5"));
		}else{
			mHolder.mNameText.setTextColor(Color.parseColor(info.getName_color()));
		}

		int size = info.getChildList().size();
		// Cleared first because a recycled view may still hold the previous category's header
		// listener. It is set again only inside the loop below, so a category with no children
		// gets no header listener.
		mHolder.mLayout.setOnClickListener(null);
		// Blanks the unused slots from the end. With 4 children, i runs 0 and 1 and clears slots 5
		// and 4, leaving slots 0 to 3 for the loop below.
		for(int i = 0; i < (6 - size); i++){
			mHolder.secondClassText[5-i].setText("");
			mHolder.secondClassText[5-i].setOnClickListener(null);
		}
		for(int i = 0; i < size; i++){
			final int position = i;
			final SecondeCategory subCate = info.getChildList().get(i);
			LogManager.d("secondClassText:" + subCate.getCategory_name());
			mHolder.secondClassText[i].setText(subCate.getCategory_name());
			mHolder.secondClassText[i].setTag(subCate.getSid());
			mHolder.secondClassText[i].setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(mContext, ClassyActivity.class);
					intent.putExtra("id", subCate.getSid());
					intent.putExtra("title", info.getCategory_name());
					intent.putExtra("ctitle", subCate.getCategory_name());
					intent.putExtra("sid", info.getCid());
					intent.putExtra("from", 0);
					// Subcategory clicks send a 1-based position (the third label sends 3) and
					// from 0. The header click below sends position 0 and from 1.
					intent.putExtra("position", position + 1);
					mContext.startActivity(intent);
				}
			});
			if(null == info.getChild() || 0 == size) return view;
			// Reassigned on every pass with an equivalent listener, so the header ends up opening
			// the parent category with its cid as both id and sid.
			mHolder.mLayout.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(mContext, ClassyActivity.class);
					intent.putExtra("id", info.getCid());
					intent.putExtra("title", info.getCategory_name());
					intent.putExtra("ctitle", info.getCategory_name());
					intent.putExtra("sid", info.getCid());
					intent.putExtra("from", 1);
					intent.putExtra("position", 0);
					mContext.startActivity(intent);
				}
			});			
		}
		return view;
	}
	
	public void setmArray(List<ApkCategoryInfo> mArray){
		this.mArray = mArray;
	}
	
	public void setCurrent(int index){
		mCurrent = index;		
	}

	private class ViewHolder {
		ImageView mIconImage;
		TextView mNameText;
		TextView[] secondClassText;
		RelativeLayout mLayout;
	}
}
