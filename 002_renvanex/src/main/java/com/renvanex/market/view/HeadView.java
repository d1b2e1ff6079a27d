/*
 * Builds a banner header from an inflated layout. It holds a sliding picture flow with a circle
 * indicator inside a frame, plus a row for two promo images. setPictures fills the flow,
 * auto-scrolls it when there are several pictures, and hides the frame when the list is empty.
 * showDots fills the row from the first two pictures, and each one opens its topic on click. The
 * flow is three eighths of the screen width tall, and the indicator sits 20dp above its bottom
 * edge.
 */
package com.renvanex.market.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvanex.market.R;
import com.renvanex.market.apkcontroll.TopicOnClickListener;
import com.renvanex.market.comm.DisplayUtil;
import com.renvanex.market.fragment.adapter.PictureFlowAdapter;
import com.renvanex.market.model.Picture;
import com.renvanex.market.ui.LayersLayout;
import com.renvanex.market.ui.slide.CircleFlowIndicator;
import com.renvanex.market.ui.slide.ViewFlow;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class HeadView extends LinearLayout{
	private Context context;
	private ImageLoader imageLoader;
	private CircleFlowIndicator indicator;
	private LinearLayout dotLayout;
	private LayersLayout layout;
	
	private  ViewFlow viewFlow;
	private View headerView;
	private LayoutInflater inflater;
	private List<Picture> pictures;
	private FrameLayout container;
	
	private int count;
	
	public HeadView(Context context, ImageLoader imageLoader) {
		super(context);
		this.context = context;
		this.imageLoader = imageLoader;
		initView();
		
		// These options are used only by showDots. Banner images fall back to the default banner
		// when the URL is empty or loading fails, and are cached in memory and on disk,
		// downsampled and decoded as RGB_565.
		displayOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.banner_default)
			.showImageOnFail(R.drawable.banner_default)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.considerExifParams(true)
			.build();
	}

	public void setLayout(LayersLayout layout) {
		this.layout = layout;
		if(this.layout != null) {
			this.layout.setView(viewFlow);
		}
	}
	
	public void initView() {
		inflater = LayoutInflater.from(context);
		headerView = inflater.inflate(R.layout.ad_head, null);
		bindViews(headerView);
		addView(headerView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void bindViews(View view) {
		container = (FrameLayout)view.findViewById(R.id.pictureFrame);
		dotLayout = (LinearLayout)headerView.findViewById(R.id.dotLinearLayout);
		viewFlow = (ViewFlow) view.findViewById(R.id.viewflow);
		
		// Example: on a screen 1080px wide, the flow is 1080*3/8 = 405px tall.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, DisplayUtil.screenWidth * 3 / 8);
		
		viewFlow.setLayoutParams(params);
		indicator = (CircleFlowIndicator) headerView.findViewById(R.id.viewflowindic);
		FrameLayout.LayoutParams indicParams = (FrameLayout.LayoutParams)indicator.getLayoutParams();
		// If 20dp converts to 60px, a 405px flow gives the indicator a top margin of 345px.
		indicParams.topMargin = DisplayUtil.screenWidth * 3 / 8 - DisplayUtil.dip2px(20);
		indicator.setLayoutParams(indicParams);
		viewFlow.setFlowIndicator(indicator);
	}
	
	public void setPictures(List<Picture> picture) {
		if(picture != null)  {
			this.pictures = picture;
			// An empty list hides the whole frame. A null list is ignored and leaves the previous
			// state in place.
			count = this.pictures.size();
			if(count == 0) {
				container.setVisibility(View.GONE);
			} else {
				container.setVisibility(View.VISIBLE);
				if(count > 1) {
					// With several pictures, the side buffer equals the count and auto flow starts
					// with a time span of 7000.
					viewFlow.setmSideBuffer(count);
					viewFlow.startAutoFlow();
					viewFlow.setTimeSpan(7000);
					indicator.setVisibility(View.VISIBLE);
				} else {
					viewFlow.setmSideBuffer(0);
					viewFlow.stopAutoFlow();
					indicator.setVisibility(View.GONE);
				}
				if(viewFlow != null) {
					viewFlow.setVisibility(View.VISIBLE);
					viewFlow.setAdapter(new PictureFlowAdapter(context, pictures, imageLoader));
					// The starting position is a multiple of count. With 4 pictures it is 4000.
					viewFlow.setSelection(count * 1000); 
				}
			}
		}
	}
	
	DisplayImageOptions displayOptions;

	@SuppressWarnings("deprecation")
	public void showDots(List<Picture> dots) {
		// Fewer than two entries leave the row unchanged. Only the first two entries are shown,
		// even when more are passed.
		if(dots != null && dots.size() > 1) {
			dotLayout.removeAllViews();
			// Each image is half the screen width minus 12dp, and its height is 54/171 of the
			// width. Example: on 1080px with 24dp as 72px, the width is 540-36 = 504 and the
			// height is 54*504/171 = 159.
			int dotWidth = (DisplayUtil.screenWidth / 2 - DisplayUtil.dip2px(24) / 2) ;
			int dotHeight = 54 * dotWidth / 171;
			for(int i = 0; i < 2; i++) {
				Picture picture = dots.get(i);
				ImageView imageView = new ImageView(context);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotWidth, dotHeight);
				params.weight = 1;
				if(i == 1) {
					// Only the second image gets an 8dp gap on its left.
					params.leftMargin = DisplayUtil.dip2px(8);
				}
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setBackgroundColor(context.getResources().getColor(R.color.dark_gray));
				imageLoader.displayImage(picture.getUrl(), imageView, displayOptions);
				dotLayout.addView(imageView, params);
				imageView.setOnClickListener(new TopicOnClickListener(context, picture));
				imageView.setOnTouchListener(new HeadViewTouchListener(this, imageView));
				
			}
			dotLayout.setVisibility(View.VISIBLE);
		}
	}

	public ViewFlow getViewFlow() {
		return viewFlow;
	}
	
}
