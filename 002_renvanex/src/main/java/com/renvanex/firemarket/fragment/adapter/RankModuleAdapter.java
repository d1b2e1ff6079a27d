/*
 * Binds a list of ApkInfo entries to rank rows in a grid, each with a name, an icon, a rank badge
 * for the first three positions and a NewProgressButton that follows download state. getView picks
 * one of two layouts by position, caches widgets in a ViewHolder through initView and fills them
 * through paddingData, which stores the row position in the button so the shared click listener
 * can find the entry again. Download callbacks update the matching list entry in place and redraw
 * only its visible row through updateView; if that throws, a full refresh is posted to the main
 * looper. setListView must be called first for row redraws and item clicks to work.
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
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.button.NewProgressButton;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.view.myGridView;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * One object serves as the grid's adapter, item click listener and download observer, so all three
 * act on the same list.
 */
public class RankModuleAdapter extends BaseAdapter implements
        AdapterView.OnItemClickListener, DownloadObserver {

    private Context mContext = null;
    private ItemActionListener mItemActionlistener;
    /**
     * Entries here are changed in place by download callbacks and indexed by the button's stored
     * position on clicks; getCount reads it without a null check, so it must be set before the
     * grid asks for a count.
     */
    private List<ApkInfo> mArray;
    private ImageLoader imageLoader;
    private myGridView mGridView;
    private LayoutInflater mLayoutInflater;
    /**
     * Uses the context's main looper, so the fallback refresh runs on the UI thread even when
     * download events arrive on another thread.
     */
    private Handler mHandler;
    /**
     * The lookup key from the latest state change; it carries only a package name.
     */
    private ApkInfo mTempApkInfo;
    DisplayImageOptions options;
    private int mCurrentType;

    private static final int TYPE_FIRST = 1;
    private static final int TYPE_TWO = 2;

    /**
     * Types 1 and 2 must lie below this count, because the list view keeps one recycle pool per
     * type index from 0 up to it.
     */
    private static final int TYPE_COUNT = 3;

    public RankModuleAdapter(Context context, List<ApkInfo> array,
                             ImageLoader imageLoader, ItemActionListener itemActionlistener) {
        mItemActionlistener = itemActionlistener;
        mContext = context;
        mArray = array;
        this.imageLoader = imageLoader;
        mHandler = new Handler(context.getMainLooper());

        // logo_bg stands in while an icon loads, when its URI is empty and when loading fails;
        // RGB_565 stores two bytes per pixel without alpha.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.logo_bg)
                .showImageForEmptyUri(R.drawable.logo_bg)
                .showImageOnFail(R.drawable.logo_bg).cacheInMemory(true)
                .cacheOnDisc(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        // Position 1 is the one row inflated from fh_rank_item2_view; every other position uses
        // fh_rank_item1_view.
        if (position == 1) {
            return TYPE_FIRST;
        } else
            return TYPE_TWO;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public int getCount() {
        return mArray.size();
    }

    @Override
    public Object getItem(int i) {
        // The position is returned in place of the ApkInfo; callers read mArray for the entry.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        final ApkInfo apkInfo = mArray.get(i);
        mCurrentType = getItemViewType(i);

        if (mCurrentType == TYPE_FIRST) {
            ViewHolder mHolder;
            // A non-null convertView comes from this type's recycle pool, so its tag is the
            // ViewHolder set on first inflation.
            if (convertView == null) {
                mHolder = new ViewHolder();
                // Passing a null root means the grid, not the layout's root attributes, decides
                // the layout params.
                convertView = mLayoutInflater.inflate(
                        R.layout.fh_rank_item2_view, null);
                initView(mHolder, convertView);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            paddingData(mHolder, apkInfo, i);
        } else if (mCurrentType == TYPE_TWO) {
            ViewHolder mHolder;
            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = mLayoutInflater.inflate(
                        R.layout.fh_rank_item1_view, null);
                initView(mHolder, convertView);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            // Both branches rebind fully, replacing whatever the recycled view showed.
            paddingData(mHolder, apkInfo, i);
        }

        return convertView;
    }

    /**
     * Both layouts use the same widget IDs, so one holder and one initView work for either row
     * type and findViewById runs once per view.
     */
    private class ViewHolder {
        ImageView mIconImage;

        TextView mNameText;

        NewProgressButton mDownloadBtn;

        ImageView mNoImageView;
    }

    public void initView(ViewHolder mHolder, View convertView) {
        mHolder.mIconImage = (ImageView) convertView
                .findViewById(R.id.fh_rank_app_imageview);
        mHolder.mNameText = (TextView) convertView
                .findViewById(R.id.fh_rank_app_name);

        mHolder.mDownloadBtn = (NewProgressButton) convertView
                .findViewById(R.id.fh_rank_download_btn);

        mHolder.mNoImageView = (ImageView) convertView
                .findViewById(R.id.fh_rank_no1_imageview);
    }

    /**
     * Sets the name, resets the button to the entry's status, percent and size string, stores
     * postion in the button for the click listener, and starts the asynchronous icon load.
     */
    public void paddingData(ViewHolder mHolder, ApkInfo apkInfo, int postion) {
        mHolder.mNameText.setText(apkInfo.getApp_name());

        mHolder.mDownloadBtn.reSet(apkInfo.getStatus(), apkInfo.getPersent(),
                apkInfo.getProgressApp_size_str());
        // This is reset on each bind, because a recycled button otherwise keeps its previous row's
        // position.
        mHolder.mDownloadBtn.setExtraInt(postion);

        imageLoader.displayImage(apkInfo.getIcon_url(), mHolder.mIconImage,
                options);

        // Positions 0, 1 and 2 get the no2, no1 and no3 badges, so position 1, which has its own
        // layout, carries the no1 image.
        if (postion == 0) {
            mHolder.mNoImageView.setImageResource(R.drawable.fh_rank_no2_bg);
        } else if (postion == 1) {
            mHolder.mNoImageView.setImageResource(R.drawable.fh_rank_no1_bg);
        } else if (postion == 2) {
            mHolder.mNoImageView.setImageResource(R.drawable.fh_rank_no3_bg);
        } else {
            // Rows past position 2 clear the badge, so a view recycled from a top-three row does
            // not keep its badge.
            mHolder.mNoImageView.setImageDrawable(null);
        }

        // Every row gets the same listener, which tells the rows apart by each button's extra int.
        mHolder.mDownloadBtn.setButtonClickListener(clickButtonListener);

    }

    /**
     * The grid is not notified here; updateCurView must follow for the new list to appear.
     */
    public void setmArray(List<ApkInfo> mArray) {
        this.mArray = mArray;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // This is the same as arg2 < size, so out-of-range positions start nothing.
        if (arg2 + 1 <= mArray.size()) {
            ApkInfo info = mArray.get(arg2);
            Intent intent = new Intent(mContext, ApkDetailsActivity.class);
            // ApkDetailsActivity receives the package name as apkpkg and the app id as apkid.
            intent.putExtra("apkpkg", info.getApp_pname());
            intent.putExtra("apkid", info.getAppid());
            mContext.startActivity(intent);
        }
    }

    /**
     * Until this runs, mGridView is null, so updateView skips row redraws and grid clicks do not
     * reach onItemClick.
     */
    public void setListView(myGridView pullListView) {
        this.mGridView = pullListView;
        mGridView.setOnItemClickListener(this);
    }

    @Override
    public void onDownloadProgressed(ApkInfo info) {
        // -1 means the app is not in this list, and the update is dropped.
        int index = Utils.getPosition(mArray, info);
        if (index != -1) {
            // Writing into the list's own entry means a later getView shows the new size and
            // status even for rows off screen now.
            mArray.get(index).setDownSize(info.getDownSize());
            mArray.get(index).setApp_size(info.getApp_size());
            mArray.get(index).setStatus(info.getStatus());
            mArray.get(index).setPatch_size(info.getPatch_size());
            updateView(index);

        }

    }

    @Override
    public void onDownloadStateChanged(String apkName, int state) {
        // Builds a key with only the package name so Utils.getPosition can locate the entry.
        mTempApkInfo = new ApkInfo();
        mTempApkInfo.setApp_pname(apkName);
        int index = Utils.getPosition(mArray, mTempApkInfo);
        if (index != -1) {
            if (state == Constants.DOWNLOAD_INIT) {
                // Entering the init state resets the downloaded size to 0 before the status is
                // stored.
                mArray.get(index).setDownSize(0);
            }
            mArray.get(index).setStatus(state);
            updateView(index);
        }
    }

    private void updateView(int index) {
        try {
            if (mGridView != null) {
                int visiblePos = mGridView.getFirstVisiblePosition();
                // Children are indexed from the first visible row: index 7 with first visible 4
                // gives child 3. An off-screen row returns null and needs no redraw.
                View view = mGridView.getChildAt(index - visiblePos);
                if (view != null) {
                    ApkInfo info = mArray.get(index);
                    ViewHolder mHolder = (ViewHolder) view.getTag();
                    if (mHolder != null) {
                        // Only the button reflects download state, so nothing else in the row is
                        // rebound.
                        mHolder.mDownloadBtn.reSet(info.getStatus(),
                                info.getPersent(), info.getProgressApp_size_str());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // fall back to a full refresh on the main thread
            mHandler.post(runnableUi);
        }
    }

    int index = 0;

    /**
     * Run through mHandler when updateView catches an exception.
     */
    Runnable runnableUi = new Runnable() {
        @Override
        public void run() {
            updateCurView();
        }
    };

    public void updateCurView() {

        // Redraws all visible rows from the current mArray.
        notifyDataSetChanged();

    }

    /**
     * 下载按钮回调
     */
    private NewProgressButton.ButtonStateListener clickButtonListener = new NewProgressButton.ButtonStateListener() {

        @Override
        public void onDownloadClick(NewProgressButton actionButton,
                                    int clickType) {

            if (mItemActionlistener != null) {
                // Reads the row position that paddingData stored in this button.
                int position = actionButton.getExtraInt();
                ApkInfo apkInfo = mArray.get(position);

                int[] start_location = new int[2];
                // The button's screen coordinates go to the listener as the start point of the
                // download.
                actionButton.getLocationOnScreen(start_location);
                mItemActionlistener.onStartDownload(apkInfo, start_location[0],
                        start_location[1], null);

            }

        }

        @Override
        public void onUpdateClick(NewProgressButton actionButton, int clickType) {

            if (mItemActionlistener != null) {
                int position = actionButton.getExtraInt();
                ApkInfo apkInfo = mArray.get(position);

                if (apkInfo != null) {

                    int[] start_location = new int[2];
                    actionButton.getLocationOnScreen(start_location);
                    // The x value is replaced by 35 dp converted to pixels, and the screen y is
                    // kept.
                    start_location[0] = DisplayUtil.dip2px(35.0F);

                    mItemActionlistener.onStartUpdate(apkInfo,
                            start_location[0], start_location[1], null);
                }
            }

        }

        @Override
        public void onInstallClick(NewProgressButton actionButton, int clickType) {
            if (mItemActionlistener != null) {
                int position = actionButton.getExtraInt();
                ApkInfo apkInfo = mArray.get(position);

                if (apkInfo != null) {
                    mItemActionlistener.onStartInstall(apkInfo);
                }
            }
        }

        @Override
        public void onStopClick(NewProgressButton actionButton, int clickType) {
            if (mItemActionlistener != null) {
                int position = actionButton.getExtraInt();
                ApkInfo apkInfo = mArray.get(position);

                if (apkInfo != null) {
                    // A stop click is passed on as a pause.
                    mItemActionlistener.onPauseDownload(apkInfo);
                }
            }
        }

        @Override
        public void onOpenClick(NewProgressButton actionButton, int clickType) {

            // This handler has no listener check, and mItemActionlistener is passed to
            // Constants.openApp as it is.
            int position = actionButton.getExtraInt();
            ApkInfo apkInfo = mArray.get(position);

            if (apkInfo != null) {
                Constants.openApp(mContext, apkInfo, mItemActionlistener);
            }
        }
    };
}
