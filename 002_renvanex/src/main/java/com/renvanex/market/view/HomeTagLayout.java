/*
 * A linear layout that shows at most two tag images side by side. Each image is loaded by URL
 * through the shared image loader, with a stub image while loading, for an empty URL and on
 * failure. setData removes earlier children and rebuilds them from the given list, and gives every
 * image a click listener that holds this layout.
 */
package com.renvanex.market.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvanex.market.R;
import com.renvanex.market.comm.DisplayUtil;
import com.renvanex.market.model.HomeImageTag;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class HomeTagLayout extends LinearLayout{

	private Context context;
	private ImageLoader imageLoader;
	
	public HomeTagLayout(Context context) {
		super(context);
		this.context = context;
		// This constructor and the attribute constructor set imageLoader and displayOptions. setData needs both.
		initLoader();
	}

	private void initLoader() {
		// The shared singleton loader is used here, not one passed in by the caller.
		imageLoader = ImageLoader.getInstance();
		displayOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.image_stub)
			.showImageForEmptyUri(R.drawable.image_stub)
			.showImageOnFail(R.drawable.image_stub)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
	}
	
	public HomeTagLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initLoader();
	}
	
	public HomeTagLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	DisplayImageOptions displayOptions;
	
	public void setData(List<HomeImageTag> datas) {
		removeAllViews();
		// The width splits the screen in two after three 8dp gaps. The height is the width times
		// 171/54, so each image is taller than it is wide. Example: 1080px with 8dp as 24px gives
		// a width of (1080-72)/2 = 504 and a height of 504*171/54 = 1596.
		int width = (DisplayUtil.screenWidth - DisplayUtil.dip2px(8) * 3) / 2;
		int height = width * 171 / 54;
		for(int i = 0; i < datas.size(); i++) {
			// Returning at index 2 caps the layout at two images. An empty list leaves it with no
			// children.
			if(i > 1) {
				return;
			}
			HomeImageTag tag = datas.get(i);
			ImageView imageView = new ImageView(context);
			imageLoader.displayImage(tag.getImageUrl(), imageView, displayOptions);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
			// The 8dp left margin separates the second image from the first.
			if(i == 1) {
				params.setMargins(DisplayUtil.dip2px(8), 0, 0, 0);
			}
			imageView.setLayoutParams(params);
			addView(imageView);
			
			imageView.setOnClickListener(new TagImageClickListener(this));
		}
	}
	
	
	static class TagImageClickListener implements View.OnClickListener {
		final HomeTagLayout layout;
		
		TagImageClickListener(HomeTagLayout homeTagLayout) {
			layout = homeTagLayout;
		}

		public void onClick(View v) {
			
		}
	}
}
