/*
 * Binds a list of ApkInfo entries to rows of an inflated item layout. Each row shows the name, the
 * rating, the download count, the size and an icon that the ImageLoader passed in loads
 * asynchronously. Row views are reused through a ViewHolder kept in each view's tag. Pressing a
 * row's cancel button sends a message with what 1 and the row position in arg1 to the Handler from
 * setHandler, and nothing is sent while no Handler is set.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.ui.MyRatingBar;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CollectAppAdapter extends BaseAdapter{
		
	private List<ApkInfo> mArray;
	private Context mContext;
	private Message mMessage;
	private ImageLoader imageLoader;
	DisplayImageOptions options;
	private Handler mHandler;

	public CollectAppAdapter(Context mContext,ImageLoader imageLoader,List<ApkInfo> mArray) {
		this.mContext = mContext;
		this.mArray = mArray;
		this.imageLoader = imageLoader;
		// The options show logo_bg while loading, for an empty URI and on failure, and cache
		// images both in memory and on disk. RGB_565 uses 2 bytes per pixel instead of 4.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.logo_bg)// 设置图片在下载期间显示的图片
				.showImageForEmptyUri(R.drawable.logo_bg)// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.logo_bg)// 设置图片加载/解码过程中错误时候显示的图片
				.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
				.considerExifParams(true)// 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
				.build();// 构建完成

	}
	
	public void setHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	@Override
	public int getCount() {
		// Counts whichever list setmArray or the constructor stored last.
		return mArray.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the ApkInfo, so callers get an Integer.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int i, View contentView, ViewGroup arg2) {
		ViewHolder mHolder = null;
		
		// Only a new view is inflated and has its children looked up; recycled views reuse the
		// holder stored in their tag.
		if (contentView == null) {
			mHolder = new ViewHolder();
			contentView = View.inflate(mContext, R.layout.apk_collect_item_layout, null);
			mHolder.mIconImage = (ImageView) contentView.findViewById(R.id.apk_icon);
			mHolder.mNameText = (TextView) contentView.findViewById(R.id.apk_name_text);
			mHolder.mCountText = (TextView) contentView.findViewById(R.id.apk_download_count);
			mHolder.mRatingBar = (MyRatingBar) contentView.findViewById(R.id.apk_rating_bar);
			mHolder.mSizeText = (TextView) contentView.findViewById(R.id.apk_size_text);
			mHolder.mCancelBtn = (Button) contentView.findViewById(R.id.apk_cancel_btn);
			contentView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) contentView.getTag();
		}
		
		final ApkInfo mApk = mArray.get(i);
		
		mHolder.mNameText.setText(mApk.getApp_name());
		mHolder.mRatingBar.setRating(mApk.getApp_vote_show());
		mHolder.mCountText.setText(mApk.getDown_count_str());
		imageLoader.displayImage(mApk.getIcon_url(), mHolder.mIconImage, options);
		mHolder.mSizeText.setText(mApk.getApp_size_str());
		
		// A new listener replaces the one from the view's previous position on every bind, so the
		// captured i always matches the row now shown.
		mHolder.mCancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The Handler is read at click time, so one set after binding still receives
				// clicks.
				if (mHandler != null) {
					mMessage = new Message();
					mMessage.what = 1;
					// For example, tapping the third row sends arg1 = 2.
					mMessage.arg1 = i;
					mHandler.sendMessage(mMessage);
				}
			}
		});
		return contentView;
	}

	/**
	 * The list does not redraw until notifyDataSetChanged is called on this adapter.
	 */
	public void setmArray(List<ApkInfo> mArray) {
		this.mArray = mArray;
	}

	private class ViewHolder {
		ImageView mIconImage;
		TextView mNameText;
		MyRatingBar mRatingBar;
		TextView mCountText;
		TextView mSizeText;
		Button mCancelBtn;
	}
}
