/*
 * Module block with a topic banner image above a horizontal row of apps, filled from either a
 * ReCommandVO or an ApkItem. Each setList overload stores its source, takes the app list from it
 * and loads the banner. freshListView then refreshes the module and passes that app list to the
 * HorizontalAppView, so setList must come first for the row to show apps. A banner click opens
 * CommListActivity for the topic, using the ApkItem when one is set and the ReCommandVO otherwise.
 */
package com.renvanex.firemarket.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.renvanex.firemarket.acitvity.CommListActivity;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.ApkItem;
import com.renvanex.firemarket.model.Picture;
import com.renvanex.firemarket.model.ReCommandVO;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class TopicModuleView extends BaseModuleView {
	private View mView;

	private LayoutInflater mInflater;

	private HorizontalAppView mHorizontalAppView;

	private ImageView mImageView;

	private ApkItem mApkItem;

	private String mUrl;

	private String mImageUrl;

	private List<ApkInfo> mRecList;

	private List<Picture> mList;

	private ImageLoader mImageLoader;

	DisplayImageOptions options;

	public TopicModuleView(Context context, ImageLoader imageLoader) {
		super(context);
		mContext = context;
		mImageLoader = imageLoader;
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.fh_newgame_default_bg)
				.showImageOnFail(R.drawable.fh_newgame_default_bg)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.build();
		iniView();
	}

	public void iniView() {
		mInflater = LayoutInflater.from(mContext);
		// Inflating with this as the root attaches the layout to this view, and the returned view
		// is this same root.
		mView = mInflater.inflate(R.layout.fh_topic_view, this);
		mHorizontalAppView = (HorizontalAppView) mView
				.findViewById(R.id.fh_topic_horizontalappview);
		mImageView = (ImageView) mView.findViewById(R.id.fh_newgame_image_layout);
		initModuleTopView(mView);
		mImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// An ApkItem takes precedence even if a ReCommandVO was set later, because
				// setList(ReCommandVO) never clears mApkItem.
				if (mApkItem != null) {
					Intent mIntent = new Intent(mContext, CommListActivity.class);
					mIntent.putExtra("id", mApkItem.getId());
					mIntent.putExtra("title", mApkItem.getTitle());
					mIntent.putExtra("method", "Topic20-getTopic");
					mIntent.putExtra("image", mApkItem.getImage());
					mIntent.putExtra("show", true);
					mContext.startActivity(mIntent);
				} else if (mCommandVO != null) {
					Intent mIntent = new Intent(mContext, CommListActivity.class);
					mIntent.putExtra("show", true);
					mIntent.putExtra("id", mCommandVO.getId());
					mIntent.putExtra("title", mCommandVO.getTitle());
					mIntent.putExtra("desc", mCommandVO.getIntro());
					// Uses the first picture's URL saved by setList rather than a field of the
					// ReCommandVO.
					mIntent.putExtra("image", mImageUrl);
					mIntent.putExtra("tag", "专题列表");
					mIntent.putExtra("method", "Topic20-getTopic");
					mContext.startActivity(mIntent);
				}

			}
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	public void hidddleOffet() {
		if (mHorizontalAppView != null) {
			mHorizontalAppView.setState(true);
		}
	}

	public void setList(ReCommandVO mCommandVO) {
		this.mCommandVO = mCommandVO;
		if (mCommandVO != null) {
			mRecList = mCommandVO.getApkInfoList();
			mList = mCommandVO.getPictureList();

			// Only the first picture becomes the banner; a null or empty picture list, or a null
			// loader, leaves the previous image and mImageUrl unchanged.
			if (mList != null && mList.size() > 0 && mImageLoader != null) {
				mImageUrl = mList.get(0).getUrl();
				mImageLoader.displayImage(mImageUrl, mImageView, options);
				// Records the URI that the loader now associates with the banner view.
				mUrl = mImageLoader.getLoadingUriForView(mImageView);
			}
		}
	}

	public void setList(ApkItem mApkItem) {
		this.mApkItem = mApkItem;
		if (mApkItem != null) {
			mRecList = mApkItem.getApkInfoList(mContext);

			if (mImageLoader != null) {
				mImageLoader.displayImage(mApkItem.getImage(), mImageView,
						options);
			}
			// The title is set only when the base class provides a title view.
			if (mTitleTextView != null) {
				mTitleTextView.setText(mApkItem.getTitle());
			}
			hiddleMoreView();
		}
	}

	public void freshListView() {
		fresModuleView();
		// A null app list skips the row update, but fresModuleView still runs.
		if (mRecList != null)
			mHorizontalAppView.setAppList(mRecList, mImageLoader);
	}

}
