/*
 * Shows up to two tag images side by side, loaded through the shared ImageLoader instance. All
 * three constructors call initLoader, so the loader and options exist before setData. Each setData
 * call clears the old children and rebuilds them from the given list.
 */
package com.renvanex.firemarket.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.model.HomeImageTag;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class HomeTagLayout extends LinearLayout {
  private Context mContext;
  private ImageLoader mImageLoader;
  
  DisplayImageOptions mOptions;

  public HomeTagLayout(Context context) {
    super(context);
    mContext = context;
    initLoader();
  }
  
  /**
   * This constructor and the next set up mImageLoader and mOptions as the Context-only
   * constructor does.
   */
  public HomeTagLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    mContext = context;
    initLoader();
  }

  public HomeTagLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    mContext = context;
    initLoader();
  }

  /**
   * Takes the app-wide ImageLoader singleton. logo_bg is shown while an image loads, for an empty
   * URI and when loading fails.
   */
  private void initLoader() {
    mImageLoader = ImageLoader.getInstance();
    mOptions = new DisplayImageOptions.Builder()
    .showImageOnLoading(R.drawable.logo_bg)
    .showImageForEmptyUri(R.drawable.logo_bg)
    .showImageOnFail(R.drawable.logo_bg).cacheInMemory(true)
    .cacheOnDisc(true)
    .considerExifParams(true)
    .bitmapConfig(Bitmap.Config.RGB_565).build();
  }

  /**
   * The list must not be null. Views are rebuilt from scratch each call, and entries past index 1
   * are ignored.
   */
  public void setData(List<HomeImageTag> list) {
    removeAllViews();
    // Two images plus three 8 dp gaps fill the window width, and each image is 171/54 times as
    // tall as it is wide. At 1080 px with 8 dp = 24 px that is (1080 - 72) / 2 = 504 px wide and
    // 504 * 171 / 54 = 1596 px high.
    final int width = (DisplayUtil.Winwidth - DisplayUtil.dip2px(8) * 3) / 2;
    final int height = width * 171 / 54;
    HomeImageTag mTag;
    for (int i = 0; i < list.size() && i <= 1; i++) {
      mTag = list.get(i);

      ImageView mImageView = new ImageView(mContext);
      mImageLoader.displayImage(mTag.getImageUrl(), mImageView, mOptions);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          width, height);
      // Only the second image gets a left margin, giving the 8 dp gap between the pair.
      if (i == 1){
        lp.setMargins(DisplayUtil.dip2px(8), 0, 0, 0);
      }
      mImageView.setLayoutParams(lp);
      addView(mImageView);
      
      mImageView.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
        }
      });
    }
  }
}
