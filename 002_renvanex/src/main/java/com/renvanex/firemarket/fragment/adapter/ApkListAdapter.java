/*
 * Binds CheckApkInfo rows to a package-list screen, showing the name, icon, size and version, a
 * state label and an install button. Each row is in one of three states: installed, with a grey
 * label and no button; a valid file that is not installed, with a grey label and a visible install
 * button; or a bad file, with a red label and the bad_file icon. Checkbox clicks go to Callback
 * with the position, and the adapter only reflects getIsSelected on bind. As a DownloadObserver,
 * it marks the matching row installed when notified of DOWNLOAD_INSTALLED and then refreshes.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.BFApkManagerActivity;
import com.renvanex.firemarket.apkcontroll.DownloadObserver;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.button.ClickButton;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.io.File;
import java.util.List;

public class ApkListAdapter extends BaseAdapter implements
		DownloadObserver{

	private Context mContext;
	private List<BFApkManagerActivity.CheckApkInfo> mArray;
	Callback callback;

	/**
	 * Receives the clicked row's position and its checkbox, so the host decides and stores the new
	 * selection.
	 */
	public interface Callback {
		public void checkChanged(int pos, CheckBox checbox);
	}

	public ApkListAdapter(Context context,
			List<BFApkManagerActivity.CheckApkInfo> mArray, Callback callback) {
		mContext = context;
		this.mArray = mArray;
		this.callback = callback;
	}

	@Override
	public int getCount() {
		return mArray.size();
	}

	@Override
	public Object getItem(int i) {
		// Returns the position itself, not the row's CheckApkInfo.
		return i;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.apk_list_item, null);
			mHolder.myCheck = (CheckBox) convertView
					.findViewById(R.id.apk_check);
			mHolder.mIconImage = (ImageView) convertView
					.findViewById(R.id.apk_imageView);
			mHolder.mNameText = (TextView) convertView
					.findViewById(R.id.name_textview);
			mHolder.mSizeText = (TextView) convertView
					.findViewById(R.id.size_version_textView);
			mHolder.mStateText = (TextView) convertView
					.findViewById(R.id.state_textview);
			mHolder.mUpBtn = (ClickButton) convertView
					.findViewById(R.id.install_button);

			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		final BFApkManagerActivity.CheckApkInfo info = mArray.get(position);
		mHolder.mNameText.setText(info.getApp_name());
		// Valid files show their own icon and the size followed by the version; other rows show
		// the bad_file icon and only the size.
		if (info.getIsFile()) {
			mHolder.mIconImage.setImageDrawable(info.getApkIcon());
			mHolder.mSizeText.setText((info.getFileSize() + "  " + info.getVersionName()));
		} else {
			mHolder.mIconImage.setImageResource(R.drawable.bad_file);
			mHolder.mSizeText.setText(info.getFileSize());
		}
		// Hidden by default on every bind, so a recycled row does not keep an install button from
		// an earlier row.
		mHolder.mUpBtn.setVisibility(View.GONE);
		if (info.getInstalled()) {
			// Colours are ARGB, with grey for normal states and red for a damaged file.
			mHolder.mStateText.setTextColor(0xffaaaaaa);
			mHolder.mStateText.setText("已安装");
		} else if (info.getIsFile()) {
			mHolder.mStateText.setTextColor(0xffaaaaaa);
			mHolder.mStateText.setText("未安装");
			// Puts the button into its install state before it is shown.
			mHolder.mUpBtn.resetButtonState(Constants.DOWNLOAD_INSTALL, 0);
			mHolder.mUpBtn.setVisibility(View.VISIBLE);
		} else {
			mHolder.mStateText.setTextColor(0xffd01717);
			mHolder.mStateText.setText("文件损坏");
		}
		final ViewHolder holder = mHolder;
		// The checked state comes from the model on every bind because rows are recycled.
		mHolder.myCheck.setChecked(info.getIsSelected());
		mHolder.myCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.checkChanged(position, holder.myCheck);
			}
		});
		mHolder.mUpBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Installs the APK file at this row's path.
				Utils.installApk(mContext,new File(info.getPath()));
			}
		});
		return convertView;
	}

	/**
	 * Probe object used only to search mArray by package name.
	 */
	BFApkManagerActivity.CheckApkInfo mTempApkInfo;

	@Override
    public void onDownloadStateChanged(String apkName, int state) {
		LogManager.d("onDownloadStateChanged apkName: " + apkName+",state:"+state);
		if (state == Constants.DOWNLOAD_INSTALLED) {
			mTempApkInfo = new BFApkManagerActivity.CheckApkInfo();
			mTempApkInfo.setPkgName(apkName);
			if (mArray != null && mTempApkInfo != null) {
				// indexOf relies on CheckApkInfo.equals, and the probe carries only the package
				// name; if no row matches, nothing changes.
				int pos = mArray.indexOf(mTempApkInfo);
				if (pos != -1) {
					mArray.get(pos).setIsInstalled(true);
					notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onDownloadProgressed(ApkInfo info) {
	}
	public class ViewHolder {
		public CheckBox myCheck;
		ImageView mIconImage;
		TextView mNameText;
		TextView mSizeText;
		TextView mStateText;
		ClickButton mUpBtn;
	}
}
