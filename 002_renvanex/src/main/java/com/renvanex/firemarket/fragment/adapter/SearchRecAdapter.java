/*
 * Shows up to three recommended apps from search results as grid cells with an icon, shortened
 * name, size and status button, and reflects download progress in them. The constructor builds its
 * own list, passing each entry through ApkUtils Compare. getView stores each cell's position on
 * its ClickButton, so the shared clickButtonListener can find the ApkInfo, tag it with mTag and
 * forward the action to the ItemActionListener. Download callbacks update the matching entry and
 * post notifyDataSetChanged to the main thread. Item clicks open ApkDetailsActivity, with
 * positions shifted by posStart.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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

/**
 * 搜索结果中的推荐适配器
 */
public class SearchRecAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, DownloadObserver {
    private Context mContext;
    private List<ApkInfo> mArray;
    private String mKey;
    private ItemActionListener mItemActionlistener;
    private String mTag;

    private Handler mHandler;
    private List<String> mUrlList;
    private ApkInfo mTempApkInfo;
    private ImageLoader imageLoader;

    /**
     * Number of list positions ahead of these items in the view whose clicks reach onItemClick; it
     * defaults to 2 and is changed with setPosStart.
     */
    private int posStart = 2;

    DisplayImageOptions options;

    private LayoutInflater mLayoutInflater;

    private ApkInfo mApkInfo;

    /**
     * Shared by every cell's button; each callback reads the cell position from getExtraInt and
     * looks it up in mArray.
     */
    private AbsStatusButton.ButtonStateListener clickButtonListener = new AbsStatusButton.ButtonStateListener() {

        @Override
        public void onDownloadClick(AbsStatusButton actionButton, int clickType) {
            if (mItemActionlistener != null) {
                int position = actionButton.getExtraInt();
                ApkInfo apkInfo = mArray.get(position);
                // mTag is null until setTagKey is called, so the download carries whatever tag was
                // last set.
                apkInfo.setTag(mTag);
                int[] start_location = new int[2];
                // The button's screen coordinates are passed unchanged as the start point.
                actionButton.getLocationOnScreen(start_location);
                mItemActionlistener.onStartDownload(apkInfo, start_location[0], start_location[1], mTag);
            }
        }

        @Override
        public void onUpdateClick(AbsStatusButton actionButton, int clickType) {
            if (mItemActionlistener != null) {
                int position = actionButton.getExtraInt();
                ApkInfo apkInfo = mArray.get(position);
                apkInfo.setTag(mTag);
                if (apkInfo != null) {
                    int[] start_location = new int[2];
                    actionButton.getLocationOnScreen(start_location);
                    // The x coordinate is replaced with 35 dp converted to pixels, so only the
                    // button's screen y is kept for an update.
                    start_location[0] = DisplayUtil.dip2px(35.0F);
                    mItemActionlistener.onStartUpdate(apkInfo, start_location[0], start_location[1], mTag);
                }
            }
        }

        @Override
        public void onInstallClick(AbsStatusButton actionButton, int clickType) {
            if (mItemActionlistener != null) {
                int position = actionButton.getExtraInt();
                ApkInfo apkInfo = mArray.get(position);
                if (apkInfo != null) {
                    mItemActionlistener.onStartInstall(apkInfo);
                }

            }
        }

        @Override
        public void onStopClick(AbsStatusButton actionButton, int clickType) {
            if (mItemActionlistener != null) {
                int position = actionButton.getExtraInt();
                ApkInfo apkInfo = mArray.get(position);
                apkInfo.setTag(mTag);
                if (apkInfo != null) {
                    mItemActionlistener.onPauseDownload(apkInfo);
                }

            }
        }

        @Override
        public void onOpenClick(AbsStatusButton actionButton, int clickType) {
            int position = actionButton.getExtraInt();
            ApkInfo apkInfo = mArray.get(position);
            if (apkInfo != null) {
                // Runs whether or not an ItemActionListener was given.
                Constants.openApp(mContext, apkInfo, mItemActionlistener);
            }
        }

    };

    public SearchRecAdapter(Context mContext, List<ApkInfo> mArray, ImageLoader loader, ItemActionListener item) {
        super();
        this.mContext = mContext;
        // A new list is built from the Compare result of each entry, so adding to or removing from
        // the caller's list afterwards does not change this adapter.
        this.mArray = new ArrayList<ApkInfo>();
        for (int i = 0; i < mArray.size(); i++) {
            //进行一一比对
            ApkInfo apkInfo = ApkUtils.getInstance(mContext).Compare(mArray.get(i));
            this.mArray.add(apkInfo);

        }
        this.mItemActionlistener = item;
        // Main-looper Handler, so runnableUi runs notifyDataSetChanged on the UI thread whatever
        // thread the download callbacks arrive on.
        this.mHandler = new Handler(mContext.getMainLooper());
        mUrlList = new ArrayList<>();
        this.imageLoader = loader;
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.logo_bg).showImageForEmptyUri(R.drawable.logo_bg)
                .showImageOnFail(R.drawable.logo_bg).cacheInMemory(true)
                .cacheOnDisc(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        // Caps the count at three: 7 entries give 3, 2 give 2, and a null or empty list gives 0.
        return mArray != null && mArray.size() != 0 ? (mArray.size() > 3 ? 3 : mArray.size()) : 0;
    }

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

        ViewHolder mHolder;
        if (convertView == null) {
            mHolder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.grid_apk_item, null);

            mHolder.mIconImage = (ImageView) convertView.findViewById(R.id.apk_icon);
            mHolder.mNameText = (TextView) convertView.findViewById(R.id.apk_name_text);
            mHolder.mSizeText = (TextView) convertView.findViewById(R.id.apk_size_text);
            mHolder.mDownloadBtn = (ClickButton) convertView.findViewById(R.id.apk_download_up_btn);
            // Layout params are set here because the cell was inflated without a parent; it fills
            // the column width and wraps its height.
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            convertView.setLayoutParams(lp);
            mHolder.mDownloadBtn.setButtonClickListener(clickButtonListener);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        ApkInfo info = mArray.get(position);
        String app_name = info.getApp_name();
        // Names longer than five characters are cut to five plus "...", so an 8-character name
        // shows its first 5 characters followed by the dots.
        if (app_name != null && app_name.length() > 5) {
            app_name = app_name.substring(0, 5) + "...";
        }
        mHolder.mNameText.setText(app_name);

        // Button state and position are reset on each bind, because recycled cells still hold the
        // previous cell's values.
        mHolder.mDownloadBtn.resetButtonState(info.getStatus(), info.getPersent());
        mHolder.mDownloadBtn.setExtraInt(position);
        // When the device is off Wi-Fi and setting_showpic (default true) is off, the icon URL is
        // not requested.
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

    private class ViewHolder {
        ImageView mIconImage;
        TextView mNameText;
        TextView mSizeText;
        ClickButton mDownloadBtn;
    }

    /**
     * 跳转到详情页
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // Only positions from posStart to posStart + mArray.size() - 1 open details. With posStart
        // 2 and 3 items, position 4 opens item 2, while positions 0, 1 and 5 do nothing. The bound
        // uses mArray.size(), not the capped getCount.
        if ((arg2 - posStart) < mArray.size() && arg2 >= posStart) {
            ApkInfo info = mArray.get(arg2 - posStart);
            Intent intent = new Intent(mContext, ApkDetailsActivity.class);
            intent.putExtra("apkpkg", info.getApp_pname());
            intent.putExtra("apkid", info.getAppid());
            mContext.startActivity(intent);
        }
    }

    public void setPosStart(int start) {
        posStart = start;
    }

    @Override
    public void onDownloadProgressed(ApkInfo d) {
        // -1 means the download is not one of these apps. Otherwise, size, status and patch size
        // are copied onto the entry and a full refresh is posted.
        int i = Utils.getPosition(mArray, d);
        if (i != -1) {
            mArray.get(i).setDownSize(d.getDownSize());
            mArray.get(i).setApp_size(d.getApp_size());
            mArray.get(i).setStatus(d.getStatus());
            mArray.get(i).setPatch_size(d.getPatch_size());
            mHandler.post(runnableUi);
        }
    }

    @Override
    public void onDownloadStateChanged(String apk, int state) {
        // A throwaway ApkInfo holding only the package name serves as the search key for
        // Utils.getPosition.
        mTempApkInfo = new ApkInfo();
        mTempApkInfo.setApp_pname(apk);
        int i = Utils.getPosition(mArray, mTempApkInfo);
        if (i != -1) {
            // A DOWNLOAD_INIT state clears the downloaded size back to 0 before the new status is
            // stored.
            if (state == Constants.DOWNLOAD_INIT) {
                mArray.get(i).setDownSize(0);
            }
            mArray.get(i).setStatus(state);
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

    /**
     * Sets the tag that the button callbacks attach to each ApkInfo and pass to the listener,
     * together with mKey.
     */
    public void setTagKey(String tag, String key) {
        mTag = tag;
        mKey = key;
    }

    /**
     * Unlike the constructor, this uses the given list as is, without the Compare pass or a copy,
     * and triggers no refresh.
     */
    public void setList(List<ApkInfo> mRecList) {
        this.mArray = mRecList;
    }

}
