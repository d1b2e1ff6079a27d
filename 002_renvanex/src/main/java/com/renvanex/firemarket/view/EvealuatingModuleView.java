/*
 * Module view showing one review banner image taken from a ReCommandVO. The constructor builds
 * image options and inflates the layout into this view; freshData then takes the first Picture,
 * resolves its ApkInfo, loads the image and lets the superclass refresh the module header. Tapping
 * the image opens EvaluationActivity with that app's review URL, the module title and the app
 * content; mContext, mCommandVO and the header helpers are inherited from BaseModuleView.
 */
package com.renvanex.firemarket.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.renvanex.firemarket.lucky.EvaluationActivity;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.Picture;
import com.renvanex.firemarket.model.ReCommandVO;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/****
 * 评测模块view
 *
 */
public class EvealuatingModuleView extends BaseModuleView {

	private ImageLoader mImageLoader;
	private LayoutInflater mInflater;
	private List<ApkInfo> mRecList;
	private ApkInfo mApkInfo;
	private ImageView mImageView;
	private View mView;
	DisplayImageOptions options;

	public EvealuatingModuleView(Context context, ImageLoader imageLoader) {
		super(context);

		mContext = context;
		mImageLoader = imageLoader;

		// Empty URLs and failed loads both fall back to the default banner; RGB_565 stores 2 bytes
		// per pixel instead of 4 for ARGB_8888, halving bitmap memory, and results are kept in
		// memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.fh_newgame_default_bg)
				.showImageOnFail(R.drawable.fh_newgame_default_bg)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.build();
		iniView();
	}

	public void iniView() {

		mInflater = LayoutInflater.from(mContext);

		// Passing this as the root attaches the layout to this view, so the returned view is this
		// view itself.
		mView = mInflater.inflate(R.layout.fh_evaluating_view, this);

		mImageView = (ImageView) mView.findViewById(R.id.fh_newgame_image_layout);
		
		initModuleTopView(mView);
	}
	/*****
	 * 更新界面数据
	 * 
	 * @param imageLoader
	 */
	public void freshData(ReCommandVO commandVO, ImageLoader imageLoader) {
		mCommandVO = commandVO;
		if (mCommandVO != null) {
			
			// The click reads mApkInfo when the tap happens, so it uses the app from the latest
			// freshData; a tap before any picture has been bound does nothing.
			mImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mApkInfo != null) {
						Intent intent = new Intent(mContext, EvaluationActivity.class);
						intent.putExtra("apkinfo", mApkInfo);
						intent.putExtra("url", mApkInfo.getReview_url());
						intent.putExtra("from", "more");
						intent.putExtra("title", mCommandVO.getTitle());
						intent.putExtra("content", mApkInfo.getContent());
						mContext.startActivity(intent);
					}
				}
			});
			List<Picture> list = mCommandVO.getPictureList();
			// With a null or empty picture list, or no loader, the previous app and image stay in
			// place.
			if (list != null && list.size()>0 && imageLoader != null) {
				
				mApkInfo = list.get(0).getApkInfo(mContext);
				imageLoader.displayImage(list.get(0).getUrl(), mImageView, options);
			}
			
			// Runs whenever a non-null ReCommandVO is given, even when no picture was loaded.
			fresModuleView();
		}
	}
	

}
