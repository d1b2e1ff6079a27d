/*
 * Feeds a pull-to-refresh list of new-game rows, each built from a Picture whose ApkInfo supplies
 * the name, the download count and the state of a progress button. Button taps are mapped back to
 * their row through the position stored on the button and then forwarded to the
 * ItemActionListener. Row taps open the details screen. As a DownloadObserver, it copies progress
 * and status reports into the matching row's ApkInfo and redraws only that row's button. If that
 * redraw throws, it falls back to a full refresh posted to the main thread. setListView must be
 * called so that row taps and single-row redraws can reach the list.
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
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.button.NewGameProgressButton;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.Picture;
import com.renvanex.firemarket.ui.listview.PullToRefreshListView;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class NewGameCommListAdapter extends BaseAdapter implements
        AdapterView.OnItemClickListener, DownloadObserver {
    private List<Picture> mArray;

    private Context mContext;

    private LayoutInflater mLayoutInflater;

    /**
     * Reused probe object that each download callback overwrites; it is only passed to indexOf to
     * find the matching row.
     */
    private Picture mTempApkItem;

    private PullToRefreshListView mGridView;

    /**
     * Probe ApkInfo that carries just the package name when a state change is matched.
     */
    private ApkInfo mTempApkInfo;

    private ItemActionListener mItemActionlistener;

    public NewGameCommListAdapter(Context mContext, List<Picture> mList,
                                  ImageLoader imageLoader, ItemActionListener l) {
        mItemActionlistener = l;
        this.mContext = mContext;
        this.mArray = mList;
        this.imageLoader = imageLoader;
        // Bound to the main looper so the fallback full refresh in updateView runs on the UI
        // thread.
        mHandler = new Handler(mContext.getMainLooper());
        // One default background is shown while loading, for an empty URL and on failure. Images
        // are decoded as RGB_565, which uses half the memory per pixel of ARGB_8888.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.fh_newgame_default_bg)
                .showImageForEmptyUri(R.drawable.fh_newgame_default_bg)
                .showImageOnFail(R.drawable.fh_newgame_default_bg)
                .cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        mUrlList = new ArrayList<String>();
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return mArray.size();
    }

    @Override
    public Object getItem(int arg0) {
        // Returns the position itself rather than the Picture; this adapter's own code looks rows
        // up in mArray directly.
        return arg0;
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int positon, View cnv, ViewGroup parent) {
        View mView = cnv;
        final Picture mInfo = mArray.get(positon);
        ViewHolder mHolder = null;
        if (mView == null) {
            mHolder = new ViewHolder();
            mView = mLayoutInflater.inflate(R.layout.fh_newgame_activity_view,
                    null);
            mHolder.mImage = (ImageView) mView
                    .findViewById(R.id.fh_newgame_image_layout);
            mHolder.mNameText = (TextView) mView
                    .findViewById(R.id.fh_appname_textview);
            mHolder.mDownCountText = (TextView) mView
                    .findViewById(R.id.fh_newgame_downcount_textview);
            mHolder.mSizeText = (TextView) mView
                    .findViewById(R.id.fh_newgame_size_text);
            mHolder.mDownloadBtn = (NewGameProgressButton) mView
                    .findViewById(R.id.fh_newgame_get_button);
            mView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) mView.getTag();
        }
        ApkInfo apkInfo = mInfo.getApkInfo(mContext);
        // When the Picture yields no ApkInfo, the app fields are cleared and the button is hidden.
        if (apkInfo != null) {
            mHolder.mDownloadBtn.setVisibility(View.VISIBLE);
            mHolder.mNameText.setText(apkInfo.getApp_name());
            mHolder.mDownloadBtn.reSet(apkInfo.getStatus(), apkInfo.getPersent(),
                    apkInfo.getProgressApp_size_str());
            // The position stored on the button is how clickButtonListener finds this row's
            // Picture, so it must be rewritten on every bind of a recycled view.
            mHolder.mDownloadBtn.setExtraInt(positon);
            mHolder.mDownCountText.setText(apkInfo.getNewGameDown_count_str());

            imageLoader.displayImage(mInfo.getUrl(),
                    mHolder.mImage, options);
            // Records the URI the loader is currently bound to for this ImageView, skipping
            // duplicates.
            String imageurl = imageLoader.getLoadingUriForView(mHolder.mImage);
            if (!mUrlList.contains(imageurl)) {
                mUrlList.add(imageurl);
            }

            // All rows share the single clickButtonListener; the extra int set above tells their
            // taps apart.
            mHolder.mDownloadBtn.setButtonClickListener(clickButtonListener);
        } else {
            mHolder.mNameText.setText("");
            mHolder.mDownCountText.setText("");
            // Set even when the button is hidden, so a recycled view never keeps the previous
            // row's position.
            mHolder.mDownloadBtn.setExtraInt(positon);
            mHolder.mDownloadBtn.setVisibility(View.INVISIBLE);
            imageLoader.displayImage(mInfo.getUrl(),
                    mHolder.mImage, options);
        }

        return mView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // List positions include header rows, so they are shifted back by the header count before
        // indexing mArray. Example: with 1 header and 10 items, position 0 is the header and is
        // skipped. Position 1 maps to item 0. Position 11 maps to index 10 and is rejected because
        // 11 - 1 + 1 > 10.
        int headCount = mGridView.getRefreshableView().getHeaderViewsCount();

        if (position - headCount + 1 > mArray.size() || position < headCount) {
            return;
        }

        // Rows without an ApkInfo ignore the tap; otherwise the package name and app id go to the
        // details screen as the "apkpkg" and "apkid" extras.
        ApkInfo tApkInfo = mArray.get(position - headCount).getApkInfo(mContext);
        if (tApkInfo != null) {
            Intent intent = new Intent(mContext, ApkDetailsActivity.class);
            intent.putExtra("apkpkg", tApkInfo.getApp_pname());
            intent.putExtra("apkid", tApkInfo.getAppid());
            mContext.startActivity(intent);
        }
    }

    /**
     * Replaces the backing list without notifying, so a refresh must follow for the list to show
     * the new data.
     */
    public void setmArray(List<Picture> mArray) {
        this.mArray = mArray;
    }

    private ImageLoader imageLoader;
    DisplayImageOptions options;

    private class ViewHolder {
        ImageView mImage;
        TextView mNameText;
        TextView mDownCountText;
        TextView mSizeText;
        NewGameProgressButton mDownloadBtn;
    }

    /**
     * Keeps the list for row taps and targeted redraws, and registers this adapter as its item
     * click listener.
     */
    public void setListView(PullToRefreshListView ptrf_listview) {
        this.mGridView = ptrf_listview;
        mGridView.setOnItemClickListener(this);
    }

    @Override
    public void onDownloadProgressed(ApkInfo mInfo) {
        if (mArray == null || mInfo == null) {
            return;
        }
        // indexOf compares with Picture.equals, so a fresh Picture wrapping the reported ApkInfo
        // is used to locate the row. Nothing happens when no row matches or when the matched row
        // has no ApkInfo.
        mTempApkItem = new Picture();
        mTempApkItem.setApkInfo(mInfo);
        int index = mArray.indexOf(mTempApkItem);
        if (index != -1 && mArray.get(index).getApkInfo(mContext) != null) {
            // Only downloaded size, app size, status, patch size and speed are copied into the
            // row's existing ApkInfo; then just that row is redrawn.
            mArray.get(index).getApkInfo(mContext).setDownSize(mInfo.getDownSize());
            mArray.get(index).getApkInfo(mContext).setApp_size(mInfo.getApp_size());
            mArray.get(index).getApkInfo(mContext).setStatus(mInfo.getStatus());
            mArray.get(index).getApkInfo(mContext).setPatch_size(mInfo.getPatch_size());
            mArray.get(index).getApkInfo(mContext).setSpeed(mInfo.getSpeed());
            updateView(index);
        }
    }

    /**
     * Each handler reads the row position stored on the button, loads that Picture's ApkInfo and
     * does nothing when it is null. Every handler except onOpenClick also returns early when there
     * is no ItemActionListener.
     */
    private NewGameProgressButton.ButtonStateListener clickButtonListener = new NewGameProgressButton.ButtonStateListener() {

        @Override
        public void onDownloadClick(NewGameProgressButton view, int state) {
            if (mItemActionlistener != null) {
                int extraNumber = view.getExtraInt();
                Picture mInfo = mArray.get(extraNumber);

                ApkInfo mApkInfo = mInfo.getApkInfo(mContext);

                if (mApkInfo != null) {
                    int loc[] = new int[2];
                    mItemActionlistener.onStartDownload(mApkInfo,
                            loc[0], loc[1], null);
                }
            }
        }

        @Override
        public void onUpdateClick(NewGameProgressButton view, int state) {
            if (mItemActionlistener != null) {
                int extraNumber = view.getExtraInt();

                Picture mInfo = mArray.get(extraNumber);
                ApkInfo mApkInfo = mInfo.getApkInfo(mContext);

                if (mApkInfo != null) {
                    int loc[] = new int[2];
                    // The button's on-screen y is kept, while x is replaced by a fixed 35 dp
                    // converted to pixels.
                    view.getLocationOnScreen(loc);
                    loc[0] = DisplayUtil.dip2px(35);
                    mItemActionlistener.onStartUpdate(mApkInfo,
                            loc[0], loc[1], null);
                }
            }
        }

        @Override
        public void onInstallClick(NewGameProgressButton view, int state) {
            if (mItemActionlistener != null) {
                int extraNumber = view.getExtraInt();
                Picture mInfo = mArray.get(extraNumber);
                ApkInfo mApkInfo = mInfo.getApkInfo(mContext);
                if (mApkInfo != null) {
                    mItemActionlistener.onStartInstall(mApkInfo);
                }
            }
        }

        @Override
        public void onStopClick(NewGameProgressButton view, int state) {
            if (mItemActionlistener != null) {
                int extraNumber = view.getExtraInt();
                Picture mInfo = mArray.get(extraNumber);
                ApkInfo mApkInfo = mInfo.getApkInfo(mContext);
                if (mApkInfo != null) {

                    mItemActionlistener.onPauseDownload(mApkInfo);

                }
            }
        }

        @Override
        public void onOpenClick(NewGameProgressButton view, int state) {
            int extraNumber = view.getExtraInt();
            Picture mInfo = mArray.get(extraNumber);
            ApkInfo mApkInfo = mInfo.getApkInfo(mContext);
            if (mApkInfo != null) {

                // Opening the app is delegated to Constants.openApp, with the listener passed
                // along.
                Constants.openApp(mContext, mApkInfo,
                        mItemActionlistener);
            }
        }

    };

    @Override
    public void onDownloadStateChanged(String pkg, int newtwork_state) {
        mTempApkItem = new Picture();
        mTempApkInfo = new ApkInfo();
        mTempApkInfo.setApp_pname(pkg);
        mTempApkItem.setApkInfo(mTempApkInfo);

        int index = mArray.indexOf(mTempApkItem);
        if (index != -1 && mArray.get(index).getApkInfo(mContext) != null) {
            mArray.get(index).getApkInfo(mContext).setStatus(newtwork_state);
            updateView(index);
        }
    }

    private Handler mHandler;
    private List<String> mUrlList;

    /**
     * Redraws one row's button in place instead of rebinding the whole list. The child index is
     * the header count plus the offset from the first visible position. For example, first visible
     * 4, one header and item 6 give child 3. getChildAt returns null for rows off screen; those
     * are skipped and pick up the new state when they are next bound.
     */
    private void updateView(int index) {
        try {
            if (mGridView != null) {
                int first = mGridView.getRefreshableView()
                        .getFirstVisiblePosition();
                View view = mGridView.getRefreshableView().getChildAt(
                        mGridView.getRefreshableView().getHeaderViewsCount()
                                + (index - first)
                );
                if (view != null) {
                    Picture mInfo = mArray.get(index);
                    ViewHolder mHolder = (ViewHolder) view.getTag();
                    if (mHolder != null) {
                        if (mInfo.getApkInfo(mContext) != null) {
                            mHolder.mDownloadBtn.reSet(mInfo.getApkInfo(mContext)
                                    .getStatus(), mInfo.getApkInfo(mContext).getPersent(),
                                    mInfo.getApkInfo(mContext).getProgressApp_size_str());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On any exception, the whole list is refreshed through runnableUi posted to the
            // main-looper handler.
            e.printStackTrace();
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

    /**
     * Rebinds every visible row through getView.
     */
    public void updateCurView() {
        notifyDataSetChanged();
    }
}
