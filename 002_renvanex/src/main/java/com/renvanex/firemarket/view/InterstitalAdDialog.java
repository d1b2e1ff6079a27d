/*
 * Shows an interstitial ad dialog whose centre image is the bitmap passed to the constructor.
 * onCreate inflates interstitial_ad_layout and sets that bitmap as the image's background.
 * setOnClickListener then gives one listener to both the centre frame and the button, so it must
 * be called after onCreate has run (after show()), because those views are looked up there.
 */
package com.renvanex.firemarket.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renvanex.firemarket.model.IntersitialVO;
import com.renvanex.market.R;

/**
 * 自定义插屏广告Dialog
 * 
 */
public class InterstitalAdDialog extends Dialog {

  private Context mContext;
  private View mView;

  private IntersitialVO mIntersitialVO;
  private View.OnClickListener mOnClick;

  private FrameLayout mInterstitialCenterLayout;
  private ImageView mInterstitialCenterImageView;
  private Button mInterstitialCenterButton;

  private Bitmap mBitmap;

  /**
   * Leaves the ad data and bitmap null, so the image background is built from a null bitmap.
   */
  public InterstitalAdDialog(Context context, int theme) {
    super(context, theme);
    mContext = context;
  }

  public InterstitalAdDialog(Context context, int theme, IntersitialVO intersitialVO,Bitmap bitmap) {
    super(context, theme);
    mContext = context;
    this.mIntersitialVO = intersitialVO;
    this.mBitmap=bitmap;
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mView = LayoutInflater.from(mContext).inflate(R.layout.interstitial_ad_layout, null);
    setContentView(mView);
    mInterstitialCenterLayout = (FrameLayout) mView.findViewById(R.id.interstitial_center_layout);
    mInterstitialCenterImageView = (ImageView) mView.findViewById(R.id.interstitial_center_imageview);
    mInterstitialCenterButton = (Button) mView.findViewById(R.id.interstitial_center_button);

    // setBackground exists only from API 16; older versions fall back to the deprecated
    // setBackgroundDrawable, hence the suppressed warning.
    if(Build.VERSION.SDK_INT >= 16){  
      mInterstitialCenterImageView.setBackground(new BitmapDrawable(mBitmap));  
    }else{  
      mInterstitialCenterImageView.setBackgroundDrawable(new BitmapDrawable(mBitmap));  
    }
  }

  /**
   * Tapping the image area or the button triggers the same listener. Calling this before onCreate
   * finds both views still null.
   */
  public void setOnClickListener(View.OnClickListener l) {
    mOnClick = l;
    mInterstitialCenterLayout.setOnClickListener(mOnClick);
    mInterstitialCenterButton.setOnClickListener(mOnClick);
  }
}
