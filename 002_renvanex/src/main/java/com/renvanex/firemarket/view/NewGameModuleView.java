/*
 * Shows a home-screen module for one featured new game: a banner picture, the game's name and
 * count text, a download progress button, and a horizontal row of recommended apps. setList fills
 * it from a ReCommandVO. The featured ApkInfo taken from that VO drives the banner's detail-page
 * click and the button callbacks, which pass it to an ActionListener. updateProgressState lets
 * callers redraw the button as download state changes. Detaching releases the banner bitmap and
 * drops the lists.
 */
package com.renvanex.firemarket.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.acitvity.FhNewGameActivity;
import com.renvanex.firemarket.apkcontroll.ActionListener;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.button.NewGameProgressButton;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.Picture;
import com.renvanex.firemarket.model.ReCommandVO;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class NewGameModuleView extends BaseModuleView{

	private View mView;
	private LayoutInflater mInflater;
	private ImageLoader mImageLoader;
	DisplayImageOptions options; 
	
	private HorizontalAppView mHorizontalAppView;
	private List<ApkInfo> mRecList;
	private List<Picture> mList;
	
	private ImageView mImageView;
	private TextView mTitleTextView,mSizeTextView;
	private NewGameProgressButton mNewProgressButton;
	private ApkInfo mApkInfo;
	/**
	 * mUrl is the key the image loader reports for the banner view after display;
	 * onDetachedFromWindow uses it to find and drop the cached bitmap.
	 */
	private String mUrl,mImageUrl;
	
	/**
	 * Created lazily in setList; until then every button callback except open returns without
	 * acting.
	 */
	private ItemActionListener mItemActionlistener;
	public NewGameModuleView(Context context,ImageLoader imageLoader) {
		super(context);
		mContext = context;
		mImageLoader = imageLoader;
		// A missing or failed banner URL shows fh_newgame_default_bg; RGB_565 stores 2 bytes per
		// pixel instead of ARGB_8888's 4.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.fh_newgame_default_bg)
				.showImageOnFail(R.drawable.fh_newgame_default_bg)
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true).build();
		iniView();
	}

	public void iniView(){
		mInflater= LayoutInflater.from(mContext);
		// With a non-null root, inflate attaches the layout to this view and returns this, so
		// mView is this view itself.
		mView = mInflater.inflate(R.layout.fh_newgame_view, this);
		mHorizontalAppView = (HorizontalAppView)mView.findViewById(R.id.fh_newgame_horizontalappview);
		mImageView = (ImageView)mView.findViewById(R.id.fh_newgame_image_layout);
		mNewProgressButton = (NewGameProgressButton)mView.findViewById(R.id.fh_newgame_get_button);
		mNewProgressButton.setButtonClickListener(clickButtonListener);
		mTitleTextView = (TextView)mView.findViewById(R.id.fh_newgame_app_name);
		mSizeTextView = (TextView)mView.findViewById(R.id.fh_newgame_content_text);
		
		initModuleTopView(mView);
		showImageViewIcon(R.drawable.fh_new_icon);
		
		mImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Before setList has found a picture there is no featured app, so banner taps are
				// ignored.
				if(mApkInfo == null) return;
				Intent intent  = new Intent(mContext,ApkDetailsActivity.class);
				intent.putExtra("apkpkg", mApkInfo.getApp_pname());
				intent.putExtra("apkid", mApkInfo.getAppid());
				mContext.startActivity(intent);
			}
		});
		
		
		
	}
	
	/**
	 * A null VO is stored and the method stops, so the recommended row, banner and button keep
	 * their previous content. The row is refreshed before the banner. The banner, featured app and
	 * button change only when the VO has at least one picture and an image loader is set, so a VO
	 * without pictures keeps the old featured app.
	 */
	public void setList(ReCommandVO apkInfo){
		this.mCommandVO = apkInfo;
		if(mCommandVO == null) return ;
		this.mRecList = mCommandVO.getApkInfoList();
		freshListView();
		if(mItemActionlistener == null){
			mItemActionlistener = new ActionListener(mContext);
		}
		this.mList = mCommandVO.getPictureList();
		if(mList != null && mList.size()>0 && mImageLoader != null){
			mApkInfo = mCommandVO.getApkInfo();
			// Only the first picture is used; any others are ignored.
			mImageUrl = mList.get(0).getUrl();
			mImageLoader.displayImage(mImageUrl, mImageView, options);
			mUrl = mImageLoader.getLoadingUriForView(mImageView);
			paddingData(mApkInfo);
		}
	}
	
	/**
	 * A null app leaves the title, count text and button unchanged.
	 */
	public void paddingData(ApkInfo mApkInfo){
		if(mApkInfo != null){
			mTitleTextView.setText(mApkInfo.getApp_name());
			mSizeTextView.setText(mApkInfo.getNewGameDown_count_str());
			mNewProgressButton.reSet(mApkInfo.getStatus(), mApkInfo.getPersent(), mApkInfo.getProgressApp_size_str());
		}
	}
	
	
	/**
	 * Each callback acts on the featured app set by setList and does nothing while it is null.
	 */
	private NewGameProgressButton.ButtonStateListener clickButtonListener = new NewGameProgressButton.ButtonStateListener() {
		@Override
		public void onDownloadClick(NewGameProgressButton actionButton,
				int clickType) {
			if(mItemActionlistener != null && mApkInfo !=null){
				// The button's screen position is passed as the start point of the download
				// action, with null as the last argument.
				int[] start_location = new int[2];
				actionButton.getLocationOnScreen(start_location);
				mItemActionlistener.onStartDownload(mApkInfo, start_location[0], start_location[1],null);
			}
		}
		
		@Override
		public void onUpdateClick(NewGameProgressButton actionButton,
				int clickType) {
			if(mItemActionlistener != null && mApkInfo !=null){
				int[] start_location = new int[2];
				actionButton.getLocationOnScreen(start_location);
				// Only y keeps the button's position; x is replaced by 35dp converted to pixels.
				start_location[0] = DisplayUtil.dip2px(35);
				mItemActionlistener.onStartUpdate(mApkInfo, start_location[0], start_location[1],null);
			}
		}

		@Override
		public void onInstallClick(NewGameProgressButton actionButton,
				int clickType) {
			if(mItemActionlistener != null && mApkInfo !=null){
				mItemActionlistener.onStartInstall(mApkInfo);
			}
		}

		@Override
		public void onStopClick(NewGameProgressButton actionButton,
				int clickType) {
			if(mItemActionlistener != null && mApkInfo !=null){
				mItemActionlistener.onPauseDownload(mApkInfo);
			}
		}

		@Override
		public void onOpenClick(NewGameProgressButton actionButton,
				int clickType) {
			// Opening needs only the app; the action listener is passed even if it is still null.
			if(mApkInfo !=null){
				Constants.openApp(mContext, mApkInfo, mItemActionlistener);
			}
		}
	};
	
	/**
	 * The parameter shadows the field, so the button shows whichever ApkInfo is passed, not the
	 * stored featured app.
	 */
	public void updateProgressState(ApkInfo mApkInfo){
		if(mNewProgressButton != null && mApkInfo != null){
			mNewProgressButton.reSet(mApkInfo.getStatus(), mApkInfo.getPersent(), mApkInfo.getProgressApp_size_str());
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The image view is cleared before the cached bitmap is recycled, so it is not left
		// drawing a recycled bitmap. The cache entry is then removed. An empty mUrl skips this
		// step.
		if(mUrl !=null && mUrl.length()>0){
			Bitmap bitmap = mImageLoader.getMemoryCache().get(mUrl);
			mImageView.setImageDrawable(null);
			if(bitmap!= null && !bitmap.isRecycled()){
				bitmap.recycle();
			}
			mImageLoader.getMemoryCache().remove(mUrl);
		}
		if(mList != null){
			mList = null;
		}
		mRecList = null;
	}
	
	/**
	 * The module header click opens FhNewGameActivity. A null recommended list leaves the
	 * horizontal row as it was.
	 */
	public void freshListView(){
		fresModuleView(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mContext.startActivity(new Intent(mContext,FhNewGameActivity.class));
				
			}
		});
		if(mRecList != null ){
			mHorizontalAppView.setAppList(mRecList, mImageLoader);
		}
	}
	
}
