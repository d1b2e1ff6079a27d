/*
 * Turns a list of ApkInfo entries into rank rows for a grid, and keeps each row's
 * NewProgressButton in step with download events. A row shows the app name, the icon, a metric
 * chosen by the constructor's type and a rank badge. getView inflates or recycles a row, caches
 * its widgets in a ViewHolder through initView and fills them through paddingData, which also
 * stores the row position in the button. Download callbacks find the matching list entry, update
 * it in place and redraw only that visible row through updateView; if that throws, a
 * notifyDataSetChanged is posted to the main looper. setListView must be called before per-row
 * redraws or item clicks take effect, since both depend on the stored grid.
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
 * One instance is the grid's adapter, its item click listener and a download observer, so binding,
 * navigation and progress updates all work on the same list.
 */
public class RankHeadAdapter extends BaseAdapter implements
        AdapterView.OnItemClickListener, DownloadObserver {

    private Context mContext = null;
    private ItemActionListener mItemActionlistener;
    /**
     * Download callbacks change entries in this list in place, and button clicks index into it by
     * the stored row position, so it must match what the grid shows.
     */
    private List<ApkInfo> mArray;
    private ImageLoader imageLoader;
    private myGridView mGridView;
    private LayoutInflater mLayoutInflater;
    /**
     * Picks the metric that paddingData shows. 0 shows the download count with the up arrow, 1
     * shows the ad download count string, and 2 shows the vote score with a suffix. Any other
     * value leaves the content text as the layout or the recycled row had it.
     */
    private int mType;
    /**
     * Bound to the context's main looper, so the fallback refresh posted from updateView runs on
     * the UI thread whichever thread delivered the download event.
     */
    private Handler mHandler;
    /**
     * Holds the lookup key built on the latest state change; only its package name is set.
     */
    private ApkInfo mTempApkInfo;
    DisplayImageOptions options;
    private int mCurrentType;

    private static final int TYPE_FIRST = 1;
    private static final int TYPE_TWO = 2;

    /**
     * The list view keeps one recycle pool per type index from 0 to this count minus 1, so both
     * returned types, 1 and 2, must be below it.
     */
    private static final int TYPE_COUNT = 3;

    public RankHeadAdapter(Context context, List<ApkInfo> array,
                           ImageLoader imageLoader, ItemActionListener itemActionlistener,
                           int type) {
        mItemActionlistener = itemActionlistener;
        mContext = context;
        mArray = array;
        this.imageLoader = imageLoader;

        mType = type;
        mHandler = new Handler(context.getMainLooper());

        // The same placeholder, logo_bg, shows while loading, for an empty URI and on failure.
        // RGB_565 uses two bytes per pixel and drops alpha.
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
        // Only position 1 gets the other layout, and it is also the row that paddingData gives the
        // no1 badge; positions 0 and 2 on either side get no2 and no3.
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
        // A null list counts as empty, so the grid shows nothing before data arrives.
        return mArray == null ? 0 : mArray.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the ApkInfo; code that needs the entry reads mArray
        // directly.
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
            // A recycled convertView comes from the same type's pool, so its tag is the ViewHolder
            // that was created when that view was first inflated.
            if (convertView == null) {
                mHolder = new ViewHolder();
                // With a null root the layout's own root layout parameters are not applied, and
                // the grid assigns its defaults when it adds the view.
                convertView = mLayoutInflater.inflate(
                        R.layout.fh_rank_main_item_view, null);
                initView(mHolder, convertView);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            // Every call rebinds the row, recycled or new, so the previous row's data is
            // overwritten.
            paddingData(mHolder, apkInfo, i);
        } else if (mCurrentType == TYPE_TWO) {
            ViewHolder mHolder;
            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = mLayoutInflater.inflate(
                        R.layout.fh_rank_main_item2_view, null);
                initView(mHolder, convertView);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            paddingData(mHolder, apkInfo, i);
        }

        return convertView;
    }

    /**
     * Caches the row's widgets so findViewById runs once per inflated view. Both layouts use the
     * same IDs, which lets one holder class and one initView serve either type.
     */
    private class ViewHolder {
        ImageView mIconImage;

        TextView mNameText;

        TextView mContentText;

        NewProgressButton mDownloadBtn;

        ImageView mNoImageView;

        ImageView mUpImageView;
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
        mHolder.mContentText = (TextView) convertView
                .findViewById(R.id.fh_appinfo_content_text);

        mHolder.mUpImageView = (ImageView) convertView
                .findViewById(R.id.fh_appinfo_up_imageview);
    }

    /**
     * Fills a holder for the entry at postion. The button first gets the status, percent and size
     * string, and then the position it serves, so the shared clickButtonListener can map a click
     * back to mArray. The icon loads asynchronously with the shared options.
     */
    public void paddingData(ViewHolder mHolder, ApkInfo apkInfo, int postion) {
        mHolder.mNameText.setText(apkInfo.getApp_name());

        mHolder.mDownloadBtn.reSet(apkInfo.getStatus(), apkInfo.getPersent(),
                apkInfo.getProgressApp_size_str());
        // This must be set on every bind, because a recycled button would otherwise keep the
        // position of the row it last showed.
        mHolder.mDownloadBtn.setExtraInt(postion);

        imageLoader.displayImage(apkInfo.getIcon_url(), mHolder.mIconImage,
                options);
        if (mType == 0) {
            mHolder.mUpImageView.setVisibility(View.VISIBLE);
            // Adding the empty string makes the count into text; an int passed alone to setText is
            // read as a string resource ID.
            mHolder.mContentText.setText(apkInfo.getApp_down() + "");
            mHolder.mContentText.setTextColor(mContext.getResources().getColor(
                    R.color.fh_70cdef));
        } else if (mType == 1) {
            mHolder.mUpImageView.setVisibility(View.GONE);
            mHolder.mContentText.setText(apkInfo.getAdDown_count_str() + "");
            mHolder.mContentText.setTextColor(mContext.getResources().getColor(
                    R.color.fh_48c0ec));
        } else if (mType == 2) {

            mHolder.mUpImageView.setVisibility(View.GONE);
            // Shows the vote value followed by the 分 suffix.
            mHolder.mContentText.setText((apkInfo.getApp_vote_show() + "") + "分");
            mHolder.mContentText.setTextColor(mContext.getResources().getColor(
                    R.color.fh_5eddbe));
        }

        // Positions 0, 1 and 2 get the no2, no1 and no3 badges; no other position changes the
        // badge image.
        if (postion == 0) {
            mHolder.mNoImageView.setImageResource(R.drawable.fh_rank_head_no2_bg);
        } else if (postion == 1) {
            mHolder.mNoImageView.setImageResource(R.drawable.fh_rank_head_no1_bg);
        } else if (postion == 2) {
            mHolder.mNoImageView.setImageResource(R.drawable.fh_rank_head_no3_bg);
        }

        // All rows share one listener instance, which tells them apart by each button's extra int.
        mHolder.mDownloadBtn.setButtonClickListener(clickButtonListener);

    }

    /**
     * Replaces the backing list without notifying the grid; call updateCurView afterwards to
     * redraw.
     */
    public void setmArray(List<ApkInfo> mArray) {
        this.mArray = mArray;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // Same test as arg2 < size, so clicks on positions past the end of the list are ignored.
        if (arg2 + 1 <= mArray.size()) {
            ApkInfo info = mArray.get(arg2);
            Intent intent = new Intent(mContext, ApkDetailsActivity.class);
            // The details screen gets the package name under apkpkg and the app id under apkid.
            intent.putExtra("apkpkg", info.getApp_pname());
            intent.putExtra("apkid", info.getAppid());
            mContext.startActivity(intent);
        }
    }

    /**
     * Registers this adapter as the grid's item click listener and keeps the grid for targeted
     * redraws; until this is called, updateView does nothing.
     */
    public void setListView(myGridView pullListView) {
        this.mGridView = pullListView;
        mGridView.setOnItemClickListener(this);
    }

    @Override
    public void onDownloadProgressed(ApkInfo info) {
        // An index of -1 means the reported app is not in this list, and the event is ignored.
        int index = Utils.getPosition(mArray, info);
        if (index != -1) {
            // Copies the progress fields into the list's own entry, so a row that getView binds
            // later shows them even if it is off screen now.
            mArray.get(index).setDownSize(info.getDownSize());
            mArray.get(index).setApp_size(info.getApp_size());
            mArray.get(index).setStatus(info.getStatus());
            mArray.get(index).setPatch_size(info.getPatch_size());
            updateView(index);

        }

    }

    @Override
    public void onDownloadStateChanged(String apkName, int state) {
        // A new ApkInfo carrying only the package name is the lookup key for Utils.getPosition.
        mTempApkInfo = new ApkInfo();
        mTempApkInfo.setApp_pname(apkName);
        int index = Utils.getPosition(mArray, mTempApkInfo);
        if (index != -1) {
            if (state == Constants.DOWNLOAD_INIT) {
                // A restart from the init state clears the downloaded size, so the button does not
                // show progress from before.
                mArray.get(index).setDownSize(0);
            }
            mArray.get(index).setStatus(state);
            updateView(index);
        }
    }

    private void updateView(int index) {
        try {
            if (mGridView != null) {
                // Grid children exist only for visible rows and are numbered from the first
                // visible position: with index 5 and first visible 3, the row is child 2.
                // Off-screen rows give null and are skipped; their data is already updated in
                // mArray.
                int visiblePos = mGridView.getFirstVisiblePosition();
                View view = mGridView.getChildAt(index - visiblePos);
                if (view != null) {
                    ApkInfo info = mArray.get(index);
                    ViewHolder mHolder = (ViewHolder) view.getTag();
                    if (mHolder != null) {
                        // Only the button is rebound, because download events do not change the
                        // name, icon or badge.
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
     * Posted by updateView's fallback and run on the main looper through mHandler.
     */
    Runnable runnableUi = new Runnable() {
        @Override
        public void run() {
            updateCurView();
        }
    };

    public void updateCurView() {

        // Rebinds every visible row from mArray.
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
                // The position that paddingData stored in the button finds the clicked entry.
                int position = actionButton.getExtraInt();
                ApkInfo apkInfo = mArray.get(position);

                int[] start_location = new int[2];
                // The button's on-screen x and y are passed to the listener as the start point.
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
                    // The x start is replaced by a fixed 35 dp converted to pixels, while the y
                    // start stays the button's screen y.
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

            // There is no listener check here; the listener goes to Constants.openApp as it is.
            int position = actionButton.getExtraInt();
            ApkInfo apkInfo = mArray.get(position);

            if (apkInfo != null) {
                Constants.openApp(mContext, apkInfo, mItemActionlistener);
            }
        }
    };
}
