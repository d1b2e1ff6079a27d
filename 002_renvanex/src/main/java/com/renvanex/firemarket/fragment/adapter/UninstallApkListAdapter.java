/*
 * Lists installed packages with their icon, label and APK size, and each row has a button that
 * starts uninstalling that package. Icons and labels come from a PackageManager taken once from
 * the context, and the size is the length of the package's APK file on disk.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.model.PkgAndPinyin;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.market.R;

import java.io.File;
import java.util.List;

public class UninstallApkListAdapter extends BaseAdapter {
	PackageManager pm;
	private Context mContext;
	private List<PkgAndPinyin> mArray;

	public UninstallApkListAdapter(Context context, List<PkgAndPinyin> mList) {
		this.mContext = context;
		this.mArray = mList;
		pm = context.getPackageManager();
	}

	@Override
	public int getCount() {

		// A null list shows as an empty list.
		return mArray == null ? 0 : mArray.size();
	}

	@Override
	public Object getItem(int position) {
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
			convertView = View.inflate(mContext, R.layout.uninstall_apk_item,
					null);
			mHolder.mIconImage = (ImageView) convertView
					.findViewById(R.id.apk_imageView);
			mHolder.mNameText = (TextView) convertView
					.findViewById(R.id.name_textview);
			mHolder.mSizeText = (TextView) convertView
					.findViewById(R.id.size_version_textView);
			mHolder.mUnintallBtn = (Button) convertView
					.findViewById(R.id.uninstall_button);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		// Read on every bind, so a recycled row shows the package at its current position.
		final PackageInfo info = mArray.get(position).getPackageInfo();
		Drawable appIconDraw = pm.getApplicationIcon(info.applicationInfo);
		mHolder.mIconImage.setImageDrawable(appIconDraw);

		CharSequence appNameStr = pm.getApplicationLabel(info.applicationInfo);
		mHolder.mNameText.setText(appNameStr);

		// File.length returns 0 when the path does not exist or cannot be read, so such a package
		// shows whatever Utils.getAppSize makes of 0.
		String apkPath = info.applicationInfo.sourceDir;
		File file = new File(apkPath);
		mHolder.mSizeText.setText(Utils.getAppSize(file.length()));

		// The listener is replaced on each bind and captures this bind's info, so a recycled
		// button uninstalls the package it now shows. Each click is also recorded with MobileStats
		// under app_uninstall.
		mHolder.mUnintallBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Utils.UninstallApk(mContext, info.packageName);
				MobileStats.onClickEvent(mContext, "app_uninstall",
						"uninstall");
			}
		});
		return convertView;
	}

	private class ViewHolder {
		ImageView mIconImage;
		TextView mNameText;
		TextView mSizeText;
		Button mUnintallBtn;
	}

}
