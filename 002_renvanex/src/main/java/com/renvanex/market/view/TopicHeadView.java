/*
 * Builds a topic header once, at construction. It inflates a layout with a banner image loaded
 * from the given URL and an optional summary text below it. The URL and text are fixed in the
 * constructor, and no method here changes them afterwards.
 */
package com.renvanex.market.view;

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
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.apache.commons.lang.StringUtils;

public class TopicHeadView extends LinearLayout {
	private Context context;
	private ImageLoader imageLoader;
	private String imageUrl;
	private String text;
	private LayoutInflater inflater;
	private ImageView imageView;
	private TextView textView;
	private View rootView;
	
	public TopicHeadView(Context context, ImageLoader loader, String imageUrl, String text) {
		super(context);
		this.context = context;
		this.imageLoader = loader;
		this.imageUrl = imageUrl;
		this.text = text;
		// The options must exist before initView, which passes them to displayImage. An empty URL
		// shows the loading banner, while loading in progress and failure show the stub.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_stub).showImageForEmptyUri(R.drawable.loading_banner)
				.showImageOnFail(R.drawable.image_stub)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		initView();
	}
	
	DisplayImageOptions displayOptions;

	public void initView() {
		inflater = LayoutInflater.from(context);
		rootView = inflater.inflate(R.layout.topic_head, null);
		imageView = (ImageView) rootView.findViewById(R.id.topic_banner);
		textView = (TextView) rootView.findViewById(R.id.topic_summery);
		imageLoader.displayImage(imageUrl, imageView, displayOptions);
		// StringUtils.isEmpty treats null and the empty string alike, so either one hides the
		// summary view entirely.
		if(!StringUtils.isEmpty(text)) {
			textView.setVisibility(View.VISIBLE);
			// The summary is parsed as HTML, so tags in it render as formatting and are not shown
			// as text.
			textView.setText(Html.fromHtml(text));
		} else {
			textView.setVisibility(View.GONE);
		}
		addView(rootView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}

}
