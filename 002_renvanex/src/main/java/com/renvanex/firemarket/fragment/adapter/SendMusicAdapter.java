/*
 * Lists music files to send, each row showing the file name, its size formatted by
 * Utils.getAppSize and a checkbox bound to the file's selection flag. Rows are recycled through
 * ViewHolder and fully rebound from the SendFile at each position. Selection is changed outside
 * this adapter and shows on the next bind.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.model.SendFile;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class SendMusicAdapter extends BaseAdapter{
    private Context mContext;
    private List<SendFile> mArray;
    private LayoutInflater mLayoutInflater;
    PackageManager pm;
    private ImageLoader imageLoader;
	DisplayImageOptions options;
    public SendMusicAdapter(Context context, List<SendFile> packageInfos,ImageLoader mImageLoader)
    {
    	mContext = context;
    	pm = mContext.getPackageManager();
    	mArray = packageInfos;
    	mLayoutInflater = LayoutInflater.from(context);
    	imageLoader = mImageLoader;
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.logo_bg)
				.showImageForEmptyUri(R.drawable.logo_bg)
				.showImageOnFail(R.drawable.logo_bg)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		
    }
    
	@Override
	public int getCount() {
		// A null list and an empty list both give zero rows.
		if(mArray == null || mArray.size() == 0)
		{
			return 0;
		}
		else 
		{
			return mArray.size();
		}
	}
	
	@Override
	public Object getItem(int position) {
		// Returns the position, not the SendFile.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		ViewHolder mHolder;
		
		if(view == null)
		{
			mHolder = new ViewHolder();
			view = mLayoutInflater.inflate(R.layout.send_music_item_layout,null);		
			
			mHolder.mNameText = (TextView)view.findViewById(R.id.send_music_name);
			mHolder.mCountText = (TextView)view.findViewById(R.id.send_music_size);
			mHolder.mCheck = (CheckBox)view.findViewById(R.id.send_music_checkbox);
			view.setTag(mHolder);
		}
		else
		{
			mHolder = (ViewHolder) view.getTag();
		}
		SendFile info = mArray.get(position);
	
					
		mHolder.mNameText.setText(info.getmFileName());	
		// The stored size is passed unchanged to Utils.getAppSize for display.
		mHolder.mCountText.setText(Utils.getAppSize(info.getmFileSize()));
		
		// Set on every bind so a recycled row shows this file's selection.
		mHolder.mCheck.setChecked(info.isSelect());
		return view;
	}
	
	/**
	 * Caches the row's views at first inflation so later binds skip findViewById.
	 */
	public class ViewHolder{
		TextView mNameText;
		TextView mCountText;
		public CheckBox mCheck;
	}
}
