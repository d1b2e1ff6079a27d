/*
 * Binds a list of Picture items to small header rows, each showing an image loaded through the
 * caller's ImageLoader and a shortened intro text. Tapping a row hands its picture to a
 * TopicOnClickListener, and setList swaps in a new list later.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvanex.firemarket.apkcontroll.TopicOnClickListener;
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.model.Picture;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 每日推荐的HeardItemAdapter
 */
public class RecAdapter extends BaseAdapter {
	private Context mContext;
	List<Picture> mList;
	DisplayImageOptions options;
	ImageLoader mImageLoader;
	public RecAdapter(Context context,List<Picture> list, ImageLoader imageLoader) {
		this.mContext = context;
		this.mList = list;
		this.mImageLoader = imageLoader;
		// Built once per adapter. Empty or failing URLs show the default rec image, and results
		// are cached in memory and on disk and decoded as RGB_565.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.rec_define_img).showImageOnFail(R.drawable.rec_define_img)
		.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build();
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the Picture, so callers must read mList to get the
		// item.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		if(convertView==null){
			mHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.rec_header_item, null);
			mHolder.mIconImage = (ImageView) convertView.findViewById(R.id.rec_img);
			mHolder.mNameText = (TextView)convertView.findViewById(R.id.rec_title);
			convertView.setTag(mHolder);
			// Only newly inflated rows get the fixed 50 dp height. Recycled rows keep the params
			// set when they were first created.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,DisplayUtil.dip2px(50));
			convertView.setLayoutParams(lp);
		}else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		final Picture pic=mList.get(position);
		mImageLoader.displayImage(pic.getUrl(), mHolder.mIconImage, options);
		String introString=pic.getIntro();
		// Intros longer than six characters keep their first five plus an ellipsis, so "abcdefg"
		// becomes "abcde...". A six-character intro is shown whole.
		if(introString.length() > 6){
			introString = introString.substring(0,5)+"...";
		}
		mHolder.mNameText.setText(introString);
		// Replaced on every bind so that a recycled row opens the picture now at its position.
		convertView.setOnClickListener(new TopicOnClickListener(mContext, pic));
		return convertView;
	}
	private class ViewHolder{
		ImageView mIconImage;
		TextView mNameText;
	}
	/**
	 * Only swaps the reference; notifyDataSetChanged is not called here.
	 */
	public void setList(List<Picture> list){
		this.mList = list;
	}
}
