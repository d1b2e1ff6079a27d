/*
 * Shows a topic header: one image loaded by URL through the given ImageLoader, with an optional
 * HTML description below it. The constructor builds the display options before calling initView,
 * because initView starts the image load with them.
 */
package com.renvanex.firemarket.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.commons.lang.StringUtils;

public class TopicHeadView extends LinearLayout {
	private Context mContext;

	private LayoutInflater mLayoutInflater;

	private View mHeadView;

	private ImageView mHeadImg;

	private ImageLoader mImageLoader;

	private String mImageUrl;

	private String mDesc;

	private TextView mHeadText;

	DisplayImageOptions options;

	public TopicHeadView(Context context, ImageLoader loader, String url,
			String desc) {
		super(context);
		mContext = context;
		mImageLoader = loader;
		mImageUrl = url;
		mDesc = desc;
		// banner_bg shows while loading and on failure, and img_bg when the URL is empty.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.banner_bg)
				.showImageForEmptyUri(R.drawable.img_bg)
				.showImageOnFail(R.drawable.banner_bg).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		initView();
	}

	public void initView() {
		mLayoutInflater = LayoutInflater.from(mContext);
		mHeadView = mLayoutInflater.inflate(R.layout.topic_head_layout,
				null);
		mHeadImg = (ImageView) mHeadView.findViewById(R.id.topic_img);
		mHeadText = (TextView) mHeadView.findViewById(R.id.topic_des);
		mImageLoader.displayImage(mImageUrl, mHeadImg, options);
		// StringUtils.isEmpty is true for both null and "", and either one hides the description
		// view.
		if (!StringUtils.isEmpty(mDesc)) {
			mHeadText.setVisibility(View.VISIBLE);
			mHeadText.setText(Html.fromHtml(mDesc));
		} else {
			mHeadText.setVisibility(View.GONE);
		}
		addView(mHeadView, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
	}
}
