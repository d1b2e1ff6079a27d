/*
 * Backs a small grid of recommended apps that shows at most the first three entries, each with an
 * icon, a name, a size and a download-state button. Button callbacks find the app through the
 * position stored on the button. They forward download, update, pause, install or open requests to
 * ItemActionListener, and some of them first tag the app with mTag. As a DownloadObserver, the
 * adapter copies progress and status into the matching list entry and posts a refresh to the main
 * thread. Item clicks are shifted by posStart and open the app's detail screen.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.apkcontroll.DownloadObserver;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.comm.ApkUtils;
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.button.AbsStatusButton;
import com.renvanex.firemarket.download.button.ClickButton;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SerachRecAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,DownloadObserver {
	private Context mContext;
	private List<ApkInfo> mArray;
	private ItemActionListener mItemActionlistener;
	private Handler mHandler;
	private ImageLoader imageLoader;
	private ApkInfo mApkInfo;
	private List<String> mUrlList;
	private ApkInfo mTempApkInfo;
	private LayoutInflater mLayoutInflater;
	/**
	 * Offset between the hosting view's item positions and the indexes into mArray; it defaults to
	 * 2 and can be changed with setPosStart.
	 */
	private int posStart=2;
	private String mTag;
	private String mKey;
	
	private AbsStatusButton.ButtonStateListener clickButtonListener = new AbsStatusButton.ButtonStateListener() {

		@Override
		public void onDownloadClick(AbsStatusButton actionButton, int clickType) {
			if (mItemActionlistener != null) {
				// getView stores each row's index in the button through setExtraInt, so a recycled
				// button still maps to the right app.
				int position = actionButton.getExtraInt();
				ApkInfo mApkInfo = mArray.get(position);
				mApkInfo.setTag(mTag);//标记tag
				int[] start_location = new int[2];
				// The button's on-screen coordinates are passed to the listener as the start
				// location, together with the tag.
				actionButton.getLocationOnScreen(start_location);
				mItemActionlistener.onStartDownload(mApkInfo, start_location[0],
						start_location[1],mTag);

			}

		}

		@Override
		public void onUpdateClick(AbsStatusButton actionButton, int clickType) {
			if (mItemActionlistener != null) {

				int position = actionButton.getExtraInt();
				ApkInfo mApkInfo = mArray.get(position);
				mApkInfo.setTag(mTag);//标记tag
				if (mApkInfo != null) {
					int[] start_location = new int[2];
					actionButton.getLocationOnScreen(start_location);
					// For updates, the x coordinate is replaced by a fixed 35dp converted to
					// pixels, while y keeps the button's screen position.
					start_location[0] =

							DisplayUtil.dip2px(35);
					mItemActionlistener.onStartUpdate(mApkInfo,
							start_location[0], start_location[1],mTag);
				}
			}
		}

		@Override
		public void onInstallClick(AbsStatusButton actionButton, int clickType) {
			if (mItemActionlistener != null) {
				int position = actionButton.getExtraInt();
				ApkInfo mApkInfo = mArray.get(position);
				if (mApkInfo != null) {
					mItemActionlistener.onStartInstall(mApkInfo);
				}
			}

		}

		@Override
		public void onStopClick(AbsStatusButton actionButton, int clickType) {
			if (mItemActionlistener != null) {
				int position = actionButton.getExtraInt();
				ApkInfo mApkInfo = mArray.get(position);
				mApkInfo.setTag(mTag);//标记tag
				if (mApkInfo != null) {
					mItemActionlistener.onPauseDownload(mApkInfo);
				}
			}

		}

		// Unlike the other callbacks, this one does not check mItemActionlistener and passes it
		// straight to Constants.openApp.
		@Override
		public void onOpenClick(AbsStatusButton actionButton, int clickType) {
			int position = actionButton.getExtraInt();
			ApkInfo mApkInfo = mArray.get(position);
			if (mApkInfo != null) {
				Constants.openApp(mContext, mApkInfo, mItemActionlistener);
			}
		}
	};
	DisplayImageOptions options;

	public SerachRecAdapter(Context context, List<ApkInfo> array,
			ImageLoader ImageLoader, ItemActionListener itemActionlistener) {
		this.mContext = context;
		// Builds its own list by passing each incoming entry through ApkUtils.Compare and keeping
		// the returned object, so later additions to the caller's list do not appear here.
		this.mArray = new ArrayList<ApkInfo>();
		for (int i = 0; i < array.size(); i++) {
			ApkInfo tempApk = ApkUtils.getInstance(context).Compare(
					array.get(i));
			this.mArray.add(tempApk);
		}
		this.mItemActionlistener = itemActionlistener;
		// A Handler on the main looper lets observer callbacks refresh the views on the UI thread.
		this.mHandler = new Handler(context.getMainLooper());
		mUrlList = new ArrayList<String>();
		this.imageLoader = ImageLoader;
		// logo_bg is shown while loading, for empty URIs and on failure; icons are cached in
		// memory and on disk as RGB_565 bitmaps.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.logo_bg)
		.showImageForEmptyUri(R.drawable.logo_bg)
		.showImageOnFail(R.drawable.logo_bg).cacheInMemory(true)
		.cacheOnDisc(true).considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565).build();
		mLayoutInflater=LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {

		int count = 0;
		if (null != mArray && mArray.size() != 0) {
			// Caps the grid at three items: a list of 5 shows 3, and a list of 2 shows 2.
			count = mArray.size() > 3 ? 3 : mArray.size();
		} else {
			count = 0;
		}
		return count;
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
	public View getView(int position, View contentView, ViewGroup parent) {
		ViewHolder mHolder;
		if (contentView == null) {
			mHolder = new ViewHolder();
			contentView = mLayoutInflater.inflate(R.layout.grid_apk_item,
					null);
			mHolder.mIconImage = (ImageView) contentView
					.findViewById(R.id.apk_icon);
			mHolder.mNameText = (TextView) contentView
					.findViewById(R.id.apk_name_text);
			mHolder.mSizeText = (TextView) contentView
					.findViewById(R.id.apk_size_text);
			mHolder.mDownloadBtn = (ClickButton) contentView
					.findViewById(R.id.apk_download_up_btn);
			mHolder.mDownloadBtn.setButtonClickListener(clickButtonListener);
			contentView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) contentView.getTag();
		}
		ApkInfo apk = mArray.get(position);

		mHolder.mNameText.setText(apk.getApp_name());

		// Resets the recycled button to this app's status and percent before assigning its
		// position.
		mHolder.mDownloadBtn.resetButtonState(apk.getStatus(),
				apk.getPersent());
		mHolder.mDownloadBtn.setExtraInt(position);
		// Icons load on Wi-Fi, or on any network while the setting_showpic preference is on, which
		// it is by default.
		if (NetUtils.isWifi() ||PreferenceUtil.getInstance(mContext).getBoolean("setting_showpic", true)) {
			imageLoader.displayImage(apk.getIcon_url(), mHolder.mIconImage,
					options);
			// Records each URI the loader is fetching for a view, without duplicates.
			String curKey = imageLoader.getLoadingUriForView(mHolder.mIconImage);
			if(!mUrlList.contains(curKey)){
				mUrlList.add(curKey);
			}
		} else {

			// With pictures turned off, an empty URI is passed so the loader shows the empty-URI
			// image set in options.
			imageLoader.displayImage("", mHolder.mIconImage, options);
		}

		mHolder.mSizeText.setText(apk.getApp_size_str());

		return contentView;
	}

	private class ViewHolder {
		ImageView mIconImage;
		TextView mNameText;
		TextView mSizeText;
		ClickButton mDownloadBtn;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// For example, with posStart 2 a click at position 3 opens mArray entry 1, and positions 0
		// and 1 are ignored; the check keeps the index within 0 to mArray.size() - 1.
		if(position- posStart< mArray.size()&&position>=posStart){
			final ApkInfo mInfo = mArray.get(position-posStart);
			Intent intent=new Intent(mContext,ApkDetailsActivity.class);
			intent.putExtra("apkpkg", mInfo.getApp_pname());
			intent.putExtra("apkid", mInfo.getAppid());
			mContext.startActivity(intent);
		}
	}
	public void setPosStart(int posit){
		this.posStart=posit;
	}

	@Override
	public void onDownloadProgressed(ApkInfo apk) {
		// Utils.getPosition returns -1 when the app is not in this list, and then nothing is
		// updated.
		int index = Utils.getPosition(mArray, apk);
		if (index != -1) {
			mArray.get(index).setDownSize(apk.getDownSize());
			mArray.get(index).setApp_size(apk.getApp_size());
			mArray.get(index).setStatus(apk.getStatus());
			mArray.get(index).setPatch_size(apk.getPatch_size());
			// The refresh is posted rather than run directly so that notifyDataSetChanged runs on
			// the main thread.
			mHandler.post(runnableUi);
		}
	}

	@Override
	public void onDownloadStateChanged(String packName, int status) {
		// A fresh ApkInfo with only the package name set serves as the lookup key for
		// Utils.getPosition.
		mTempApkInfo = new ApkInfo();
		mTempApkInfo.setApp_pname(packName);

		int index = Utils.getPosition(mArray, mTempApkInfo);
		if (index != -1) {
			// A status of DOWNLOAD_INIT also clears the stored downloaded size.
			if (status == Constants.DOWNLOAD_INIT) {
				mArray.get(index).setDownSize(0);
			}
			mArray.get(index).setStatus(status);
			mHandler.post(runnableUi);
		}
		
	}
	public void updateCurView() {
		notifyDataSetChanged();
	}
	/**
	 * Sets the tag that the button callbacks write onto an app before forwarding download, update
	 * and pause requests.
	 */
	public void setTagKey(String tag,String key){
		mTag =tag;
		mKey =key;
	}
	int index = 0;
	/**
	 * Shared refresh task, posted to mHandler by both observer callbacks.
	 */
	Runnable runnableUi = new Runnable() {

		@Override
		public void run() {
			updateCurView();
		}

	};
}
