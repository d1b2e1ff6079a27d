/*
 * Shows one row of a ranked app list: icon, name, category, size, a rank number and a stat that
 * depends on the list type, plus a download button and a progress bar. The constructor builds the
 * image options and inflates the layout once. After that, initdata binds an ApkInfo each time the
 * row is reused, and freshView copies download progress from a newer ApkInfo into the bound one.
 * Button presses go through clickButtonListener to an ActionListener that each row creates for
 * itself. Tapping the row or the category label opens a details or category screen for the bound
 * app.
 */
package com.renvanex.firemarket.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Gravity;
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

public class FhRankApkItemView extends LinearLayout {
	private Context mContext;
	private ImageLoader mImageLoader;
	/**
	 * app图标
	 */
	ImageView mIconImage;
	/**
	 * app名字
	 */
	TextView mNameText;
	/**
	 * app下载量或评分
	 */
	TextView mContentText;
	/**
	 * app类型
	 */
	TextView mTypeText;
	/**
	 * app大小
	 */
	TextView mSizeText;
	/**
	 * 下载按钮
	 */
	CommClickButton mDownloadBtn;
	private TextView mNoTextView;

	/**
	 * Selects which stat initdata shows: 0 shows the download count with the up arrow, 1 the ad
	 * download count string and 2 the vote score. The value -1 is only the default before the
	 * constructor sets it.
	 */
	private int mType = -1;

	private NetWorkAsyn mNetWorkAsyn;

	private ApkInfo mTempApkInfo;

	private ImageView mUpImageView;

	FhProgressBarView mFhProgressBarView;

	LinearLayout mLayout;

	DisplayImageOptions options;

	public FhRankApkItemView(Context context, ImageLoader imageLoader, int type) {
		super(context);
		mContext = context;
		mImageLoader = imageLoader;
		mType = type;
		// The field is still null at this point of construction, so each row gets its own
		// ActionListener bound to this context.
		if (mItemActionlistener == null) {
			mItemActionlistener = new ActionListener(mContext);
		}
		// Options shared by every icon load: the same placeholder drawable while loading, for an
		// empty URI and on failure, with caching in memory and on disc and decoding as RGB_565.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.logo_bg)
				.showImageForEmptyUri(R.drawable.logo_bg)
				.showImageOnFail(R.drawable.logo_bg).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		initView();
	}

	public void initView() {
		// Inflated with no parent and then added below with match-parent params, so this
		// LinearLayout only wraps the inflated row.
		View apkinfoView = LayoutInflater.from(mContext).inflate(
				R.layout.top_list_item, null);
		mDownloadBtn = (CommClickButton) apkinfoView
				.findViewById(R.id.fh_appinfo_get_button);
		mIconImage = (ImageView) apkinfoView
				.findViewById(R.id.fh_appinfo_app_imageview);
		mNameText = (TextView) apkinfoView
				.findViewById(R.id.fh_appinfo_app_name);
		mContentText = (TextView) apkinfoView
				.findViewById(R.id.fh_appinfo_content_text);
		mNoTextView = (TextView) apkinfoView
				.findViewById(R.id.fh_appinfo_no_textview);
		mUpImageView = (ImageView) apkinfoView
				.findViewById(R.id.fh_appinfo_up_imageview);
		mTypeText = (TextView) apkinfoView
				.findViewById(R.id.fh_appinfo_type_btn);
		
		
		mSizeText = (TextView) apkinfoView
				.findViewById(R.id.fh_appinfo_size_text);
		mLayout = (LinearLayout) apkinfoView
				.findViewById(R.id.fh_appinfo_downcountandsize_layout);

		mFhProgressBarView = (FhProgressBarView) apkinfoView
				.findViewById(R.id.apk_download_progressview);

		// Tapping anywhere on the row opens the details screen for whatever app is bound at that
		// moment.
		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickListen();
			}
		});
		addView(apkinfoView, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/**
	 * Called each time the row is bound, and it overwrites the values left from the previous app.
	 * The exception is mContentText and mUpImageView, which keep their old state when mType is
	 * outside 0 to 2.
	 */
	public void initdata(ApkInfo info, int position) {
		mApkInfo = info;
		// The listener reads mApkInfo at click time, so it acts on the app bound by the latest
		// call.
		mDownloadBtn.setButtonClickListener(clickButtonListener);

		mNameText.setText(info.getApp_name());
		mDownloadBtn.resetButtonState(info.getStatus());
		if (mType == 0) {
			mUpImageView.setVisibility(View.VISIBLE);
			mContentText.setText(info.getApp_down() + "");
			mContentText.setTextColor(mContext.getResources().getColor(
					R.color.fh_70cdef));
		} else if (mType == 1) {
			mUpImageView.setVisibility(View.GONE);
			mContentText.setText(info.getAdDown_count_str() + "");
			mContentText.setTextColor(mContext.getResources().getColor(
					R.color.fh_48c0ec));
		} else if (mType == 2) {
			mUpImageView.setVisibility(View.GONE);
			mContentText.setText(info.getApp_vote_show() + "分");
			mContentText.setTextColor(mContext.getResources().getColor(
					R.color.fh_5eddbe));
		}
		mTypeText.setText(info.getApp_cate());
		// A new listener is set on each bind and reads mApkInfo when clicked. The category id and
		// the category name are each sent under two keys, with from set to 1.
		mTypeText.setOnClickListener(new OnClickListener() {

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
		mSizeText.setText(info.getApp_size_str());
		// Lets the progress view switch between itself and the count-and-size layout according to
		// the app's download state.
		mFhProgressBarView.modifyState(info, mLayout);
		
		// The real icon URL is loaded on Wi-Fi or when the setting_showpic preference is true,
		// which is its default. Otherwise an empty URI makes the loader show the logo_bg
		// placeholder configured in the constructor.
		if (NetUtils.isWifi()
				|| PreferenceUtil.getInstance(mContext).getBoolean(
						"setting_showpic" ,true)) {// WiFi或允许显示图片
			// 显示图片
			mImageLoader.displayImage(info.getIcon_url(), mIconImage,
					options);

		} else {
			mImageLoader.displayImage("",
					mIconImage, options);

		}
		// The shown rank is position plus 4, and the font shrinks as the digit count grows.
		// Position 5 gives 9 at size 14, position 6 gives 10 at size 12, and position 96 gives 100
		// at size 10.
		String no = position + 4 + "";
		int num = no.length();
		if (num <= 1) {
			mNoTextView.setTextSize(14);
		} else if (num <= 2 && num > 1) {
			mNoTextView.setTextSize(12);
		} else {
			mNoTextView.setTextSize(10);
		}
		mNoTextView.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);
		mNoTextView.setText((position + 4) + "");
	}

	/**
	 * 
	 * 方法描述：item点击监听 方法名：onClickListen
	 */
	public void onClickListen() {
		// Nothing happens until initdata has bound an app.
		if (mApkInfo != null) {
			Intent intent = new Intent(mContext, ApkDetailsActivity.class);
			intent.putExtra("apkpkg", mApkInfo.getApp_pname());
			intent.putExtra("apkid", mApkInfo.getAppid());
			mContext.startActivity(intent);
		}
	}

	/**
	 * 更新当前界面信息
	 */
	public void freshView(ApkInfo serviceApkInfo) {
		// Only an update for the bound app's package name is applied, so progress for other apps
		// is ignored. The bound object is updated in place, and then the progress view and the
		// button are redrawn from it.
		if (mApkInfo != null && serviceApkInfo != null
				&& mApkInfo.getApp_pname().equals(serviceApkInfo.getApp_pname())) {
			// 刷新进度
			mApkInfo.setDownSize(serviceApkInfo.getDownSize());
			mApkInfo.setApp_size(serviceApkInfo.getApp_size());
			mApkInfo.setStatus(serviceApkInfo.getStatus());
			mApkInfo.setPatch_size(serviceApkInfo.getPatch_size());
			mApkInfo.setSpeed(serviceApkInfo.getSpeed());
			mFhProgressBarView.modifyState(mApkInfo, mLayout);
			mDownloadBtn.resetButtonState(mApkInfo.getStatus());
			invalidate();
		}
	}

	private ItemActionListener mItemActionlistener;
	private ApkInfo mApkInfo;

	/**
	 * Maps each button-state press to the matching ItemActionListener call with the bound app. The
	 * open action goes through Constants.openApp instead.
	 */
	private NewStatusButton.ButtonStateListener clickButtonListener = new NewStatusButton.ButtonStateListener() {

		@Override
		public void onDownloadClick(NewStatusButton actionButton, int clickType) {
			if (mItemActionlistener != null || mApkInfo != null) {
				int[] start_location = new int[2];
				// The button's window position, with x shifted left by 500, is passed to
				// onStartDownload together with the label 榜单.
				actionButton.getLocationInWindow(start_location);
				mItemActionlistener.onStartDownload(mApkInfo,
						start_location[0] - 500, start_location[1], "榜单");
			}
		}

		@Override
		public void onUpdateClick(NewStatusButton actionButton, int clickType) {
			if (mItemActionlistener != null || mApkInfo != null) {
				// An update is started with zero coordinates and a null label, unlike a download,
				// which passes a position and a label.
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
			if (mApkInfo != null) {
				Constants.openApp(mContext, mApkInfo, mItemActionlistener);
			}
		}
	};

}
