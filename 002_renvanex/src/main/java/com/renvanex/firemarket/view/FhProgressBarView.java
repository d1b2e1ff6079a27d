/*
 * Renders a download progress strip: a percent bar, speed text and a downloaded/total size label
 * for an ApkInfo. modifyState chooses visibility and styling from the download status and shows or
 * hides a companion view in the opposite way. updateProgressinfo refreshes the numbers using the
 * total size cached by modifyState, so modifyState must run first.
 */
package com.renvanex.firemarket.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.market.R;

public class FhProgressBarView extends LinearLayout{
	
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private ProgressBar mProgressBar;
	private Drawable normalDrawable,pauseDrawable;
	private TextView  mSizeTextView, mSpeedTextView;
	private String mtotalSize;
	private View mLinearLayout;
	private int mNormalColor,mPauseColor;

	public FhProgressBarView(Context context) {
		super(context);
		this.mContext = context;
		initView();
	}

	public FhProgressBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		initView();
	}
	
	public void initView(){
		mLayoutInflater = LayoutInflater.from(mContext);
		View view = mLayoutInflater.inflate(R.layout.fh_progressbar_view, null);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressbar_download_progressbar);
		mSizeTextView = (TextView) view.findViewById(R.id.progressbar_download_size_text);
		mSpeedTextView = (TextView) view.findViewById(R.id.progressbar_speed_size_text);
		// A maximum of 100 lets getPersent be applied directly as a percentage.
		mProgressBar.setMax(100);
		normalDrawable = getResources().getDrawable(  R.drawable.fh_progressbar_download_bg);
		pauseDrawable = getResources().getDrawable(R.drawable.fh_progressbar_download_pause_bg);
		mNormalColor = getResources().getColor(R.color.gray_99);
		mPauseColor = getResources().getColor(R.color.fh_54b0ff);
		addView(view);
	}
	
	/**
	 * 显示该view
	 */
	public void show(){
		this.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 隐藏该View
	 */
	public void hiddle(){
		this.setVisibility(View.GONE);
	}
	
	/**
	 * 更新加载进度
	 * @param apkInfo
	 */
	public void updateProgressinfo(ApkInfo apkInfo) {
		if(apkInfo != null){
			mProgressBar.setProgress(apkInfo.getPersent());
			mSpeedTextView.setText(Utils.formatSpeed(apkInfo.getSpeed()));
			// mtotalSize is whatever the most recent modifyState stored.
			mSizeTextView.setText(apkInfo.getDownSize_str()+"/"+mtotalSize);
		}
	}
	
	/**
	 * The given view is hidden while the bar is visible and shown whenever the bar hides; it may
	 * be null.
	 */
	public void modifyState(ApkInfo apkInfo ,View linearLayout) {
		mLinearLayout = linearLayout;
		mtotalSize = apkInfo.getApp_size_str();
		mSizeTextView.setText(apkInfo.getDownSize_str() +"/"+mtotalSize );
		int status =apkInfo.getStatus();
		 if (status == Constants.DOWNLOADING) {
			 show();
			 // Downloading uses the normal bar drawable and the gray speed color; the paused state
			 // below uses the pause drawable and color.
			 mProgressBar.setProgressDrawable(normalDrawable);
			 if(mLinearLayout != null){
					mLinearLayout.setVisibility(View.GONE);
			 }
			 mSpeedTextView.setTextColor(mNormalColor);
			 updateProgressinfo( apkInfo);
		} else if (status == Constants.DOWNLOAD_PAUSE) {
			show();
			if(mLinearLayout != null){
				mLinearLayout.setVisibility(View.GONE);
			}
			mProgressBar.setProgressDrawable(pauseDrawable);
			mSpeedTextView.setTextColor(mPauseColor);
			updateProgressinfo(apkInfo);
			// This runs after updateProgressinfo so the paused label replaces the speed text.
			mSpeedTextView.setText("已暂停");
		} else {
			// Every status other than downloading or paused hides the strip.
			hiddle();
			if(mLinearLayout != null){
				mLinearLayout.setVisibility(View.VISIBLE);
			}
		}
	}
}
