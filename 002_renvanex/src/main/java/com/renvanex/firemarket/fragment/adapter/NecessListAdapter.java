/*
 * Shows ApkItem groups as expandable sections, each headed by its title, with the group's apps as
 * child rows. The children are obtained from parseExtra2List on every count, lookup and bind, not
 * stored. Child rows show name, rating, count, size, description, icon and marking badge, and
 * tapping a row opens ApkDetailsActivity for that app. The download button shows state only: no
 * click listener is attached to it, and both observer callbacks do nothing, so row state changes
 * only when views are rebound.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.apkcontroll.DownloadObserver;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.download.button.ClickButton;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.ApkItem;
import com.renvanex.firemarket.ui.MyRatingBar;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class NecessListAdapter extends BaseExpandableListAdapter implements
		DownloadObserver {
	private LayoutInflater mInflater;
	private List<ApkItem> mArray;
	private ImageLoader mImageLoader;
	DisplayImageOptions mOptions;
	private Context mContext;

	public NecessListAdapter(Context context, List<ApkItem> array,
			ImageLoader imageLoader, LayoutInflater inflater) {
		mContext = context;
		mArray = array;
		mImageLoader = imageLoader;
		mInflater = inflater;
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.logo_bg)
				.showImageForEmptyUri(R.drawable.logo_bg)
				.showImageOnFail(R.drawable.logo_bg).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getGroupCount() {
		return mArray == null ? 0 : mArray.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A group whose parsed list is null counts as having no children; a null mArray means
		// there are no groups at all.
		if (mArray == null || mArray.get(groupPosition).parseExtra2List() == null)
			return 0;
		LogManager.d("getgroupcount:"
				+ mArray.get(groupPosition).parseExtra2List().size());
		return mArray.get(groupPosition).parseExtra2List().size();
	}

	@Override
	public String getGroup(int groupPosition) {
		// Returns an empty title for a null list or a position outside 0..size-1, so getGroupView
		// always has text to set.
		return mArray == null ? ""
				: ((groupPosition >= 0 && groupPosition < mArray.size()) ? mArray
						.get(groupPosition).getTitle() : "");
	}

	@Override
	public ApkInfo getChild(int groupPosition, int childPosition) {
		// Unlike getGroup, this has no bounds check: it parses the group's list again and indexes
		// it directly.
		return mArray == null ? null
				: mArray.get(groupPosition).parseExtra2List().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// Group rows are inflated without a holder, so the title view is looked up again on
			// every bind.
			v = mInflater.inflate(R.layout.adapter_necess_layout, null);
		}

		TextView text = (TextView) v.findViewById(R.id.necess_name);
		text.setText(getGroup(groupPosition));
		return v;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View view, ViewGroup parent) {
		ViewHolder mHolder;
		if (view == null) {
			mHolder = new ViewHolder();
			view = mInflater.inflate(R.layout.comm_list_item, null);
			FrameLayout apkInfoLayout = (FrameLayout) view
					.findViewById(R.id.apk_info_layout);
			mHolder.mIconImage = (ImageView) apkInfoLayout
					.findViewById(R.id.apk_icon);
			mHolder.mNameText = (TextView) apkInfoLayout
					.findViewById(R.id.apk_name_text);
			mHolder.mCountText = (TextView) apkInfoLayout
					.findViewById(R.id.apk_download_count);
			mHolder.mDescText = (TextView) apkInfoLayout
					.findViewById(R.id.apk_desc_text);
			mHolder.mRatingBar = (MyRatingBar) apkInfoLayout
					.findViewById(R.id.apk_rating_bar);
			mHolder.mSizeText = (TextView) apkInfoLayout
					.findViewById(R.id.apk_size_text);
			mHolder.descLayout = (RelativeLayout) apkInfoLayout
					.findViewById(R.id.apk_desc_layout);
			mHolder.mDownloadBtn = (ClickButton) apkInfoLayout
					.findViewById(R.id.apk_download_up_btn);
			// The button is cleared of any click listener, so in this list it only shows download
			// state.
			mHolder.mDownloadBtn.setButtonClickListener(null);
			mHolder.mMark = (ImageView) apkInfoLayout
					.findViewById(R.id.app_mark_img);

			view.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) view.getTag();
		}

		final ApkInfo info = mArray.get(groupPosition)
				.parseExtra2List().get(childPosition);
		mHolder.mNameText.setText(info.getApp_name());
		mHolder.mRatingBar.setRating(info.getApp_vote_show());
		mHolder.mCountText.setText(info.getDown_count_str());
		mHolder.mDownloadBtn
				.resetButtonState(info.getStatus(), info.getPersent());

		// When not on Wi-Fi and the "setting_showpic" preference is off, an empty URI makes the
		// options show the logo_bg placeholder instead of loading the icon.
		if (!NetUtils.isWifi()
				&& !PreferenceUtil.getInstance(mContext).getBoolean(
						"setting_showpic", true))
			mImageLoader.displayImage("", mHolder.mIconImage, mOptions);
		else {
			mImageLoader.displayImage(info.getIcon_url(),
					mHolder.mIconImage, mOptions);
			mImageLoader
					.getLoadingUriForView(mHolder.mIconImage);
		}
		mHolder.mSizeText.setText(info.getApp_size_str());
		mHolder.mDescText.setText(info.getApp_rec_intro());
		String markStr = info.getMarking();
		// Blank or unknown markings set resource 0, which clears a badge left from a recycled row.
		if (StringUtils.isBlank(markStr))
			mHolder.mMark.setImageResource(0);
		else if (markStr.equals("gift"))
			mHolder.mMark.setImageResource(R.drawable.mark_gift);
		else if (markStr.equals("golden"))
			mHolder.mMark.setImageResource(R.drawable.mark_golden);
		else if (markStr.equals("first"))
			mHolder.mMark.setImageResource(R.drawable.mark_first);
		else if (markStr.equals("promotion"))
			mHolder.mMark.setImageResource(R.drawable.mark_promotion);
		else
			mHolder.mMark.setImageResource(0);

		// A new listener is set on every bind; it captures this child's info, so a recycled view
		// always opens the app it currently shows.
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						ApkDetailsActivity.class);
				// The details screen is given the package name under "apkpkg" and the app id under
				// "apkid", the same extras NecessAdapter sends.
				intent.putExtra("apkpkg", info.getApp_pname());
				intent.putExtra("apkid", info.getAppid());
				mContext.startActivity(intent);
			} 
		});
		return view;
	}

	private class ViewHolder {
		RelativeLayout descLayout;
		ImageView mIconImage;
		TextView mNameText;
		TextView mCountText;
		TextView mDescText;
		MyRatingBar mRatingBar;
		TextView mSizeText;
		ClickButton mDownloadBtn;
		ImageView mMark;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returns true so that child rows can be selected and clicked.
		return true;
	}

	@Override
	public void onDownloadStateChanged(String pkName, int stateCode) {
	}

	@Override
	public void onDownloadProgressed(ApkInfo apkInfo) {
	}

}
