/*
 * Fills a grid with the icons of ApkInfo entries and opens the details screen for the tapped one.
 * Each cell holds only an ImageView, loaded through the shared ImageLoader with logo_bg as its
 * placeholder. setListView must be called for taps to be handled, because it registers the adapter
 * as the grid's click listener.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class UpdateIconAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener {
	private Context mContext;
	private ImageLoader imageLoader;
	DisplayImageOptions options;
	private List<ApkInfo> mArray;
	private ApkInfo mTempApkInfo;
	private Handler mHandler;
	private LayoutInflater mLayoutInflater;
	private GridView mGridView;

	public UpdateIconAdapter(Context context, List<ApkInfo> mList,
			ImageLoader imageLoader) {
		this.mContext = context;
		this.mArray = mList;
		this.imageLoader = imageLoader;
		this.mHandler = new Handler(context.getMainLooper());

		// logo_bg shows while loading, for an empty URL and on failure. Icons are cached in memory
		// and on disk and are decoded as RGB_565.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.logo_bg)
				.showImageForEmptyUri(R.drawable.logo_bg)
				.showImageOnFail(R.drawable.logo_bg)
				.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		mLayoutInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		// The list must not be null while the grid uses this adapter.
		return mArray.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the ApkInfo.
		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ApkInfo mInfo = mArray.get(position);
		ViewHolder mHolder;
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = mLayoutInflater.inflate(
					R.layout.fh_update_icon_item_view, null);
			mHolder.mIconImage = (ImageView) convertView
					.findViewById(R.id.imageview);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		// Only the icon is bound; a recycled cell's ImageView is reloaded with the icon for its
		// new position.
		imageLoader.displayImage(mInfo.getIcon_url(), mHolder.mIconImage,
				options);
		return convertView;
	}

	int index = 0;

	private class ViewHolder {
		ImageView mIconImage;
	}

	public void setmArray(List<ApkInfo> mArray) {
		// Does not notify; call notifyDataSetChanged after swapping the list.
		this.mArray = mArray;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// pos + 1 <= size is the same test as pos < size. With 4 entries, pos 3 opens the last one
		// and pos 4 is ignored. The package name and app id go to ApkDetailsActivity as apkpkg and
		// apkid.
		if (pos + 1 <= mArray.size()) {
			ApkInfo info = mArray.get(pos);
			Intent intent = new Intent(mContext, ApkDetailsActivity.class);
			intent.putExtra("apkpkg", info.getApp_pname());
			intent.putExtra("apkid", info.getAppid());
			mContext.startActivity(intent);
		}
	}

	public void setListView(GridView mGridView) {
		this.mGridView = mGridView;
		this.mGridView.setOnItemClickListener(this);
	}

}
