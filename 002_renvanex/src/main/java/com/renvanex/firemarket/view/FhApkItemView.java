/*
 * Displays one app as a list row: icon, name, category, download count, size, description, a
 * status button and a download progress bar. initdata binds an ApkInfo and fills every view;
 * freshView later copies download progress into that bound object, but only when the package names
 * match, so one update can be offered to every row. Status button taps go to an
 * ItemActionListener, created here as an ActionListener, while opening an installed app goes
 * through Constants.openApp. Tapping the row opens ApkDetailsActivity and tapping the category
 * opens ClassyActivity.
 */
package com.renvanex.firemarket.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.acitvity.ClassyActivity;
import com.renvanex.firemarket.apkcontroll.ActionListener;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.button.CommClickButton;
import com.renvanex.firemarket.download.button.NewStatusButton;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/***
 * app通用列表子view
 * 
 *
 */
public class FhApkItemView extends LinearLayout {
	TextView mNameText;
	TextView mDescText;
	TextView mCountText;
	TextView mTypeText;
	TextView mSizeText;
	LinearLayout mLayout;
	CommClickButton mDownloadBtn;
	ImageView mIconImage;
	FhProgressBarView mFhProgressBarView;
	private Context mContext;
	private ApkInfo mApkInfo;
	private NetWorkAsyn mNetWorkAsyn;
	private ImageLoader mImageLoader;
	DisplayImageOptions options;
	private ApkInfo mTempApkInfo;
	/**
	 * Receives the status button's taps once initdata has attached it; download, update, install
	 * and pause hand the bound mApkInfo to mItemActionlistener.
	 */
	private NewStatusButton.ButtonStateListener clickButtonListener=new NewStatusButton.ButtonStateListener(){
		
		@Override
		public void onDownloadClick(NewStatusButton actionButton, int clickType) {
			if (mItemActionlistener != null || mApkInfo != null) {
				mItemActionlistener.onStartDownload(mApkInfo, 0, 0, null);
			}
			
		}

		@Override
		public void onUpdateClick(NewStatusButton actionButton, int clickType) {
			if (mItemActionlistener != null || mApkInfo != null) {
				mItemActionlistener.onStartUpdate(mApkInfo, 0, 0, null);
			}
			
		}

		@Override
		public void onInstallClick(NewStatusButton actionButton, int clickType) {
			if (mItemActionlistener != null || mApkInfo != null) {
				mItemActionlistener.onStartInstall(mApkInfo);
			}
		}

		@Override
		public void onStopClick(NewStatusButton actionButton, int clickType) {
			if (mItemActionlistener != null || mApkInfo != null) {
				mItemActionlistener.onPauseDownload(mApkInfo);
			}
			
		}

		@Override
		public void onOpenClick(NewStatusButton actionButton, int clickType) {
			// Open needs a bound app and passes the listener along to Constants.openApp.
			if (mApkInfo != null) {
				Constants.openApp(mContext, mApkInfo, mItemActionlistener);
			}			
		}
	};
	/**
	 * Created in the constructor for this view's context.
	 */
	private ItemActionListener mItemActionlistener;

	public FhApkItemView(Context context, ImageLoader imageLoader) {
		super(context);
		mContext = context;
		mImageLoader = imageLoader;
		// The field has no initializer, so this check is true on construction and a new
		// ActionListener is always made here.
		if(mItemActionlistener==null){
			mItemActionlistener = new ActionListener(mContext);
		}
		 // Uses one logo placeholder while loading, for an empty URL and on failure, and caches in
		 // memory and on disk with 2-byte RGB_565 pixels.
		 options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.logo_bg)
		.showImageForEmptyUri(R.drawable.logo_bg)
		.showImageOnFail(R.drawable.logo_bg)
		.cacheInMemory(true).cacheOnDisc(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		 .build();
		initView();
	}

	public void initView() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// Inflated without a parent; addView at the end gives it MATCH_PARENT params in place of
		// the layout's own root params.
		View apkinfoView = inflater.inflate(R.layout.comm_list_item, null);
		
		mDownloadBtn=(CommClickButton)apkinfoView.findViewById(R.id.fh_appinfo_get_button);
		mIconImage=(ImageView)apkinfoView.findViewById(R.id.fh_appinfo_app_imageview);
		mNameText=(TextView)apkinfoView.findViewById(R.id.fh_appinfo_app_name);
		mDescText=(TextView)apkinfoView.findViewById(R.id.fh_appinfo_describe_text);
		mCountText=(TextView)apkinfoView.findViewById(R.id.fh_appinfo_downloadcount_text);
		mTypeText=(TextView)apkinfoView.findViewById(R.id.fh_appinfo_type_btn);
		mSizeText=(TextView)apkinfoView.findViewById(R.id.fh_appinfo_size_text);
		mLayout=(LinearLayout)apkinfoView.findViewById(R.id.fh_appinfo_downcountandsize_layout);
		mFhProgressBarView=(FhProgressBarView) apkinfoView.findViewById(R.id.apk_download_progressview);
		// Reads mApkInfo at tap time, so initdata must have run first; the category id goes out as
		// both id and sid, the category name as both title and ctitle, with from set to 1.
		mTypeText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(mContext, ClassyActivity.class);
					intent.putExtra("id", mApkInfo.getApp_category());
					intent.putExtra("sid", mApkInfo.getApp_category());
					intent.putExtra("title", mApkInfo.getApp_cate());
					intent.putExtra("ctitle", mApkInfo.getApp_cate());
					intent.putExtra("from", 1);
					mContext.startActivity(intent);
			}
		});
		// A tap on the row itself is handled by onClickListen.
		setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickListen();
			}
		});
		this.addView(apkinfoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	/**
	 * Rebinds a reused row: it stores info by reference, attaches the button listener, resets the
	 * button to the app's status and lets the progress view decide what the count-and-size layout
	 * shows.
	 */
	public void initdata(ApkInfo info){
		this.mApkInfo=info;
		mDownloadBtn.setButtonClickListener(clickButtonListener);
		mNameText.setText(info.getApp_name());
		mDownloadBtn.resetButtonState(info.getStatus());
		mCountText.setText(info.getDown_count_str());
		mTypeText.setText(info.getApp_cate());
		mSizeText.setText(info.getApp_size_str());
		mFhProgressBarView.modifyState(info, mLayout);
		// The icon loads on Wi-Fi, or on any network while "setting_showpic" is on (true when
		// unset); otherwise the empty URL makes the loader show the logo placeholder.
		if(NetUtils.isWifi()||PreferenceUtil.getInstance(mContext).getBoolean("setting_showpic", true)){
			mImageLoader.displayImage(info.getIcon_url(), mIconImage, options);
		}else{
			mImageLoader.displayImage("", mIconImage, options);
		}
		mDescText.setText(info.getApp_rec_intro());
		
	}
	/**
	 * Does nothing when no app is bound; otherwise passes the package name and app id to the
	 * details screen.
	 */
	public void onClickListen() {
		if(mApkInfo!=null){
			Intent intent=new Intent(mContext,ApkDetailsActivity.class);
			intent.putExtra("apkpkg", mApkInfo.getApp_pname());
			intent.putExtra("apkid", mApkInfo.getAppid());
			mContext.startActivity(intent);
		}
	}
	/**
	 * Copies only download size, app size, status, patch size and speed into the bound object,
	 * which is the same ApkInfo given to initdata, so whoever holds that object sees the change;
	 * updates for other packages are ignored.
	 */
	public void freshView(ApkInfo info){
		if(this.mApkInfo!=null&&info!=null&&this.mApkInfo.getApp_pname().equals(info.getApp_pname())){
			this.mApkInfo.setDownSize(info.getDownSize());
			this.mApkInfo.setApp_size(info.getApp_size());
			this.mApkInfo.setStatus(info.getStatus());
			this.mApkInfo.setPatch_size(info.getPatch_size());
			this.mApkInfo.setSpeed(info.getSpeed());
			mFhProgressBarView.modifyState(mApkInfo, mLayout);
			mDownloadBtn.resetButtonState(mApkInfo.getStatus());
			// Redraws this row after the progress bar and button have been updated.
			this.invalidate();
		}
	}
}
