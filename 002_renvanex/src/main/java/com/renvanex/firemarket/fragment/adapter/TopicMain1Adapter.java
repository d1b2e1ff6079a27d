/*
 * Binds Evaluation entries to rows of topic_item1_layout, each a full-width cover image with a
 * title and a description. The image scale mode is chosen once in the constructor from the
 * deal_image preference and built into the shared DisplayImageOptions. Changing the preference
 * later therefore only affects adapters created afterwards.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.model.Evaluation;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class TopicMain1Adapter extends BaseAdapter {

	private Context mContext;
	private ImageLoader imageLoader;
	DisplayImageOptions options;
	private List<Evaluation> mArray;
	private ImageScaleType mImageScaleType;
	private int posStart = 1;

	public TopicMain1Adapter(Context context, List<Evaluation> mList,
			ImageLoader imageLoader) {
		this.mContext = context;
		this.mArray = mList;
		this.imageLoader = imageLoader;

		// deal_image counts as true when unset. True selects EXACTLY, which scales the decoded
		// image down to the target size. False selects IN_SAMPLE_INT, which subsamples by a
		// whole-number factor.
		if (PreferenceUtil.getInstance(context).getBoolean("deal_image", true)) {
			mImageScaleType = ImageScaleType.EXACTLY;
		} else {
			mImageScaleType = ImageScaleType.IN_SAMPLE_INT;
		}
		// Images are cached on disk only, not in memory. resetViewBeforeLoading clears a recycled
		// ImageView before the new cover loads, and banner_bg stands in for an empty or failing
		// URL.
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
		// Returns the position, not the Evaluation.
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
			convertView = View.inflate(mContext, R.layout.topic_item1_layout,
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
		Evaluation mEvaInfo = mArray.get(position);

		// The image height is 169/380 of the screen width, using integer division. A width of 720
		// gives 121680 / 380 = 320 pixels.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				DisplayUtil.Winwidth, DisplayUtil.Winwidth * 169 / 380);
		mHolder.mTopicImage.setLayoutParams(lp);
		imageLoader.displayImage(mEvaInfo.getCover_url(), mHolder.mTopicImage,
				options);
		mHolder.mTitleText.setText(mEvaInfo.getTitle());
		mHolder.mDesText.setText(mEvaInfo.getContent());

		return convertView;
	}

	private class ViewHolder {
		ImageView mTopicImage;
		TextView mTitleText;
		TextView mDesText;
	}

	public void setPosStart(int index) {
		posStart = index;
	}

}
