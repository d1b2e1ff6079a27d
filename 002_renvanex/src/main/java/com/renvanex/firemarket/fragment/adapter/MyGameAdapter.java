/*
 * Shows the user's games as rows with icon, name, size, download count, a progress bar and a
 * state-driven download button. Button taps go to an ItemActionListener, which carries out
 * download, update, install, pause and open. As a DownloadObserver, the adapter copies progress
 * and status into the matching list entry and redraws that row if it is on screen. setListView
 * must be called before row clicks open the detail screen or single-row redraws take effect; until
 * then, changes show only after a full notifyDataSetChanged.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.apkcontroll.DownloadObserver;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.button.CommClickButton;
import com.renvanex.firemarket.download.button.NewStatusButton;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.view.ChoiceModuleView;
import com.renvanex.firemarket.view.FhProgressBarView;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class MyGameAdapter extends BaseAdapter implements
		OnItemClickListener,DownloadObserver {

	private Activity mContext;
	private List<ApkInfo> mArray;
	private LayoutInflater mLayoutInflater;
	private ApkInfo mApkInfo;
	private ItemActionListener mItemActionlistener;
	private ChoiceModuleView.LoadMoreData mLoadMoreData;
	private ListView mListView;
	private ApkInfo mTempApkInfo;
	/**
	 * Bound to the main looper so the fallback refresh after a failed row redraw runs on the UI
	 * thread.
	 */
	private Handler mHandler;

	DisplayImageOptions options;

	public MyGameAdapter(Activity context, List<ApkInfo> array,
			ItemActionListener item) {
		mContext = context;
		mArray = array;
		mItemActionlistener = item;
		mHandler = new Handler(context.getMainLooper());

		mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mArray == null ? 0 : mArray.size();
	}

	@Override
	public Object getItem(int i) {
		return i;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int i, View view, ViewGroup viewGroup) {
		ApkInfo mApkInfo = mArray.get(i);
		ViewHolder mHolder;
		if (view == null) {
			mHolder = new ViewHolder();
			View apkinfoView = mLayoutInflater.inflate(
					R.layout.fh_mygame_item_view, null);
			mHolder.mDownloadBtn = ((CommClickButton) apkinfoView
					.findViewById(R.id.fh_mygame_get_button));
			mHolder.mIconImage = ((ImageView) apkinfoView
					.findViewById(R.id.fh_mygame_app_imageview));
			mHolder.mNameText = ((TextView) apkinfoView
					.findViewById(R.id.fh_mygame_app_name));
			mHolder.mSizeText = ((TextView) apkinfoView
					.findViewById(R.id.fh_mygame_size_text));
			mHolder.mDownloadCountText = ((TextView) apkinfoView
					.findViewById(R.id.fh_mygame_downloadcount_text));
			mHolder.mProgressBar = ((FhProgressBarView) apkinfoView.findViewById(R.id.apk_download_progressview));
			mHolder.mLinearLayout = (LinearLayout) apkinfoView.findViewById(R.id.fh_mygame_downcountandsize_layout);
			apkinfoView.setTag(mHolder);
			view = apkinfoView;
		} else {
			mHolder = (ViewHolder) view.getTag();
		}
		mHolder.mNameText.setText(mApkInfo.getApp_name());
		mHolder.mDownloadBtn.resetButtonState(mApkInfo.getStatus());
		// The row position is stored on the button so the single shared clickButtonListener can
		// tell which entry was tapped.
		mHolder.mDownloadBtn.setExtraInt(i);
		mHolder.mSizeText.setText(mApkInfo.getApp_size_str());
		mHolder.mDownloadCountText.setText(mApkInfo.getMyGameDown_count_str());
		
		if(mApkInfo.getIconDrawable() != null){
			mHolder.mIconImage.setImageDrawable(mApkInfo.getIconDrawable());
		}else{
			mHolder.mIconImage.setImageResource(R.drawable.fh_new_app_default_icon);
		}
		

		mHolder.mDownloadBtn.setButtonClickListener(clickButtonListener);
		
		final ApkInfo info = mApkInfo;
		// updateView repeats this modifyState call, so a freshly bound row and a live-updated row
		// are drawn the same way.
		mHolder.mProgressBar.modifyState(info, mHolder.mLinearLayout);

		return view;
	}

	public void setmArray(List<ApkInfo> mArray) {
		this.mArray = mArray;
	}

	private class ViewHolder {
		CommClickButton mDownloadBtn;
		ImageView mIconImage;
		TextView mNameText;
		TextView mDownloadCountText;
		TextView mSizeText;
		FhProgressBarView mProgressBar;
		LinearLayout mLinearLayout;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		ApkInfo info =  mArray.get(arg2);
		Intent intent = new Intent(mContext, ApkDetailsActivity.class);
		intent.putExtra("apkpkg", info.getApp_pname());
		intent.putExtra("apkid", info.getAppid());
		mContext.startActivity(intent);
	}

	/**
	 * Every row's button shares this listener. Each callback reads the position from the button's
	 * extra int and looks the entry up in mArray, so the list must not change between binding and
	 * a tap. Each callback except onOpenClick returns early when no listener is set; onOpenClick
	 * passes the listener on to Constants.openApp as it is.
	 */
	private NewStatusButton.ButtonStateListener clickButtonListener = new NewStatusButton.ButtonStateListener() {
		public void onDownloadClick(NewStatusButton actionButton, int currentBtnStatus) {
			if (mItemActionlistener != null) {
				int position = actionButton.getExtraInt();
				ApkInfo apkinfo = mArray.get(position);
				int[] start_location = new int[2];
				mItemActionlistener.onStartDownload(apkinfo, start_location[0],
						start_location[1], null);
			}

		}

		public void onUpdateClick(NewStatusButton actionButton, int currentBtnStatus) {
			if (mItemActionlistener != null) {
				int position = actionButton.getExtraInt();
				ApkInfo info = mArray.get(position);
				if (info != null) {
					int[] start_location = new int[2];
					// The y coordinate comes from the button's position on screen, while x is
					// replaced by a fixed 35 dp converted to pixels.
					actionButton.getLocationOnScreen(start_location);
					start_location[0] = DisplayUtil.dip2px(35);// 转但区域的中心点
					mItemActionlistener.onStartUpdate(info, start_location[0],
							start_location[1], null);
				}
			}
		}

		public void onInstallClick(NewStatusButton actionButton, int currentBtnStatus) {
			if (mItemActionlistener != null) {
				int position = actionButton.getExtraInt();
				ApkInfo info = mArray.get(position);
				if (info != null) {
					mItemActionlistener.onStartInstall(info);
				}
			}
		}

		public void onStopClick(NewStatusButton actionButton, int currentBtnStatus) {
			if (mItemActionlistener != null) {
				int position = actionButton.getExtraInt();
				ApkInfo info = mArray.get(position);
				if (info != null) {
					mItemActionlistener.onPauseDownload(info);
				}
			}
		}

		public void onOpenClick(NewStatusButton actionButton, int currentBtnStatus){
			int position = actionButton.getExtraInt();
			ApkInfo info = mArray.get(position);
			if(info != null){
				Constants.openApp(mContext,info, mItemActionlistener);
			}
		}
	};

	@Override
	public void onDownloadProgressed(ApkInfo info) {
		// Utils.getPosition finds the list entry that matches info; -1 means the app is not in
		// this list, and the update is dropped.
		int index = Utils.getPosition(mArray, info);
		if(index != -1){
			// Only the download fields are copied across, so the list keeps its own entry object
			// and its other fields stay as loaded.
			mArray.get(index).setDownSize(info.getDownSize());
			mArray.get(index).setApp_size(info.getApp_size());
			mArray.get(index).setStatus(info.getStatus());
			mArray.get(index).setPatch_size(info.getPatch_size());
			mArray.get(index).setSpeed(info.getSpeed());
			updateView(index);
		}
		
	}

	@Override
	public void onDownloadStateChanged(String apkName, int status) {
		// A throwaway ApkInfo holding only the package name serves as the lookup key for
		// Utils.getPosition.
		mTempApkInfo = new ApkInfo();
		mTempApkInfo.setApp_pname(apkName);
		int index = Utils.getPosition(mArray, mTempApkInfo);
		if(index != -1){
			// When a download returns to its initial state, its downloaded size is zeroed so the
			// progress bar restarts from empty.
			if(status == Constants.DOWNLOAD_INIT){
				mArray.get(index).setDownSize(0);
			}
			mArray.get(index).setStatus(status);
			updateView(index);
		}
	}
	/**
	 * Redraws a single row in place. The child index is the position minus the first visible
	 * position; for example, position 7 with 5 at the top is child 2. A null child means the row
	 * is off screen and getView will draw it fresh. Any exception instead queues a full refresh on
	 * the main thread.
	 */
	private void updateView(int index){
		try {
			if(mListView != null){
				int  visiblePos = mListView.getFirstVisiblePosition();
				View view = mListView.getChildAt(index - visiblePos);
				if (view != null) {
					ApkInfo info = mArray.get(index);
					ViewHolder mHolder = (ViewHolder) view.getTag();
					if(mHolder != null){
						mHolder.mProgressBar.modifyState(info, mHolder.mLinearLayout);
						mHolder.mDownloadBtn.resetButtonState(info.getStatus());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.post(runnableUi);
		}
	}
	int index = 0;
	Runnable runnableUi = new Runnable()
	{

	    public void run() {
	        // 更新界面
	    	updateCurView();
	    }

	};
    /**
     * Rebinds every visible row; it serves as the fallback when a single-row redraw fails.
     */
    public void updateCurView(){
    	notifyDataSetChanged();
    }
    public void setListView(ListView listView){
    	mListView = listView;
    	if(mListView != null){
    		mListView.setOnItemClickListener(this);
    	}
    }
}
