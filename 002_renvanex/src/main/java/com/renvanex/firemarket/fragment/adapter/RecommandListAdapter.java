/*
 * Binds a list of ApkInfo recommendations into rows showing an icon, name, rating, download count,
 * size and a status button, and keeps those rows in step with download events. getView stores each
 * row's position on its ClickButton. The shared clickButtonListener reads that position back to
 * find the ApkInfo and forwards the action to the ItemActionListener. As a DownloadObserver, the
 * adapter updates the matching ApkInfo in mArray. It then either redraws one visible button in
 * place or posts a full notifyDataSetChanged through a main-looper Handler. setListView must be
 * called first, both for row clicks to open ApkDetailsActivity and for the in-place redraw to
 * happen.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.apkcontroll.DownloadObserver;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.button.AbsStatusButton;
import com.renvanex.firemarket.download.button.ClickButton;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.ui.MyRatingBar;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.List;

/**
 * 软件详情中的推荐列表
 */
public class RecommandListAdapter extends BaseAdapter implements
        AdapterView.OnItemClickListener, DownloadObserver {
    private Context mContext;
    private List<ApkInfo> mArray;
    private boolean isDesHidden;
    private ImageLoader imageLoader;
    private ItemActionListener mItemActionlistener;
    DisplayImageOptions options;
    private Handler mHandler;
    private List<String> mUrlList;
    private ApkInfo mTempApkInfo;
    ListView myListView;

    private ImageSize mImageSize;
    /**
     * One listener is shared by every row's button. Each callback maps the button back to its row
     * through getExtraInt, which getView sets to the bound position, so mArray must still hold
     * that position when the click arrives.
     */
    private AbsStatusButton.ButtonStateListener clickButtonListener = new AbsStatusButton.ButtonStateListener() {

        @Override
        public void onDownloadClick(AbsStatusButton actionButton, int clickType) {
            if (mItemActionlistener != null) {
                int position = actionButton.getExtraInt();
                ApkInfo apkInfo = mArray.get(position);
                apkInfo.setTag("应用详情推荐");
                // The button's window location is passed as the start point, with x moved 500
                // pixels to the left: a button at x=620 reports 120, and y is passed unchanged.
                int[] start_location = new int[2];
                actionButton.getLocationInWindow(start_location);
                mItemActionlistener.onStartDownload(apkInfo, start_location[0] - 500, start_location[1], "应用详情推荐");
            }
        }

        @Override
        public void onUpdateClick(AbsStatusButton actionButton, int clickType) {
            if (mItemActionlistener != null) {
                int position = actionButton.getExtraInt();
                ApkInfo apkInfo = mArray.get(position);
                apkInfo.setTag("应用详情推荐");
                if (apkInfo != null) {
                    int[] start_location = new int[2];
                    actionButton.getLocationInWindow(start_location);
                    mItemActionlistener.onStartUpdate(apkInfo, start_location[0] - 500, start_location[1], "应用详情推荐");
                }

            }
        }

        @Override
        public void onInstallClick(AbsStatusButton actionButton, int clickType) {
            if (mItemActionlistener != null) {
                int position = actionButton.getExtraInt();
                ApkInfo apkInfo = mArray.get(position);
                if (apkInfo != null) {
                    apkInfo.setTag("应用详情推荐");
                    mItemActionlistener.onStartInstall(apkInfo);
                }

            }
        }

        @Override
        public void onStopClick(AbsStatusButton actionButton, int clickType) {
            if (mItemActionlistener != null) {
                int position = actionButton.getExtraInt();
                ApkInfo apkInfo = mArray.get(position);
                if (apkInfo != null) {
                    apkInfo.setTag("应用详情推荐");
                    mItemActionlistener.onPauseDownload(apkInfo);
                }

            }
        }

        @Override
        public void onOpenClick(AbsStatusButton actionButton, int clickType) {
            // Unlike the other callbacks, this one runs even when no ItemActionListener was given,
            // and it hands the listener field to Constants.openApp as it is.
            int position = actionButton.getExtraInt();
            final ApkInfo apkInfo = mArray.get(position);

            if (apkInfo != null) {
                Constants.openApp(mContext, apkInfo, mItemActionlistener);
            }
        }

    };

    public RecommandListAdapter(Context mContext, List<ApkInfo> mArray, ItemActionListener item, ImageLoader imageLoader) {
        super();
        this.mContext = mContext;
        this.mArray = mArray;
        this.imageLoader = imageLoader;
        // Loading, empty-URI and failure states all fall back to logo_bg, and bitmaps are cached
        // in memory and on disk and decoded as RGB_565.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.logo_bg).showImageForEmptyUri(R.drawable.logo_bg)
                .showImageOnFail(R.drawable.logo_bg).cacheInMemory(true)
                .cacheOnDisc(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        this.mItemActionlistener = item;
        // The Handler is bound to the main looper, so runnableUi, posted from the download
        // callbacks, calls notifyDataSetChanged on the UI thread.
        this.mHandler = new Handler(mContext.getMainLooper());
        mUrlList = new ArrayList<String>();
    }

    /**
     * Registers this adapter as the item click handler. Until this is called, myListView is null,
     * so updateView does nothing and row clicks are not handled here.
     */
    public void setListView(ListView pullListView) {
        this.myListView = pullListView;
        myListView.setOnItemClickListener(this);
    }

    @Override
    public int getCount() {
        return mArray.size();
    }

    public void setDesHidden(boolean isDesHidden) {
        this.isDesHidden = isDesHidden;
    }

    /**
     * Returns the position itself rather than the ApkInfo at that position, so callers must index
     * mArray themselves.
     */
    @Override
    public Object getItem(int arg0) {
        return arg0;
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Holder pattern: a row is inflated and its child views cached in the tag only when no
        // recycled view is given, and the button listener is attached once at that point.
        ViewHolder mHolder = null;
        if (convertView == null) {
            mHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.apk_recommand_item_layout, null);

            mHolder.mIconImage = (ImageView) convertView.findViewById(R.id.apk_icon);
            mHolder.mNameText = (TextView) convertView.findViewById(R.id.apk_name_text);
            mHolder.mCountText = (TextView) convertView.findViewById(R.id.apk_download_count);
            mHolder.mRatingBar = (MyRatingBar) convertView.findViewById(R.id.apk_rating_bar);
            mHolder.mSizeText = (TextView) convertView.findViewById(R.id.apk_size_text);
            mHolder.mDownloadBtn = (ClickButton) convertView.findViewById(R.id.apk_download_up_btn);
            mHolder.mDownloadBtn.setButtonClickListener(clickButtonListener);

            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        ApkInfo info = mArray.get(position);
        mHolder.mNameText.setText(info.getApp_name());
        mHolder.mRatingBar.setRating(info.getApp_vote_show());
        mHolder.mCountText.setText(info.getDown_count_str());
        // Button state and position are set on every bind, because recycled rows still carry the
        // values of the row they showed before.
        mHolder.mDownloadBtn.resetButtonState(info.getStatus(), info.getPersent());
        mHolder.mDownloadBtn.setExtraInt(position);
        // When the device is not on Wi-Fi and the setting_showpic preference (default true) is
        // off, the real icon URL is not requested.
        if (!NetUtils.isWifi() && !PreferenceUtil.getInstance(mContext).getBoolean("setting_showpic", true)) {
            imageLoader.displayImage("", mHolder.mIconImage, options);
        } else {
            imageLoader.displayImage(info.getIcon_url(), mHolder.mIconImage, options);
            String uri = imageLoader.getLoadingUriForView(mHolder.mIconImage);
            if (!mUrlList.contains(uri)) {
                mUrlList.add(uri);
            }
        }

        mHolder.mSizeText.setText(info.getApp_size_str());
        return convertView;
    }

    /**
     * Replaces the backing list without calling notifyDataSetChanged, so the caller must trigger
     * the refresh.
     */
    public void setmArray(List<ApkInfo> arg0) {
        this.mArray = arg0;
    }

    private class ViewHolder {
        ImageView mIconImage;
        TextView mNameText;
        TextView mCountText;
        MyRatingBar mRatingBar;
        TextView mSizeText;
        ClickButton mDownloadBtn;

    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

        // The clicked position is used directly as the mArray index, so these items must start at
        // position 0 of the ListView.
        ApkInfo info = mArray.get(arg2);
        Intent intent = new Intent(mContext, ApkDetailsActivity.class);
        intent.putExtra("apkpkg", info.getApp_pname());
        intent.putExtra("apkid", info.getAppid());
        mContext.startActivity(intent);

    }

    @Override
    public void onDownloadProgressed(ApkInfo d) {
        // Utils.getPosition returning -1 means d is not in this list, and the event is ignored.
        // Otherwise, downloaded size, status, app size and patch size are copied onto the list's
        // own entry.
        int index = Utils.getPosition(mArray, d);
        if (index != -1) {
            mArray.get(index).setDownSize(d.getDownSize());
            mArray.get(index).setStatus(d.getStatus());
            mArray.get(index).setApp_size(d.getApp_size());
            mArray.get(index).setPatch_size(d.getPatch_size());
            updateView(index);
        }
    }

    /**
     * Redraws only the one row's button when that row is on screen. Children are indexed from the
     * first visible position: with first visible 3, index 5 is child 2. When getChildAt gives null
     * because the row is off screen, a full refresh is posted instead.
     */
    private void updateView(int index) {
        if (myListView != null) {
            int visiblePos = myListView.getFirstVisiblePosition();
            View view = myListView.getChildAt(index - visiblePos);
            if (view == null) {
                mHandler.post(runnableUi);
            } else {
                ApkInfo info = mArray.get(index);
                ViewHolder mHolder = (ViewHolder) view.getTag();
                if (mHolder != null) {
                    mHolder.mDownloadBtn.resetButtonState(info.getStatus(), info.getPersent());
                }

            }
        }
    }

    @Override
    public void onDownloadStateChanged(String apkName, int state) {
        // A throwaway ApkInfo holding only the package name is the search key, so this lookup
        // relies on Utils.getPosition matching by package name.
        mTempApkInfo = new ApkInfo();
        mTempApkInfo.setApp_pname(apkName);
        int index = Utils.getPosition(mArray, mTempApkInfo);
        if (index != -1) {
            mArray.get(index).setStatus(state);
            // Unlike progress updates, a state change always refreshes the whole list, posted to
            // the main thread.
            mHandler.post(runnableUi);
        }
    }

    int index = 0;
    Runnable runnableUi = new Runnable() {
        @Override
        public void run() {
            updateCurView();
        }
    };

    public void updateCurView() {
        notifyDataSetChanged();
    }
}
