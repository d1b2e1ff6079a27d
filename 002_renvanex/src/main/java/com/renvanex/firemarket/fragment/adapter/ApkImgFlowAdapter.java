/*
 * Adapter for a flow of images: each row inflates viewflow_image_item and loads its URL through
 * Universal Image Loader with the img_bg placeholder and caching. Unlike ApkImageAdapter, it loads
 * images regardless of the network type. Each loading URI is recorded once in mUrlList, and
 * tapping any image finishes the hosting activity.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class ApkImgFlowAdapter extends BaseAdapter {
	private Activity mContext;
	private ArrayList<String> mArray;
	private LayoutInflater mInflater;
	private ImageLoader imageLoader;
	private ImageScaleType mImageScaleType;
	DisplayImageOptions options;
	private List<String> mUrlList;

	public ApkImgFlowAdapter(Activity context, ArrayList<String> array,
			ImageLoader imageLoader) {
		// With a null context every field stays null and nothing is built.
		if (context != null) {
			mContext = context;
			mArray = array;
			this.imageLoader = imageLoader;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mUrlList = new ArrayList<String>();
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.img_bg)
					.showImageForEmptyUri(R.drawable.img_bg)
					.showImageOnFail(R.drawable.img_bg).cacheInMemory(true)
					.cacheOnDisk(true).considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
		}
	}

	@Override
	public int getCount() {
		return mArray.size();
	}

	@Override
	public Object getItem(int i) {
		// Returns the position itself, not the URL.
		return i;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder mHolder;
		if (view == null) {
			mHolder = new ViewHolder();
			// Inflated without a parent, and the holder is stored in the tag so that recycled
			// views skip findViewById.
			view = mInflater.inflate(R.layout.viewflow_image_item, null);
			mHolder.imageView = (ImageView) view.findViewById(R.id.imgView);
			view.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) view.getTag();
		}
		String url = mArray.get(i);
		imageLoader.displayImage(url, mHolder.imageView, options);
		// Records the URI the loader now associates with the view, skipping duplicates.
		String imageurl = imageLoader.getLoadingUriForView(mHolder.imageView);
		if (!mUrlList.contains(imageurl)) {
			mUrlList.add(imageurl);
		}
		// A new listener is attached on every bind; any image closes the screen.
		mHolder.imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mContext.finish();
			}
		});
		return view;
	}

	private class ViewHolder {
		ImageView imageView;
	}
	 public List<String> getUrlList() {
		  return mUrlList;  }
}
