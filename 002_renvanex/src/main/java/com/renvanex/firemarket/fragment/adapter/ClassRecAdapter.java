package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvanex.firemarket.model.Picture;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Cells of the recommended-category grid: the category picture and its intro. Taps are handled by
 * the grid's item click listener, so the cells set none.
 */
public class ClassRecAdapter extends BaseAdapter {
	private Context mContext;
	private List<Picture> mList;
	private ImageLoader mImageLoader;
	private DisplayImageOptions options;

	public ClassRecAdapter(Context context, List<Picture> list, ImageLoader imageLoader) {
		mContext = context;
		mList = list;
		mImageLoader = imageLoader;
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.rec_define_img).showImageOnFail(R.drawable.rec_define_img)
		.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.appclass_item_layout, null);
			mHolder.mIconImage = (ImageView) convertView.findViewById(R.id.app_image_item_imgView);
			mHolder.mNameText = (TextView) convertView.findViewById(R.id.app_name_item_text);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		Picture pic = mList.get(position);
		mImageLoader.displayImage(pic.getUrl(), mHolder.mIconImage, options);
		mHolder.mNameText.setText(pic.getIntro());
		return convertView;
	}

	private class ViewHolder {
		ImageView mIconImage;
		TextView mNameText;
	}

	/**
	 * Only swaps the list; the caller calls notifyDataSetChanged.
	 */
	public void setList(List<Picture> list) {
		mList = list;
	}
}
