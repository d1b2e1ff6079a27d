/*
 * Binds ApkItem entries to rows of topic_item2_layout, each a full-width banner image with a title
 * only. As in the other topic adapters, the deal_image preference read at construction fixes the
 * image scale mode for the adapter's lifetime.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.model.ApkItem;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class TopicMain2Adapter extends BaseAdapter {

	private Context mContext;
	private ImageLoader imageLoader;
	DisplayImageOptions options;
	private List<ApkItem> mArray;
	private ImageScaleType mImageScaleType;

	public TopicMain2Adapter(Context context, List<ApkItem> mList,
			ImageLoader imageLoader) {
		this.mContext = context;
		this.mArray = mList;
		this.imageLoader = imageLoader;

		// An unset preference counts as true and gives EXACTLY scaling to the target size; false
		// gives IN_SAMPLE_INT, a whole-number subsample.
		if (PreferenceUtil.getInstance(context).getBoolean("deal_image", true)) {
			mImageScaleType = ImageScaleType.EXACTLY;
		} else {
			mImageScaleType = ImageScaleType.IN_SAMPLE_INT;
		}
		// Images are cached on disk only, with banner_bg for empty or failed URLs. The view is
		// cleared before each load, so a recycled row does not keep showing the previous banner
		// while the new one loads.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.banner_bg)
				.showImageOnFail(R.drawable.banner_bg)
				.resetViewBeforeLoading(true).cacheOnDisc(true)
				.imageScaleType(mImageScaleType)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.build();

	}

	@Override
	public int getCount() {
		// The list must be set non-null at construction, since its size is read directly.
		return mArray.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the ApkItem.
		return position;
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
			convertView = View.inflate(mContext, R.layout.topic_item2_layout,
					null);
			mHolder.mTopicImage = (ImageView) convertView
					.findViewById(R.id.topic_img);
			mHolder.mTitleText = (TextView) convertView
					.findViewById(R.id.topic_title);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		ApkItem mEvaInfo = mArray.get(position);

		// The banner height is three eighths of the screen width, truncated. A width of 720 gives
		// 2160 / 8 = 270, and 1080 gives 405. This adapter uses FrameLayout params, where the
		// other topic adapters use LinearLayout and RelativeLayout params for their images.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(DisplayUtil.Winwidth,
				DisplayUtil.Winwidth * 3 / 8);
		mHolder.mTopicImage.setLayoutParams(lp);
		imageLoader.displayImage(mEvaInfo.getImage(), mHolder.mTopicImage,
				options);
		mHolder.mTitleText.setText(mEvaInfo.getTitle());

		return convertView;
	}

	private class ViewHolder {
		ImageView mTopicImage;
		TextView mTitleText;
	}
}
