/*
 * Binds Picture items to tiles. Each tile shows an image loaded through the shared ImageLoader and
 * a short caption, and gets a TopicOnClickListener for its Picture. setList swaps the data without
 * notifying the view.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvanex.firemarket.apkcontroll.TopicOnClickListener;
import com.renvanex.firemarket.model.Picture;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class OperationAdapter extends BaseAdapter{
	private Context mContext;
	List<Picture> mList;
	ImageLoader mImageLoader;
	DisplayImageOptions options;
	
	public OperationAdapter(Context context, List<Picture> items, ImageLoader imageLoader) {
		mContext = context;
		mList = items;
		mImageLoader = imageLoader;
		
		// The default recommendation image stands in for an empty URL or a failed load. No
		// placeholder is set while loading. Images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.rec_define_img)
		.showImageOnFail(R.drawable.rec_define_img)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.build();
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return mList == null ? 0 :mList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder = null;
		if(convertView == null){
			mHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.fh_operation_item_view,null);
			mHolder.mIconImage = (ImageView) convertView.findViewById(R.id.rec_img);
			mHolder.mNameText = (TextView) convertView.findViewById(R.id.rec_title);
			convertView.setTag(mHolder);
		}else{
			mHolder = (ViewHolder) convertView.getTag();
		}
		Picture pic = mList.get(position);

		mImageLoader.displayImage(pic.getUrl(),
				mHolder.mIconImage, options);

		String  title = pic.getIntro();
		// Captions longer than six characters keep their first five plus an ellipsis. A
		// seven-character intro becomes five characters followed by "...", while a six-character
		// intro is shown whole.
		if (title.length() > 6) {
			title = title.substring(0, 5) + "...";
		}
		mHolder.mNameText.setText(title);

		// A new listener is set on every bind, so a recycled tile opens the Picture now at its
		// position.
		convertView.setOnClickListener(new TopicOnClickListener(mContext, pic));

		return convertView;
	}
	
	private class ViewHolder {
		ImageView mIconImage;
		TextView mNameText;
	}

	public void setList(List<Picture> list) {
		mList = list;
	}
}
