/*
 * Binds ApkItem entries to rows of topic_item_layout, each with a full-width image, a title and an
 * intro text. The image scale mode comes from the deal_image preference at construction and is
 * fixed in the shared options, so every row decodes images the same way.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.model.ApkItem;
import com.renvanex.firemarket.ui.listview.PullToRefreshListView;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class TopicMainAdapter extends BaseAdapter {

	private Context mContext;
	private ImageLoader imageLoader;
	DisplayImageOptions options;
	private List<ApkItem> mArray;
	private ImageScaleType mImageScaleType;

	public TopicMainAdapter(Context context, List<ApkItem> mList,
			PullToRefreshListView mListView, ImageLoader imageLoader) {
		this.mContext = context;
		this.mArray = mList;
		this.imageLoader = imageLoader;

		// deal_image defaults to true, which selects EXACTLY scaling to the view size. False
		// selects IN_SAMPLE_INT, a whole-number subsample that can leave the bitmap larger than
		// the view.
		if (PreferenceUtil.getInstance(context).getBoolean("deal_image", true)) {
			mImageScaleType = ImageScaleType.EXACTLY;
		} else {
			mImageScaleType = ImageScaleType.IN_SAMPLE_INT;
		}
		// Images are cached on disk only. banner_bg replaces an empty or failing URL, and the
		// ImageView is blanked before each load so a recycled row does not keep its old picture.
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
		return mArray.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position rather than the ApkItem.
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
			convertView = View.inflate(mContext, R.layout.topic_item_layout,
					null);
			mHolder.mTopicImage = (ImageView) convertView
					.findViewById(R.id.topic_img);
			mHolder.mTitleText = (TextView) convertView
					.findViewById(R.id.topic_title);
			mHolder.mDesText = (TextView) convertView
					.findViewById(R.id.topic_des);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		ApkItem info = mArray.get(position);
		// The image width is set to the screen width and its height to 3/8 of it; for example,
		// 1080 gives 3240 / 8 = 405 pixels.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				DisplayUtil.Winwidth, DisplayUtil.Winwidth * 3 / 8);
		mHolder.mTopicImage.setLayoutParams(lp);
		imageLoader.displayImage(info.getImage(), mHolder.mTopicImage, options);
		mHolder.mTitleText.setText(info.getTitle());

		// The intro is logged at debug level before it is shown, once per bind.
		LogManager.d("desc:" + info.getIntro());
		mHolder.mDesText.setText(info.getIntro());

		return convertView;
	}

	private class ViewHolder {
		ImageView mTopicImage;
		TextView mTitleText;
		TextView mDesText;
	}
}
