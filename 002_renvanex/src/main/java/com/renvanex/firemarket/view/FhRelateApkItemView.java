/*
 * Shows one row of a recommended app list: icon, name, intro, download count, category and size, a
 * download button with progress, and a guess-you-like section that starts hidden. initdata binds
 * an ApkInfo and hides that section. Pressing download starts the download through an
 * ActionListener and then requests related apps over the network. The reply reaches onRequest,
 * which parses it into ApkInfo objects, stores them on the bound app and reveals the section
 * through showGuessLike. freshView applies download progress for the bound package.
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
import com.renvanex.firemarket.comm.ApkUtils;
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.JSONUtil;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.button.CommClickButton;
import com.renvanex.firemarket.download.button.NewStatusButton;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FhRelateApkItemView extends LinearLayout implements OnRequestResult {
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
	 * app下载量
	 */
	TextView mCountText;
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
	/**
	 * app简介
	 */
	TextView mDescText;

	FhProgressBarView mFhProgressBarView;

	LinearLayout mLayout;

	GuessLikeView mGuessLikeView;

	View mLineView;

	private NetWorkAsyn mNetWorkAsyn;

	private ApkInfo mTempApkInfo;

	DisplayImageOptions options;

	public FhRelateApkItemView(Context context, ImageLoader imageLoader) {
		super(context);
		mContext = context;
		mImageLoader = imageLoader;
		if (mItemActionlistener == null) {
			mItemActionlistener = new ActionListener(mContext);
		}
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.logo_bg)
				.showImageForEmptyUri(R.drawable.logo_bg)
				.showImageOnFail(R.drawable.logo_bg).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		initView();
	}

	public void initView() {
		View apkinfoView = LayoutInflater.from(mContext).inflate(
				R.layout.fh_relate_item_view, null);
		mGuessLikeView = (GuessLikeView) apkinfoView
				.findViewById(R.id.fh_app_guesslikeview);
		mDownloadBtn = (CommClickButton) apkinfoView
				.findViewById(R.id.fh_appinfo_get_button);
		mIconImage = (ImageView) apkinfoView
				.findViewById(R.id.fh_appinfo_app_imageview);
		mNameText = (TextView) apkinfoView
				.findViewById(R.id.fh_appinfo_app_name);
		mDescText = (TextView) apkinfoView
				.findViewById(R.id.fh_appinfo_describe_text);
		mCountText = (TextView) apkinfoView
				.findViewById(R.id.fh_appinfo_downloadcount_text);
		mTypeText = (TextView) apkinfoView
				.findViewById(R.id.fh_appinfo_type_btn);
		mSizeText = (TextView) apkinfoView
				.findViewById(R.id.fh_appinfo_size_text);
		mLineView = apkinfoView.findViewById(R.id.fh_app_baseline_more_view);
		
		mLayout = (LinearLayout) apkinfoView
				.findViewById(R.id.fh_appinfo_downcountandsize_layout);
		mFhProgressBarView = (FhProgressBarView) apkinfoView
				.findViewById(R.id.apk_download_progressview);
		// This label listener is set once here, unlike the rank row, and it reads mApkInfo at
		// click time, so it always uses the currently bound app.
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
	 * A reused row may still show the previous app's guess-like list. Binding therefore first
	 * hides the line and the section and clears the GuessLikeView, then fills the fields.
	 */
	public void initdata(ApkInfo info) {
		mApkInfo = info;
		
		mLineView.setVisibility(View.GONE);
		mGuessLikeView.setVisibility(View.GONE);
		mGuessLikeView.destoryView();
		mDownloadBtn.setButtonClickListener(clickButtonListener);
		mNameText.setText(info.getApp_name());
		mDownloadBtn.resetButtonState(info.getStatus());
		mCountText.setText(info.getDown_count_str());
		mTypeText.setText(info.getApp_cate());
		mSizeText.setText(info.getApp_size_str());

		// Lets the progress view switch between itself and the count-and-size layout according to
		// the app's state.
		mFhProgressBarView.modifyState(info, mLayout);
		// The real icon is loaded on Wi-Fi or when setting_showpic is true, which is its default.
		// Otherwise the empty URI makes the loader show the logo_bg placeholder.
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
		mDescText.setText(info.getApp_rec_intro());

	}

	/**
	 * 
	 * 方法描述：item点击监听 方法名：onClickListen
	 */
	public void onClickListen() {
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
		// Only an update for the bound package name is applied. The bound object takes the new
		// size, status, patch size and speed, and then the progress view and the button are
		// redrawn from it.
		if (mApkInfo != null
				&& serviceApkInfo != null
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

	private NewStatusButton.ButtonStateListener clickButtonListener = new NewStatusButton.ButtonStateListener() {

		@Override
		public void onDownloadClick(NewStatusButton actionButton, int clickType) {
			if (mItemActionlistener != null || mApkInfo != null) {
				int[] start_location = new int[2];
				// Only the on-screen y is kept from this call. The x is replaced by 35 dp
				// converted to pixels before the position is passed along with the label 推荐.
				actionButton.getLocationOnScreen(start_location);
				start_location[0] = DisplayUtil.dip2px(35);
				mItemActionlistener.onStartDownload(mApkInfo,
						start_location[0], start_location[1], "推荐");
				// After the download starts, related apps are fetched for this app. The guess-like
				// section appears only once their reply has been parsed.
				getGuesslike();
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
			if (mApkInfo != null) {
				Constants.openApp(mContext, mApkInfo, mItemActionlistener);
			}
		}
	};

	@Override
	public void onRequest(String method, int state, String result) {
		LogManager.e("method:" + method + "\t json:" + result);
		if ("Home-getRelateApps".equals(method)) {
			if (state == 0) {
				try {
					JSONObject object = new JSONObject(result);
					// getJSONArray throws when data is missing or is not an array, so that case
					// goes to the catch block rather than to the null check.
					JSONArray array = object.getJSONArray("data");
					if (array != null) {
						List<ApkInfo> list = JSONUtil.parseJSONArray(array,
								ApkInfo.class);
						// Each parsed app is passed through ApkUtils.Compare before the list is
						// stored.
						for (int i = 0; i < list.size(); i++) {
							ApkUtils.getInstance(mContext).Compare(list.get(i));
						}
						// The list is kept on the bound ApkInfo, so it stays with that object
						// rather than with the row.
						mApkInfo.setGuessList(list);
						showGuessLike();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Shows the separator and the section, then gives the stored list and the shared image loader
	 * to GuessLikeView and refreshes it. It relies on the guess list of mApkInfo having been set
	 * first.
	 */
	public void showGuessLike() {
		// 设置猜你喜欢数据源
		mLineView.setVisibility(View.VISIBLE);
		mGuessLikeView.setVisibility(View.VISIBLE);
		mGuessLikeView.setList(mApkInfo.getGuessList(), mImageLoader);
		mGuessLikeView.freshListView();
	}
	
	/**
	 * Does nothing when no network is available. Each call creates a new NetWorkAsyn and passes
	 * the app id, as a string, as its only argument.
	 */
	protected void getGuesslike() {
		if (Utils.isNetWorkAvaiable(mContext)) {
			mNetWorkAsyn = new NetWorkAsyn(mContext);
			mNetWorkAsyn.setMethod("Home-getRelateApps");
			// Captures the app at request time, so the callback can compare it by reference with
			// the app that is bound when the reply arrives.
			final ApkInfo requested = mApkInfo;
			mNetWorkAsyn.setmResult(new OnRequestResult() {
				@Override
				public void onRequest(String method, int state, String result) {
					// A reply is used only while the row is still bound to the app it was requested for.
					if (requested == mApkInfo) {
						FhRelateApkItemView.this.onRequest(method, state, result);
					}
				}
			});
			// Utils.isChangeMethod chooses between the task's plain execute and running it on the
			// shared executor from ExecutorServiceUtil.
			if (Utils.isChangeMethod()) {
				mNetWorkAsyn.execute(mApkInfo.getAppid() + "");
			} else {
				mNetWorkAsyn.executeOnExecutor(
						ExecutorServiceUtil.getInstance(), mApkInfo.getAppid()
								+ "");
			}
		}
	}
}
