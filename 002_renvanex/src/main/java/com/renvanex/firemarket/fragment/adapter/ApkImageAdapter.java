/*
 * Adapter that shows a list of image URLs, each as a bare ImageView sized to the detail-scroll
 * image dimensions. Images load through Universal Image Loader with the img_bg placeholder, memory
 * and disk caching, and RGB_565 bitmaps. A real image is requested only on Wi-Fi or when the
 * setting_showpic preference is on, which it is by default; otherwise an empty URI is passed so
 * the placeholder shows. Each URI the loader takes on is recorded once in mUrlList, which
 * getUrlList exposes.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class ApkImageAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<String> array;
	private ImageLoader imageLoader;
	/**
	 * One layout-params object shared by every row.
	 */
	private AbsListView.LayoutParams lp = null;
	private ImageScaleType mImageScaleType;
	DisplayImageOptions options;
	private int scaleWidth;
	private int scaleHeight;
	/**
	 * Distinct loading URIs in the order they were first displayed.
	 */
	private List<String> mUrlList;

	public ApkImageAdapter(Context context, ArrayList<String> array,
			ImageLoader imageLoader) {
		mContext = context;
		this.array = array;
		this.imageLoader = imageLoader;
		scaleWidth = (int) mContext.getResources().getDimension(
				R.dimen.apk_detail_scroll_image_width);
		scaleHeight = (int) mContext.getResources().getDimension(
				R.dimen.apk_detail_scroll_image_height);
		lp = new AbsListView.LayoutParams(scaleWidth, scaleHeight);
		mUrlList = new ArrayList<String>();
		mImageScaleType = ImageScaleType.IN_SAMPLE_INT;
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_bg)
				.showImageForEmptyUri(R.drawable.img_bg)
				.showImageOnFail(R.drawable.img_bg).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return array == null ? 0 : array.size();
	}

	@Override
	public Object getItem(int i) {
		return array.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder mHolder;

		// A new ImageView is built only when there is no recycled view to reuse; the holder is
		// stored in the view's tag.
		if (view == null) {
			mHolder = new ViewHolder();
			mHolder.imageView = new ImageView(mContext);
			mHolder.imageView.setLayoutParams(lp);
			mHolder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			view = mHolder.imageView;

			view.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) view.getTag();
		}

		if (NetUtils.isWifi()
				|| PreferenceUtil.getInstance(mContext).getBoolean(
						"setting_showpic", true)) {
			imageLoader.displayImage(array.get(i), mHolder.imageView, options);
			// Reads back the URI the loader now associates with this view, which is the one just
			// requested.
			String url = imageLoader.getLoadingUriForView(mHolder.imageView);
			// The contains check keeps the list free of duplicates when rows are recycled or
			// redrawn.
			if (!mUrlList.contains(url)) {
				mUrlList.add(url);
			}
		} else {
			// An empty URI makes the loader show the showImageForEmptyUri placeholder instead of
			// fetching anything.
			imageLoader.displayImage("", mHolder.imageView, options);
		}
		
		return view;
	}

	private class ViewHolder {
		ImageView imageView;
	}

	public List<String> getUrlList() {
		return mUrlList;
	}
}
